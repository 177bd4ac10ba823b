/** The game view is read back as pixels: Robolectric's native graphics draw them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package jp.evdavio.jokei3trial;

import org.robolectric.annotation.GraphicsMode;
