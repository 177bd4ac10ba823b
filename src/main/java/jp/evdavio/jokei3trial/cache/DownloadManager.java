package jp.evdavio.jokei3trial.cache;

import jp.evdavio.jokei3trial.AI6Activity;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.common.AppUtils;

public final class DownloadManager {
    /**
     * Row i is the queue order for thread i: row 0 = {0,1,2}, row 1 = {1,0,2}, row 2 = {2,1,0}.
     * Each thread serves its own queue first.
     */
    private static final int[][] priorityTable;
    private final PageStore pageStore = new PageStore();
    private final StreamDownloadThread[] threads = new StreamDownloadThread[3];

    static {
        int[][] iArr = new int[3][];
        int[] iArr2 = new int[3];
        iArr2[1] = 1;
        iArr2[2] = 2;
        iArr[0] = iArr2;
        int[] iArr3 = new int[3];
        iArr3[0] = 1;
        iArr3[2] = 2;
        iArr[1] = iArr3;
        int[] iArr4 = new int[3];
        iArr4[0] = 2;
        iArr4[1] = 1;
        iArr[2] = iArr4;
        priorityTable = iArr;
    }

    private void resumeThreads() {
        for (StreamDownloadThread thread : this.threads) {
            if (thread != null) {
                thread.wakeUp();
            }
        }
    }

    public final LayoutItem takePage(int priority) {
        // If the script lookup fails, -1 stays, so any size of zero or more passes the queue 0
        // check.
        int heapRemaining = -1;

        try {
            heapRemaining = GameEngine2.getInstance().getCurrentScript().getPosition();
        } catch (Exception ex) {
        }
        int[] priorities = priorityTable[priority];
        return pageStore.acquire(priorities, heapRemaining);
    }

    public final void startThreads() {
        for (int i = 0; i < this.threads.length; i++) {
            String num = Integer.toString(i);
            // Thread i uses priorityTable row i, so there is one thread per row.
            this.threads[i] = new StreamDownloadThread(num, i);
            this.threads[i].attach(this);
            this.threads[i].start();
        }
    }

    public final void loadData(String str) {
        for (StreamDownloadThread thread : this.threads) {
            // Pausing holds threads before they take their next entry while the queues are
            // rebuilt. Transfers already running continue.
            thread.setPaused(true);
        }
        this.pageStore.load(str);
        // Woken threads still wait in one-second steps until the pause is lifted below.
        resumeThreads();
        for (StreamDownloadThread thread : this.threads) {
            thread.setPaused(false);
        }
    }

    public final void releasePage(LayoutItem layoutItem, boolean success) {
        this.pageStore.finish(layoutItem, success);
    }

