/*
 * Singleton engine that runs the game's scripts and owns the archives, tracks, layers and save
 * tables they use. init opens the five archives, seeds the state values and pushes start.mes.
 * runScript then handles pending events and runs the interpreter on currentScript, turning each
 * AI6ScriptException exit reason into a script return, a library-stack pop or a save-list reload.
 * Scripts live on scriptStack (written by writeSaveList, rebuilt by loadSaveList) and savedScripts
 * (pushed by callScript, restored by popScript). The wait methods loop on tryDispatch and
 * processEvents until a deadline measured from lastTick. Flag bits are kept in secondary slot 50
 * of gameState.
 */
package jp.evdavio.jokei3trial;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import jp.evdavio.jokei3trial.script.ScriptManager;
import jp.evdavio.jokei3trial.script.ScriptReader;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.IndexTable;
import jp.evdavio.jokei3trial.audio.PendingStore;
import jp.evdavio.jokei3trial.audio.Record;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.cache.DownloadManager;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.Archive;
import jp.evdavio.jokei3trial.common.BitFlags;
import jp.evdavio.jokei3trial.fade.SaveData;
import jp.evdavio.jokei3trial.layer.FillLayer;
import jp.evdavio.jokei3trial.layer.TextRenderer;

public final class GameEngine2 {

	/** シングルトンインスタンス */
	private static GameEngine2 instance;

	/** スクリプトインタプリタ */
	private final ScriptManager interpreter = new ScriptManager();

	/** 戻り用スクリプトスタック */
	private final ArrayList scriptStack = new ArrayList();
	/** 登録スクリプト一覧（終了時に解放） */
	private final ArrayList pendingScripts = new ArrayList();
	/** 退避中スクリプトスタック */
	private final ArrayList savedScripts = new ArrayList();

	/** 現在実行中のスクリプト */
	private ScriptReader currentScript = null;

	/** ゲーム状態保護用ロック */
	private final Object lock = new Object();
	/** 現在のゲーム状態データブロック（セーブ対象） */
	private DataBlock gameState = new DataBlock();
	/** 一時使用のワークデータブロック */
	private final DataBlock tempState = new DataBlock();
	/** セーブリスト（スクリプトが読み書きするテーブル） */
	private final IndexTable saveList = new IndexTable();
	/** スロットファイルへ書き出すセーブリスト */
	private final IndexTable slotSaveList = new IndexTable();
	/** イベント要求ビットフラグ */
	private final BitFlags eventSource = new BitFlags();
	/** 実行中のライブラリ関数をスタック化するテーブル */
	private final ArrayList graphicsStack = new ArrayList();

	/** ゲーム実行検出フラグ */
	private boolean running;

	/** メインレイヤーイメージ */
	private final FillLayer mainLayer = new FillLayer();

	/** テキスト描画レイヤー */
	private final TextRenderer textRenderer = new TextRenderer();
	/** BGMトラック一覧 */
	private final ArrayList musicTracks = new ArrayList();
	/** 効果音トラック一覧 */
	private final ArrayList effectTracks = new ArrayList();
	/** ボイストラック一覧 */
	private final ArrayList voiceTracks = new ArrayList();

	/** MES格納アーカイブファイル */
	private final Archive mesArchive = new Archive();
	/** データ格納アーカイブファイル */
	private final Archive dataArchive = new Archive();
	/** BGM格納アーカイブファイル */
	private final Archive musicArchive = new Archive();
	/** 効果音格納アーカイブファイル */
	private final Archive effectArchive = new Archive();
	/** ボイス格納アーカイブファイル */
	private final Archive voiceArchive = new Archive();

	/** スクリーンコントローラ（画面シーケンス） */
	private final ScreenController screenController = new ScreenController();
	/** 終了要求キュー */
	private final EventQueue eventQueue = new EventQueue((byte) 0);

	/** スキップ要求フラグ */
	private boolean skipRequested;
	/** 待機基準時刻（ミリ秒） */
	private long lastTick;

	/** バッファ実行中の加算カウンタ */
	private int writtenCount;

	/** GameEngine2コンストラクタ */
	private GameEngine2() {
	}

