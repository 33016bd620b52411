package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
	@Test
	public void theFilesOfTheTrialComeInAndTheirPackMountsThoseOfTheFullGameDoNot() throws Exception {
		Play play = new Play().title();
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
		play.until(() -> Play.dialog() != null && ((TextView) Play.dialog().findViewById(android.R.id.message)).getText().toString().startsWith("ストレージへのアクセスに失敗しました"));
		play.run("dialog 1; wait 100");		// give up: #download result finds the files missing
		assertTrue(play.avg.isFinishing());
	}
}
