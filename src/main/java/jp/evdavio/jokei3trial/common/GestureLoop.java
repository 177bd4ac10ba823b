/*
 * Base for a blocking input loop started by execute. processEvents calls onBegin once. Then, for
 * each input wait that returns true while running stays set, it calls onUpdate and reacts to a
 * copy of the gesture state: a tap goes to onTouch and a long enough drag goes to onSwipe.
 * Subclasses fill result and clear running to end the loop. execute then pushes result to the
 * script interpreter, and onFinish runs in every case. The engine singletons are fetched once, in
 * the constructor.
 */
package jp.evdavio.jokei3trial.common;

import android.graphics.Point;

import java.nio.ByteBuffer;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.GestureHandler;
import jp.evdavio.jokei3trial.ScreenController;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.TouchState;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.script.ScriptManager;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.Value;

public abstract class GestureLoop {

	/**
	 * Checked before each loop pass; a subclass clears it to leave processEvents.
	 */
	protected boolean running = true;

	/** 結果を保持 */
	protected final Value result;

	/** 入力領域の一覧 */
	protected final RegionList regions;

	/** 待ち時間 */
	protected long timeout;

	/** ポインタ番号 */
	protected int activePointer;

	protected final GameEngine2 engine;

	protected final GameView view;

	protected final GestureHandler gestureHandler;

	protected final LayerManager layerManager;

	protected final ScriptManager interpreter;

	protected final DataBlock gameState;

	protected final ScreenController screenController;

	public GestureLoop() {
		result = new Value();
		regions = new RegionList();
		// Defaults that subclasses can change before execute runs.
		timeout = 300;
		activePointer = -1;
		//
		engine = GameEngine2.getInstance();
		view = GameView.getInstance();
		gestureHandler = GestureHandler.getInstance();
		layerManager = LayerManager.getInstance();
		interpreter = engine.getInterpreter();
		gameState = engine.getGameState();
		screenController = engine.getScreenController();
	}

	protected final void executeBuffer(ByteBuffer buffer, int offset, int count) throws ScriptException,
			AI6ScriptException {
		engine.executeBuffer(buffer, offset, count);
	}

	protected abstract void onSwipe(int direction) throws AI6ScriptException;

	protected final int locatePoint(Point point) {
		return regions.indexAt(point);
	}

	protected final int runBuffer(ByteBuffer buffer, int offset, int count) throws ScriptException,
			AI6ScriptException {
		return engine.runBuffer(buffer, offset, count);
	}

	/**
	 * イベント処理
	 */
	protected final void processEvents() throws AI6ScriptException {
		gestureHandler.updateState();

		onBegin();
		final TouchState snapshot = new TouchState();
		while (engine.waitForInput() && running) {
			onUpdate();
			gestureHandler.copyTouchState(snapshot);
			// State 1 goes to onTouch with its start point and state 3 may become a swipe; state 2
			// and any other value trigger nothing here.
			switch (snapshot.state) {
			case 1:
				onTouch(snapshot.startPoint);
				break;
			case 2: {
				final Point dragPoint = snapshot.startPoint;
				break;
			}
			case 3:
				final Point endPoint = snapshot.endPoint;
				final Point startPoint = snapshot.startPoint;
				float velocityX = snapshot.velocityX;
				float velocityY = snapshot.velocityY;

				int distance = 0;
				{
					final int dx = startPoint.x - endPoint.x;
					final int dy = startPoint.y - endPoint.y;
					// Squared distance, so the 100*100 threshold means a span of at least 100
					// units. From (0,0) to (60,90) it is 3600+8100=11700, which counts as a swipe.
					distance = (dx * dx + dy * dy);
				}
				if (distance >= 100 * 100) {
					// スワイプ
					final float absX = Math.abs(velocityX);
					final float absY = Math.abs(velocityY);
					// The faster axis decides the direction. Vertical gives 0 for negative Y
					// velocity and 1 otherwise; horizontal gives 2 for negative X and 3 otherwise.
					// Equal speeds count as horizontal.
					if (absX < absY) {
						// 上下
						onSwipe(velocityY < 0 ? 0 : 1);
					} else {
						// 左右
						onSwipe(velocityX < 0 ? 2 : 3);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 入力待ち
	 */
	protected final void waitWhileHeld() throws AI6ScriptException {
		// Keeps waiting while key code 1<<8 is still accepted, and stops once it is not or once
		// waitForInput returns false.
		while (engine.waitForInput()) {
			if (isKeyAccepted(1 << 8)) {
				continue;
			}
			break;
		}
	}

	protected final boolean isKeyAccepted(int code) {
		return gestureHandler.isKeyAccepted(code);
	}

	protected final void enableFlag() {
		engine.setFlag(1 << 7);
	}

	protected final void disableFlag() {
		engine.clearFlag(1 << 7);
	}

	protected final Layer getLayer(int index) {
		return layerManager.getLayer(index);
	}

	protected final Layer createLayer(String name, Layer dest) {
		return layerManager.loadLayer(name, dest, null);
	}

	protected abstract void onFinish() throws AI6ScriptException;

	protected abstract void onBegin() throws AI6ScriptException;

	protected abstract void onUpdate() throws AI6ScriptException;

	protected abstract void onTouch(Point point) throws AI6ScriptException;

	/**
	 * If processEvents throws, result is not pushed and the exception propagates after onFinish
	 * has run.
	 */
	public Value execute() throws AI6ScriptException {
		try {
			processEvents();
			interpreter.push(result);
		} finally {
			onFinish();
		}
		return result;
	}

}