	/** BGM・効果音・ボイスのトラックを再開 */
	public static void resumeTracks() {
		// Does nothing before init or after shutdown, while instance is null; tracks resume in the
		// order music, effect, voice.
		GameEngine2 engine = instance;
		if (engine != null) {
			for (Iterator i = engine.musicTracks.iterator(); i.hasNext();) {
				((PendingStore) i.next()).resume();
			}
			for (Iterator i = engine.effectTracks.iterator(); i.hasNext();) {
				((PendingStore) i.next()).resume();
			}
			for (Iterator i = engine.voiceTracks.iterator(); i.hasNext();) {
				((PendingStore) i.next()).resume();
			}
		}
	}

	/** 中断セーブ後、BGM・効果音・ボイスのトラックを一時停止 */
	public static void pauseTracks() {
		GameEngine2 engine = instance;
		// The save runs before any track is paused; if it fails, the error is only logged and
		// every track is still paused.
		if (engine != null) {
			try {
				// Saves nothing unless running is true.
				engine.flushState();
			} catch (Exception error) {
				AppLogger.logThrowableWithMessage(error, "中断セーブに失敗しました");
			}
			for (Iterator i = engine.musicTracks.iterator(); i.hasNext();) {
				((PendingStore) i.next()).pause();
			}
			for (Iterator i = engine.effectTracks.iterator(); i.hasNext();) {
				((PendingStore) i.next()).pause();
			}
			for (Iterator i = engine.voiceTracks.iterator(); i.hasNext();) {
				((PendingStore) i.next()).pause();
			}
		}
	}

	/** キュー先頭の終了要求を例外として送出 */
	private synchronized void dispatchEvent() throws AI6ScriptException {
		// poll returns null on an empty queue, so nothing is raised; only one reason is taken per
		// call, and later ones wait for the next tryDispatch.
		ExitReason reason = (ExitReason) eventQueue.poll();
		if (reason != null) {
			AI6ScriptException.raise(reason);
		}
	}

