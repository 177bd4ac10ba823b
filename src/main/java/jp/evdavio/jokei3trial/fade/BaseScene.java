/*
 * Drives one on-screen message. show() stores the mode, slot and timeout and runs the gesture
 * loop. onBegin() then skips the message, reveals it at once, or starts a timed reveal with
 * optional voice. onUpdate() steps the reveal and ends the message on auto, voice-wait or timeout
 * conditions. running is cleared only in handleInput(), which completes a running reveal first and
 * ends the message on a later call. Subclasses supply the drawing, while the layout lives in
 * secondary slots 30–31, 42–47 and 49, written by configureHud and read by advanceCursor. The
 * static Indicator is shared by all scenes and created and freed through acquire() and release().
 */
package jp.evdavio.jokei3trial.fade;

import android.graphics.Point;

import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.audio.BufferQueue;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.command.MessageCommand;
import jp.evdavio.jokei3trial.command.VoiceManager;
import jp.evdavio.jokei3trial.common.GestureLoop;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerStack;

public abstract class BaseScene extends GestureLoop {
    /**
     * Re-read from the auto-message setting on every update.
     */
    private boolean autoPlay;
    private long startTime;
    private boolean alreadyRead;
    private String voiceName;
    protected int slot;
    private boolean waitForVoice;

    protected int fontMode = 0;
    private boolean voiceLoop;
    /**
     * Set by show(): -1 keeps the message open on input, 0 relays out the window and 1 puts the
     * cursor back at the start point.
     */
    private int mode;
    /**
     * When 1, onBegin reveals the whole text at once; changed only through setState.
     */
    private int state = 0;
    private boolean hasVoice;
    /**
     * Milliseconds between reveal steps, computed in onBegin from the show-speed setting.
     */
    protected int frameDelay;

    /**
     * Time in milliseconds when the next advanceCursor step is due.
     */
    protected long nextTick;
    /**
     * Auto-mode end time in milliseconds: now plus textSpeedDelay of the backlog text length, or 0
     * when the backlog is empty.
     */
    protected long deadline;
    protected boolean revealing;
    protected long messageTimeout;

    /**
     * Shared by every scene; the first acquire() replaces it with a freshly initialised instance
     * and the last release() sets it to null.
     */
    protected static Indicator indicator = new Indicator();
    /**
     * Number of acquire() calls not yet matched by release().
     */
    protected static int refCount;

    private boolean oneMesEnabled;

    /**
     * Top-left corner of the next text cell to reveal, in layer coordinates.
     */
    protected final Point cursor = new Point();
    protected final VoiceManager voice = new VoiceManager();
    protected final MessageCommand message = new MessageCommand();

    /**
     * Calling this with revealing already false does nothing, so repeated calls are harmless.
     */
    private void finishReveal() {
        if (this.revealing) {
            this.revealAll();
            this.revealing = false;
        }
    }

    abstract protected void drawRegion(int x, int y, int w, int h);

    /**
     * Writes the text area into secondary slots: 42 and 43 take left and top, 44 and 45 the right
     * and bottom edges, 46 and 47 the start point, and 30 and 31 the cell size. Slot 49 is set to
     * 1, so currentLayer() then picks layer 1.
     */
    protected final void configureHud(int left, int top, int width, int height, int startX, int startY, int charWidth, int charHeight) {
        ValueList hud = super.gameState.secondary;
        hud.get(42).setNumber(left);
        hud.get(43).setNumber(top);
        hud.get(44).setNumber(left + width);
        hud.get(45).setNumber(top + height);
        hud.get(46).setNumber(startX);
        hud.get(47).setNumber(startY);
        hud.get(49).setNumber(1);
        hud.get(30).setNumber(charWidth);
        hud.get(31).setNumber(charHeight);
        this.cursor.set(startX - charWidth, startY);
    }

