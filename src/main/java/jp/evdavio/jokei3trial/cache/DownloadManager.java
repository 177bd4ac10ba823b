/*
 * Runs three background download threads over a shared PageStore and lets the game thread block
 * until one named file is fetched. Each thread claims work through takeEntry, which picks its
 * queue order from priorityTable and reads the current script position, and reports the result
 * through releaseEntry. download puts the wanted file ahead of pending work, wakes the threads and
 * polls the entry's status about every 100 ms while a loading indicator and cancel or retry
 * prompts run. startThreads must run before loadData, and shutdown cancels and waits for every
 * thread before clearing the store.
 */
package jp.evdavio.jokei3trial.cache;

import jp.evdavio.jokei3trial.AI6Activity;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.common.AppUtils;

public final class DownloadManager {
    /**
     * Row i is the order in which thread i tries the queues: thread 0 takes 0,1,2, thread 1 takes
     * 1,0,2 and thread 2 takes 2,1,0, so each thread starts with a different queue but falls back
     * on the others.
     */
    private static final int[][] priorityTable;
    private final PageStore pageStore = new PageStore();
    /**
     * Indexed by the thread's own number, the same index that selects its row in priorityTable;
     * slots are null before startThreads and after shutdown.
     */
    private final StreamDownloadThread[] threads = new StreamDownloadThread[3];

    static {
        // Cells left unset stay 0 from array creation, which supplies the missing queue index in
        // each row.
        int[][] table = new int[3][];
        int[] row0 = new int[3];
        row0[1] = 1;
        row0[2] = 2;
        table[0] = row0;
        int[] row1 = new int[3];
        row1[0] = 1;
        row1[2] = 2;
        table[1] = row1;
        int[] row2 = new int[3];
        row2[0] = 2;
        row2[1] = 1;
        table[2] = row2;
        priorityTable = table;
    }

    /**
     * Wakes every started thread so that it rechecks the queues after entries were added; null
     * slots are skipped.
     */
    private void resumeThreads() {
        for (StreamDownloadThread thread : this.threads) {
            if (thread != null) {
                thread.wakeUp();
            }
        }
    }

    /**
     * Called with a download thread's index to claim its next entry; returns null when none of
     * that thread's queues has a waiting entry.
     */
    public final LayoutItem takeEntry(int threadIndex) {
        // If the script lookup fails, -1 stays, so any offset of zero or more passes the queue 0
        // check.
        int scriptPosition = -1;

        try {
            scriptPosition = GameEngine2.getInstance().getCurrentScript().getPosition();
        } catch (Exception ex) {
        }
        int[] priorities = priorityTable[threadIndex];
        return pageStore.acquire(priorities, scriptPosition);
    }

    /**
     * Thread i gets the name "0", "1" or "2" and index i, which later selects its row in
     * priorityTable.
     */
    public final void startThreads() {
        for (int i = 0; i < this.threads.length; i++) {
            String num = Integer.toString(i);
            this.threads[i] = new StreamDownloadThread(num, i);
            this.threads[i].attach(this);
            this.threads[i].start();
        }
    }

    /**
     * These loops, unlike resumeThreads, do not skip null slots, so startThreads must have run
     * before this is called.
     */
    public final void loadData(String listName) {
        for (StreamDownloadThread thread : this.threads) {
            thread.setPaused(true);
        }
        // Queues 0 and 1 are refilled from the list named listName while every thread is paused.
        this.pageStore.load(listName);
        resumeThreads();
        for (StreamDownloadThread thread : this.threads) {
            thread.setPaused(false);
        }
    }

    /**
     * success marks the entry done and records its version, failure marks it failed; either way
     * its key is freed so the same name can be queued again.
     */
    public final void releaseEntry(LayoutItem entry, boolean success) {
        this.pageStore.finish(entry, success);
    }

