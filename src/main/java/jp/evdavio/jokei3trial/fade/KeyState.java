/*
 * Immutable value: held is fixed at construction and getKey always returns 258, so every snapshot
 * describes the same key.
 */
package jp.evdavio.jokei3trial.fade;

/**
 * Snapshot of the touch screen's one key as ScreenController.getInputState() reports it: the
 * long-press key (GestureHandler code 258) and whether it was held when the snapshot was taken.
 */
public final class KeyState {
    private final boolean held;

    public KeyState(boolean held) {
        this.held = held;
    }

    public final boolean isHeld() {
        return this.held;
    }

    public final int getKey() {
        return 258;
    }
}
