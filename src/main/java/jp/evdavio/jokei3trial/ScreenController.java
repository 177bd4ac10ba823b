/*
 * Owns the in-game UI parts (window, slot list, cursor animator, layer holder, history panel,
 * timed panel, fade layer and choice menu), which initialize() builds and release() tears down.
 * Each menu action sets one modal bit while it runs, and its cleanup paths clear that bit together
 * with the event-source bit of the same value. The prompt and sub-activity actions hide the window
 * and slot list first and handle them again afterwards. Most actions also save entry 50 of the
 * game state's secondary list and write it back. setActive, checkRefresh and flushRefresh form a
 * 300 ms debounce that ends in a ViewReleaseTask posted to the UI thread.
 */
package jp.evdavio.jokei3trial;

import android.app.Activity;
import android.widget.Toast;

import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.command.MessageCommand;
import jp.evdavio.jokei3trial.common.BitFlags;
import jp.evdavio.jokei3trial.common.PrefValue;
import jp.evdavio.jokei3trial.fade.ChoiceMenu;
import jp.evdavio.jokei3trial.fade.CursorAnimator;
import jp.evdavio.jokei3trial.fade.FadeLayer;
import jp.evdavio.jokei3trial.fade.GameScene;
import jp.evdavio.jokei3trial.fade.HistoryPanel;
import jp.evdavio.jokei3trial.fade.KeyState;
import jp.evdavio.jokei3trial.fade.LayerHolder;
import jp.evdavio.jokei3trial.fade.SaveData;
import jp.evdavio.jokei3trial.fade.SlotListScreen;
import jp.evdavio.jokei3trial.fade.TimedPanel;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.view.BackLogActivity;
import jp.evdavio.jokei3trial.view.ConfigActivity;
import jp.evdavio.jokei3trial.view.MenuHelper;
import jp.evdavio.jokei3trial.view.SaveLoadActivity;

public final class ScreenController {
    private GameScene windowControl;
    private SlotListScreen slotListScreen;
    private CursorAnimator cursorAnimator;
    private LayerHolder layerHolder;
    private HistoryPanel messageControl;
    private TimedPanel timedPanel;
    private FadeLayer saveControl;
    /**
     * pendingRefresh, pendingState and refreshDeadline debounce changes of active: setActive
     * records the newest state and a deadline 300 ms ahead, and checkRefresh flushes once that
     * deadline passes.
     */
    private boolean pendingRefresh;
    private boolean pendingState;
    private long refreshDeadline;
    private boolean active;
    private boolean thumbnailSaved;
    private ChoiceMenu choiceMenu;
    /**
     * Bits of the running menu action: 1 exit prompt, 2 config, 4 title prompt, 8 save, 16 load,
     * 32 backlog, 64 stage reset, 128 quick save, 256 system reset.
     */
    private final BitFlags flags = new BitFlags();

    Toast toast = null;

    /**
     * Posts a ZoomApplyTask to the UI thread; does nothing while no GameView instance exists.
     */
    private void postZoomApply() {
        GameView view = GameView.getInstance();
        if (view != null) {
            AI6Activity activity = view.getActivity();
            activity.postOnUi(new ZoomApplyTask(this, activity));
        }
    }

    private void saveThumbnail() {
        // Saved at most once, and only while active, until clearThumbnailSaved() re-arms it.
        if (this.active && !this.thumbnailSaved) {
            // Thumbnail file index 0 is written; openSave and quickSave both call this before
            // saving.
            FadeSprite.getInstance().saveScreenshot(GameSettings.thumbnailFileName(0));
            this.thumbnailSaved = true;
        }
    }

    /**
     * Posts a ToggleToastTask carrying the setting, menu helper and label to the UI thread;
     * without a GameView the toggle is dropped. The method is synchronized on this controller.
     */
    public final synchronized void toggleSetting(PrefValue prefValue, String label) {
        GameView view = GameView.getInstance();
        if (view != null) {
            AI6Activity activity = view.getActivity();
            MenuHelper helper = activity.getMenuHelper();
            activity.postOnUi(new ToggleToastTask(this, prefValue, helper, label, activity));
        }
    }

