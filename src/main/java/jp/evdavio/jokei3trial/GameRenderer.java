/*
 * Extends AnimeBase to draw animation commands from one layer onto another, and lets script code
 * block on cell animations. The command hooks copy, copy transparently or mask a region from the
 * top layer onto the bottom layer, or onto layer -1, and report the changed bounds to GameView.
 * The blocking methods change a cell's state and then loop on GameEngine2.waitForInput until every
 * cell is done or the wait returns false. Cell states are small codes; the code here sets 0, 3, 4
 * and 255.
 */
package jp.evdavio.jokei3trial;

import java.util.Collection;

import jp.evdavio.jokei3trial.common.AnimeBase;
import jp.evdavio.jokei3trial.common.AnimeCell;
import jp.evdavio.jokei3trial.common.AnimeCommand;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;

/**
 * ゲーム図形管理
 * 
 */
public final class GameRenderer extends AnimeBase {
	/** レイヤーインデックス */
	private int bottomLayerId;
	/**
	 * The bottom id defaults to 0 and the top id to 3. The ids are used when no layer object is
	 * held.
	 */
	private int topLayerId = 3;
	/** 下側レイヤー */
	private Layer bottomLayer;
	private Layer topLayer;

	private Layer getBottomLayer() {
		// A held layer wins. Otherwise the layer is looked up by id on every call.
		return bottomLayer != null ? bottomLayer : LayerManager.getInstance().getLayer(bottomLayerId);
	}

	private Layer getTopLayer() {
		return topLayer != null ? topLayer : LayerManager.getInstance().getLayer(topLayerId);
	}

	/**
	 * This returns false at the first idle cell and sets that cell to 3. If engine flag 16 is
	 * clear, suspended cells are set to 4 and do not block. If it is set, any cell that is neither
	 * inactive nor ended blocks. The result is true only when every cell passes.
	 */
	private boolean allCellsDone() {
		final GameEngine2 engine = GameEngine2.getInstance();
		for (final AnimeCell anime : (Collection<AnimeCell>) cells.values()) {
			// 全て処理されているか
			if (anime.isIdle()) {
				anime.state = 3;
				return false;
			}
			if (!engine.testFlag(16)) {
				if (anime.isSuspended()) {
					// 一時停止
					anime.state = 4;
				}
			} else {
				// 完了を待つ
				if (!anime.isInactive() && !anime.isEnded()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * アニメーション セル状態をクリアーします
	 * @throws AI6ScriptException
	 */
	public final void reset() throws AI6ScriptException {
		final GameEngine2 engine = GameEngine2.getInstance();
		// Idle cells are started (set to 3) before the wait, and the loop ends when all cells are
		// done or input waiting stops.
		for (final AnimeCell anime : (Collection<AnimeCell>) cells.values()) {
			if (anime.isIdle()) {
				anime.state = 3;
			}
		}
		while (engine.waitForInput()) {
			if (allCellsDone()) {
				// 全て処理されている
				break;
			}
		}
	}

	/**
	 * レイヤー転送
	 */
	@Override
	protected final void onPlayCommand(AnimeCommand command) {
		final Layer bLayer = getBottomLayer();
		final Layer tLayer = getTopLayer();
		bLayer.copyFrom(command.destX, command.destY, command.width, command.height, tLayer, command.srcX, command.srcY);
		GameView.dispatchBounds(command.destX, command.destY, command.width, command.height);
	}

	/**
	 * Flip
	 * @throws AI6ScriptException
	 * @return 押された
	 */
	public final boolean tryFlip(int column, int row) throws AI6ScriptException {
		boolean rtc = false;
		final GameEngine2 engine = GameEngine2.getInstance();
		final AnimeCell cell = getCell(column, row);
		// Setting the cell to 0 and waiting until it becomes inactive. Key 257 being accepted ends
		// the wait early with true. If waitForInput returns false, the method returns without
		// setting 255.
		cell.state = 0;

		while (!cell.isInactive()) {
			if (!engine.waitForInput()) {
				return rtc;
			}
			final GestureHandler gestures = GestureHandler.getInstance();
			if (gestures.isKeyAccepted(257)) {
				rtc = true;
				break;
			}
		}
		cell.state = 255;
		return rtc;
	}

	/**
	 * 終了セル状態初期化
	 */
	public final void resetMarks() {
		for (AnimeCell anime : (Collection<AnimeCell>) cells.values()) {
			// Only ended cells are reset to 0, and the others keep their state.
			if (anime.isEnded()) {
				anime.state = 0;
			}
		}
	}

	/**
	 * レイヤー透過転送
	 */
	@Override
	protected final void onLoopCommand(AnimeCommand command) {
		final Layer bLayer = getBottomLayer();
		final Layer tLayer = getTopLayer();
		// Same as onPlayCommand, but it uses transFrom with the extra value 65280.
		bLayer.transFrom(command.destX, command.destY, command.width, command.height, tLayer, command.srcX, command.srcY, 65280);
		GameView.dispatchBounds(command.destX, command.destY, command.width, command.height);
	}

	/**
	 * 開く
	 * @throws AI6ScriptException
	 */
	public final void openCell(int column, int row) throws AI6ScriptException {
		final GameEngine2 engine = GameEngine2.getInstance();
		final AnimeCell cell = getCell(column, row);
		// Only an idle cell is moved to 3, but the loop then waits on every cell, not only this
		// one.
		if (cell.isIdle()) {
			cell.state = 3;
		}
		while (engine.waitForInput()) {
			if (allCellsDone()) {
				// 全て処理されている
				break;
			}
		}
	}

	/**
	 * セル状態クリア
	 */
	public final void clearCell(int column, int row) {
		final AnimeCell cell = getCell(column, row);
		// Only an ended cell goes back to 0.
		if (cell.isEnded()) {
			cell.state = 0;
		}
	}

	/**
	 * その他のコマンド
	 */
	@Override
	protected final void onOtherCommand(AnimeCommand command) {
		// Nothing is drawn when the game state bytes are empty. Kind 3 masks onto the bottom layer
		// and reports bounds, kind 4 masks onto layer -1 without reporting, and other kinds are
		// ignored.
		if (GameEngine2.getInstance().getGameState().bytes.length != 0) {
			final Layer tLayer = LayerManager.getInstance().getLayer(topLayerId);
			switch (command.kind) {
			case 3: {
				final Layer bLayer = LayerManager.getInstance().getLayer(bottomLayerId);
				bLayer.maskFrom(command.destX, command.destY, command.width, command.height, tLayer, command.srcX, command.srcY);
				GameView.dispatchBounds(command.destX, command.destY, command.width, command.height);
			}
				break;
			case 4: {
				final Layer bLayer = LayerManager.getInstance().getLayer(-1);
				bLayer.maskFrom(command.destX, command.destY, command.width, command.height, tLayer, command.srcX, command.srcY);
			}
				break;
			}
		}
	}

}
