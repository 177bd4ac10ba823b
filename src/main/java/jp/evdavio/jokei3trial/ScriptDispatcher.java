/*
 * Executes one script function call. execute reads an opcode from the value stream, then reads
 * that opcode's arguments in a fixed order. It drives the ScreenController parts, layers, settings
 * or engine, and writes results back with writeValue or writeInt. Several opcodes read a second
 * number that picks a sub-command. Unknown opcodes, and unknown sub-commands of 10, 12 and 20010,
 * throw UnsupportedValueException, while other unknown sub-commands are ignored; every throwable
 * escapes through sneakyThrow.
 */
package jp.evdavio.jokei3trial;

import android.graphics.Color;

import java.util.Arrays;

import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.fade.ChoiceMenu;
import jp.evdavio.jokei3trial.fade.CursorAnimator;
import jp.evdavio.jokei3trial.fade.FadeLayer;
import jp.evdavio.jokei3trial.fade.HistoryPanel;
import jp.evdavio.jokei3trial.fade.LayerHolder;
import jp.evdavio.jokei3trial.fade.TimedPanel;
import jp.evdavio.jokei3trial.fade.TitleScreen;
import jp.evdavio.jokei3trial.fade.TrialScreen;
import jp.evdavio.jokei3trial.fade.GameScene;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.layer.FillLayer;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.LayerStack;

public final class ScriptDispatcher extends BaseCommand {
    /**
     * Taken from the engine singleton once, when the dispatcher is created, not on each call.
     */
    private final ScreenController screenController = GameEngine2.getInstance().getScreenController();

