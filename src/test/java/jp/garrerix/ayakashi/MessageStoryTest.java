package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The example scenes of the hub, played from the title as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageStoryTest {
	private Play play;
	/** The worker that copies the single-channel player's files: it runs them between frames. */
	private final PausedExecutorService copies = new PausedExecutorService();

	/** Start from the title, then the hub row. */
	private void scene(int row) throws Exception {
		// Rows are 100 px apart from y 67: row 0 at 67, row 4 at 467.
		play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2500; tap 640 " + (67 + 100 * row));
	}

	private String message() {
		return play.avg.localdata.script.getMessage();
	}

	/** True when some pixel of the rectangle is light, as text and names are. */
	private static boolean text(Bitmap b, int x0, int y0, int x1, int y1) {
		// The second byte up is green; above 0xC0 counts as light. x1 and y1 lie outside the
		// rectangle.
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if ((b.getPixel(x, y) >> 8 & 0xFF) > 0xC0) return true;
		return false;
	}

	@Test
	public void readsPagesNamesAppendsAndSkipsOnlyWhatWasRead() throws Exception {
		play = new Play().title();
		scene(0);
		play.run("wait 300");
		assertEquals("【ナナ】「ようこそ。ここでは物語の読み方を見せるね」\nタップすると次のページへ進むよ。", message());
		// The name shows at once, the body one character at a time; the click-wait mark comes last.
		Bitmap b = play.screen();
		assertTrue(text(b, 64, 548, 160, 580));
		assertFalse(text(b, 200, 620, 440, 650));
		// The click-wait mark's colour is not there yet while the body prints.
		assertFalse(b.getPixel(1204, 684) == 0xFFFFD040);
		play.run("wait 3000");
		b = play.screen();
		assertTrue(text(b, 200, 620, 440, 650));
		assertEquals(0xFFFFD040, b.getPixel(1204, 684));
		// Flicking up hides the window; a tap brings it back without turning the page.
		play.run("flick up; wait 100");
		// The hidden window leaves black where it was.
		assertEquals(0xFF000000, play.screen().getPixel(640, 700));
		play.run("tap 640 300; wait 100");
		assertEquals(0xFFFFD040, play.screen().getPixel(1204, 684));
		assertTrue(message().startsWith("【ナナ】「ようこそ"));
		// Skip stops at the first page not yet read.
		play.run("flick right; wait 1000");
		assertFalse(play.avg.getSkipFlag());
		assertEquals("talk", play.avg.localdata.script.getStatus().getName());
		assertTrue(message().startsWith("文字は一文字ずつ"));
		play.run("wait 3000; tap 640 300; wait 3000; tap 640 300; wait 3000");
		// "**" adds to the page that is on the window.
		assertEquals("【ナナ】「**の行で終わると、今のページに続けて書き足されるの」\\n……こんなふうにね。", message());
		play.run("tap 640 300; wait 4000");
		// "\1" draws the external character img/exch001, a pink square.
		int[] px = new int[1280 * 720];
		play.screen().getPixels(px, 0, 1280, 0, 0, 1280, 720);
		assertTrue(Arrays.stream(px).anyMatch(p -> p == 0xFFFF60A0));
		play.run("tap 640 300; wait 1500");
		// A "+" page does not wait for a click: the #wait after it runs.
		assertEquals(51, play.avg.getPhase());
		play.run("wait 2000");
		assertTrue(message().endsWith("\\nそして++の行は、待たずに書き足す。"));
		assertTrue(play.avg.tMessageBeta.isWait());
		play.run("tap 640 300; wait 3000");
		assertEquals(1, play.avg.tMessageBeta.getCurrentWindowId());
		// Auto turns the last page by itself, a second after it is printed.
		play.run("tap 640 300; wait 100; flick left; wait 1500");
		assertTrue(message().startsWith("【ナナ】「一度読んだ"));
		play.run("wait 1500");
		assertEquals(30, play.avg.getPhase());
		// All read now: skip runs through the scene back to the hub's choice.
		play.run("tap 640 67; wait 300; flick right; wait 3000");
		assertEquals(30, play.avg.getPhase());
		assertEquals("story", play.avg.localdata.script.getStatus().getName());
	}

	/** A "[cmd key=value]" tag cut off right after its '=' keeps the key, with no value, as "key=]" does. */
	@Test
	public void bracketTagCutOffAfterItsEqualsSign() {
		// parseCommand's result is a pair whose second holds another pair; that one's second is
		// the argument map.
		Map<String, String> args = TF.parseCommand("[wait time=", 0).second.second;
		// A present key with a null value tells a cut-off tag apart from a key that was never
		// read.
		assertTrue(args.containsKey("time"));
		assertEquals(null, args.get("time"));
	}

	@Test
	public void playsBgmSeChannelsAndVoiceWithTheirWaits() throws Exception {
		play = new Play().title();
		// The BGM is read from the data folder, where the first start's download put it.
		TMediaPlayer sound = play.avg.tmediaplayer;
		scene(2);
		assertTrue(sound.isPlayingBGM());
		play.run("wait 3000; tap 640 300; wait 100");
		assertTrue(sound.isPlaying(TMediaPlayer.TrackSE0));
		play.run("wait 3000; tap 640 300; wait 100");
		// Channel 1 loops, channel 2 plays at the same time.
		assertTrue(sound.isPlaying(TMediaPlayer.TrackSE1) && sound.isPlaying(TMediaPlayer.TrackSE2));
		play.run("wait 3000; tap 640 300; wait 100");
		assertEquals(55, play.avg.getPhase());
		assertFalse(sound.isPlaying(TMediaPlayer.TrackSE1));
		play.run("wait 2000");
		assertTrue(sound.isPlayingVoice());
		assertEquals("【ナナ】「ボイスつきの台詞。ボイスが終わるまで待つこともできるよ」", message());
		play.run("wait 1000");
		assertEquals(56, play.avg.getPhase());
		play.run("wait 1200");
		assertEquals(57, play.avg.getPhase());
		play.run("wait 1500");
		assertFalse(sound.isPlayingBGM());
		assertEquals("BGMがフェードアウトし終わるまで待った。", message());
	}

	/** Runs the single-channel player's own tick a frame at a time, as a screen using it would. */
	private void tick(TMediaPlayer2 player, int ms) {
		for (int t = 0; t < ms; t += 10) {
			player.tick();
			copies.runAll();
			play.idle(10);
		}
	}

	/** How many descriptors of this process are open on the file. */
	private static int descriptors(File file) throws Exception {
		// toRealPath throws when the file is missing, so call this only while the copy exists; the
		// links in /proc hold real paths.
		Path path = file.toPath().toRealPath();
		int n = 0;
		// Needs a Linux /proc: elsewhere listFiles returns null and the loop throws.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor closed during the scan, or one that is not a link, throws; it is
				// simply not counted.
				if (Files.readSymbolicLink(fd.toPath()).equals(path)) n++;
			} catch (Exception e) {
			}
		}
		return n;
	}

	@Test
	public void aStoppedCrossfadeLeavesNoBgmAndTheSingleChannelPlayerReplaysAndSwitchesBack() throws Exception {
		play = new Play().title();
		play.run(TitleTest.CloseHelp);
		// The title's BGM came in by a crossfade; a stop without one, as #movie's, leaves none.
		assertEquals("title.snd", play.avg.tmediaplayer.getFilenamePlayingBGM());
		play.avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, false);
		assertNull(play.avg.tmediaplayer.getFilenamePlayingBGM());
		// Set before the player is made, so its copies go to the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(copies);
		TMediaPlayer2 player = new TMediaPlayer2(play.avg);
		File copy = new File(play.avg.getFilesDir(), "chime.ogg");
		player.play("se/chime.ogg", false, 1);
		tick(player, 300);
		assertEquals("se/chime.ogg", player.getPlayingName());
		// The copy is there while it plays, yet no descriptor of this process holds it open.
		assertEquals(0, descriptors(copy));
		// At its end the copy goes, and the same file plays again.
		tick(player, 2000);
		assertFalse(copy.exists());
		player.play("se/chime.ogg", false, 1);
		tick(player, 300);
		assertTrue(player.isPlaying());
		// A switch taken back while its copy waits keeps the first file.
		player.play("se/knock.ogg", false, 1);
		player.tick();
		player.play("se/chime.ogg", false, 1);
		tick(player, 300);
		assertEquals("se/chime.ogg", player.getPlayingName());
	}

	@Test
	public void choicesSetFlagsAndBranchThroughIfGotoCallJumpAndNext() throws Exception {
		play = new Play().title();
		LocalData.Flags flags = play.avg.localdata.flags;
		scene(3);
		play.run("wait 1000; tap 640 300; wait 300");
		assertEquals(30, play.avg.getPhase());
		play.run("tap 640 363; wait 1000");
		// The second choice: f0 is its place, its label set f1 2, and #if chose the page.
		assertEquals(1, flags.getLocalFlag(0));
		assertEquals(2, flags.getLocalFlag(1));
		assertEquals("「コーヒーをどうぞ」", message());
		// #select2 plays its sound when a choice is made; "もう一杯" goes back to the question.
		play.run("tap 640 300; wait 300; tap 640 263; wait 100");
		assertTrue(play.avg.tmediaplayer.isPlaying(TMediaPlayer.TrackSE0));
		play.run("wait 1000; tap 640 300; wait 300; tap 640 263; wait 1000");
		assertEquals("「お茶をどうぞ」", message());
		assertEquals(2, flags.getLocalFlagInt("$cups"));
		// That page ends at a blank line, and the #else after it skips the other page.
		play.run("tap 640 300; wait 300");
		assertEquals(30, play.avg.getPhase());
		// Two cups enable the second row of #fselect.
		play.run("tap 640 363; wait 300");
		assertEquals(7, flags.getLocalFlagInt("$menu"));
		play.run("tap 640 313; wait 1000");
		assertEquals("「クッキーね」", message());
		play.run("tap 640 300; wait 2000");
		assertEquals("branchsub", play.avg.localdata.script.getStatus().getName());
		play.run("tap 640 300; wait 2000");
		assertEquals("「戻ってきた。次は#jumpで別のファイルへ」", message());
		play.run("tap 640 300; wait 2000");
		// #if $cups-1==0: the minus goes before the comparison.
		assertEquals("「飲み物は何杯も飲んだね」", message());
		play.run("tap 640 300; wait 1000");
		assertEquals(30, play.avg.getPhase());
		assertEquals("story", play.avg.localdata.script.getStatus().getName());
	}

	@Test
	public void waitsEndByTimeOrTapAndDelaysRunLater() throws Exception {
		play = new Play().title();
		scene(4);
		// #wait: a tap ends it early.
		play.run("wait 1000; tap 640 300; wait 100");
		assertEquals(51, play.avg.getPhase());
		play.run("tap 640 300; wait 100");
		assertTrue(message().startsWith("「#wait2"));
		// #wait2 ends by itself; then #keywait holds until a tap.
		play.run("wait 1000; tap 640 300; wait 1000");
		assertEquals(52, play.avg.getPhase());
		play.run("wait 2000");
		assertEquals(54, play.avg.getPhase());
		play.run("wait 2000");
		assertEquals(54, play.avg.getPhase());
		// #timer wait 3000 waits only what is left of the 3 s since #timer reset.
		play.run("tap 640 300; wait 1500; tap 640 300; wait 100");
		assertEquals(51, play.avg.getPhase());
		// 1500 + 100 + 1300 = 2900 ms since the reset: still waiting; 300 more passes 3000.
		play.run("wait 1300");
		assertEquals(51, play.avg.getPhase());
		play.run("wait 300");
		// #delay: the face comes 0.5 s after the page, the sound 1.5 s after.
		assertTrue(message().startsWith("「#delay"));
		assertEquals("clear", play.avg.localdata.script.getFaceFileName());
		play.run("wait 500");
		assertEquals("face_nana", play.avg.localdata.script.getFaceFileName());
		assertFalse(play.avg.tmediaplayer.isPlaying(TMediaPlayer.TrackSE0));
		play.run("wait 1000");
		assertTrue(play.avg.tmediaplayer.isPlaying(TMediaPlayer.TrackSE0));
		// The script holds while the window shakes.
		play.run("tap 640 300; wait 500");
		assertTrue(play.avg.tCanvasDelta.isMessageWindowShake());
		assertTrue(message().startsWith("「#delay"));
		play.run("wait 700");
		assertEquals("「ウィンドウが揺れ終わるまで待った」", message());
		play.run("wait 1000; tap 640 300; wait 1000");
		assertEquals(30, play.avg.getPhase());
	}

	@Test
	public void loadingShowsTheSavedPageAgainStillWaiting() throws Exception {
		play = new Play().title();
		scene(0);
		play.run("wait 3000; tap 640 300; wait 3000; tap 640 300; wait 3000; tap 640 300; wait 3000");
		String page = message();
		// Taken while the appended page waits; the story then moves on, so only the load can bring
		// the page back.
		byte[] save = play.avg.localdata.saveBeta();
		play.run("tap 640 300; wait 4000");
		play.avg.localdata.loadBeta(save);
		play.avg.setPhase(42);
		play.run("wait 1000");
		assertEquals(page, message());
		assertTrue(play.avg.tMessageBeta.isWait());
		// The appended line is on the window again, and in a half-size thumbnail of it.
		assertTrue(text(play.screen(), 64, 620, 300, 650));
		// At half size the window rectangle 64,620 to 300,650 becomes 32,310 to 150,325.
		Bitmap thumbnail = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		play.avg.tMessageBeta.renderMessageView(new Canvas(thumbnail));
		assertTrue(text(thumbnail, 32, 310, 150, 325));
		play.run("tap 640 300; wait 300");
		assertTrue(message().startsWith("\\c0xFFFF8080"));
	}
}
