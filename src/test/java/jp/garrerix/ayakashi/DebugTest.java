/*
 * Writes a testfile into the app's external files folder before the game starts, then checks that
 * the debug overlay appears and that each line of the file changes settings or flags. texts
 * gathers the text of the TextViews directly under the frame layout, so the overlay is detected by
 * its text. BACK closes the overlay again.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugTest {
	private static String texts(Play play) {
		// Texts are joined with '|' so separate views do not run together.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < play.avg.frameLayout.getChildCount(); i++) {
			View view = play.avg.frameLayout.getChildAt(i);
			if (view instanceof TextView) s.append(((TextView) view).getText()).append('|');
		}
		return s.toString();
	}

	@Test
	public void testfileShowsTheOverlayAndItsOverridesTakeEffect() throws Exception {
		// Written before new Play, so the file is there when the game starts.
		try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "testfile"))) {
			out.write("url_res=http://localhost:8765/dbg/get2.php\nmenuHeight=80\ninitskip=true\ncid=1,2\n");
		}
		Play play = new Play().title();
		play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2000; shot debug; wait 50");
		// The joined texts are the failure message, showing what was on screen.
		assertTrue(texts(play), texts(play).contains("camera:("));
		assertTrue(texts(play).contains(" #label top"));
		// url_res is split after its last slash: the folder part becomes serverURL and the file
		// name serverCgi.
		assertEquals("http://localhost:8765/dbg/", play.avg.settings.serverURL);
		assertEquals("get2.php", play.avg.settings.serverCgi);
		assertEquals(80f, play.avg.settings.newMenuHeight, 0f);
		// initskip=true comes through as the global flag value "1".
		assertEquals("1", play.avg.globaldata.flags.getGlobalFlag("$debug_initskip"));
		// Content ids never come from the file: nothing is bought.
		assertFalse(play.avg.tBillingItem.isPurchased("1"));
		play.run("key BACK");
		assertFalse(play.avg.tDebug.getVisibility());
		assertFalse(texts(play).contains("camera:("));
		assertEquals(30, play.avg.getPhase());
	}
}
