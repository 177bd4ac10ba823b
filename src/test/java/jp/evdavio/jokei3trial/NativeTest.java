/*
 * Checks the native decoders and pixel routines against values worked out in Java. The first test
 * installs the sample data and runs archive and layer reads on the worker through its task queue.
 * The results come back through an AtomicReference while the test thread keeps stepping the host.
 * The other tests build 4x2 layers and compare every pixel after copy, blend, mask and paint
 * calls. Each pixel test runs once per format with the source in the other format, so conversions
 * between ARGB format 1 and RGB565-plus-mask format 2 are covered too.
 */
package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import jp.evdavio.jokei3trial.common.Archive;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.LzLayerImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library AI6And (src/main/jni/ai6and.c): its LZ decoders and Layer's pixel operations. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
	private final Harness harness = new Harness();

	@Before
	public void loadLibrary() {
		GameEngine.getInstance(); // its static block loads AI6And
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** bg01 as stubs/make_data.py draws it: a sky gradient over a ground band. */
	private static int background(int y) {
		// Rows above 330 are sky: y = 0 gives red 40, green 90, blue 200, and y = 329 gives 94,
		// 155, 200. From row 330 down, the ground starts at 70, 110, 60, with green rising by one
		// every five rows.
		return y < 330 ? 0xFF000000 | (40 + y / 6) << 16 | (90 + y / 5) << 8 | 200
				: 0xFF000000 | 70 << 16 | (110 + (y - 330) / 5) << 8 | 60;
	}

	private static int to565(int c) {
		// Keeps the top 5, 6 and 5 bits of red, green and blue. For 0xFF3300CC that is red 6,
		// green 0, blue 25, so (6 << 11) | 25 = 0x3019.
		return (c >> 19 & 0x1F) << 11 | (c >> 10 & 0x3F) << 5 | (c >> 3 & 0x1F);
	}

	@Test
	public void dataToolEntryAndImagesComeBackWithTheExactBytesAndPixels() throws Exception {
		harness.start();
		harness.install(0);
		harness.waitForScript("main.mes");
		// Read on the worker, which owns the shared buffer the archives decode into.
		final AtomicReference<Object[]> got = new AtomicReference<>();
		GameEngine.getInstance().getTaskQueue().add(new TimedTask() {
			@Override
			public void execute() {
				// Taken off the queue before any read, so a failing read still leaves the queue
				// without it.
				GameEngine.getInstance().getTaskQueue().remove(this);
				try {
					final Archive high = new Archive();
					high.open("LayerH.jarc", false, true, 3);
					final Layer a16 = new Layer(800, 480, 2);
					new LzLayerImage(high.readShared("bg01.a16")).decode(a16, null);
					got.set(new Object[] { GameEngine2.getInstance().getDataArchive().read("01.bin"),
							LayerManager.getInstance().loadLayer("bg01", null, null),
							LayerManager.getInstance().loadLayer("ch01", null, null), a16 });
				} catch (Exception e) {
					// A failure comes back as the only element, and the test thread rethrows it
					// below.
					got.set(new Object[] { e });
				}
			}
		});
		harness.waitFor("the reads on the worker", 20000, () -> got.get() != null);
		final Object[] r = got.get();
		if (r[0] instanceof Exception) {
			throw (Exception) r[0];
		}

		// Data.jarc's 01.bin (packed, LZ): the rule ramp x * 255 / 799 on every row.
		final ByteBuffer rule = (ByteBuffer) r[0];
		final byte[] expectRule = new byte[800 * 480];
		for (int i = 0; i < expectRule.length; i++) {
			// Each row holds x * 255 / 799 for x = 0 to 799: 0 at x = 0, 127 at x = 400 (102000 /
			// 799) and 255 at x = 799.
			expectRule[i] = (byte) (i % 800 * 255 / 799);
		}
		final byte[] gotRule = new byte[rule.remaining()];
		rule.get(gotRule);
		assertArrayEquals(expectRule, gotRule);

		// bg01.akb (24-bit) and bg01.a16 (RGB565 + alpha), rows stored bottom-up.
		final int[] argb = new int[800 * 480];
		final short[] rgb565 = new short[800 * 480];
		final byte[] alpha = new byte[800 * 480];
		for (int i = 0; i < argb.length; i++) {
			// The expected arrays run from the top row down (row i / 800), so the decoders must
			// turn the stored bottom-up rows over.
			argb[i] = background(i / 800);
			rgb565[i] = (short) to565(argb[i]);
			alpha[i] = (byte) 0xFF;
		}
		assertArrayEquals(argb, ((Layer) r[1]).getFullColorPixels());
		assertArrayEquals(rgb565, ((Layer) r[3]).getHighColorPixels());
		assertArrayEquals(alpha, ((Layer) r[3]).getHighColorMask());

		// ch01.akb (32-bit, bounds 240..560 x 60..480, cleared outside): head, body, empty corners.
		final int[] ch = ((Layer) r[2]).getFullColorPixels();
		// Inside the bounds, 400,120 is head colour and 400,400 body colour. 250,70 is inside the
		// bounds but empty, and 10,10 lies outside them, where the layer was cleared.
		assertEquals(0xFFF0C8A0, ch[120 * 800 + 400]);
		assertEquals(0xFF6040A0, ch[400 * 800 + 400]);
		assertEquals(0, ch[70 * 800 + 250]);
		assertEquals(0, ch[10 * 800 + 10]);
	}

	private static final int BLUE = 0xFF0000FF, RED_HALF = 0x80FF0000, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

	private static Layer layer(int format, int argb) {
		// 4 wide and 2 high in the given format, filled with one colour.
		final Layer l = new Layer(4, 2, format);
		l.paintRect(0, 0, 4, 2, argb);
		return l;
	}

	/** The layer's pixels as ARGB, a format-2 pixel as its mask byte over its RGB565 value. */
	private static int[] pixels(Layer l) {
		if (l.getFormat() == 1) {
			return l.getFullColorPixels();
		}
		final int[] out = new int[l.getWidth() * l.getHeight()];
		for (int i = 0; i < out.length; i++) {
			// Example: a mask of 0x80 and an RGB565 value of 0xF800 give 0x8000F800.
			out[i] = (l.getHighColorMask()[i] & 0xFF) << 24 | (l.getHighColorPixels()[i] & 0xFFFF);
		}
		return out;
	}

	/** The expected ARGB values as the layer's format holds them (colours here widen exactly). */
	private static void assertPixels(Layer l, int... argb) {
		if (l.getFormat() == 2) {
			for (int i = 0; i < argb.length; i++) {
				// Keeps the alpha byte and replaces the low 24 bits with the packed RGB565 value,
				// matching what pixels() builds for format 2.
				argb[i] = argb[i] & 0xFF000000 | to565(argb[i]);
			}
		}
		assertArrayEquals("format " + l.getFormat(), argb, pixels(l));
	}

	@Test
	public void copyBlendLayerAndTransGiveExpectedPixelsInBothFormats() {
		for (int format = 1; format <= 2; format++) {
			// The source takes the other format (3 - 1 = 2, 3 - 2 = 1), so every copy also
			// converts.
			final Layer src = layer(3 - format, RED_HALF);
			src.paintRect(0, 1, 1, 1, GREEN);
			src.paintRect(1, 1, 1, 1, WHITE);
			final Layer dst = layer(format, BLUE);
			dst.copyFrom(0, 0, 2, 1, src, 0, 0);
			dst.blendFrom(2, 0, 1, 1, src, 0, 0, 51); // rgb 1/5 of the way to red, alpha kept
			dst.layerFrom(3, 0, 1, 1, src, 0, 0); // half red over opaque blue
			dst.layerBlendFrom(0, 1, 1, 1, src, 0, 0, 128); // the same at half opacity
			dst.transFrom(1, 1, 2, 1, src, 0, 1, 0x00FF00); // green is the key colour: not copied
			// Row 0: two copied half-red pixels; blue moved 51/255 of the way to red (red 0x33,
			// blue 0xCC); half red over blue (red 128, blue 127). Row 1: red 0x40 and blue 0xBF at
			// half opacity, blue kept where green was skipped, then white, then untouched blue.
			assertPixels(dst, RED_HALF, RED_HALF, 0xFF3300CC, 0xFF80007F,
					0xFF4000BF, BLUE, WHITE, BLUE);
		}
	}

	@Test
	public void maskOpsDrawThroughAlphaAndRuleTransitionsRestoreIt() {
		for (int format = 1; format <= 2; format++) {
			final Layer src = layer(3 - format, RED_HALF);
			final Layer dst = layer(format, BLUE);
			// The first-painted mask, all 0xFF, used by the rule transition and restored
			// afterwards.
			final byte[] saved = dst.copyAlphaBytes();
			dst.maskFrom(0, 0, 1, 1, src, 0, 0); // half red through its alpha, alpha kept
			dst.maskFromOptional(1, 0, 1, 1, src, 0, 0, 128); // the same at half opacity
			dst.maskSetRect(2, 0, 2, 1, 0x40);
			// Rule row 1 (stride 800) at level 128 shows each pixel by (128 - rule) / 256 of its alpha.
			final byte[] rule = new byte[800 * 2];
			rule[800] = 0;
			rule[801] = 64;
			rule[802] = (byte) 128;
			rule[803] = (byte) 255;
			dst.applyBinaryTrans(0, 1, 4, 1, saved, rule, 128, 320, 32, true);
			// Row 0 keeps the two mask-op colours, then blue at the 0x40 alpha from maskSetRect.
			// Row 1's alphas come from rules 0, 64, 128 and 255: 128/256 of 255 gives 0x7F, 64/256
			// gives 0x3F, and the last two give nothing.
			assertPixels(dst, 0xFF80007F, 0xFF4000BF, 0x400000FF, 0x400000FF,
					0x7F0000FF, 0x3F0000FF, 0x000000FF, 0x000000FF);
			// Restoring the saved mask sets every alpha back to 0xFF, undoing maskSetRect and the
			// transition but keeping the colours the mask ops drew.
			dst.setAlphaBytes(saved);
			assertPixels(dst, 0xFF80007F, 0xFF4000BF, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE);
		}
	}

	@Test
	public void paintFilterHalveAndClearGiveExpectedPixelsInBothFormats() {
		for (int format = 1; format <= 2; format++) {
			// Every pixel starts as white with alpha 0x80.
			final Layer dst = layer(format, 0x80FFFFFF);
			dst.paintRect(0, 0, 1, 1, GREEN);
			dst.paintRect(1, 0, 1, 1, 0); // colour 0 clears
			dst.paintRectOptional(2, 0, 1, 1, BLUE, false); // rgb only, alpha kept
			dst.filterRect(3, 0, 1, 1, 0x800000FF); // rgb half way to blue, alpha kept
			dst.layerPaintRect(0, 1, 1, 1, 0x800000FF); // half blue over half white
			dst.halveRect(1, 1, 1, 1);
			// White moved half way to blue gives 0x7F red and green. Half blue over half-opaque
			// white gives alpha 0.5 + 0.5 * 0.5 = 0.75 (0xBF), and white's share of 0.25 / 0.75
			// leaves red and green at 0x55. Halving gives 0x7F per colour with alpha kept, and the
			// last two pixels are untouched.
			assertPixels(dst, GREEN, 0, 0x800000FF, 0x807F7FFF,
					0xBF5555FF, 0x807F7F7F, 0x80FFFFFF, 0x80FFFFFF);
		}
	}
}
