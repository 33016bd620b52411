/*
 * Checks the game's start: it reaches the title and its buttons, reports a boot event to
 * analytics, and keeps a single tick loop after a quick pause and resume. The analytics test reads
 * the events that FirebaseAnalytics.getInstance records, and the loop test counts queued messages
 * on the main looper.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootTest {
	@Test
	public void startsThroughInitialAndTitleScriptsToTheTitleButtons() throws Exception {
		Play play = new Play().title();
		assertEquals(6, play.avg.getPhase());
		// Two taps close the first-start help that lies over the buttons; then the Start
		// button's normal band shows where listtitle places it.
		play.run("tap 640 400; wait 300; tap 640 400; wait 500");
		assertEquals(0xFF30406A, play.screen().getPixel(985, 112));
	}

	@Test
	public void theStartEventReachesAnalytics() throws Exception {
		Play play = new Play().start();
		// Lets the queued start-up work run so the events are sent.
		play.idle(100);
		boolean selectContent = false, event = false;
		for (Pair<String, Bundle> e : FirebaseAnalytics.getInstance(play.avg).events) {
			// Both results are ORed over every event, so order does not matter and each may come
			// from any entry.
			selectContent |= e.first.equals("select_content") && "boot_bci".equals(e.second.getString("item_id")) && "false".equals(e.second.getString("content_type"));
			event |= e.first.equals("ayakashi_boot_bci") && e.second.getInt("ayakashi_false") == 1;
		}
		assertTrue(selectContent && event);
	}

	@Test
	public void aQuickPauseAndResumeLeavesOneLoop() throws Exception {
		Play play = new Play().title();
		// Pause and resume come back to back, before any idle lets the first loop stop.
		play.controller.pause().resume();
		play.idle(100);
		// Each loop keeps one tick message queued: taking them out tells how many loops run.
		ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
		int size = queue.internalGetSize();
		play.avg.getHandler().removeMessages(1010);
		// The drop in queue size from removing those messages counts them; one means one loop.
		assertEquals(1, size - queue.internalGetSize());
	}
}
