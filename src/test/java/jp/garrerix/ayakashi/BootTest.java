package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootTest {
	@Test
	public void startsThroughInitialAndTitleScriptsToTheTitleButtons() throws Exception {
		Play play = new Play().start();
		play.idle(3000);
		assertEquals(6, play.avg.getPhase());
		// Two taps close the first-start help that lies over the buttons; then the Start
		// button's normal band shows where listtitle places it.
		play.run("tap 640 400; wait 300; tap 640 400; wait 500");
		assertEquals(0xFF30406A, play.screen().getPixel(985, 112));
	}
}