    public final void setActive(boolean flag) {
        // Activation is turned into deactivation while game-state byte 4017 is nonzero.
        if (flag && GameEngine2.getInstance().getGameState().bytes[4017] != 0) {
            flag = false;
        }
        // Only a real change touches the debounce. Example: true at t=1000 sets pendingState true
        // and the deadline to 1300; false at t=1200, before a flush, sets pendingState false and
        // the deadline to 1500. A call with the value active already holds changes nothing.
        if (this.active != flag) {
            this.active = flag;
            if (!this.pendingRefresh) {
                this.pendingRefresh = true;
                this.pendingState = flag;
                this.refreshDeadline = System.currentTimeMillis() + 300;
            } else if (this.pendingState != flag) {
                this.pendingState = flag;
                this.refreshDeadline = System.currentTimeMillis() + 300;
            }
        }
    }

    /**
     * Creates every part and starts those that need it, after posting a zoom apply; always returns
     * true. The getters and menu actions use the fields without null checks, so this must run
     * first.
     */
    public final boolean initialize() {
        postZoomApply();
        windowControl = new GameScene();
        windowControl.acquire();
        slotListScreen = new SlotListScreen();
        cursorAnimator = new CursorAnimator();
        cursorAnimator.register();
        layerHolder = new LayerHolder();
        messageControl = new HistoryPanel();
        timedPanel = new TimedPanel();
        saveControl = new FadeLayer();
        saveControl.start();
        choiceMenu = new ChoiceMenu();
        choiceMenu.resetItems();
        return true;
    }

    /**
     * Stops or releases each part that exists and nulls its field, from the choice menu back to
     * the window, so a second call does nothing and later getters return null.
     */
    public final void release() {
        if (this.choiceMenu != null) {
            this.choiceMenu = null;
        }
        if (this.saveControl != null) {
            this.saveControl.stop();
            this.saveControl = null;
        }
        if (this.messageControl != null) {
            this.messageControl.release();
            this.messageControl = null;
        }
        if (this.timedPanel != null) {
            this.timedPanel.release();
            this.timedPanel = null;
        }
        if (this.layerHolder != null) {
            this.layerHolder.releaseLayers();
            this.layerHolder = null;
        }
        if (this.cursorAnimator != null) {
            this.cursorAnimator.unregister();
            this.cursorAnimator = null;
        }
        if (this.slotListScreen != null) {
            this.slotListScreen.release();
            this.slotListScreen = null;
        }
        if (this.windowControl != null) {
            this.windowControl.release();
            this.windowControl = null;
        }
    }

    /**
     * Returned by reference, so callers see the bits change while a menu action runs.
     */
    public final BitFlags getModalFlags() {
        return this.flags;
    }

    public final GameScene getWindowControl() {
        return this.windowControl;
    }