    /**
     * Ends the message in stages. If the window is hidden, it is only shown again. If the text is
     * still revealing, it is only completed. Otherwise the voice is stopped and the mode is
     * applied.
     */
    protected final void handleInput() throws AI6ScriptException {
        if (!isActive()) {
            finishReveal();
            setVisible(true);
            return;
        }

        if (revealing) {
            finishReveal();
            return;
        }

        // With click-end off, the engine's voice track 0 players are stopped; with it on,
        // VoiceManager stops track 0.
        if (!GameSettings.clickEndEnabled.isEnabled()) {
            engine.getVoiceTrack(0).stopPlayers();
        } else voice.stopTrack(0);

        switch (mode) {
            case -1:
                // Returning here skips the running = false below, so mode -1 keeps the message
                // open.
                return;
            case 0:
                // When the font size differs from fontMode, relayout rebuilds the layers at a new
                // height, so the visible window is hidden first.
                if (GameSettings.msgFontSize.getValue() != fontMode && screenController.getWindowControl().isActive()) {
                    this.hide(true);
                }
                this.relayout();
                interpreter.resetKinsoku();
                break;
            case 1:
                ValueList hud = super.gameState.secondary;
                // The cursor goes back to one cell left of the start point, the same place
                // configureHud puts it.
                cursor.x = hud.get(46).getNumber() - hud.get(30).getNumber();
                cursor.y = hud.get(47).getNumber();
                break;
            default:
                break;
        }

        // Clearing running is what ends the message; onBegin sets it.
        running = false;
    }

    /**
     * The finally block always unlocks and flushes the screenController, even on error. onReset runs only on
     * a ScriptException and onFinish only on normal return.
     */
    public final Value show(int mode, int slot, int timeout) throws AI6ScriptException {
        try {
            // The byte at index 4017 chooses whether the screen controller is active during the
            // message. When it is zero, the backlog's current text is also copied into secondary
            // slot 51, provided the backlog holds any.
            if (gameState.bytes[4017] == 0) {
                BufferQueue queue = interpreter.getBackLog();
                if (!queue.allEmpty()) {
                    gameState.secondary.get(51).setText(queue.current().getText());
                }
                screenController.setActive(true);
            } else {
                screenController.setActive(false);
            }
            this.messageTimeout = timeout;
            this.slot = slot;
            this.mode = mode;
            // The result starts at 0 on every call.
            super.result.setNumber(0);

            this.disableFlag();
            this.processEvents();
            this.enableFlag();
        } catch (AI6ScriptException e) {
            this.onReset();
            throw e;
        } finally {
            screenController.setActive(false);
            screenController.flushRefresh();
        }

        this.onFinish();
        return super.result;
    }

