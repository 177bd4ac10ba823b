/*
 * A singleton gesture listener that turns MotionEvents into a TouchState that the game thread
 * polls. handleTouch tracks press status and position itself, detects multi-touch (state 4), and
 * passes other events to a GestureDetector whose callbacks record a tap (1), a long press or
 * scroll (2), or a fling (3). Points are mapped from the activity's view rect into an 800x480
 * frame. Readers use copyTouchState, isKeyAccepted or getTapPoint, and updateState then drops the
 * single-shot states 1 and 3. init must run first, because handleTouch needs the detector.
 */
package jp.evdavio.jokei3trial;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * タッチ ハンドラ
 */
public final class GestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	/**シングルインスタンス*/
	private static final GestureHandler instance = new GestureHandler();

	/**
	 * ゲッター
	 * @return GestureHandler
	 */
	public static GestureHandler getInstance() {
		return instance;
	}

	/**
	 * 座標変換
	 * @param event イベント
	 * @param gameTouch 変換後
	 */
	private static void convertToGamePoint(MotionEvent event, Point gameTouch) {
		// Example: with a view rect at left 40, top 0, size 1200x720, a touch at (640, 360) maps
		// to (600*800/1200, 360*480/720), which is (400, 240).
		final int left = GameEngine.getInstance().getActivity().getViewRect().left;
		final int top = GameEngine.getInstance().getActivity().getViewRect().top;
		final int width = GameEngine.getInstance().getActivity().getViewRect().width();
		final int height = GameEngine.getInstance().getActivity().getViewRect().height();
		gameTouch.x = (int) ((event.getX() - left) * 800.0F / width);
		gameTouch.y = (int) ((event.getY() - top) * 480.0F / height);
	}

	/**
	 * Detector リセット
	 */
	public static void resetDetector() {
		instance.clearDetector();
	}

	/** detector */
	private GestureDetector detector;
	/** 押下 */
	private boolean touching;
	/** 最終座標 */
	private final Point lastPoint = new Point();
	/** 状態 */
	private final TouchState touchState = new TouchState();

	public static void init(Context context) {
		final GestureHandler handler = getInstance();
		handler.clearDetector();
		// Any old detector is dropped first, then a new one is built on the application context
		// with this singleton as the listener.
		handler.detector = new GestureDetector(context.getApplicationContext(), handler);
		handler.touching = false;
		handler.lastPoint.set(0, 0);
		handler.touchState.state = 0;
		handler.multiTouch = false;
	}

	/**
	 * 解放
	 */
	public static void releaseResources() {
	}

	/**
	 * @return 常に 0
	 */
	public static int resetState() {
		return 0;
	}

	/**
	 * Pending なイベントをクリア
	 */
	public static void clearPending() {
		clearScroll();
		clearFling();
	}

	/**
	 * スクロールリセット
	 */
	public static void clearScroll() {
	}

	/**
	 * タップリセット
	 */
	public static void clearTap() {
	}

	/**
	 * flingリセット
	 */
	public static void clearFling() {
	}

	/**
	 * リセット
	 */
	private synchronized void clearDetector() {
		detector = null;
	}

	/**
	 * 状態取得
	 * @param state タッチ状態
	 */
	public final synchronized void copyTouchState(TouchState state) {
		// The caller gets a field-by-field snapshot, then updateState clears a tap or fling so
		// each is reported once.
		state.state = touchState.state;
		state.startPoint.x = touchState.startPoint.x;
		state.startPoint.y = touchState.startPoint.y;
		state.endPoint.x = touchState.endPoint.x;
		state.endPoint.y = touchState.endPoint.y;
		state.velocityX = touchState.velocityX;
		state.velocityY = touchState.velocityY;
		updateState();
	}

	/**
	 * 変換済み座標取得
	 * @return 座標 押下していなければ -1,-1
	 */
	public final Point getTapPoint() {
		// This returns a new Point each call: the last mapped position while pressed, or (-1, -1)
		// otherwise.
		final Point tapPoint = new Point(-1, -1);
		if (touching) {
			tapPoint.set(lastPoint.x, lastPoint.y);
		}
		return tapPoint;
	}

	/**
	 * イベント情報
	 * @param code キーコード
	 * @return 受け付けたか
	 */
	public final synchronized boolean isKeyAccepted(int code) {
		// Codes in the first group report whether a press is held, the second group reports state
		// 4, the third reports state 2, and any other code gives false.
		boolean rtc = true;
		switch (code) {
		case 28:
		case 156:
		case 256:
		case 512:
			// 押下
			rtc = touching;
			break;
		case 29:
		case 157:
		case 259:
			// マルチタッチ
			if (touchState.state != 4) {
				rtc = false;
			}
			break;
		case 42:
		case 54:
		case 258:
			// ロングタップ
			if (touchState.state != 2) {
				rtc = false;
			}
			break;
		default:
			rtc = false;
			break;
		}
		return rtc;
	}

	/**
	 * 全ての動作をこのメソッドを通して行う
	 * @param event イベント
	 * @return 処理した
	 */
	public final boolean handleTouch(MotionEvent event) {
		final int ourAction;
		boolean rtc = false;
		try {
			// ACTION_MASK removes the pointer index, so pointer up and down events compare
			// correctly.
			ourAction = event.getAction() & MotionEvent.ACTION_MASK;
			switch (ourAction) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				// DOWN and MOVE both update the held position and the start point.
				touching = true;
				convertToGamePoint(event, lastPoint);
				convertToGamePoint(event, touchState.startPoint);
			}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				touching = false;
				multiTouch = false;
				// Release ends a held state 2, but a tap or fling state is kept until a reader
				// clears it.
				if (touchState.state == 2) {
					touchState.state = 0;
				}
			}
				break;
			}
			synchronized (this) {
				final int pointerCount = event.getPointerCount();
				// マルチタップ
				if (pointerCount > 2 || (pointerCount == 2 && ourAction != MotionEvent.ACTION_POINTER_UP)) {
					touchState.state = 4;
					multiTouch = true;
					return false;
				} else if (touchState.state == 4) {
					touchState.state = 0;
				}
			}
			// If init has not run, detector is null. The exception is swallowed and false is
			// returned.
			rtc = detector.onTouchEvent(event);
		} catch (final Exception e) {
		}
		return rtc;
	}
	
	/**
	 * 一度きりの状態をクリア
	 */
	public final synchronized void updateState() {
		// States 0, 2 and 4 persist. Any other state, such as tap 1 or fling 3, is reset to 0.
		switch (touchState.state) {
		case 0:
		case 2:
		case 4:
			break;
		default:
			touchState.state = 0;
			break;
		}
	}

	/**
	 * ダブルタップイベントなし
	 */
	@Override
	public final boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public final boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * 押下のみの場合
	 */
	@Override
	public final synchronized boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Fling はじかれた時
	 */
	@Override
	public final synchronized boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (detector != null) {
			// startPoint takes the final event e2 and endPoint the initial event e1. The
			// velocities are stored unscaled.
			touchState.state = 3;
			convertToGamePoint(e2, touchState.startPoint);
			convertToGamePoint(e1, touchState.endPoint);
			touchState.velocityX = velocityX;
			touchState.velocityY = velocityY;
		}
		return false;
	}

	/**
	 * ロングタップ
	 */
	@Override
	public final synchronized void onLongPress(MotionEvent e) {
		if (detector != null) {
			// Long press and scroll both set state 2 and are ignored during multi-touch.
			if (!multiTouch) {
				touchState.state = 2;
				convertToGamePoint(e, touchState.startPoint);
			}
		}
	}

	/** マルチタッチ中 */
	private boolean multiTouch = false;

	/**
	 * スクロール
	 */
	@Override
	public final synchronized boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (detector != null) {
			if (!multiTouch) {
				touchState.state = 2;
				convertToGamePoint(e2, touchState.startPoint);
			}
		}
		return false;
	}

	/**
	 * ShowPress なし
	 */
	@Override
	public final synchronized void onShowPress(MotionEvent e) {
	}

	/**
	 * タップ
	 */
	@Override
	public final synchronized boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * タップアップ
	 */
	@Override
	public final synchronized boolean onSingleTapUp(MotionEvent e) {
		if (detector != null) {
			// A tap sets state 1 and stores the mapped position, which updateState clears after it
			// has been read.
			touchState.state = 1;
			convertToGamePoint(e, touchState.startPoint);
		}
		return false;
	}
}
