package jp.evdavio.jokei3trial;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Harness harness = new Harness();

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void startShowsGameViewAndAsksToInstall() {
		final AI6Activity activity = harness.start();
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		final RelativeLayout root = (RelativeLayout) content.getChildAt(0);
		assertSame(GameView.getInstance(), root.getChildAt(0));
		// The worker thread runs GameEngine.initialize up to the install's first question.
		Harness.waitForDialog("ゲームデータのダウンロードを行います", 10000);
		assertTrue(GameEngine.getInstance().getThread().isAlive());
	}
}
