/*
 * Checks the global save. Settings and global flags set in one run are seen after that run is
 * destroyed and a new Play starts. Loading a global save made under another id leaves the flags
 * unchanged. A damaged global.save makes the game offer to delete every save. The damage test
 * writes its files before starting, and answers the two dialogs in order: the first choice
 * deletes, the second finishes.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalDataTest {
	@Test
	public void settingsAndGlobalFlagsAreKeptAcrossRuns() throws Exception {
		Play play = new Play().title();
		play.run(TitleTest.CloseHelp);
		play.avg.globaldata.environment.setMessageSpeed(70);
		play.avg.globaldata.flags.setTitleMenuFlag(TTitleMenu.MenuCGMode, true);
		// The second Play starts only after this one is destroyed, so the values checked below
		// must come from what this run stored.
		play.controller.pause().stop().destroy();

		play = new Play().title();
		play.run(TitleTest.CloseHelp);
		assertEquals(70, play.avg.globaldata.environment.getMessageSpeed());
		// The Gallery button is drawn in its normal colour only because the MenuCGMode flag was
		// kept.
		assertEquals(TitleTest.StartNormal, play.screen().getPixel(985, 244));	// the Gallery button
	}

	@Test
	public void aGlobalSaveOfAnotherIdLeavesTheGlobalFlagsAsTheyAre() throws Exception {
		Play play = new Play().title();
		GlobalData global = play.avg.globaldata;
		String bgm = global.flags.getGlobalFlag("$title_bgm");
		// The save is built from a separate GlobalData under the id "another" and fed to the
		// running game's loader.
		global.loadBeta(play.avg, new GlobalData("another", 10, 10, 10, 18).saveBeta());
		assertEquals(bgm, global.flags.getGlobalFlag("$title_bgm"));
	}

	@Test
	public void aDamagedGlobalSaveOffersToDeleteTheSaves() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File global = new File(dir, "global.save"), slot = new File(dir, "save01.sav");
		try (FileOutputStream out = new FileOutputStream(global)) {
			// Bytes the game fails to read as a global save, as the dialog text checked below
			// shows.
			out.write(new byte[] {(byte) 0xad, (byte) 0xb7, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});
		}
		// An empty slot file, so the test can see that the delete removes slots too.
		new FileOutputStream(slot).close();
		Play play = new Play().start();
		play.idle(500);
		assertEquals(38, play.avg.getPhase());
		TextView message = Play.dialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith("システムセーブデータの読み込みに失敗しました"));
		play.run("dialog 0");
		assertFalse(global.exists());
		assertFalse(slot.exists());
		// After the delete, a second dialog's first choice ends the game.
		play.run("dialog 0");
		assertTrue(play.avg.isFinishing());
	}
}
