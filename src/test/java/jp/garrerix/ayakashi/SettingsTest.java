package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/** Left column sliders (x 204-616): row i centred at y = 56 + 112 i; the reset button below them. */
	static final String Config = "tap 1100 534; wait 500";

	private static float bgmVolume(Play play) {
		// The tracks are not exposed, so they are read by reflection.
		Object[] tracks = ReflectionHelpers.getField(play.avg.tmediaplayer, "mediaStatus");
		MediaPlayer player = ReflectionHelpers.getField(tracks[TMediaPlayer.TrackBGM], "mediaPlayer");
		return shadowOf(player).getLeftVolume();
	}

	@Test
	public void textSpeedAndBgmVolumeTakeEffectAtOnceAndAreKept() throws Exception {
		Play play = new Play().title();
		play.run(TitleTest.CloseHelp + "; " + Config);
		assertTrue(play.avg.tconfig.getVisible());
		// The BGM plays at 0.5 by default.
		assertEquals(0.5f, bgmVolume(play), 0.01f);
		// Right is faster: the far right prints a page at once; the far left mutes the BGM.
		play.run("tap 615 56; tap 205 280; wait 100");
		assertEquals(0, play.avg.globaldata.environment.getMessageSpeed());
		assertEquals(0f, bgmVolume(play), 0.01f);
		play.run("key BACK; wait 500");
		assertFalse(play.avg.tconfig.getVisible());
		// The story's first page is printed, click-wait mark and all, at once.
		play.run("tap 1100 138; wait 2500; tap 640 67; wait 400");
		assertEquals(0xFFFFD040, play.screen().getPixel(1204, 684));
		// The first activity is ended, so the second game sees only what was stored.
		play.controller.pause().stop().destroy();

		play = new Play().title();
		play.run(TitleTest.CloseHelp);
		assertEquals(0, play.avg.globaldata.environment.getMessageSpeed());
		assertEquals(0f, bgmVolume(play), 0.01f);
		// The reset brings back the defaults, and the BGM volume at once.
		play.run(Config + "; tap 130 616; wait 100");
		// The default message speed is 30.
		assertEquals(30, play.avg.globaldata.environment.getMessageSpeed());
		assertEquals(0.5f, bgmVolume(play), 0.01f);
	}
}