    @Override
    protected final void onSwipe(int dir) throws AI6ScriptException {
        // A swipe on a hidden window only shows it again.
        if (!isActive()) {
            setVisible(true);
            return;
        }

        KeyState keyState = screenController.getInputState();
        // Direction 0 sets event flag 32 only when no key is held and primary slot 51 is zero.
        // Direction 1 hides the window unless a key is held. Directions 2 and 3 toggle auto and
        // skip modes, and any other value does nothing.
        switch (dir) {
            case 0:
                if (!keyState.isHeld() && super.gameState.primary.get(51).getNumber() == 0) {
                    engine.getEventSource().setFlag(32);
                }
                break;
            case 1:
                if (!keyState.isHeld()) hide(true);
                break;
            case 2:
                screenController.toggleAutoMode();
                break;
            case 3:
                screenController.toggleSkipMode();
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onTouch(Point point) throws AI6ScriptException {
        handleInput();
    }

    public final void setVisible(boolean animate) throws AI6ScriptException {
        // setVisible and hide build a fresh LayerStack, let applyFade queue the layers, then run
        // the stack.
        LayerStack stack = new LayerStack();
        applyFade(true, animate, stack);
        stack.run();
    }

    abstract protected void applyFade(boolean visible, boolean animate, LayerStack stack);

    public final void hide(boolean animate) throws AI6ScriptException {
        LayerStack stack = new LayerStack();
        applyFade(false, animate, stack);
        stack.run();
    }

    @Override
    protected void onFinish() throws AI6ScriptException {
        this.message.markRead(this.slot);
    }

    @Override
    protected void onBegin() throws AI6ScriptException {
        // Snapshots the settings, the pending voice and the read state before any decision below
        // uses them.
        running = true;
        voiceLoop = GameSettings.voiceLoop.isEnabled();
        hasVoice = voice.hasPending(0);
        voiceName = voice.getPendingName();
        oneMesEnabled = GameSettings.oneMesEnabled.isEnabled();
        alreadyRead = message.isRead(slot);
        autoPlay = GameSettings.autoMesEnabled.isEnabled();
        waitForVoice = false;
        deadline = 0L;

        // The saved thumbnail is cleared only when the backlog is at its start.
        if (interpreter.getBackLog().atStart()) {
            screenController.clearThumbnailSaved();
        }

        indicator.setShown(false);
        // When key 259 is accepted, the message is skipped outright; otherwise one-message mode
        // may still force a skip.
        boolean skip = isKeyAccepted(259);
        if (!skip) {

            boolean oneMessage = false;
            // Skipping in one-message mode needs a mode other than -1 and the setting on. It also
            // needs an already-read message or the oneMesAll setting.
            if (mode != -1 && oneMesEnabled) {
                if (alreadyRead) oneMessage = true;
                else if (GameSettings.oneMesAllEnabled.isEnabled()) oneMessage = true;
            }

            if (oneMessage) {
                // The setting is read again after toggleSkipMode(). If one-message mode is now off,
                // the text is only revealed in full and not ended. Input is then cleared so the
                // press still held does not count as a tap.
                if (isKeyAccepted(256)) {
                    screenController.toggleSkipMode();
                    oneMesEnabled = GameSettings.oneMesEnabled.isEnabled();
                    if (oneMesEnabled) skip = true;
                    else {
                        revealing = true;
                        finishReveal();
                        setVisible(true);
                    }

                    waitWhileHeld();
                    gestureHandler.updateState();
                } else {
                    oneMesEnabled = GameSettings.oneMesEnabled.isEnabled();
                    if (oneMesEnabled) skip = true;
                }
            }
        }

        // A skip completes the text and shows the window, then calls handleInput with revealing
        // already false. Unless mode is -1 or the window reports inactive, running is therefore
        // cleared before any update, and the slot is marked read.
        if (skip) {
            revealing = true;
            finishReveal();
            setVisible(true);
            handleInput();
            message.markRead(slot);
        } else {

            BufferQueue queue = interpreter.getBackLog();
            if (!queue.allEmpty()) {
                // With an empty backlog, deadline stays 0, so auto mode can end the message as
                // soon as the reveal is over.
                deadline = GameSettings.textSpeedDelay(queue.current().getText().length());
                deadline += System.currentTimeMillis();
            }

            boolean withVoice = false;
            if (hasVoice && GameSettings.checkVoiceFlag(voiceName)) {
                withVoice = true;
            }

            if (withVoice) waitForVoice = true;
            revealing = true;

            // The cast applies to the product. With msgShowSpeed 0 the delay is 150 ms. With 100
            // the cast gives 1, so (300 − (100 + 100)) / 2 = 50 ms. At 148 the reveal is finished
            // at once below.
            frameDelay = (300 - ((int) (GameSettings.msgShowSpeed.getValue() * 0.01365) * GameSettings.msgShowSpeed
                    .getValue() + GameSettings.msgShowSpeed.getValue())) / 2;

            nextTick = System.currentTimeMillis();
            indicator.setReverse(withVoice);
            setVisible(true);

            // Speed 148 or state 1 reveals everything immediately, after the window has been
            // shown.
            if (GameSettings.msgShowSpeed.getValue() == 148 || state == 1)
                finishReveal();

            if (withVoice) voice.playPending(0);

            // startTime is the base for messageTimeout and is taken after the window and voice
            // have started.
            startTime = System.currentTimeMillis();
        }
    }

    protected abstract void setTint(int color);

    @Override
    protected void onUpdate() throws AI6ScriptException {
        // Holding key 255 acts like a tap on every update.
        if (screenController.getInputState().isHeld() && screenController.getInputState().getKey() == 255) this.handleInput();
        else {
            // Each step is scheduled frameDelay after the previous step actually ran.
            if (revealing && nextTick <= System.currentTimeMillis()) {
                advanceCursor();
                nextTick = System.currentTimeMillis() + frameDelay;
            }

            autoPlay = GameSettings.autoMesEnabled.isEnabled();

            // Only a change of the one-message setting is acted on; oneMesEnabled keeps the last
            // value seen.
            boolean oneMessage = GameSettings.oneMesEnabled.isEnabled();
            if (oneMesEnabled != oneMessage) {
                oneMesEnabled = oneMessage;
                // If one-message mode is switched on mid-message that has already been read, the
                // message ends straight away.
                if (oneMessage && message.isRead(slot)) {
                    revealing = true;
                    finishReveal();
                    setVisible(true);
                    handleInput();
                    return;
                }
            }

            voiceLoop = GameSettings.voiceLoop.isEnabled();
            if (isActive()) {
                boolean playing = this.voice.getTrack(0).isActive();

                // In auto mode with a voice, the message ends when track 0 stops. If the text is
                // still revealing, that first handleInput only completes it and the next update
                // ends the message. Without a voice, it ends once the reveal is over and deadline
                // has passed.
                if (autoPlay) {
                    if (waitForVoice) {
                        if (!playing) {
                            handleInput();
                            return;
                        }
                    } else if (!revealing && System.currentTimeMillis() > deadline) {
                        handleInput();
                        return;
                    }
                } else if (!playing) {

                    // Outside auto mode, once the voice stops, voice loop restarts it and keeps
                    // the indicator's reverse animation; otherwise the indicator returns to the
                    // normal animation.
                    if (voiceLoop && hasVoice && GameSettings.checkVoiceFlag(voiceName)) {
                        voice.playTrack(voiceName, 0);
                        voice.playPending(0);
                        indicator.setReverseIfChanged(true);
                    } else {
                        indicator.setReverseIfChanged(false);
                    }
                }

                // messageTimeout counts 15 ms units, so 200 means 3000 ms after startTime. −1 disables
                // it.
                if (!revealing && messageTimeout != -1L && System.currentTimeMillis() > startTime + messageTimeout * 15L) {
                    handleInput();
                    return;
                }
            }

            // Key 259 during the message completes the text and hides the window without
            // animation, then passes to handleInput.
            if (isKeyAccepted(259)) {
                finishReveal();
                hide(false);
                handleInput();
            }
        }
    }

    public final void setState(int state) {
        this.state = state;
    }

    public boolean acquire() {
        // Only the call that raises the count from zero builds and initialises a new shared
        // Indicator; this base version always returns true.
        if (refCount++ == 0) {
            indicator = new Indicator();
            indicator.init();
        }

        return true;
    }

    public void release() {
        // The refCount > 0 test keeps an extra release from driving the count negative; the last
        // release frees the shared Indicator.
        if (refCount > 0 && 0 == --refCount) {
            indicator.release();
            indicator = null;
        }
    }

    abstract public boolean isActive();

    abstract public void relayout();

    public void onReset() throws AI6ScriptException {
    }

    abstract protected void revealAll();

    /**
     * Draws one cell per call and wraps rows. With configureHud(37, 7, 726, 80, 37, 7, 22, 22),
     * the cursor starts at (15, 7) and endY is 29. One call draws (15, 7), wraps to (15, 29),
     * and since 29 ≥ 29 it finishes by revealing the whole area.
     */
    protected void advanceCursor() {
        ValueList hud = gameState.secondary;

        int width = hud.get(30).getNumber();
        int height = hud.get(31).getNumber();
        int endY = hud.get(47).getNumber() + height;
        // on the first line the cursor stops at the start column, on later lines at the right edge
        int limit = (cursor.y == hud.get(47).getNumber()) ? hud.get(46).getNumber() : hud.get(44).getNumber() + width;

        if (cursor.x < limit) {
            drawRegion(cursor.x, cursor.y, width, height);
            cursor.x += width;
        }

        // Wrapping moves down one cell row and back to one cell left of slot 42, the left edge.
        if (cursor.x >= limit && cursor.y < endY) {
            cursor.y += height;
            cursor.x = hud.get(42).getNumber() - width;
        }

        if (cursor.y >= endY) finishReveal();
    }

    public final void updateTint() {
        // Each setting runs from 0 to 148 and is scaled to 0–255, packed as alpha, red, green,
        // blue from the high byte down. Alpha is inverted: msgAlpha 0 gives 255 and 74 gives 74 ×
        // 255 / 148 = 127.
        int color = (148 - GameSettings.msgAlpha.getValue()) * 255 / 148 << 24 | 0;
        color = color | GameSettings.msgRed.getValue() * 255 / 148 << 16;
        color = color | GameSettings.msgGreen.getValue() * 255 / 148 << 8;
        color = color | GameSettings.msgBlue.getValue() * 255 / 148 << 0;
        setTint(color);
    }

    protected final Layer currentLayer() {
        // Slot 49 picks the source layer for revealed text; configureHud sets it to 1.
        return getLayer(super.gameState.secondary.get(49).getNumber());
    }
}