    @Override
    public final void execute() {
        try {
        // Each currentValue() call yields the next argument, starting with the opcode, so the
        // reads in every case must stay in the order the script supplies them.
        int opcode = currentValue().getNumber();
        switch(opcode) {
            case 0:
                int arg1 = currentValue().getNumber();
                // Opcodes 0 and 1 differ only in show's first argument; the result goes back to
                // the script.
                writeValue(screenController.getWindowControl().show(0,arg1,-1));
                break;
            case 1:
                arg1 = currentValue().getNumber();
                writeValue(screenController.getWindowControl().show(1,arg1,-1));
                break;
            case 2:
                arg1 = currentValue().getNumber();
                int arg2 = currentValue().getNumber();
                CursorAnimator.shiftScreen(arg1,arg2);
                break;
            case 3:
                // Opcodes 3 to 6 hand over to ScreenController, which does the hiding, restoring
                // and flag cleanup.
                screenController.confirmExit();
                break;
            case 4:
                screenController.openConfig();
                break;
            case 5:
                screenController.openSave();
                break;
            case 6:
                screenController.openLoad();
                break;
            case 10:
                arg1 = currentValue().getNumber();
                LayerHolder layerHolder = screenController.getLayerHolder();
                // Sub 3 reads duration, mask id and fade mode in that order; subs 4 to 6 read one
                // more number each; unknown values throw.
                switch (arg1) {
                    case 0:
                        layerHolder.createLayers();
                        break;
                    case 1:
                        layerHolder.releaseLayers();
                        break;
                    case 2:
                        layerHolder.resetLayers();
                        break;
                    case 3:
                        int duration = currentValue().getNumber();
                        int maskId = currentValue().getNumber();
                        int fadeMode = currentValue().getNumber();
                        layerHolder.scrollMessage(duration,maskId,fadeMode);
                        break;
                    case 4:
                        arg1 = currentValue().getNumber();
                        layerHolder.fadeOverlay(arg1);
                        break;
                    case 5:
                        arg1 = currentValue().getNumber();
                        layerHolder.fadeIn(arg1);
                        break;
                    case 6:
                        arg1 = currentValue().getNumber();
                        layerHolder.fadeOut(arg1);
                        break;
                    default:
                        throw new UnsupportedValueException("FuncExec", "mesFade", arg1);
                }
                break;
            case 11:
                writeValue(screenController.getSlotListScreen().execute());
                break;
            case 12:
                arg1 = currentValue().getNumber();
                GameScene window = screenController.getWindowControl();
                switch (arg1) {
                    case 0:
                        window.relayout();
                        break;
                    case 1:
                        window.setVisible(true);
                        break;
                    case 2:
                        window.hide(false);
                        break;
                    case 3:
                        window.finishReveal();
                        break;
                    case 4:
                        arg1 = currentValue().getNumber();
                        window.setState(arg1);
                        break;
                    default:
                        throw new UnsupportedValueException("FuncExec", "mesWnd", arg1);
                }
                break;
            case 13:
                ChoiceMenu choiceMenu = screenController.getChoiceMenu();
                arg1 = currentValue().getNumber();
                arg2 = currentValue().getNumber();
                // arg2 is read for every sub-command but used only by 8, which also reads a text,
                // and by 4; unknown values fall through silently.
                switch (arg1) {
                    case 8:
                        String text = currentValue().getText();
                        choiceMenu.setItem(text,arg2);
                        break;
                    case 9:
                        choiceMenu.redrawAll();
                        break;
                    case 10:
                        choiceMenu.showWithFade();
                        break;
                    case 11:
                        choiceMenu.clearSelection();
                        break;
                    case 1:
                        choiceMenu.show();
                        break;
                    case 3:
                        choiceMenu.hide();
                        break;
                    case 4:
                        choiceMenu.finishItem(arg2);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                HistoryPanel historyPanel = screenController.getMessageControl();
                arg1 = currentValue().getNumber();
                // Sub 4 reads two numbers and passes them crossed: the second becomes show's
                // second argument and the first becomes its third.
                switch (arg1) {
                    case 0:
                        historyPanel.open();
                        break;
                    case 1:
                        arg2 = currentValue().getNumber();
                        writeValue(historyPanel.show(1,arg2,-1));
                        break;
                    case 2:
                        historyPanel.onReset();
                        break;
                    case 3:
                        historyPanel.restart();
                        break;
                    case 4:
                        arg1 = currentValue().getNumber();
                        arg2 = currentValue().getNumber();
                        writeValue(historyPanel.show(1,arg2,arg1));
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                arg1 = currentValue().getNumber();
                arg2 = currentValue().getNumber();
                // The first number read becomes show's third argument and the second its second,
                // the same crossing as history sub 4.
                writeValue(screenController.getWindowControl().show(1,arg2,arg1));
                break;
            case 23:
                // scrolls the captured frame from (arg1, arg2) towards (arg3, arg4) while fading to black
                arg1 = currentValue().getNumber();
                arg2 = currentValue().getNumber();
                int arg3 = currentValue().getNumber();
                int arg4 = currentValue().getNumber();
                // A fifth number is read and discarded.
                currentValue().getNumber();
                final LayerManager layerManager = LayerManager.getInstance();
                // Layer 2 holds the frame that is copied, at a moving offset, into layer 0.
                Layer frameSrcLayer = layerManager.getLayer(2);
                Layer frameDstLayer = layerManager.getLayer(0);
                FillLayer fillLayer = new FillLayer();
                fillLayer.initialize(0, 0, 800, 480, 99);
                fillLayer.setColor(Color.BLACK);
                // Effect speed 2 skips the scroll and goes straight to the black frame below.
                if (GameSettings.effectSpeed.getValue() != 2) {
                    fillLayer.setVisible(true);
                    // Steps are 4 pixels along the longer axis. Example: (0,0) to (40,20) gives
                    // distance 40, 10 steps, deltaX 4.0, deltaY 2.0 and a fade increment of 25.5,
                    // so the last drawn step has opacity (int) 229.5 = 229. Equal points give
                    // distance 0 and non-finite deltas, but then steps is 0 and the loop never
                    // runs.
                    int distance = Math.max(Math.abs(arg4 - arg2), Math.abs(arg3 - arg1));
                    int steps = distance / 4;
                    float deltaY = (float) (arg4 - arg2) / ((float) distance) * 4.0f;
                    float deltaX = ((float) (arg3 - arg1)) / ((float) distance) * 4.0f;
                    float steppedFade = (255.0f / ((float) distance)) * 4.0f;
                    float fade = 0.0f;
                    float srcX = (float) arg1;
                    float srcY = (float) arg2;
                    // Stops early if waitForInput returns false, or on a skip request or in
                    // one-message mode unless engine flag 16384 is set; waitFrameTimeout returning
                    // false also ends it.
                    for (int step = 0; step < steps && engine.waitForInput() && (engine.testFlag(16384) || !(engine.isSkipRequested() || GameSettings.isOneMesActive())); step++) {
                        engine.resetTimer();
                        frameDstLayer.copyFrom(0, 0, 800, 480, frameSrcLayer, (int) srcX, (int) srcY);
                        fillLayer.setOpacity((int) fade);
                        GameView.dispatchScreen();
                        // srcX advances by deltaX, built from arg3 - arg1, and srcY by deltaY,
                        // built from arg4 - arg2, so the source moves towards (arg3, arg4).
                        srcX += deltaX;
                        srcY += deltaY;
                        fade += steppedFade;
                        if (!engine.waitFrameTimeout()) {
                            break;
                        }
                    }
                }
                // Whether the loop ran fully, stopped early or never ran, layer 0 ends black and
                // the fill is hidden.
                frameDstLayer.paintRect(0, 0, 800, 480, Color.BLACK);
                fillLayer.setVisible(false);
                GameView.dispatchScreen();
                break;
            case 36:
                CursorAnimator cursor = screenController.getCursorAnimator();
                arg1 = currentValue().getNumber();
                switch (arg1){
                    case 0:
                        cursor.startAnimating();
                        break;
                    case 1:
                        cursor.stopAnimating();
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                TimedPanel timedPanel = screenController.getTimedPanel();
                arg1 = currentValue().getNumber();
                switch (arg1){
                    case 0:
                        arg2 = currentValue().getNumber();
                        timedPanel.showWait(arg2);
                        break;
                    case 1:
                        arg1 = currentValue().getNumber();
                        arg2 = currentValue().getNumber();
                        arg3 = currentValue().getNumber();
                        arg4 = currentValue().getNumber();
                        // The second number read becomes waitFor's first argument and the first
                        // number its second; the result is written back as an int.
                        int id = timedPanel.waitFor(arg2,arg1,arg3,arg4).getNumber();
                        writeInt(id);
                        break;
                    case 2:
                        timedPanel.onReset();
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                arg1 = currentValue().getNumber();
                arg2 = currentValue().getNumber();
                // Subs 0 and 10001 place mainLayer one above the transition buffer. Tween length
                // is arg2 / 15 with integer division: 450 gives 30, and anything under 15 gives 0.
                ImageLayer image = FadeSprite.getInstance().getTransition().getBuffer();
                FillLayer mainLayer = engine.getMainLayer();
                switch(arg1){
                    case 0:
                        // fade the black layer in above the image
                        engine.setFlag(16384);
                        mainLayer.setColor(Color.BLACK);
                        mainLayer.setOpacity(0);
                        mainLayer.setZOrder(image.getZOrder() + 1);
                        LayerStack fadeInStack = new LayerStack();
                        mainLayer.setVisible(true);
                        mainLayer.setAlpha(0, 255);
                        mainLayer.setTweenLength(arg2 / 15);
                        fadeInStack.add(mainLayer);
                        fadeInStack.run();
                        engine.clearFlag(16384);
                        break;
                    case 1:
                        // fade the black layer out again
                        engine.setFlag(16384);
                        LayerStack fadeOutStack = new LayerStack();
                        mainLayer.setVisible(true);
                        mainLayer.setAlpha(255,0);
                        mainLayer.setEndVisible(false);
                        mainLayer.setTweenLength(arg2 / 15);
                        fadeOutStack.add(mainLayer);
                        fadeOutStack.run();
                        engine.clearFlag(16384);
                        break;
                    case 10000:
                        mainLayer.hide();
                        break;
                    case 10001:
                        mainLayer.setColor(Color.BLACK);
                        mainLayer.setZOrder(image.getZOrder() + 1);
                        mainLayer.show();
                        break;
                    default:
                        break;
                }
                break;
            case 42:
                FadeLayer fadeLayer = screenController.getSaveControl();
                arg1 = currentValue().getNumber();
                switch (arg1){
                    case 0:
                        fadeLayer.fadeIn();
                        break;
                    case 1:
                        fadeLayer.completeFade();
                        break;
                    case 2:
                        arg1 = currentValue().getNumber();
                        // Reads one more number and writes raiseAlpha's result back.
                        writeInt(fadeLayer.raiseAlpha(arg1));
                        break;
                    case 3:
                        fadeLayer.hide();
                        break;
                    default:
                        break;
                }
                break;
            case 110:
                arg1 = currentValue().getNumber();
                TitleScreen titleScreen = null;
                // Released in the finally block even if loading or opening throws; when
                // loadTitleImage returns false, nothing is written back.
                try {
                    titleScreen = new TitleScreen();
                    if (titleScreen.loadTitleImage()) {
                        int retCode = titleScreen.openWithMode(arg1).getNumber();
                        writeInt(retCode);
                    }
                } finally {
                    if (titleScreen != null) {
                        titleScreen.release();
                    }
                }
                break;
            case 123:
                // Writes 1 while a skip is requested, else 0; opcode 125 clears the request.
                writeInt(engine.isSkipRequested() ? 1: 0);
                break;
            case 125:
                engine.clearSkipRequest();
                break;
            case 160:
                // parameters are read and ignored
                currentValue().getNumber();
                currentValue().getNumber();
                break;
            case 211:
                currentValue().getNumber();
                break;
            case 213:
                currentValue().getNumber();
                break;
            // These three opcodes read nothing and do nothing.
            case 510:
            case 1010:
            case 10010:
                break;
            case 610:
                final TrialScreen app4 = new TrialScreen();
                app4.execute();
                break;
            case 611:
                int mode = currentValue().getNumber();
                image = FadeSprite.getInstance().getTransition().getBuffer();
                // Values other than 0 and 1 do nothing.
                if (mode != 0 && mode != 1) {
                    break;
                }
                if (mode == 0) {
                    Layer srcLayer = LayerManager.getInstance().getLayer(2);
                    image.getLayer().copyFrom(0, 0, 800, 480, srcLayer, 0, 0);
                }
                // The buffer tweens from alpha 0 to 255 over length 32 and stays visible at the
                // end.
                LayerStack workList = new LayerStack();
                image.setVisible(true);
                image.setAlpha(0, 255);
                image.setEndVisible(true);
                image.setTweenLength(32);
                workList.add(image);
                if (mode == 1) {
                    // Mode 1 skips the copy and reverses the stack before running it.
                    workList.reverse();
                }
                workList.run();
                break;
            case 20010:
                arg1 = currentValue().getNumber();
                // 0 reloads stage slot 101 through resetStage, 1 stops the engine, and other
                // values throw.
                switch (arg1) {
                    case 0:
                        screenController.resetStage();
                        break;
                    case 1:
                        engine.setRunning(false);
                        break;
                    default:
                        throw new UnsupportedValueException("FuncExec", "loadStack", arg1);
                }
                break;
            case 20011:
                // fills a range of a shared buffer: type, start, length, value
                int type = currentValue().getNumber();
                int start = currentValue().getNumber();
                int length = currentValue().getNumber();
                int value = currentValue().getNumber();
                switch (type) {
                    case 0:
                        // The range is [start, start + length): start 10 and length 5 fill indices
                        // 10 to 14. value is narrowed, so 300 stored as a byte becomes 44.
                        // Arrays.fill throws when the end passes the array or length is negative.
                        Arrays.fill(gameState.bytes, start, length + start, (byte) value);
                        break;
                    case 1:
                        Arrays.fill(gameState.shorts,start,length + start, (short) value);
                        break;
                    default:
                        break;
                }
                break;
            case 20012:
                int subCommand = currentValue().getNumber();
                switch (subCommand){
                    case 0:
                        String dlPath = currentValue().getText();
                        // The path is read before the setting check, so the argument is consumed
                        // even when download is off.
                        if (!GameSettings.streamDataDownload.isEnabled()) break;
                        GameEngine.getInstance().getStream().loadData(dlPath);
                        break;
                    default:
                        break;
                }
                break;
            case 20013:
                int show = currentValue().getNumber();
                AI6Activity activity = GameEngine.getInstance().getActivity();
                // Without an activity both branches are skipped; 0 hides the progress display, and
                // any other value shows the loading message.
                if(activity != null) {
                    if(show == 0){
                        activity.hideProgress();
                    }else{
                        String message = "セーブデータを初期化しています";
                        activity.showLoadingMessage(message);
                    }
                }
                break;
            default:
                // Unknown opcodes throw after only the opcode itself has been read.
                throw new UnsupportedValueException("FuncExec",opcode);
        }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any exception unchanged, including checked ones
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred and erased, so the cast checks nothing at runtime; the RuntimeException
        // return type only lets the caller write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
