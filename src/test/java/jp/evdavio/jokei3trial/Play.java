/*
 * Lets a person drive the program from the command line and look at each screen it reaches. It
 * starts the program through Harness and waits for the first dialog. Then for each step it acts,
 * lets the program run, and writes a numbered picture and a line of output. The finally block
 * stops the harness even when a step fails.
 */
package jp.evdavio.jokei3trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: AI6Activity under Robolectric against stubs/'s server and sample data, then
 * the user's steps from -Dsteps (separated by ';'): yes, no, ok (a dialog button), item:N (a list
 * dialog's entry), tap:X,Y (on the 800x480 game screen), menu:TITLE, back, wait:MS. With no steps
 * it runs to the first question. After each step what the game view shows is saved as
 * target/play/NN.png and the dialog showing is printed. Run: mvn test -Dtest=Play -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		final Harness harness = new Harness();
		final File dir = new File("target/play");
		dir.mkdirs();
		try {
			harness.start();
			harness.waitFor("the first question", 20000, () -> Harness.dialog() != null);
			show(harness, dir, 0, "start");
			final String steps = System.getProperty("steps", "");
			int n = 1;
			// An empty property means no steps at all, not one empty step.
			for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
				// Splits on ':' and ',' so "tap:400,240" gives tap, 400, 240 and "item:1" gives
				// item, 1.
				final String[] p = step.trim().split("[:,]");
				// Read before the step, so yes, no, ok and item act on the dialog the previous
				// output reported.
				final AlertDialog d = Harness.dialog();
				switch (p[0]) {
				case "yes":
				case "ok":
					d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					break;
				case "no":
					d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
					break;
				case "item":
					shadowOf(d).clickOnItem(Integer.parseInt(p[1]));
					break;
				case "tap":
					harness.tap(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
					break;
				case "menu":
					// Takes the title from the raw step after "menu:", so a title containing a
					// comma or colon stays whole.
					harness.menu(step.trim().substring(5));
					break;
				case "back":
					harness.back();
					break;
				case "wait":
					break;
				default:
					throw new IllegalArgumentException("unknown step " + step);
				}
				// After each step the program runs on for one second, or for the given time on a
				// wait step, before the picture is taken.
				harness.run(p[0].equals("wait") ? Long.parseLong(p[1]) : 1000);
				show(harness, dir, n++, step);
			}
		} finally {
			harness.stop();
		}
	}

	private static void show(Harness harness, File dir, int n, String step) throws Exception {
		// Two digits: step 7 becomes 07.png, and step 100 on get three.
		final File png = new File(dir, String.format("%02d.png", n));
		final Bitmap screen = Harness.screen();
		// Before the game view has a surface no picture is written, and the printed line says so.
		if (screen != null) {
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		final AlertDialog d = Harness.dialog();
		System.out.println("[" + n + "] " + step + " -> " + (screen != null ? png : "no screen yet")
				+ (d != null ? ", dialog: " + shadowOf(d).getMessage() : ""));
	}
}