    public final boolean download(String str, int version) {
        // The entry is found only if a thread is already handling this name. Otherwise a new one
        // is queued ahead of its queue's waiting entries.
        LayoutItem page = this.pageStore.getEntry(str, version);
        resumeThreads();
        AI6Activity activity = GameView.getInstance().getActivity();
        boolean cancelled = false;
        boolean startCancelled = false;

        try {
            while (true) {
                // Progress is shown on the first pass and again after the user declines to stop.
                if (!startCancelled) {
                    startCancelled = true;
                    activity.showNowLoading();
                } else if (!activity.isDialogShowing()) {
                    if (DialogUtil.showConfirm("ダウンロードを中断しますか？")) {
                        cancelled = true;
                        break;
                    }
                    startCancelled = false;
                    continue;
                }
                int status = page.getStatus();
                if (status == 2) {
                    break;
                }
                if (status == 3) {
                    // Only network errors offer a retry; any other failure ends the wait at once.
                    if (!NetworkErrorCodes.isNetworkError(page.getErrorCode())) {
                        break;
                    }
                    activity.hideProgress();
                    startCancelled = false;
                    if (!DialogUtil.showConfirm("ダウンロードに失敗しました。%n再接続を行いますか？")) {
                        break;
                    }
                    page = this.pageStore.getEntry(str, version);
                    resumeThreads();
                }

                // Polls about every 100 ms, sleeping in 50 ms steps.
                long currentTimeMillis = System.currentTimeMillis();
                do {
                    AppUtils.sleepMillis(50L);
                } while (System.currentTimeMillis() < currentTimeMillis + 100);
            }
        } finally {
            // Progress is hidden on every exit from the loop, including a thrown exception.
            activity.hideProgress();
        }

        // Returns true only when the entry reached state 2. A failure, a declined retry and a
        // cancellation all return false.
        if (page.getStatus() == 3 || cancelled) {
            GameEngine2.getInstance().flushState();

            StringBuilder sb = new StringBuilder();
            if (cancelled) {
                sb.append(String.format("ファイルのダウンロードを中断しました。", new Object[0]));
            } else {
                sb.append(String.format("ファイルのダウンロードに失敗しました。%n", new Object[0]));
                // errorCode holds the status or error code set by the download thread.
                if (NetworkErrorCodes.isNetworkError(page.getErrorCode())) {
                    sb.append(String.format("通信状態の良い場所で再度起動して下さい。", new Object[0]));
                } else {
                    String str3;
                    switch (page.getErrorCode()) {
                        case 0:
                            str3 = "原因が特定できませんでした";
                            break;
                        case 1:
                            str3 = "ダウンロードに成功しています";
                            break;
                        case 200:
                            str3 = "接続に成功しました";
                            break;
                        case 401:
                            str3 = "認証に失敗しました";
                            break;
                        case 403:
                            str3 = "アクセス権限が必要です";
                            break;
                        case 404:
                            str3 = "ファイルが存在しません";
                            break;
                        case 503:
                            str3 = "応答がありませんでした";
                            break;
                        case 1000:
                            str3 = "書き込みに失敗しました";
                            break;
                        case 1001:
                            str3 = "空き容量が不足しています";
                            break;
                        case 1002:
                            str3 = "ファイルの変更に失敗しました";
                            break;
                        case 2000:
                            str3 = "読み込みに失敗しました";
                            break;
                        case 2001:
                            str3 = "ネットワーク接続が確保されていません";
                            break;
                        case 2002:
                            str3 = "ダウンロードの準備ができていません";
                            break;
                        case 2003:
                            str3 = "接続がタイムアウトしました";
                            break;
                        case 3000:
                            str3 = "原因不明のエラーです";
                            break;
                        case 3001:
                            str3 = "要求した処理が無効です";
                            break;
                        case 3002:
                            str3 = "ファイルの取得に失敗しました";
                            break;
                        case 3003:
                            str3 = "URLが不正な形式です";
                            break;
                        case 3004:
                            str3 = "ソケット処理に失敗しました";
                            break;
                        case 3005:
                            str3 = "ホストの取得に失敗しました";
                            break;
                        default:
                            // Fall back to the HTTP status class
                            switch (page.getErrorCode() / 100) {
                                case 1:
                                    str3 = "Informational Code";
                                    break;
                                case 2:
                                    str3 = "Successful Code";
                                    break;
                                case 3:
                                    str3 = "Redirection ";
                                    break;
                                case 4:
                                    str3 = "Client Error";
                                    break;
                                case 5:
                                    str3 = "Server Error";
                                    break;
                                default:
                                    str3 = "エラーが特定できませんでした";
                                    break;
                            }
                    }

                    sb.append(String.format("(%d)%s", new Object[]{Integer.valueOf(page.getErrorCode()), str3}));
                }
            }

            DialogUtil.showInfo(sb.toString());
            // The return notice is shown once, because setting flag 512 suppresses it on later
            // failures.
            if (!GameEngine2.getInstance().getEventSource().hasFlag(512)) {
                DialogUtil.showInfo("タイトルに戻ります。");
                GameEngine2.getInstance().getEventSource().setFlag(512);
            }

            return false;
        } else {
            return true;
        }
    }

    public final void shutdown() {
        for (StreamDownloadThread thread : this.threads) {
            if (thread != null) {
                thread.cancel();
            }
        }
        while (true) {
            boolean z = false;
            int i = 0;
            while (true) {
                if (i < this.threads.length) {
                    // The scan stops at the first live thread. Dead ones before it are disposed
                    // and cleared, and cleared slots are skipped on later passes.
                    if (this.threads[i] != null && this.threads[i].isAlive()) {
                        z = true;
                        break;
                    } else {
                        if (this.threads[i] != null) {
                            this.threads[i].dispose();
                            this.threads[i] = null;
                        }
                        i++;
                    }
                } else {
                    break;
                }
            }
            if (z) {
                AppUtils.sleepMillis(10L);
            } else {
                // Queues are cleared only after every thread has ended.
                this.pageStore.clear();
                return;
            }
        }
    }

    public final void pause() {
        // Drops the saved queues without restoring them.
        this.pageStore.reset();
    }

    public final void push() {
        this.pageStore.push();
    }

    public final void pop() {
        this.pageStore.pop();
    }
}
