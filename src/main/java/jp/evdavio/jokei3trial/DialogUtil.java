/*
 * Shows modal alert dialogs for error, info and yes/no messages from any thread. The public
 * helpers format the text and call showMessage, which builds the dialog on the game view's
 * activity and hands it to showDialog. showDialog posts a ShowDialogRunnable to the UI thread and,
 * off that thread, waits on a latch that the dismiss path releases. Answers come back through
 * one-element boolean arrays that the listeners write.
 */
package jp.evdavio.jokei3trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public final class DialogUtil {
    /**
     * When a GameEngine2 instance exists, its formatMessage rewrites the formatted text. Otherwise
     * the text is shown as it is.
     */
    public static void showError(String format, Object... format_args) {
        final String msg = String.format(format, format_args);
        GameEngine2 engine = GameEngine2.getInstance();
        showMessage(false, "エラー", engine != null ? engine.formatMessage(msg) : msg);
    }

    /**
     * Shows the dialog on the UI thread. A worker thread blocks until the dialog closes. The UI
     * thread returns at once, because waiting there would block the dialog itself, and state flag
     * 16 stays set until dismissal. Returns true only if the dialog was dismissed before
     * returning. A finishing activity gives false.
     */
    public static boolean showDialog(Activity context,
            AlertDialog.Builder builder) {
        boolean isUIThread;
        // DismissListener sets this to true; the array lets the listener change a value this
        // method reads after the latch releases.
        boolean[] result = new boolean[1];
        GameEngine engine = GameEngine.getInstance();
        CountDownLatch latch = new CountDownLatch(1);
        // Used both as the dismiss callback and as the fallback when showing fails, so either path
        // releases the latch.
        Runnable dismiss = new DismissLatchRunnable(latch, engine);

        DialogInterface.OnDismissListener listener = new DismissListener(
                result, dismiss);

        Runnable runnable = new ShowDialogRunnable(context, builder,
                listener, latch, dismiss);

        try {
            // この画面を表示しているスレッドの判定
            isUIThread = engine.getActivity().isOnMainThread();

            // 画面が終了しているときは表示しない
            synchronized (context) {
                if (context.isFinishing()) {
                    StringBuilder sb = new StringBuilder(context.getClass()
                            .toString());
                    sb.append(" isFinishing() == true");
                    sb.toString();
                    return false;
                }
                if (isUIThread) {
                    // Set only on the UI thread, where nothing blocks; DismissLatchRunnable clears
                    // it once the dialog is dismissed.
                    engine.getStateFlags().setFlag(16);
                }
                context.runOnUiThread(runnable);
            }
            if (!isUIThread) {
                // Released after dismissal, or by ShowDialogRunnable when the activity is
                // finishing or show fails; in those two cases result stays false.
                latch.await();
            }
        } catch (Exception e) {
            AppLogger.logThrowable(e);
        }

        return result[0];
    }

    /**
     * Posts the runnable and blocks until it has run. On the UI thread runOnUiThread runs the task
     * at once, so await returns without blocking. The result is false only for a null activity or
     * a failure while posting or waiting. Task exceptions are caught inside LatchRunnable, and a
     * finishing activity skips the task; both still give true.
     */
    public static boolean runOnUiThreadAndWait(Activity context,
            Runnable runnable) {
        if (context == null) {
            return false;
        }
        CountDownLatch latch = new CountDownLatch(1);
        LatchRunnable task = new LatchRunnable(latch, runnable);
        boolean result = true;

        try {
            if (!context.isFinishing()) {
                context.runOnUiThread(task);
                latch.await();
            }
        } catch (Exception e) {
            AppLogger.logThrowable(e);
            result = false;
        }

        return result;
    }

    private static boolean showMessage(boolean isQuery, String title,
            String message, Object... format_args) {
        boolean confirmed = false;
        try {
            AlertDialog.Builder builder = null;
            boolean[] answer = new boolean[1];
            // Before the view exists this throws the NullPointerException handled below.
            final AI6Activity ai6Activity = GameView.getInstance()
                    .getActivity();
            final Activity activityContext = ai6Activity.getActivityContext();
            builder = new AlertDialog.Builder(activityContext);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (isQuery) {
                builder.setPositiveButton("はい", new YesClickListener(answer));
                builder.setNegativeButton("いいえ", new NoClickListener());
            } else {
                builder.setPositiveButton("OK", new OkClickListener());
            }
            // The return value is ignored and only answer decides the result; on the UI thread
            // showDialog returns before any click, so answer is still false.
            showDialog(activityContext, builder);

            GestureHandler.getInstance().updateState();
            confirmed = answer[0];
        } catch (NullPointerException e) {
            // ビューやアクティビティが未生成のときは何もしない
        } catch (Exception e) {
            AppLogger.logThrowableWithMessage(e,
                    String.format("msgBoxの呼び出しに失敗しました%n%s - %s", title, message));
        }
        return confirmed;
    }

    public static void showProgramError(String format, Object... format_args) {
        showMessage(false, "プログラムエラー", String.format(format, format_args));
    }

    public static void showInfo(String format, Object... format_args) {
        showMessage(false, null, String.format(format, format_args));
    }

    public static boolean showConfirm(String format, Object... format_args) {
        return showMessage(true, null, String.format(format, format_args));
    }
}
