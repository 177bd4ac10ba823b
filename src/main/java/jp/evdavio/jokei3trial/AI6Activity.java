/*
 * Hosts the game on Android and bridges the engine's worker thread to the UI thread. onCreate
 * tears down any earlier engine, reinitialises settings, the engine, the game view and the gesture
 * handler, builds the layout, and then runs the engine singleton on its own thread. Calls from the
 * worker, such as startSubActivity, the progress dialog methods, bringViewToFront and
 * isDialogShowing, post a task to the UI thread and block until it finishes. startSubActivity
 * pairs each request code with a ResultLatch in pendingResults, and onActivityResult fills and
 * releases that latch. stateFlags holds lifecycle bits that stop layout work after teardown, and
 * fitViewport scales an 800x480 frame to the display and stores it in viewRect.
 */
package jp.evdavio.jokei3trial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.evdavio.jokei3trial.common.BitFlags;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.view.MenuHelper;

public final class AI6Activity extends Activity {
	private Handler handler = new Handler();
	/**状態フラグ*/
	private final BitFlags stateFlags = new BitFlags((byte) 0);
	/**オプションメニュー*/
	private final MenuHelper optionsMenu = new MenuHelper();
	/**ワーカ*/
	private GameEngine worker;
	private Thread workerThread;
	private RelativeLayout rootLayout;
	private Activity currentActivity;
	private final Rect viewRect = new Rect();
	private BroadcastReceiver screenReceiver;
	private IntentFilter screenFilter;
	/**下記フラグ*/
	static final int F_PAUSED = 0x04;
	static final int F_UNPAUSED = 0x02;
	static final int F_FITTED = 0x08;
	/**
	 * Once set, by onDestroy or by the back key, initLayout, bringViewToFront and fitViewport do
	 * nothing.
	 */
	static final int F_DESTROYED = 0x01;
	private static final int F_NO_FIT = 0x20;// フィット抑止

	/**
	 * Activity開始 結果待ち
	 * @param targetActivityClass Activity
	 * @param selectId リクエストコード
	 * @param extraArg 引数
	 * @return 結果
	 */
	public final int startSubActivity(Class<?> targetActivityClass, int selectId, int extraArg) {
		// Off the main thread, this registers a latch, posts StartActivityTask and blocks until
		// onActivityResult counts the latch down, returning the "Index" extra or -1. On the main
		// thread it cannot block, so it starts the activity directly and returns -1 at once.
		final int errorCode = -1;
		int rtc = errorCode;
		if (!isOnMainThread()) {
			final ResultLatch entry = new ResultLatch(selectId);
			synchronized (pendingResults) {
				pendingResults.add(entry);
			}
			// If the post is refused, the method returns -1 without waiting.
			if (!handler.post(new StartActivityTask(this, targetActivityClass, extraArg, selectId))) {
				return rtc;
			}
			try {
				// If the wait is interrupted, the result is not assigned, so rtc stays at -1.
				entry.latch.await();
				rtc = entry.result;
			} catch (final InterruptedException e) {
			}
		} else {
			final Intent intent = new Intent(getApplicationContext(), targetActivityClass);
			synchronized (pendingResults) {
				// The entry is added before startActivityForResult, so onActivityResult always
				// finds a matching request code.
				pendingResults.add(new ResultLatch(selectId));
				startActivityForResult(intent, selectId);
			}
		}
		// Both paths end by re-showing the game view, which does nothing once F_DESTROYED is set.
		bringViewToFront();
		return rtc;
	}

	/**プログレスダイアログ*/
	ProgressDialog progressDialog;

	/**ResultLatch 待機*/
	private final ArrayList pendingResults = new ArrayList<ResultLatch>();

