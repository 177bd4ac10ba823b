/*
 * Holds the state for drawing one string glyph by glyph onto a layer. Callers set the public
 * fields, then drawText moves the pen in position across bounds. Each character goes to the
 * engine's layer.TextRenderer. When kinsoku is set, the interpreter's applyKinsoku adjusts the pen
 * before each glyph; otherwise drawText wraps at bounds.right itself. position is changed in
 * place, so afterwards it holds where the next character would go.
 */
package jp.evdavio.jokei3trial.command;

import android.graphics.Point;
import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.script.ScriptManager;

/**
 * テキスト描画処理。
 * テキストのlayer.TextRendererへの文字単位レンダリングを担当する。
 */
public final class TextRenderer {

    public String text;
    public int offsetX;
    public int offsetY;
    public int charWidth;
    public int lineHeight;
    public int fontIndex;
    public Layer layer;
    public boolean kinsoku;

    public final Point position = new Point();
    public final Rect bounds = new Rect();

    public final void drawText() {
        jp.evdavio.jokei3trial.layer.TextRenderer textRenderer = GameEngine2.getInstance().getTextRenderer();
        ScriptManager scriptManager = GameEngine2.getInstance().getInterpreter();

        // The font style is set once for the whole string.
        textRenderer.setStyle(fontIndex);

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (kinsoku) {
                // 描画位置を境界に合わせて調整する
                scriptManager.applyKinsoku(ch, position, charWidth * 2, lineHeight, bounds);
            }
            // A true result from drawChar advances the pen by one charWidth and false by two: with
            // charWidth 12 the pen moves 12 or 24.
            if (textRenderer.drawChar(text, i, position.x, position.y, offsetX, offsetY, layer)) {
                position.x += charWidth;
            } else {
                position.x += charWidth * 2;
            }
            // Without kinsoku, wrapping happens here. The pen returns to bounds.left one line
            // lower and stops when the next line would not fit. For example, with bottom 100 and
            // lineHeight 20, y 80 stops because 80+20 >= 100.
            if (!kinsoku && bounds.right <= position.x) {
                position.x = bounds.left;
                position.y += lineHeight;
                if (position.y + lineHeight >= bounds.bottom) {
                    break;
                }
            }
        }
    }
}
