/*
 * Drives the title screen through Play and checks screen pixels and the game's phase and script
 * state. One test presses and releases the start button separately: the press only changes the
 * button's pixel, while the release moves the game into the story and changes the phase. The other
 * pages through help with "don't show again" ticked, then builds a second Play and expects help
 * not to appear.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {
	/**
	 * Two taps through the help pages, which TImageDeltaTest also uses.
	 */
	static final String CloseHelp = "tap 640 400; wait 300; tap 640 400; wait 500";
	/**
	 * Pixel values of the start button at (985, 112), read unfocused and focused.
	 */
	static final int StartNormal = 0xFF30406A, StartFocused = 0xFFE08030;

	@Test
	public void titleButtonFocusesOnPressFiresOnReleaseAndTheTitleBgmPlays() throws Exception {
		// The title BGM comes with the first start's download.
		Play play = new Play().title();
		play.run(CloseHelp);
		assertEquals("title.snd", play.avg.tmediaplayer.getFilenamePlayingBGM());
		long down = SystemClock.uptimeMillis();
		play.touch(MotionEvent.ACTION_DOWN, 1100, 138, down);
		play.idle(50);
		assertEquals(StartFocused, play.screen().getPixel(985, 112));
		// After the press alone the phase is still 6.
		assertEquals(6, play.avg.getPhase());
		// The release uses the press's down time, so the two events form one gesture.
		play.touch(MotionEvent.ACTION_UP, 1100, 138, down);
		play.idle(2000);
		assertEquals("story", play.avg.localdata.script.getStatus().getName());
		assertEquals(30, play.avg.getPhase());
	}

	@Test
	public void helpShowsTwoPagesAndDontShowAgainIsKept() throws Exception {
		Play play = new Play().title();
		assertEquals(0xFF2A8A8A, play.screen().getPixel(100, 300));	// page 1: the edge drag
		assertNotEquals(0xFF6A3A8A, play.screen().getPixel(640, 500));
		play.run("tap 150 700; tap 640 400; wait 300");		// tick "don't show again", next page
		assertEquals(0xFF6A3A8A, play.screen().getPixel(640, 500));	// page 2: two fingers
		play.run("tap 640 400; wait 500");
		assertEquals(StartNormal, play.screen().getPixel(985, 112));
		// The first activity is torn down before the second Play starts, so that Play must find
		// the ticked setting kept.
		play.controller.pause().stop().destroy();

		play = new Play().title();
		assertEquals(StartNormal, play.screen().getPixel(985, 112));
	}
}
