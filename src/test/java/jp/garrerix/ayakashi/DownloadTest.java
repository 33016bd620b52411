package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
	/** Starts the game and waits at the title as below; a first start downloads. */
	static Play start() throws Exception {
		return title(new Play().start());
	}

	/** Goes on until the title shows, then 3 s more. */
	static Play title(Play play) throws Exception {
		until(play, () -> play.avg.getPhase() == 6);
		play.idle(3000);
		return play;
	}

	/**
	 * Lets the loop run, saying yes to each question as a user does, until done holds. The
	 * transfers run on worker threads in real time, so the loop is let run in small real steps.
	 */
	static void until(Play play, BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); ) {
			assertTrue(System.currentTimeMillis() < end);
			if (Play.dialog() != null && !(Play.dialog() instanceof ProgressDialog)) play.run("dialog 0");
			Thread.sleep(5);
			play.idle(10);
		}
	}

	@Test
	public void theFilesOfTheTrialComeInAndTheirPackMountsThoseOfTheFullGameDoNot() throws Exception {
		Play play = start();
		File data = play.avg.tStorageBeta.getDataPath();
		assertTrue(new File(data, "title.snd").isFile());
		assertNotNull(play.avg.tStorageBeta.loadText("script", "chapter1"));
		// The full game is not bought: the server lists none of its files.
		assertFalse(new File(data, "script.2.1.a.pack").exists());
		assertNull(play.avg.tStorageBeta.loadText("script", "chapter2"));
	}

	@Test
	public void aFileThatCannotBeStoredEndsInTheStorageErrorAndTheGameQuits() throws Exception {
		// A folder with something in it stands where title.snd is to go.
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "title.snd/x").mkdirs();
		Play play = new Play().start();
		until(play, () -> Play.dialog() != null && ((TextView) Play.dialog().findViewById(android.R.id.message)).getText().toString().startsWith("ストレージへのアクセスに失敗しました"));
		play.run("dialog 1; wait 100");		// give up: #download result finds the files missing
		assertTrue(play.avg.isFinishing());
	}
}