	/**
	 * 結果受け取り
	 * @param requestCode コード
	 * @param resultCode 結果
	 * @param data インテント
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		synchronized (pendingResults) {
			// Only the earliest pending entry with this request code is released. If two entries
			// share a code, one result wakes one waiter.
			for (Object val : pendingResults) {
				final ResultLatch entry = (ResultLatch) val;
				if (entry.requestCode == requestCode) {
					if (resultCode == Activity.RESULT_OK) {
						// 結果受け取り
						entry.result = data.getIntExtra("Index", -1);
					} else {
						// Any result other than RESULT_OK, including a cancel, hands the waiter
						// -1.
						entry.result = -1;
					}
					entry.latch.countDown();
					pendingResults.remove(entry);
					// The loop breaks right after removing the entry, so iteration never continues
					// over the changed list.
					break;
				}
			}

		}
	}

	/**
	 * Window生成時
	 */
	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * 生成時
	 * @param savedInstanceState 状態を保持したオブジェクト
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getWindow().setFormat(PixelFormat.RGBA_8888);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// 音量調整キー
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// A previous engine and its thread are shut down first, which can block for several
			// seconds. The false argument means no activity is finished here.
			releaseWorker(false);
			GameSettings.release();
			System.gc();
			GameSettings.init(getApplicationContext());
			// The order matters: settings come before the engine, and the view exists before
			// initLayout adds it to the layout.
			GameEngine.start(this);
			GameView.create(this);
			GestureHandler.init(this);
			initLayout();
			// The receiver is only built here. onStart registers it and onStop unregisters it.
			screenReceiver = new ScreenReceiver(this);
			screenFilter = new IntentFilter();
			screenFilter.addAction(Intent.ACTION_USER_PRESENT);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			worker = GameEngine.getInstance();
			// The engine singleton is the Runnable for this thread. Any Throwable during setup is
			// logged and closes the activity.
			workerThread = new Thread(worker, "AI6And Worker");
			workerThread.start();
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
			finish();
		}
	}

	/**
	 * Layout 作成
	 */
	private synchronized void initLayout() {
		// This inflates the main layout, centres it, adds the GameView singleton and shows the
		// loading dialog before it becomes the content view.
		if (!stateFlags.hasFlag(F_DESTROYED)) {
			final LayoutInflater inflater = getLayoutInflater();
			rootLayout = (RelativeLayout) inflater.inflate(R.layout.main, null);
			rootLayout.setGravity(Gravity.CENTER);
			rootLayout.addView(GameView.getInstance());
			showLoadingMessage("Now Loading ...");
			setContentView(rootLayout);
		}
	}

	/**
	 * プログレスダイアログ表示
	 */
	private void showProgress(String message, boolean cancelable) {
		// After the dialog task runs on the UI thread, updateState drops the single-shot tap and
		// fling states, so one recorded before the dialog change is not read after it.
		DialogUtil.runOnUiThreadAndWait(this, new ShowProgressTask(this, message, cancelable));
		GestureHandler.getInstance().updateState();
	}

	/**
	 * 画面表示更新
	 */
	private void bringViewToFront() {
		if (!stateFlags.hasFlag(F_DESTROYED)) {
			DialogUtil.runOnUiThreadAndWait(this, new BringToFrontTask(this));
		}
	}

	/**
	 * ワーカ解放
	 */
	private void releaseWorker(boolean finishMe) {
		// Setting state flag 1 asks loading to stop. The engine thread then gets up to 3000 ms, an
		// interrupt, and 2000 ms more, so this can block for about 5 seconds. The interrupt
		// exception is swallowed.
		final GameEngine engine = GameEngine.getInstance();
		if (engine != null) {
			final BitFlags flags = engine.getStateFlags();
			if (flags != null) {
				// リソース読み込み抑制
				flags.setFlag(F_DESTROYED);
				final Thread thread = engine.getThread();
				if (thread != null) {
					// リソース読み込み
					if (thread.isAlive()) {
						try {
							thread.join(3000);
							if (thread.isAlive()) {
								thread.interrupt();
								thread.join(2000);
							}
						} catch (final InterruptedException e) {
						}
					}
				}
			}
		}
		// currentActivity is cleared, and the activity returned by GameEngine.stop is finished
		// only when finishMe is true and it is non-null.
		currentActivity = null;
		final AI6Activity activity = GameEngine.stop();
		if (finishMe) {
			if (activity != null) {
				activity.finish();
			}
		}
	}

	/**
	 * オプションメニュー作成
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		return optionsMenu.populateMenu(menu);
	}

	/**
	 * 破棄
	 */
	@Override
	protected final void onDestroy() {
		// Setting both bits makes any later fitViewport call from the engine thread do nothing.
		stateFlags.setFlag(F_DESTROYED);
		stateFlags.setFlag(F_NO_FIT);
		// The engine is stopped here only when no worker thread was recorded. Otherwise just the
		// reference is dropped.
		if (workerThread == null) {
			releaseWorker(true);
		} else {
			workerThread = null;
		}
		rootLayout = null;
		worker = null;
		super.onDestroy();
	}

	/**
	 * 戻るキーチェック
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The first BACK press is consumed and tracked so that onKeyUp sees isTracking().
			// Repeats fall through to the default case.
			if (event.getRepeatCount() == 0) {
				event.startTracking();
				return true;
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 戻るキーチェック
	 */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// On a tracked, uncancelled BACK release, if GameEngine2 exists, flag 1 is set on its
			// event source and the key is consumed. Otherwise the activity finishes only when
			// workerThread is null.
			if (event.isTracking() && !event.isCanceled()) {
				try {
					// Back を捕らえる
					final GameEngine2 engine = GameEngine2.getInstance();
					if (engine != null) {
						engine.getEventSource().setFlag(1);
						return true;
					}
					if (workerThread == null) {
						finish();
					}
				} catch (final Exception e) {
				}
				// 終了扱い
				stateFlags.setFlag(F_DESTROYED);
				return true;
			}
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * オプションメニュー選択
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		return optionsMenu.onMenuItemClicked(item);
	}

	/**
	 * メニュー閉じる
	 */
	@Override
	public final void onOptionsMenuClosed(Menu menu) {
		getResources();
		// Bit 64 of the engine's state flags is cleared when the menu closes. There is no null
		// check, so the engine instance must exist.
		GameEngine.getInstance().getStateFlags().clearFlag(64);
	}

	/**
	 * 一時停止
	 */
	@Override
	protected final void onPause() {
		GestureHandler.getInstance().updateState();
		// F_UNPAUSED and F_PAUSED are kept as opposites here and in onResume. onStart clears only
		// F_PAUSED.
		stateFlags.clearFlag(F_UNPAUSED);
		stateFlags.setFlag(F_PAUSED);
		super.onPause();
	}

	/**
	 * オプションメニュー準備
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		return optionsMenu.updateMenu(getResources(), menu);
	}

	/**
	 * 画面再表示
	 */
	@Override
	protected final void onRestart() {
		super.onRestart();
	}

	/**
	 * 状態復帰
	 */
	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 再開
	 */
	@Override
	protected final void onResume() {
		super.onResume();
		GestureHandler.getInstance().updateState();
		stateFlags.setFlag(F_UNPAUSED);
		stateFlags.clearFlag(F_PAUSED);
	}

	/**
	 * 状態保存
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 開始
	 */
	@Override
	protected final void onStart() {
		super.onStart();
		stateFlags.clearFlag(F_PAUSED);
		// Registration and track resumption here pair with unregistration and pausing in onStop.
		registerReceiver(screenReceiver, screenFilter);
		GameEngine2.resumeTracks();
	}

	/**
	 * 停止
	 */
	@Override
	protected final void onStop() {
		GameEngine2.pauseTracks();
		// 画面OFFキャッチ
		unregisterReceiver(screenReceiver);
		super.onStop();
	}

	/**
	 * タッチ
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return GestureHandler.getInstance().handleTouch(event);
	}

	public final boolean isOnMainThread() {
		// The handler was created with this object and uses the Looper of the thread that built
		// it, which is what this compares against.
		return Thread.currentThread() == handler.getLooper().getThread();
	}

	/**
	 * フラグ取得
	 * @return 状態フラグ
	 */
	public final BitFlags getStateFlags() {
		return stateFlags;
	}

	/**
	 * 表示フィット
	 */
	public final synchronized void fitViewport(int screenMode) {
		if (!stateFlags.hasFlag(F_DESTROYED) && !stateFlags.hasFlag(F_NO_FIT)) {
			// フィット
			final Rect destRect;
			final Display display = getWindowManager().getDefaultDisplay();
			final DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			final boolean narrow;
			int width = 800;
			int height = 480;
			// 短辺長辺決定
			int shortSide = metrics.widthPixels;
			int longSide = metrics.heightPixels;
			getResources().getConfiguration();
			if (longSide < shortSide) {
				shortSide = metrics.heightPixels;
				longSide = metrics.widthPixels;
			}
			// The screen is narrow when either side is below 800x480. A narrow screen is scaled
			// even in mode 0.
			if (800 > longSide || 480 > shortSide) {
				// 基準サイズより小さい画面
				narrow = true;
			} else {
				// 表示可能
				narrow = false;
			}
			// Mode 2 fills the whole display. For example, 1280x720 gives 1280x720.
			if (screenMode == 2) {
				width = longSide;
				height = shortSide;
			} else if (screenMode == 1 || narrow) {
				// 縦横比を保って合わせる
				if (longSide * 480 > shortSide * 800) {
					width = shortSide * 800 / 480;
					height = shortSide;
				} else {
					width = longSide;
					height = longSide * 480 / 800;
				}
			}
			// 中央寄せ
			final int left = (longSide - width) / 2;
			final int top = (shortSide - height) / 2;
			destRect = new Rect(left, top, left + width, top + height);
			viewRect.set(destRect);
			viewRect.toShortString();
			final GameView view = GameView.getInstance();
			try {
				// 直接 setVisibility する
				view.setVisibility(View.INVISIBLE);
				final int w = viewRect.width();
				final int h = viewRect.height();
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				if (lp == null) {
					// If the view has no layout params yet, new LinearLayout params are created
					// with the fitted size.
					lp = new LinearLayout.LayoutParams(w, h);
				} else {
					lp.width = w;
					lp.height = h;
				}
				view.setLayoutParams(lp);
				bringViewToFront();
			} catch (final Exception e) {
				AppLogger.logThrowable(e);
				DialogUtil.showProgramError("%s", e.toString());
			} finally {
				// visible に
				view.setVisibility(View.VISIBLE);
			}
			// The fade sprite is given the same size as the view, and F_FITTED is set only after
			// that.
			final FadeSprite sprite = FadeSprite.getInstance();
			sprite.setSize(viewRect.width(), viewRect.height());
			stateFlags.setFlag(F_FITTED);
		}
	}

	/**
	 * Activity セット
	 * @param activity Activity
	 */
	public final synchronized void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Activity 解除
	 * @param activity Activity
	 */
	public final synchronized void clearCurrentActivity(Activity activity) {
		// Clearing happens only for the same activity, so a late clear from an older activity
		// cannot wipe a newer one.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	/**
	 * プログレスダイアログ表示
	 */
	public final void showNowLoading() {
		showProgress("Now Loading ...", true);
	}

	/**
	 * メッセージ更新
	 * @param value メッセージ
	 */
	public final void showLoadingMessage(String value) {
		showProgress(value, false);
	}

	/**
	 * プログレスダイアログ削除
	 */
	public final void hideProgress() {
		DialogUtil.runOnUiThreadAndWait(this, new DismissProgressTask(this));
		GestureHandler.getInstance().updateState();
	}

	/**
	 * ProgreesDialog 表示中
	 * @return 表示中
	 */
	public final boolean isDialogShowing() {
		boolean rtc = false;
		// With no dialog object there is no UI round trip. Otherwise ProgressShowingTask writes
		// into the one-element array on the UI thread, and the value is read after the wait.
		if (progressDialog != null) {
			final boolean[] val = new boolean[1];
			DialogUtil.runOnUiThreadAndWait(this, new ProgressShowingTask(this, val));
			rtc = val[0];
		}
		return rtc;
	}

	/**
	 * カレントActivity
	 * @return Activity
	 */
	public final Activity getActivityContext() {
		// This falls back to the host activity when no other activity is set.
		return currentActivity != null ? currentActivity : this;
	}

	/**
	 * 表示座標と大きさ
	 * @return 矩形
	 */
	public final Rect getViewRect() {
		return viewRect;
	}

	/**
	 * ui スレッド実行
	 * @param runnable Runnable
	 * @return 正常
	 */
	public final boolean postOnUi(Runnable runnable) {
		// This returns runOnUiThreadAndWait's result, and the runnable has finished by the time it
		// returns.
		return DialogUtil.runOnUiThreadAndWait(this, runnable);
	}

	/**
	 * オプションメニューHelper
	 * @return MenuHelper
	 */
	public final MenuHelper getMenuHelper() {
		return optionsMenu;
	}
}