    /**
     * Blocks the caller until the file name of the given type is done, the user cancels, or a
     * failure ends the wait.
     */
    public final boolean download(String name, int type) {
        // Returns the entry already taken for name, or inserts a new one at the front of its queue
        // with offset Integer.MAX_VALUE, so it is claimed next and never skipped by the offset
        // check.
        LayoutItem entry = this.pageStore.getEntry(name, type);
        resumeThreads();
        AI6Activity activity = GameView.getInstance().getActivity();
        boolean cancelled = false;
        boolean progressShown = false;

        try {
            while (true) {
                // The first pass, and the pass after a declined cancel or a retry, show the
                // loading indicator again.
                if (!progressShown) {
                    progressShown = true;
                    activity.showNowLoading();
                } else if (!activity.isDialogShowing()) {
                    if (DialogUtil.showConfirm("ダウンロードを中断しますか？")) {
                        cancelled = true;
                        break;
                    }
                    progressShown = false;
                    continue;
                }
                // Status 2 is done and 3 is failed; 0 and 1 keep the loop waiting.
                int status = entry.getStatus();
                if (status == 2) {
                    break;
                }
                if (status == 3) {
                    // Only network errors offer a retry; any other failure ends the wait at once.
                    if (!NetworkErrorCodes.isNetworkError(entry.getErrorCode())) {
                        break;
                    }
                    activity.hideProgress();
                    progressShown = false;
                    if (!DialogUtil.showConfirm("ダウンロードに失敗しました。%n再接続を行いますか？")) {
                        break;
                    }
                    // finish has already released the failed key, so this creates a fresh entry
                    // with status 0 instead of returning the failed one.
                    entry = this.pageStore.getEntry(name, type);
                    resumeThreads();
                }

                // Waits at least 100 ms between status checks, sleeping in 50 ms steps.
                long currentTimeMillis = System.currentTimeMillis();
                do {
                    AppUtils.sleepMillis(50L);
                } while (System.currentTimeMillis() < currentTimeMillis + 100);
            }
        } finally {
            // Runs on every exit from the loop, including an exception thrown from a dialog, so
            // the indicator is always hidden.
            activity.hideProgress();
        }

        // Returns true only when the entry reached status 2. A failure, a declined retry and a
        // cancellation all return false.
        if (entry.getStatus() == 3 || cancelled) {
            GameEngine2.getInstance().flushState();

            StringBuilder sb = new StringBuilder();
            if (cancelled) {
                sb.append(String.format("ファイルのダウンロードを中断しました。", new Object[0]));
            } else {
                sb.append(String.format("ファイルのダウンロードに失敗しました。%n", new Object[0]));
                // errorCode holds the status or error code set by the download thread.
                if (NetworkErrorCodes.isNetworkError(entry.getErrorCode())) {
                    sb.append(String.format("通信状態の良い場所で再度起動して下さい。", new Object[0]));
                } else {
                    // Example: 404 has its own case and shows "(404)" with that case's text; 418
                    // has none, 418 / 100 = 4 gives "(418)Client Error"; a code like 42 gives 0
                    // and the last fallback text.
                    String reason;
                    switch (entry.getErrorCode()) {
                        case 0:
                            reason = "原因が特定できませんでした";
                            break;
                        case 1:
                            reason = "ダウンロードに成功しています";
                            break;
                        case 200:
                            reason = "接続に成功しました";
                            break;
                        case 401:
                            reason = "認証に失敗しました";
                            break;
                        case 403:
                            reason = "アクセス権限が必要です";
                            break;
                        case 404:
                            reason = "ファイルが存在しません";
                            break;
                        case 503:
                            reason = "応答がありませんでした";
                            break;
                        case 1000:
                            reason = "書き込みに失敗しました";
                            break;
                        case 1001:
                            reason = "空き容量が不足しています";
                            break;
                        case 1002:
                            reason = "ファイルの変更に失敗しました";
                            break;
                        case 2000:
                            reason = "読み込みに失敗しました";
                            break;
                        case 2001:
                            reason = "ネットワーク接続が確保されていません";
                            break;
                        case 2002:
                            reason = "ダウンロードの準備ができていません";
                            break;
                        case 2003:
                            reason = "接続がタイムアウトしました";
                            break;
                        case 3000:
                            reason = "原因不明のエラーです";
                            break;
                        case 3001:
                            reason = "要求した処理が無効です";
                            break;
                        case 3002:
                            reason = "ファイルの取得に失敗しました";
                            break;
                        case 3003:
                            reason = "URLが不正な形式です";
                            break;
                        case 3004:
                            reason = "ソケット処理に失敗しました";
                            break;
                        case 3005:
                            reason = "ホストの取得に失敗しました";
                            break;
                        default:
                            // Fall back to the HTTP status class
                            switch (entry.getErrorCode() / 100) {
                                case 1:
                                    reason = "Informational Code";
                                    break;
                                case 2:
                                    reason = "Successful Code";
                                    break;
                                case 3:
                                    reason = "Redirection ";
                                    break;
                                case 4:
                                    reason = "Client Error";
                                    break;
                                case 5:
                                    reason = "Server Error";
                                    break;
                                default:
                                    reason = "エラーが特定できませんでした";
                                    break;
                            }
                    }

                    sb.append(String.format("(%d)%s", new Object[]{Integer.valueOf(entry.getErrorCode()), reason}));
                }
            }

            DialogUtil.showInfo(sb.toString());
            // Once flag 512 is set the return notice is not shown again; later failures show only
            // the error message.
            if (!GameEngine2.getInstance().getEventSource().hasFlag(512)) {
                DialogUtil.showInfo("タイトルに戻ります。");
                GameEngine2.getInstance().getEventSource().setFlag(512);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancels every thread, then polls every 10 ms until none is alive, disposing each finished
     * thread and nulling its slot as it goes.
     */
    public final void shutdown() {
        for (StreamDownloadThread thread : this.threads) {
            if (thread != null) {
                thread.cancel();
            }
        }
        while (true) {
            boolean anyAlive = false;
            int i = 0;
            // Each pass scans from slot 0 and disposes dead threads until it meets a live one;
            // nulled slots are passed over, so no thread is disposed twice.
            while (true) {
                if (i < this.threads.length) {
                    if (this.threads[i] != null && this.threads[i].isAlive()) {
                        anyAlive = true;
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
            if (anyAlive) {
                AppUtils.sleepMillis(10L);
            } else {
                // Queues are cleared only once no thread is alive to take or release entries.
                this.pageStore.clear();
                return;
            }
        }
    }

    /**
     * Discards the queues saved by push without touching the current ones.
     */
    public final void dropSavedQueues() {
        this.pageStore.reset();
    }

    /**
     * Saves queues 0 and 1 and starts empty ones; queue 2 stays shared across levels.
     */
    public final void push() {
        this.pageStore.push();
    }

    /**
     * Restores the most recently pushed queues 0 and 1 in place of the current ones.
     */
    public final void pop() {
        this.pageStore.pop();
    }
}
