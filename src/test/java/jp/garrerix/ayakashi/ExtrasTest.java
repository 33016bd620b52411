package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest {
	/**
	 * From the title into the extras scene, where the staff roll starts.
	 */
	static final String Extras = TitleTest.CloseHelp + "; tap 1100 138; wait 2000; tap 640 567; wait 500; tap 640 467; wait 1000";
	/**
	 * Colours of the event images at pixel (40, 40), used to tell which one is shown.
	 */
	static final int Ev01a = 0xFF2E6B3A, Ev01b = 0xFF7A2E2E, Ev02 = 0xFF6B5A1E;

	/** Plays the extras scene (a long press ends its staff roll) and starts the game again. */
	private static Play extrasPlayed() throws Exception {
		Play play = new Play().title();
		// The scene is played to its end so its unlocks are stored; the game is then destroyed so
		// the new Play sees only what was kept.
		play.run(Extras + "; longpress 640 360; wait 500");
		play.controller.pause().stop().destroy();
		play = new Play().title();
		return play.run(TitleTest.CloseHelp);
	}

	/** The highest row holding staff text, or 720 when none is shown. */
	private static int staffTop(Play play) {
		Bitmap screen = play.screen();
		// The low byte is blue; above 0x80 counts as staff text.
		for (int y = 0; y < 720; y++)
			for (int x = 560; x < 720; x++)
				if ((screen.getPixel(x, y) & 0xFF) > 0x80) return y;
		return 720;
	}

	@Test
	public void theGalleryShowsTheUnlockedAlbumAndPagesThroughItsUnlockedImages() throws Exception {
		Play play = extrasPlayed().run("tap 1100 270; wait 1000");
		assertTrue(play.avg.tcgmode.getVisible());
		play.run("tap 320 80; wait 1000");			// album 2 (ev02) is locked: nothing opens
		assertNotEquals(Ev02, play.screen().getPixel(40, 40));
		play.run("tap 106 80; wait 1000");			// album 1: ev01a by #album, ev01b by #layer set
		assertEquals(Ev01a, play.screen().getPixel(40, 40));
		play.run("flick left; wait 1000");
		assertEquals(Ev01b, play.screen().getPixel(40, 40));
		play.run("flick left; wait 1000");			// ev01c is still locked
		assertEquals(Ev01b, play.screen().getPixel(40, 40));
		play.run("flick up; wait 1000; key BACK; wait 1000");
		assertFalse(play.avg.tcgmode.isBusy());
		assertFalse(play.avg.ttitlemenu.isBusy());
		assertEquals(0xFF283060, play.screen().getPixel(106, 80));	// the title where the album was
	}

	@Test
	public void theMusicRoomPlaysTheChosenTrackAndClosingBringsBackTheTitleBgm() throws Exception {
		Play play = extrasPlayed().run("tap 1100 336; wait 1000; tap 640 82; wait 500");
		assertEquals("bgm/memory.snd", play.avg.tmediaplayer.getFilenamePlayingBGM());
		play.run("key BACK; wait 1000");
		assertEquals("title.snd", play.avg.tmediaplayer.getFilenamePlayingBGM());
	}

	@Test
	public void aReplayRunsItsSceneAndComesBackToItsListWhileALockedSceneCannotBePicked() throws Exception {
		Play play = extrasPlayed().run("tap 1100 402; wait 1000; tap 106 80; wait 100");
		assertEquals("memory", play.avg.memoryScriptFile);
		assertEquals("day", play.avg.memoryLabelName);
		assertEquals(44, play.avg.getPhase());
		play.run("wait 2000; tap 640 360; wait 1000");	// the tap reads the scene's message
		assertEquals(6, play.avg.getPhase());
		assertTrue(play.avg.ttitlemenu.isBusy());		// the Replay list is open again
		play.run("tap 106 80; wait 100");
		assertEquals("day", play.avg.memoryLabelName);

		play = extrasPlayed();
		// Locked after the restart and before the Replay list is opened, so the list reads the
		// scene as locked.
		play.avg.globaldata.flags.setMemoryFlag(1, false);
		play.run("tap 1100 468; wait 1000; tap 106 80; wait 500");
		assertNull(play.avg.memoryScriptFile);
		assertTrue(play.avg.ttitlemenu.isBusy());
		play.run("key BACK; wait 1000");
		// Backing out of the list leaves no replay scene or label behind.
		assertNull(play.avg.memoryScriptFile);
		assertNull(play.avg.memoryLabelName);
		assertFalse(play.avg.ttitlemenu.isBusy());
		assertEquals(6, play.avg.getPhase());
	}

	@Test
	public void theStaffRollRisesThenEndsOnATapOrByItself() throws Exception {
		Play play = new Play().title();
		play.run(Extras);
		assertEquals(64, play.avg.getPhase());
		int top = staffTop(play);
		play.idle(3000);
		// The same scan 3 s later must find the text higher.
		assertTrue(staffTop(play) < top);
		play.run("wait 7000");				// the roll has ended and waits
		assertEquals(64, play.avg.getPhase());
		play.run("tap 640 360; wait 500");
		assertEquals(30, play.avg.getPhase());
		play.controller.pause().stop().destroy();

		play = new Play().title();
		// At 23 s the roll is still on; 2 s later it has ended by itself.
		play.run(Extras + "; wait 23000");
		assertEquals(64, play.avg.getPhase());
		play.run("wait 2000");
		assertEquals(30, play.avg.getPhase());

		// A roll given no time (#staff's third number 0) is at its end at once and waits.
		play.avg.tStaffRoll.start(-1, 0xFF000000, 0, "staff");
		play.run("wait 500");
		assertEquals(64, play.avg.getPhase());
	}
}
