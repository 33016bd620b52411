/*
 * Tests leaving the game through Play, which drives Avg under Robolectric. A BACK in the game asks
 * first, and only the positive answer finishes the activity. The title's end button finishes it at
 * once. The end scene finishes the game and vibrates for 400 ms only when vibration is on. Each
 * test starts from the title with its help closed.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest {
	private static Play title() throws Exception {
		Play play = new Play().title();
		play.run(TitleTest.CloseHelp);
		return play;
	}

	@Test
	public void backInTheGameAsksBeforeQuitting() throws Exception {
		Play play = title().run("tap 1100 138; wait 2000; key BACK");
		TextView message = Play.dialog().findViewById(android.R.id.message);
		assertEquals("ゲームを終了しますか", message.getText().toString());
		// Button 1 is the negative one, so the activity must still be running after it.
		play.run("dialog 1");
		assertFalse(play.avg.isFinishing());
		play.run("key BACK; dialog 0");
		assertTrue(play.avg.isFinishing());
	}

	@Test
	public void theTitlesEndButtonQuits() throws Exception {
		assertTrue(title().run("tap 1100 666; wait 100").avg.isFinishing());
	}

	@Test
	public void theEndSceneVibratesOnlyWhenVibrationIsOnAndEndsTheGame() throws Exception {
		// Each mode gets a fresh Play, so the first run's finished activity does not carry into
		// the second.
		for (boolean vibration : new boolean[] {false, true}) {
			Play play = title();
			play.avg.globaldata.environment.setVibrationMode(vibration);
			play.run("tap 1100 138; wait 2000; tap 640 567; wait 500; tap 640 567; wait 1000; tap 640 360; wait 1000");
			assertTrue(play.avg.isFinishing());
			Vibrator vibrator = (Vibrator) play.avg.getSystemService("vibrator");
			// With vibration off, the expected 0 ms means the vibrator was never started.
			assertEquals(vibration ? 400 : 0, shadowOf(vibrator).getMilliseconds());
		}
	}
}
