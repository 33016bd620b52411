package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	/** From the title into the game-menu scene (hub page 2, row 0), its first page printed. */
	static final String MenuScene = TitleTest.CloseHelp + "; tap 1100 138; wait 2500; tap 640 567; wait 500; tap 640 67; wait 3000";
	/** Rows of the save and load list: slot n is centred at y = 116 + 137 n. */
	static final String Slot1 = "tap 640 253", Slot2 = "tap 640 390", Slot3 = "tap 640 527";

	@Test
	public void aSlotSavedInTheGameContinuesFromTheTitleWhileADamagedOneIsRefused() throws Exception {
		Play play = new Play().title();
		// MENU, then the top-left button, opens the save list, which is phase 20.
		play.run(MenuScene + "; tap 640 300; wait 3000; key MENU; wait 500; tap 130 72; wait 1000");
		assertEquals(20, play.avg.getPhase());
		// Slot 1 is centred at y 116 + 137 = 253. Button 0 confirms the save, and BACK closes the
		// list back to phase 46.
		play.run(Slot1 + "; wait 300; dialog 0; wait 500; key BACK; wait 500");
		assertEquals(46, play.avg.getPhase());
		String message = play.avg.localdata.script.getMessage();
		int line = play.avg.tScript.getScriptCounter();
		assertTrue(message.startsWith("メニューからセーブ"));

		// Back to the title through the menu. There slot 2, cut short, and slot 3, zeroed, are
		// refused, and the list stays.
		play.run("key MENU; wait 500; tap 130 584; wait 300; dialog 0; wait 3000");
		assertEquals(6, play.avg.getPhase());
		File dir = play.avg.getExternalFilesDir(null);
		byte[] saved = Files.readAllBytes(new File(dir, "save01.save").toPath());
		// Slot 2 holds only the first 40 bytes of slot 1.
		Files.write(new File(dir, "save02.save").toPath(), Arrays.copyOf(saved, 40));
		Arrays.fill(saved, (byte) 0);
		// Slot 3 has slot 1's length but holds only zeros.
		Files.write(new File(dir, "save03.save").toPath(), saved);
		// This opens the load list from the title.
		play.run("tap 1100 204; wait 1000");
		for (String slot : new String[] {Slot2, Slot3}) {
			play.run(slot + "; wait 300; dialog 0; wait 300");
			assertEquals("セーブデータが壊れているため、ロードできません", ((TextView) Play.dialog().findViewById(android.R.id.message)).getText().toString());
			play.run("dialog 0; wait 300");
			// After a refusal the load list is still up.
			assertEquals(20, play.avg.getPhase());
		}

		// Continue with slot 1: the same line, save title (with its ':'), message, window and
		// layers as when it was saved.
		play.run(Slot1 + "; wait 300; dialog 0; wait 1000");
		assertEquals(46, play.avg.getPhase());
		assertEquals("menu", play.avg.localdata.script.getStatus().getName());
		assertEquals("その先へ:ゲームメニュー", play.avg.localdata.script.getSaveTitle());
		assertEquals(line, play.avg.tScript.getScriptCounter());
		assertEquals(message, play.avg.localdata.script.getMessage());
		assertEquals("img/stage_bg", play.avg.tCanvasDelta.layerMap.get("bg").getFilename());
		assertTrue(play.avg.tMessageBeta.isShow() && play.avg.tMessageBeta.isWait());
		play.run("tap 640 300; wait 3000");
		assertTrue(play.avg.localdata.script.getMessage().contains("チャート"));
	}

	@Test
	public void aSnapshotOfTheGameKeepsItsFlagsScriptAndLayersWhenAnotherSaveIsLoaded() throws Exception {
		Play play = new Play().title();
		play.run(MenuScene);
		LocalData live = play.avg.localdata;
		// This is a byte image of the game as it is now.
		byte[] first = live.saveBeta();
		play.run("tap 640 300; wait 3000; tap 640 300; wait 3000");
		byte[] second = live.saveBeta();
		// A snapshot of the first page's state, then the third page's save loaded into the game.
		live.loadBeta(first);
		String enter = live.flags.getLocalFlag("$enter");
		int counter = live.script.getStatus().getCounter();
		// The clone is made while the first page's state is loaded.
		LocalData snapshot = live.clone();
		live.loadBeta(second);
		ScriptStatus call = new ScriptStatus();
		// Loading another save and pushing a call change only the live data. The snapshot must not
		// share its flags, stack or layers.
		live.script.pushStack(call);
		assertEquals(enter, snapshot.flags.getLocalFlag("$enter"));
		assertEquals(counter, snapshot.script.getStatus().getCounter());
		assertNotSame(call, snapshot.script.getStack()[0]);
		assertTrue(snapshot.layerMap.get("bg").contains("stage_bg"));
	}

	@Test
	public void theAutosaveIsWrittenUnlessAutosaveIsOffOrASceneReplayRuns() throws Exception {
		Play play = new Play().title();
		play.run(MenuScene);
		// The hub's #select autosaved on the way.
		File auto = new File(play.avg.getExternalFilesDir(null), "save00.save");
		// The delete must succeed, which proves the autosave file was there.
		assertTrue(auto.delete());
		play.avg.localdata.script.setAutoSave(false);
		// Slot 0 is the autosave, save00.save.
		play.avg.tSaveLoad.save(0);
		assertFalse(auto.exists());
		play.avg.localdata.script.setAutoSave(true);
		// The memory-mode flag marks a scene replay.
		play.avg.setMemorymodeFlag(true);
		play.avg.tSaveLoad.save(0);
		assertFalse(auto.exists());
		play.avg.setMemorymodeFlag(false);
		play.avg.tSaveLoad.save(0);
		assertTrue(auto.exists());
	}
}
