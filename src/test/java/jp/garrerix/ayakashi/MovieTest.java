package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieTest {
	/** From the title into the movie scene; the first start's download brings op.dat. */
	static Play movieScene() throws Exception {
		Play play = new Play().title();
		// The movie is playing once these steps return.
		return play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2000; tap 640 567; wait 500; tap 640 267; wait 500");
	}

	@Test
	public void movieHoldsTheScriptOverTheGameUntilItEnds() throws Exception {
		Play play = movieScene();
		assertTrue(play.avg.tmovie.isPlaying());
		assertEquals(View.VISIBLE, play.avg.tmovie.getVisibility());
		play.run("wait 1000");
		assertEquals(5, play.avg.tScript.getScriptCounter());
		// 2100 ms in all is past the 2000 ms, so the movie has ended.
		play.run("wait 1100");
		assertFalse(play.avg.tmovie.isPlaying());
		assertEquals(View.INVISIBLE, play.avg.tmovie.getVisibility());
		assertEquals(TStatus.PSelectTick, play.avg.getPhase());
	}

	@Test
	public void aTapOrBackEndsTheMovieEarlyAndStoppingItWhenIdleIsSafe() throws Exception {
		for (String step : new String[] {"tap 640 360", "key BACK"}) {
			// Each way of ending the movie runs in a game of its own, started afresh.
			Play play = movieScene().run("wait 500; " + step + "; wait 300");
			assertFalse(play.avg.tmovie.isPlaying());
			// The script has gone on to the choice, and BACK did not ask to quit.
			assertEquals(TStatus.PSelectTick, play.avg.getPhase());
			assertEquals(null, Play.dialog());
			// Stopped and destroyed again when idle, as the activity does when it goes away.
			play.controller.pause().stop().destroy();
		}
	}

	@Test
	public void movie2LoopsBehindAChoiceUntilStopThenWaitHoldsTheScriptUntilItEnds() throws Exception {
		// The first 2100 ms end the first movie. The next 2500 ms are longer than one 2000 ms
		// play, so movie2 still playing shows it loops.
		Play play = movieScene().run("wait 2100; wait 2500");
		assertTrue(play.avg.tmovie2.isPlaying());
		assertEquals(TStatus.PSelectTick, play.avg.getPhase());
		play.run("tap 640 266; wait 200");
		// Phase 65: the script waits on movie2, which still plays.
		assertEquals(65, play.avg.getPhase());
		assertTrue(play.avg.tmovie2.isPlaying());
		play.run("wait 2000");
		// Within one more 2000 ms play the movie ends, and the script goes on to the story file.
		assertFalse(play.avg.tmovie2.isPlaying());
		assertEquals(View.INVISIBLE, play.avg.tmovie2.getVisibility());
		assertEquals("story", play.avg.localdata.script.getStatus().getName());
	}

	/** On a device that reports the video's size 100 ms after the player is made, a movie2 waits for it. */
	@Test
	public void movie2StillLoadingIsNeitherEndedByWaitNorLostByAPauseOfTheApp() throws Exception {
		Play play = movieScene().run("wait 2100; wait 2500");
		// This is set after movieScene, so the first movie still got its size at once; only
		// players made from here on get it 100 ms late.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.postEventDelayed((mp, s) -> {
			MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
			if (listener != null) listener.onVideoSizeChanged(mp, 1280, 720);
		}, 100));
		// "again" loads the movie and waits on it at once.
		play.run("tap 640 266; wait 200");
		assertEquals(65, play.avg.getPhase());
		assertTrue(play.avg.tmovie2.isPlaying());
		// The app goes to the background and back: the movie is loaded again on the next tick.
		play.controller.pause().resume();
		play.run("wait 200");
		// The script is still waiting after the reload and has not gone on as if the movie had
		// ended.
		assertEquals(65, play.avg.getPhase());
		assertTrue(play.avg.tmovie2.isPlaying());
	}
}