    public final SlotListScreen getSlotListScreen() {
        return this.slotListScreen;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final CursorAnimator getCursorAnimator() {
        return this.cursorAnimator;
    }

    public final LayerHolder getLayerHolder() {
        return this.layerHolder;
    }

    public final HistoryPanel getMessageControl() {
        return this.messageControl;
    }

    public final TimedPanel getTimedPanel() {
        return this.timedPanel;
    }

    public final FadeLayer getSaveControl() {
        return this.saveControl;
    }

    public final ChoiceMenu getChoiceMenu() {
        return this.choiceMenu;
    }

    public final void checkRefresh() {
        // Flushes only when a change is pending and its deadline has strictly passed; nothing
        // happens unless this is polled.
        if (this.pendingRefresh && this.refreshDeadline < System.currentTimeMillis()) {
            flushRefresh();
        }
    }

    /**
     * Prompts before exiting, with the window and slot list hidden during the dialog. Decline and
     * failure share one cleanup: entry 50 is written back, event-source bit 1 and modal bit 1 are
     * cleared, and the window and slot list are handled again; a failure then rethrows. Returns
     * true whenever it returns.
     */
    public final boolean confirmExit() throws AI6ScriptException {
        this.flags.setFlag(1);
        boolean windowActive = windowControl.isActive();
        boolean slotActive = slotListScreen.isActive();
        GameEngine2 engine = GameEngine2.getInstance();
        DataBlock state = null;
        int savedFlags = 0;
        boolean confirmed;
        try {
            // Assigned inside the try so the failure path can tell, by null, whether the state was
            // ever fetched.
            state = engine.getGameState();
            if (windowActive) {
                windowControl.hide(false);
            }
            if (slotActive) {
                slotListScreen.hide();
            }
            // Read after the hides; both cleanup paths write this value back to entry 50.
            savedFlags = state.secondary.get(50).getNumber();
            // Engine flags 4, 8 and 1073741824 (bit 30) are cleared here and are not set again by
            // this method.
            engine.clearFlag(4);
            engine.clearFlag(8);
            engine.clearFlag(1073741824);
            confirmed = DialogUtil.showConfirm("\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f");
        } catch (Throwable e) {
            if (state != null) {
                state.secondary.get(50).setNumber(savedFlags);
            }
            if (engine != null) {
                engine.getEventSource().clearFlag(1);
            }
            this.flags.clearFlag(1);
            if (windowActive) {
                windowControl.setVisible(false);
            }
            if (slotActive) {
                slotListScreen.show();
            }
            throw e;
        }
        if (confirmed) {
            // Accepting flushes state, saves the message log and merges flag file 0 through
            // LayoutAdjuster before raising ExitApplication; none of the decline cleanup runs on
            // this path.
            engine.flushState();
            new MessageCommand().saveLog();
            new LayoutAdjuster().mergeFlagFile(0);
            AI6ScriptException.raise(ExitReason.ExitApplication);
        } else {
            if (state != null) {
                state.secondary.get(50).setNumber(savedFlags);
            }
            if (engine != null) {
                engine.getEventSource().clearFlag(1);
            }
            this.flags.clearFlag(1);
            if (windowActive) {
                windowControl.setVisible(false);
            }
            if (slotActive) {
                slotListScreen.show();
            }
        }
        return true;
    }


    /**
     * Prompts to return to the title, or to the scene-select screen. On yes it flushes state,
     * pushes the matching script and raises ScriptTitle. The finally block clears event-source bit
     * 4 and modal bit 4 and writes entry 50 back on every exit from the try.
     */
    public final void returnToTitle() throws AI6ScriptException {
        this.flags.setFlag(4);
        boolean showFrame = windowControl.isActive();
        boolean showSlots = slotListScreen.isActive();
        GameEngine2 engine = GameEngine2.getInstance();
        int savedFlags = engine.getGameState().secondary.get(50).getNumber();
        try {
            if (showFrame) {
                windowControl.hide(false);
            }
            if (showSlots) {
                slotListScreen.hide();
            }
            engine.clearFlag(4);
            engine.clearFlag(8);
            engine.clearFlag(1073741824);
            String message = "タイトルに戻りますか？";
            String script = "main.mes";
            // Byte 4094 equal to 2 selects scmode.mes with the scene-select prompt; any other
            // value keeps main.mes.
            switch (engine.getGameState().bytes[4094]) {
                case 2:
                    script = "scmode.mes";
                    message = "シーン選択画面に戻りますか？";
                    break;
            }
            boolean confirmed = DialogUtil.showConfirm(message);
            if (confirmed) {
                try {
                    engine.flushState();
                    engine.pushScript(GameEngine2.loadScript(script));
                }  catch (ScriptException scriptException) {
                    AppLogger.logThrowable(scriptException);
                    DialogUtil.showProgramError("%s", scriptException.toString());
                    AI6ScriptException.raise(ExitReason.ExitApplication);
                }
                AI6ScriptException.raise(ExitReason.ScriptTitle);
            }
            // Reached on decline; the window and slot list hidden above are handled again.
            if (showFrame) {
                windowControl.setVisible(false);
            }
            if (showSlots) {
                slotListScreen.show();
            }
        } finally {
            engine.getEventSource().clearFlag(4);
            engine.getGameState().secondary.get(50).setNumber(savedFlags);
            this.flags.clearFlag(4);
        }
    }

    /**
     * Runs ConfigActivity as a sub-activity that starts on the stored page, and keeps the page it
     * returns. Zoom, colour mode, install type and font size are read beforehand so that changes
     * can be acted on afterwards.
     */
    public final void openConfig() throws AI6ScriptException {
        this.flags.setFlag(2);
        GameEngine2 engine = GameEngine2.getInstance();
        int savedFlags = engine.getGameState().secondary.get(50).getNumber();
        boolean windowActive = windowControl.isActive();
        boolean slotActive = slotListScreen.isActive();
        try {
            if (windowActive) {
                windowControl.hide(false);
            }
            if (slotActive) {
                slotListScreen.hide();
            }
            engine.clearFlag(8);
            engine.clearFlag(1073741824);
            int zoomBefore = GameSettings.zoom.getValue();
            int colorBefore = GameSettings.useHighColor.getValue();
            int installTypeBefore = GameSettings.installTypeChange.getValue();
            int fontSizeBefore = GameSettings.msgFontSize.getValue();
            int pageId = GameSettings.page.getValue();
            // A page id goes in and a page id comes out; the result is stored as the next starting
            // page.
            int result = GameEngine.getInstance().getActivity().startSubActivity(ConfigActivity.class,R.layout.config,pageId);
            GameSettings.page.setValue(result);
            // A changed zoom posts a new zoom apply task to the UI thread.
            if (zoomBefore != GameSettings.zoom.getValue()) {
                postZoomApply();
            }
            // A new font size relayouts the window only when the window was not active before and
            // the history panel is not active now.
            if (GameSettings.msgFontSize.getValue() != fontSizeBefore && !windowActive && !messageControl.isActive()) {
                windowControl.relayout();
            }
            // The tint is refreshed after every config visit, whether or not anything changed.
            windowControl.updateTint();
            if (windowActive) {
                windowControl.setVisible(false);
            }
            if (slotActive) {
                slotListScreen.show();
            }
            // useHighColor and installTypeChange changes only show a restart notice; the latter
            // only when it is now enabled and read 0 before.
            if (colorBefore != GameSettings.useHighColor.getValue()) {
                DialogUtil.showInfo("カラーモードの変更はアプリケーションの再起動後に反映されます");
            }
            if (GameSettings.installTypeChange.isEnabled() && installTypeBefore == 0) {
                DialogUtil.showInfo("インストールタイプの変更はアプリケーションの再起動後に実行されます");
            }
        } finally {
            // The finally block clears bit 2 and writes entry 50 back even if the sub-activity or
            // a dialog throws.
            engine.getEventSource().clearFlag(2);
            this.flags.clearFlag(2);
            engine.getGameState().secondary.get(50).setNumber(savedFlags);
            GameSettings.movieEnabled.getValue();
        }
    }

    /**
     * Shows BackLogActivity under modal bit 32. Unlike config, only engine flag 1073741824 is
     * cleared beforehand, and the sub-activity's result is ignored.
     */
    public final void openBacklog() throws AI6ScriptException {
        this.flags.setFlag(32);
        boolean windowActive = windowControl.isActive();
        boolean slotActive = slotListScreen.isActive();
        GameEngine2 engine = GameEngine2.getInstance();
        int savedFlags = engine.getGameState().secondary.get(50).getNumber();
        try {
            if (windowActive) {
                windowControl.hide(false);
            }
            if (slotActive) {
                slotListScreen.hide();
            }
            engine.clearFlag(1073741824);
            GameEngine.getInstance().getActivity().startSubActivity(BackLogActivity.class, R.layout.backlog_list,0);
            if (windowActive) {
                windowControl.setVisible(false);
            }
            if (slotActive) {
                slotListScreen.show();
            }
        } finally {
            engine.getEventSource().clearFlag(32);
            this.flags.clearFlag(32);
            engine.getGameState().secondary.get(50).setNumber(savedFlags);
        }
    }

    /**
     * Opens the save screen under modal bit 8; the thumbnail is taken before the window and slot
     * list are hidden.
     */
    public final void openSave() throws AI6ScriptException {
        this.flags.setFlag(8);
        GameEngine2 engine = GameEngine2.getInstance();
        int savedFlags = engine.getGameState().secondary.get(50).getNumber();
        saveThumbnail();
        boolean windowActive = windowControl.isActive();
        boolean slotActive = slotListScreen.isActive();
        try {
            if (windowActive) {
                windowControl.hide(false);
            }
            if (slotActive) {
                slotListScreen.hide();
            }
            engine.clearFlag(1073741824);
            GameEngine.getInstance().getActivity().startSubActivity(SaveLoadActivity.class,R.layout.saveload_save,0);
            if (windowActive) {
                windowControl.setVisible(false);
            }
            if (slotActive) {
                slotListScreen.show();
            }
        } finally {
            engine.getEventSource().clearFlag(8);
            this.flags.clearFlag(8);
            engine.getGameState().secondary.get(50).setNumber(savedFlags);
        }
    }

    /**
     * Opens the load screen under modal bit 16. Engine flag 1073741824 is set for the call and
     * setFlag's result is kept; entry 50 is not saved here.
     */
    public final void openLoad() throws AI6ScriptException {
        this.flags.setFlag(16);
        GameEngine2 engine = GameEngine2.getInstance();
        boolean flagSet = engine.setFlag(1073741824);
        boolean windowActive = windowControl.isActive();
        boolean slotActive = slotListScreen.isActive();
        try {
            if (windowActive) {
                windowControl.hide(false);
            }
            if (slotActive) {
                slotListScreen.hide();
            }
            int slot = GameEngine.getInstance().getActivity().startSubActivity(SaveLoadActivity.class,R.layout.saveload_load,1);
            // -1 loads nothing; any other result is loaded as a slot.
            if (slot != -1) {
                SaveData.loadSlot(slot);
            }
            // Puts back the value setFlag returned, before the finally block clears the flag
            // anyway.
            engine.updateFlag(1073741824,flagSet);
            if (windowActive) {
                windowControl.setVisible(false);
            }
            if (slotActive) {
                slotListScreen.show();
            }
        } finally {
            engine.getEventSource().clearFlag(16);
            this.flags.clearFlag(16);
            engine.clearFlag(1073741824);
        }
    }

    /**
     * Saves to slot 91 with no dialog and no hiding. It takes the thumbnail if armed, resets the
     * save state, advances the quick-save counter, writes the slot, then shows a toast through the
     * UI thread.
     */
    public final void quickSave() {
        this.flags.setFlag(128);
        GameEngine2 engine = GameEngine2.getInstance();
        int savedFlags = engine.getGameState().secondary.get(50).getNumber();
        saveThumbnail();
        try {
            engine.updateFlag(1073741824,true);
            final DataBlock scriptData = GameEngine2.getInstance().getGameState();
            SaveData.resetSaveState();
            // quick save counter cycles through 0..9
            byte idx = (byte)((scriptData.buffer.get(6122) + 1) % 10);
            // Example: a stored 9 becomes (9 + 1) % 10 = 0, and a stored 3 becomes 4.
            scriptData.buffer.put(6122 ,idx);
            // Slot 91 is the one resetSystem loads back.
            SaveData.saveSlot(91);
            Object[] args = {};
            Activity context = GameView.getInstance().getActivity().getActivityContext();
            String msg = String.format("クイックセーブしました",args);
            DialogUtil.runOnUiThreadAndWait(context, new ToastRunnable(context,msg));
        } finally {
            engine.getEventSource().clearFlag(128);
            this.flags.clearFlag(128);
            engine.getGameState().secondary.get(50).setNumber(savedFlags);
        }
    }

    /**
     * Reloads quick-save slot 91 after a save-state reset. Engine flag 1073741824 is held during
     * the load and cleared in the finally block.
     */
    public final void resetSystem() throws AI6ScriptException {
        this.flags.setFlag(256);
        GameEngine2 engine = GameEngine2.getInstance();
        try {
            engine.setFlag(1073741824);
            SaveData.resetSaveState();
            SaveData.loadSlot(91);
        } finally {
            engine.getEventSource().clearFlag(256);
            this.flags.clearFlag(256);
            engine.clearFlag(1073741824);
        }
    }

    /**
     * Reloads slot 101 after a save-state reset, under modal bit 64. The engine flag is not
     * touched, and the engine is only fetched in the finally block.
     */
    public final void resetStage() throws AI6ScriptException {
        GameEngine2 engine;
        this.flags.setFlag(64);
        try {
            SaveData.resetSaveState();
            SaveData.loadSlot(101);
        } finally {
            engine = GameEngine2.getInstance();
            engine.getEventSource().clearFlag(64);
            this.flags.clearFlag(64);
        }
    }

    /**
     * Posts a ViewReleaseTask with the menu helper. pendingRefresh stays set when no GameView
     * exists, so the next checkRefresh past the deadline tries again.
     */
    public final void flushRefresh() {
        GameView view = GameView.getInstance();
        if (view != null) {
            AI6Activity activity = view.getActivity();
            MenuHelper menuHelper = activity.getMenuHelper();
            activity.postOnUi(new ViewReleaseTask(this, menuHelper));
            this.pendingRefresh = false;
        }
    }

    public final void toggleAutoMode() {
        toggleSetting(GameSettings.autoMesEnabled, "自動進行");
    }

    /**
     * The label follows oneMesAllEnabled, but the setting toggled is oneMesEnabled in both cases.
     */
    public final void toggleSkipMode() {
        String label;
        if (GameSettings.oneMesAllEnabled.isEnabled()) {
            label = "全部スキップ";
        } else {
            label = "既読スキップ";
        }
        toggleSetting(GameSettings.oneMesEnabled, label);
    }

    /**
     * Re-arms saveThumbnail so that the next openSave or quickSave made while active captures a
     * new screenshot.
     */
    public final void clearThumbnailSaved() {
        this.thumbnailSaved = false;
    }

    /**
     * The touch screen's one key: held while GestureHandler reports a long press (or drag).
     */
    public final KeyState getInputState() {
        return new KeyState(GestureHandler.getInstance().isKeyAccepted(258));
    }
}