	/** 状態フラグとイベント要求を処理 */
	private final void processEvents() throws AI6ScriptException {
		// Loops until a stop condition is met; bit 1 of the state flags always ends the loop
		// first.
		final BitFlags stateFlags = GameEngine.getInstance().getStateFlags();
		final BitFlags eventFlags = eventSource;
		while (true) {
			// 0x54 is 4|16|64; while any of these state bits is set, no event bit is looked at.
			final int stateBits = stateFlags.getFlags();
			if ((stateBits & 1) != 0) {
				break;
			} else if ((stateBits & 0x54) != 0) {
				// Pumps updates with 1 ms sleeps while those bits stay set, and stops early if an
				// update fails; the outer loop then re-reads the state flags.
				while (tryDispatch(true)
						&& (stateFlags.getFlags() & 0x54) != 0) {
					sleepMillis();
				}
				GameView.dispatchScreen();
				// After the screen dispatch, keeps pumping while key 256 is still accepted.
				while (tryDispatch(true) && GestureHandler.getInstance().isKeyAccepted(256)) {
					sleepMillis();
				}
			} else {
				// The refresh check runs before the event bits are read on each pass.
				screenController.checkRefresh();
				// Event bits are tested in a fixed priority: 1, 512, 128, 256, 8, 16, 64, 4, 2,
				// 32. For each, the loop repeats the action until the modal flags report that bit,
				// then leaves.
				final int eventBits = eventFlags.getFlags();
				// Example: with event bits 128|8, quickSave is called on each pass until the modal
				// flags hold 128, then the loop ends; bit 8 is handled by a later call.
				if ((eventBits & 1) != 0) {
					if (!screenController.getModalFlags().hasFlag(1)) {
						screenController.confirmExit();
					} else {
						break;
					}
				} else if ((eventBits & 512) != 0) {
					// Saves state, replaces the whole script stack with main.mes and raises
					// ScriptTitle; a load failure is logged and shown, and ExitApplication is
					// raised instead.
					try {
						flushState();
						pushScript(loadScript("main.mes"));
						AI6ScriptException.raise(ExitReason.ScriptTitle);
					} catch (ScriptException error) {
						AppLogger.logThrowable(error);
						DialogUtil.showProgramError("%s", error.toString());
						AI6ScriptException.raise(ExitReason.ExitApplication);
					} finally {
						// Cleared in finally so the request is not repeated whichever exception
						// leaves the block.
						eventFlags.clearFlag(512);
					}
					break;
				} else if ((eventBits & 128) != 0) {
					if (!screenController.getModalFlags().hasFlag(128)) {
						screenController.quickSave();
					} else {
						break;
					}
				} else if ((eventBits & 256) != 0) {
					if (!screenController.getModalFlags().hasFlag(256)) {
						screenController.resetSystem();
					} else {
						break;
					}
				} else if ((eventBits & 8) != 0) {
					if (!screenController.getModalFlags().hasFlag(8)) {
						screenController.openSave();
					} else {
						break;
					}
				} else if ((eventBits & 16) != 0) {
					if (!screenController.getModalFlags().hasFlag(16)) {
						screenController.openLoad();
					} else {
						break;
					}
				} else if ((eventBits & 64) != 0) {
					if (!screenController.getModalFlags().hasFlag(64)) {
						screenController.resetStage();
					} else {
						break;
					}
				} else if ((eventBits & 4) != 0) {
					if (!screenController.getModalFlags().hasFlag(4)) {
						screenController.returnToTitle();
					} else {
						break;
					}
				} else if ((eventBits & 2) != 0) {
					if (!screenController.getModalFlags().hasFlag(2)) {
						screenController.openConfig();
					} else {
						break;
					}
				} else if ((eventBits & 32) != 0) {
					if (!screenController.getModalFlags().hasFlag(32)) {
						screenController.openBacklog();
					} else {
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	/** 待機なしで更新し、イベント要求を処理 */
	private final boolean pollEvents() throws AI6ScriptException {
		// Updates without pumping and handles events only when the update succeeded; executeBuffer
		// uses the result as its loop condition.
		boolean result = false;
		if (tryDispatch(false)) {
			processEvents();
			result = true;
		}
		return result;
	}

	/** 1ミリ秒スリープ（割り込み時はfalse） */
	private static boolean sleepMillis() {
		// Returns false only when interrupted; waitFrameTimeout and waitTicks treat that as the
		// deadline having passed.
		boolean slept = false;
		try {
			Thread.sleep(1);
			slept = true;
		} catch (InterruptedException ignore) {
		}
		return slept;
	}

	/** 現在スクリプトを終了し、退避中スクリプトを復帰 */
	private boolean popScript() {
		// currentScript must not be null here. Only scripts with isEnded false were added to
		// scriptStack and the stream, so only those are released and taken off the stack top and
		// the stream.
		if (!currentScript.isEnded()) {
			currentScript.release();
			currentScript = null;
			scriptStack.remove(scriptStack.size() - 1);
			if (GameSettings.streamDataDownload.isEnabled()) {
				GameEngine.getInstance().getStream().pop();
			}
		}
		boolean result = true;
		// With no saved caller, false is returned and currentScript may be left null; runScript
		// then returns false.
		int count = savedScripts.size();
		if (count > 0) {
			currentScript = ((SavedScript) savedScripts.get(count - 1)).restore();
			savedScripts.remove(count - 1);
		} else {
			result = false;
		}
		return result;
	}

	/** スクリプトロード */
	public static ScriptReader loadScript(String name) throws ScriptException {
		return new ScriptReader(name);
	}

	/** インスタンス参照取得（シングルトン参照） */
	public static GameEngine2 getInstance() {
		return instance;
	}

	/** インスタンス初期化（アーカイブ・レイヤー・初期値設定）。 */
	public static synchronized void init() throws IOException, ScriptException {
		// Any earlier engine is torn down first, so calling init again discards its archives,
		// tracks and scripts.
		shutdown();
		GameEngine2 engine = new GameEngine2();
		// instance is set before commands are registered and archives opened, so getInstance
		// returns the new engine during those calls; if an open throws, that partly built engine
		// stays as instance.
		instance = engine;
		engine.interpreter.registerCommands(engine);
		engine.mesArchive.open("Mes.jarc", true, false, 0);
		engine.dataArchive.open("Data.jarc", true, false, 2);
		engine.musicArchive.open("Music.jarc", false, true, 1);
		engine.effectArchive.open("Effect.jarc", false, true, 4);
		engine.voiceArchive.open("Voice.jarc", false, true, 5);
		engine.mainLayer.initialize(0, 0, 800, 480, 11);
		engine.setRunning(false);
		// Slot 50 is the flag word read by testFlag and updateFlag; it starts at 82, which is
		// 64|16|2.
		ValueList secondary = engine.gameState.secondary;
		secondary.get(50).setNumber(82);
		secondary.get(29).setNumber(513);
		secondary.get(34).setNumber(20);
		secondary.get(35).setNumber(20);
		secondary.get(33).setNumber(16777215);
		secondary.get(32).setNumber(0);
		secondary.get(30).setNumber(22);
		secondary.get(31).setNumber(22);
		secondary.get(36).setNumber(1);
		// The screen controller is set up before the first script becomes current.
		engine.screenController.initialize();
		engine.pushScript(loadScript("start.mes"));
	}

	/** 更新1サイクルと終了要求キューの処理 */
	private final boolean tryDispatch(boolean pump) throws AI6ScriptException {
		boolean dispatched;
		// false when the update fails; otherwise a queued exit reason is raised as
		// AI6ScriptException.
		if (GameEngine.getInstance().update(pump)) {
			// A queued exit reason is raised only after a successful update.
			dispatchEvent();
			dispatched = true;
		} else {
			dispatched = false;
		}
		return dispatched;
	}

	/** リソース解放処理 */
	public static synchronized void shutdown() {
		int index = 0;
		if (instance != null) {
			GameEngine2 engine = instance;
			// Clearing running first makes a later flushState save nothing during teardown.
			engine.setRunning(false);
			engine.screenController.release();
			engine.interpreter.reset();
			DataBlock state = engine.gameState;
			state.bytes = null;
			state.shorts = null;
			state.flags = null;
			state.buffer = null;
			state.primary.resize(0);
			state.name = "";
			engine.saveList.clear();
			// Each library frame is reset before the stack is emptied.
			for (Iterator i = engine.graphicsStack.iterator(); i.hasNext();) {
				((ValueList) i.next()).resetAll();
			}
			engine.graphicsStack.clear();
			engine.voiceArchive.clear();
			engine.musicArchive.clear();
			engine.effectArchive.clear();
			engine.dataArchive.clear();
			engine.mesArchive.clear();
			// Each track is reset and its slot set to null; null slots are skipped.
			for (int i = 0; i < engine.musicTracks.size(); i++) {
				PendingStore track = (PendingStore) engine.musicTracks.get(i);
				if (track != null) {
					track.reset();
					engine.musicTracks.set(i, null);
				}
			}
			engine.musicTracks.clear();
			for (int i = 0; i < engine.effectTracks.size(); i++) {
				PendingStore track = (PendingStore) engine.effectTracks.get(i);
				if (track != null) {
					track.reset();
					engine.effectTracks.set(i, null);
				}
			}
			engine.effectTracks.clear();
			while (true) {
				if (index >= engine.voiceTracks.size()) {
					break;
				}
				PendingStore track = (PendingStore) engine.voiceTracks.get(index);
				if (track != null) {
					track.reset();
					engine.voiceTracks.set(index, null);
				}
				index++;
			}
			engine.voiceTracks.clear();
			engine.textRenderer.release();
			for (Iterator i = engine.scriptStack.iterator(); i.hasNext();) {
				((ScriptReader) i.next()).release();
			}
			engine.scriptStack.clear();
			for (Iterator i = engine.pendingScripts.iterator(); i.hasNext();) {
				((ScriptReader) i.next()).release();
			}
			engine.pendingScripts.clear();
			// Once instance is null, resumeTracks and pauseTracks do nothing.
			instance = null;
		}
	}

	/** スクリプト実行処理本体。 */
	public final boolean runScript() throws ScriptException {
		// Returns true to keep running and false when the application should exit or no caller
		// script is left. Exceptions other than AI6ScriptException propagate.
		boolean result = false;
		try {
			processEvents();
			interpreter.execute(currentScript);
		} catch (AI6ScriptException exception) {
			switch (exception.getReason()) {
			case ExitApplication:
				return result;
			case ScriptExit:
				if (!popScript()) {
					return result;
				}
				break;
			case ScriptLibraryExit:
				// graphicsStack must not be empty here. Its top frame is dropped before returning
				// to the caller script.
				graphicsStack.remove(graphicsStack.size() - 1);
				if (!popScript()) {
					return result;
				}
				break;
			case FlagLoad:
				// Rebuilds the script stack from the records in saveList. ScriptTitle, raised from
				// processEvents, falls to default and returns true with main.mes already current.
				loadSaveList(saveList);
				break;
			default:
				break;
			}
		}
		result = true;
		return result;
	}

	/** 更新とイベント要求処理 */
	public final boolean waitForInput() throws AI6ScriptException {
		// Returns false only when the update fails.
		boolean result = true;
		if (!tryDispatch(true)) {
			result = false;
		} else {
			processEvents();
		}
		return result;
	}

	/** 更新後、スキップ入力が無ければtrue */
	public final boolean checkSkip() throws AI6ScriptException {
		boolean result = false;
		GestureHandler gestures = GestureHandler.getInstance();
		if (tryDispatch(true)) {
			processEvents();
			// With flag 16384 set, skip keys and one-message mode never make this return false.
			if (!testFlag(16384)) {
				if (gestures.isKeyAccepted(258) || gestures.isKeyAccepted(259)) {
					return result;
				} else if (GameSettings.isOneMesActive()) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	/** 待機基準時刻を現在時刻に設定 */
	public final void resetTimer() {
		// The wait methods measure their deadline from this value, not from their own call.
		// Example: after resetTimer and 10 ms of work, waitFrameTimeout waits about 5 ms more.
		lastTick = System.currentTimeMillis();
	}

	/** フレーム待機 */
	public final boolean waitFrame() throws AI6ScriptException {
		return waitFrameTimeout();
	}

	/** 基準時刻から15ミリ秒待機（スキップ入力で中断） */
	public final boolean waitFrameTimeout() throws AI6ScriptException {
		boolean result = false;
		GestureHandler gestures = GestureHandler.getInstance();
		// True once 15 ms from lastTick have passed; false if an update fails or a skip input
		// arrives while flag 16384 is clear.
		long target = lastTick + 15;
		while (true) {
			long now = System.currentTimeMillis();
			if (now >= target) {
				return true;
			}
			if (!tryDispatch(true)) {
				return result;
			}
			processEvents();
			if (!testFlag(16384)
					&& (gestures.isKeyAccepted(258)
							|| gestures.isKeyAccepted(259)
							|| skipRequested || GameSettings.isOneMesActive())) {
				return result;
			}
			// Sleeps 1 ms only when more than 3 ms remain, and polls without sleeping closer to
			// the deadline; an interrupted sleep returns true.
			if (target - now > 3 && !sleepMillis()) {
				return true;
			}
		}
	}

	/** セーブリストのエントリへジャンプ */
	public final void jumpToSavedEntries() {
		// Records come from writeSaveList: item 0 is the name, item 1 the position, item 2 the
		// load mode. Only records with a nonzero mode trigger a jump.
		ArrayList records = saveList.findRange(65535);
		for (Iterator i = records.iterator(); i.hasNext();) {
			Record record = (Record) i.next();
			ArrayList items = record.getItems();
			int slot = ((Value) items.get(1)).getNumber();
			if (((Value) items.get(2)).getNumber() != 0) {
				currentScript.jumpToEntry(slot);
			}
		}
	}

	/** 状態永続化（ゲーム状態セーブ・スロット101） */
	public final void flushState() {
		// Reads running once without the lock to skip the save cheaply, then checks again under
		// the lock.
		if (running) {
			synchronized (lock) {
				if (running) {
					DataBlock saved = this.gameState;
					// While slot 101 is saved, getGameState returns tempState. The live block is
					// put back, even when the save throws, before applyUnlocks receives it.
					this.gameState = tempState;
					try {
						SaveData.resetSaveState();
						SaveData.saveSlot(101);
					} finally {
						this.gameState = saved;
					}
					// Runs only after a successful save, still under the lock; if saveSlot throws,
					// the exception propagates and this step is skipped.
					SaveData.applyUnlocks(saved, 101);
				}
			}
		}
	}

	/**
	 * 指定バッファのスクリプトを実行し、加算カウンタの値を返す。
	 */
	public final int runBuffer(ByteBuffer buffer, int offset, int count)
			throws ScriptException, AI6ScriptException {
		writtenCount = 0;
		// Sets bit 31 of the flag word while the buffer runs and clears it afterwards, even if it
		// was set before or execution throws; addWritten calls in between add to the count.
		updateFlag(Integer.MIN_VALUE, true);
		try {
			executeBuffer(buffer, offset, count);
		} finally {
			updateFlag(Integer.MIN_VALUE, false);
		}
		return writtenCount;
	}

	/** ライブラリスタックに追加 */
	public final void addGraphics(ValueList graphics) {
		// Pushed frames are read by peekGraphics and removed on ScriptLibraryExit in runScript.
		graphicsStack.add(graphics);
	}

	/** スクリプト状態一覧をインデックステーブルに書き出し（セーブ時スクリプト状態保存） */
	public final void writeSaveList(IndexTable table) {
		// Replaces every group-65535 record; each scriptStack entry becomes one record whose line
		// is its stack index.
		table.removeRange(65535);
		int index = 0;
		while (index < scriptStack.size()) {
			Record record = new Record();
			record.setGroup(65535);
			record.setLine((short) index);
			ScriptReader script = (ScriptReader) scriptStack.get(index);
			String name = script.getName();
			int position;
			boolean loadMode;
			// Example: for the stack [a.mes, b.mes], record 0 holds a.mes, its reader position and
			// mode 0; record 1 holds b.mes, secondary slot 48 and mode 1.
			if (index == scriptStack.size() - 1) {
				position = gameState.secondary.get(48).getNumber();
				loadMode = true;
			} else {
				position = script.getPosition();
				loadMode = false;
			}
			record.getItems().add(new Value(name));
			record.getItems().add(new Value(position));
			record.getItems().add(new Value(loadMode ? 1 : 0));
			table.insert(record);
			index++;
		}
	}

	/** BGMトラック一覧に登録 */
	public final void addMusicTrack(PendingStore track) {
		musicTracks.add(track);
	}

	/** 現在スクリプト設定 */
	public final void setCurrentScript(ScriptReader script) {
		this.currentScript = script;
	}

	/** ゲーム実行状態設定（lock排他設定） */
	public final void setRunning(boolean value) {
		// The value is written under the lock, so setRunning waits for a flushState already
		// holding it.
		if (running != value) {
			synchronized (lock) {
				this.running = value;
			}
		}
	}

	/** フラグをセット（以前の状態を返す） */
	public final boolean setFlag(int flag) {
		return updateFlag(flag, true);
	}

	/** フラグ更新（以前の状態を返す） */
	public final boolean updateFlag(int flag, boolean set) {
		boolean result = false;
		ValueList secondary = gameState.secondary;
		// Before slot 50 exists, nothing changes and false is returned.
		if (secondary.size() != 0) {
			Value value = secondary.get(50);
			int bits = value.getNumber();
			// Returns whether any bit of flag was set before the change. Example: with word 82,
			// clearFlag(2) returns true and leaves 80.
			if ((bits & flag) != 0) {
				result = true;
			}
			if (set) {
				value.setNumber(bits | flag);
			} else {
				value.setNumber(bits & ~flag);
			}
		}
		return result;
	}

	/** 基準時刻から指定ミリ秒待機 */
	public final boolean waitMillis(long millis, boolean pump, boolean breakOnInput)
			throws AI6ScriptException {
		boolean result = false;
		GestureHandler gestures = GestureHandler.getInstance();
		// Same deadline rule as waitFrameTimeout, with a caller-given length. skipRequested is not
		// checked here, and an interrupted sleep just continues the loop.
		long target = lastTick + millis;
		while (true) {
			long now = System.currentTimeMillis();
			if (now >= target) {
				return true;
			}
			if (!tryDispatch(true)) {
				return result;
			}
			// tryDispatch always pumps; pump only decides whether events are handled.
			if (pump) {
				processEvents();
			}
			if (breakOnInput && !testFlag(16384)
					&& (gestures.isKeyAccepted(258)
							|| gestures.isKeyAccepted(259)
							|| GameSettings.isOneMesActive())) {
				return result;
			}
			if (target - now > 3) {
				sleepMillis();
			}
		}
	}

	/** デバッグ用メッセージ整形 — スクリプト名・位置プレフィックス付きで表示用文字列を返す。 */
	public final String formatMessage(String message) {
		if (currentScript != null) {
			// Example: script a.mes at mark 12 gives "a.mes(12)", the platform line separator,
			// then message.
			return String.format("%s(%d)%n%s", currentScript.getName(),
					currentScript.getMark(), message);
		}
		return message;
	}

	/** バッファのスクリプトをScriptExitまで実行する。 */
	public final void executeBuffer(ByteBuffer buffer, int offset, int count)
			throws ScriptException, AI6ScriptException {
		// The reader covers count bytes of buffer, and skip moves it to offset before the first
		// step.
		ScriptReader script = new ScriptReader(buffer, count);
		script.skip(offset);
		// Stops quietly when an update fails; an exit reason raised by pollEvents itself is
		// outside the try and propagates.
		while (pollEvents()) {
			try {
				interpreter.execute(script);
			} catch (AI6ScriptException exception) {
				// ScriptExit ends the buffer normally; every other reason goes up to the caller.
				if (exception.getReason() == ExitReason.ScriptExit) {
					break;
				}
				throw exception;
			}
		}
	}

	/** スクリプト状態一覧をロード。 */
	public final void loadSaveList(IndexTable table) throws ScriptException {
		int index = 0;
		Record record;
		// Reads records 0, 1, 2 and so on, stopping at the first index that has no record.
		while ((record = table.find(65535, index)) != null) {
			ArrayList items = record.getItems();
			String name = ((Value) items.get(0)).getText();
			int position = ((Value) items.get(1)).getNumber();
			int loadMode = ((Value) items.get(2)).getNumber();
			// gameState.bytes must be non-null. Example: "ep01_m.mes" with byte 4090 at 0 gives
			// base "ep01", byte 4091 set to 1 and mesName "ep01.mes".
			if (gameState.bytes[4092] == 1) {
				int dot = name.lastIndexOf('.');
				String base = dot != -1 ? name.substring(0, dot) : name;
				if (base.endsWith("_m")) {
					base = base.substring(0, base.length() - 2);
				}
				if (gameState.bytes[4090] == 1) {
					gameState.bytes[4091] = 2;
					base = base + "_m";
				} else {
					gameState.bytes[4091] = 1;
				}
				String mesName = base + ".mes";
				// Only a record with a nonzero mode, the stack top from writeSaveList, has its
				// name replaced.
				if (loadMode != 0) {
					name = mesName;
				}
			}
			ScriptReader script = loadScript(name);
			// The first record resets the stack and later ones are called on top, so each earlier
			// script becomes a saved caller.
			if (index == 0) {
				pushScript(script);
			} else {
				callScript(script);
			}
			// The skip must come before the next callScript, which captures this position in a
			// SavedScript. Mode-1 records are not skipped here; jumpToSavedEntries reads the same
			// item 1.
			if (loadMode == 0) {
				script.skip(position);
			}
			index++;
		}
	}

	/** 効果音トラック一覧に登録 */
	public final void addEffectTrack(PendingStore track) {
		effectTracks.add(track);
	}

	/** スクリプト切替（終了していないスクリプトを解放して現在スクリプトに設定） */
	public final void pushScript(ScriptReader script) {
		if (GameSettings.streamDataDownload.isEnabled()) {
			// The stream data uses the script's name with a .csv extension; any saved stream
			// queues are dropped because the stack is replaced.
			String csvName = AppUtils.replaceExtension(script.getName(), ".csv");
			DownloadManager stream = GameEngine.getInstance().getStream();
			stream.dropSavedQueues();
			stream.loadData(csvName);
		}
		// Saved callers are discarded; pushScript replaces the stack instead of nesting on it.
		savedScripts.clear();
		int i = 0;
		// The index advances only when an entry is kept, because a removal shifts the next entry
		// into the same index.
		while (i < scriptStack.size()) {
			ScriptReader entry = (ScriptReader) scriptStack.get(i);
			if (!entry.isEnded()) {
				entry.release();
				scriptStack.remove(i);
			} else {
				i++;
			}
		}
		currentScript = script;
		gameState.name = script.getName();
		scriptStack.add(script);
	}

	/** フラグをクリア（以前の状態を返す） */
	public final boolean clearFlag(int flag) {
		return updateFlag(flag, false);
	}

	/** BGMトラック一覧の要素取得 */
	public final PendingStore getMusicTrack(int index) {
		return (PendingStore) musicTracks.get(index);
	}

	/** ボイストラック一覧に登録 */
	public final void addVoiceTrack(PendingStore track) {
		voiceTracks.add(track);
	}

	/** 現在のスクリプトを保存してスクリプトを読み込み（現在のスクリプトコンテキストを退避してロード） */
	public final void callScript(ScriptReader script) {
		// currentScript must not be null, since SavedScript reads its position.
		savedScripts.add(new SavedScript(currentScript));
		currentScript = script;
		currentScript.reset();
		// Only scripts with isEnded false go on scriptStack and the stream, matching the condition
		// popScript uses to undo them.
		if (!script.isEnded()) {
			if (GameSettings.streamDataDownload.isEnabled()) {
				DownloadManager stream = GameEngine.getInstance().getStream();
				stream.push();
				stream.loadData(AppUtils.replaceExtension(script.getName(), ".csv"));
			}
			gameState.name = script.getName();
			scriptStack.add(script);
		}
	}

	/** 効果音トラック一覧の要素取得 */
	public final PendingStore getEffectTrack(int index) {
		return (PendingStore) effectTracks.get(index);
	}

	/** pendingScripts へのエントリ登録 */
	public final void addScript(ScriptReader script) {
		pendingScripts.add(script);
	}

	/** インタプリタ取得 */
	public final ScriptManager getInterpreter() {
		return interpreter;
	}

	/** ボイストラック一覧の要素取得 */
	public final PendingStore getVoiceTrack(int index) {
		return (PendingStore) voiceTracks.get(index);
	}

	/** 現在スクリプト取得 */
	public final ScriptReader getCurrentScript() {
		return currentScript;
	}

	/** ゲーム状態参照取得 */
	public final DataBlock getGameState() {
		return gameState;
	}

	/** フラグテスト（フラグ判定） */
	public final boolean testFlag(int flag) {
		ValueList secondary = gameState.secondary;
		// False before slot 50 exists.
		return secondary.size() != 0
				&& (secondary.get(50).getNumber() & flag) != 0;
	}

	/** 一時的なワークデータ取得 */
	public final DataBlock getTempState() {
		return tempState;
	}

	/** 基準時刻から指定ミリ秒待機（キー256でも中断） */
	public final boolean waitTicks(int ticks) throws AI6ScriptException {
		boolean result = false;
		GestureHandler gestures = GestureHandler.getInstance();
		// ticks is a millisecond count from lastTick. Unlike the other waits, key 256 stops this
		// one even when flag 16384 is set.
		long target = lastTick + ticks;
		while (true) {
			long now = System.currentTimeMillis();
			if (now >= target) {
				return true;
			}
			if (!tryDispatch(true)) {
				return result;
			}
			processEvents();
			if ((!testFlag(16384)
					&& (gestures.isKeyAccepted(258)
							|| gestures.isKeyAccepted(259)
							|| skipRequested || GameSettings.isOneMesActive()))
					|| gestures.isKeyAccepted(256)) {
				return result;
			}
			// Within 3 ms of the deadline, polls again without sleeping; an interrupted sleep
			// returns true.
			if (target - now <= 3) {
				continue;
			} else if (!sleepMillis()) {
				return true;
			}
		}
	}

	/** セーブリスト（スクリプトが読み書きするテーブル） */
	public final IndexTable getSaveList() {
		return saveList;
	}

	/** 加算カウンタに加算 */
	public final void addWritten(int count) {
		// Adds to the count that runBuffer resets and returns.
		writtenCount += count;
	}

	/** スロットファイルへ書き出すセーブリスト */
	public final IndexTable getSlotSaveList() {
		return slotSaveList;
	}

	/** ゲーム状態アクセス排他ロック */
	public final Object getLock() {
		return lock;
	}

	/** メインレイヤーイメージ */
	public final FillLayer getMainLayer() {
		return mainLayer;
	}

	/** イベント要求フラグ */
	public final BitFlags getEventSource() {
		return eventSource;
	}

	/** MES格納アーカイブファイル */
	public final Archive getMesArchive() {
		return mesArchive;
	}

	/** データ格納アーカイブファイル */
	public final Archive getDataArchive() {
		return dataArchive;
	}

	/** BGM格納アーカイブファイル */
	public final Archive getMusicArchive() {
		return musicArchive;
	}

	/** 効果音格納アーカイブファイル */
	public final Archive getEffectArchive() {
		return effectArchive;
	}

	/** ボイス格納アーカイブファイル */
	public final Archive getVoiceArchive() {
		return voiceArchive;
	}

	/** スクリーンコントローラ */
	public final ScreenController getScreenController() {
		return screenController;
	}

	/** ライブラリスタック最上段 */
	public final ValueList peekGraphics() {
		// Throws when no library frame has been pushed.
		return (ValueList) graphicsStack.get(graphicsStack.size() - 1);
	}

	/** テキスト描画レイヤー */
	public final TextRenderer getTextRenderer() {
		return textRenderer;
	}

	/** スキップ要求フラグ */
	public final boolean isSkipRequested() {
		return skipRequested;
	}

	/** スキップ要求フラグクリア */
	public final void clearSkipRequest() {
		skipRequested = false;
	}

	/** BGMトラック一覧件数 */
	public final int getMusicTrackCount() {
		return musicTracks.size();
	}

	/** 効果音トラック一覧件数 */
	public final int getEffectTrackCount() {
		return effectTracks.size();
	}

	/** ボイストラック一覧件数 */
	public final int getVoiceTrackCount() {
		return voiceTracks.size();
	}

	/** ゲーム実行状態 */
	public final boolean isRunning() {
		return running;
	}
}
