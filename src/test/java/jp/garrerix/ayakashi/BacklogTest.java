/*
 * Drives the game from its title into the hub's first and third example scenes with scripted taps
 * and waits, opens the backlog with a downward flick, and checks what it shows, how it blocks the
 * story, and that a voiced entry replays when tapped. The entries are read straight from the
 * views: list walks the view tree for the shown ListView, and entries asks that list's adapter for
 * each row. Both helpers read the play field, so a test must set it and open the backlog before
 * calling them.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BacklogTest {
	private Play play;

	/** The backlog's list on screen, or null. */
	private ListView list(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ListView && child.isShown()) return (ListView) child;
			if (child instanceof ViewGroup && list((ViewGroup) child) != null) return list((ViewGroup) child);
		}
		return null;
	}

	/** The entries as the backlog shows them. */
	private List<String> entries() {
		// Precondition: the backlog is open; otherwise list is null and this throws.
		ListView list = list(play.avg.frameLayout);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			entries.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return entries;
	}

	@Test
	public void aDownwardFlickShowsThePagesReadSoFarAndBackClosesIt() throws Exception {
		play = new Play().title();
		// The last tap is on row 0 of the hub, since scene rows sit at 67 + 100 × row.
		play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2500; tap 640 67");
		play.run("wait 3000; tap 640 300; wait 3000; tap 640 300; wait 3000; tap 640 300; wait 3000; tap 640 300; wait 1000");
		// Taken before the flick, so a changed pixel shows the backlog covering the footer.
		int footer = play.screen().getPixel(200, 700);
		play.run("flick down; wait 500");
		assertTrue(play.avg.tlog.getVisible());
		assertNotEquals(footer, play.screen().getPixel(200, 700));
		// One entry a page, with its name; the page added to by ** is one entry, its tags are not shown.
		List<String> entries = entries();
		assertEquals(4, entries.size());
		assertEquals("【ナナ】「ようこそ。ここでは物語の読み方を見せるね」\nタップすると次のページへ進むよ。", entries.get(0));
		// The backlog shows a real line break where the script's message keeps a backslash and n.
		assertEquals("【ナナ】「**の行で終わると、今のページに続けて書き足されるの」\n……こんなふうにね。", entries.get(2));
		assertTrue(entries.get(3).startsWith("色を変えたり、ゆっくり表示したり、♥ や外字　 も出せる。\nここから先は"));
		// The story waits while the backlog is open, and a tap beside its list turns no page.
		play.run("tap 200 700; wait 500; key BACK; wait 500");
		assertFalse(play.avg.tlog.getVisible());
		assertEquals(footer, play.screen().getPixel(200, 700));
		assertTrue(play.avg.localdata.script.getMessage().startsWith("\\c0xFFFF8080"));
		// Only now does a tap turn the page, so the earlier tap beside the list was swallowed.
		play.run("tap 640 300; wait 300");
		assertTrue(play.avg.localdata.script.getMessage().startsWith("このページは+"));
	}

	@Test
	public void tappingAnEntryWithAVoicePlaysItAgain() throws Exception {
		play = new Play().title();
		// 267 = 67 + 100 × 2, the hub's third row.
		play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2500; tap 640 267");
		play.run("wait 3000; tap 640 300; wait 3000; tap 640 300; wait 3000; tap 640 300; wait 8000; flick down; wait 500");
		assertFalse(play.avg.tmediaplayer.isPlayingVoice());
		ListView list = list(play.avg.frameLayout);
		// getChildAt counts only visible rows, so subtracting the first visible position maps
		// adapter positions 3 and 4 to child indexes.
		View voiced = list.getChildAt(3 - list.getFirstVisiblePosition()), plain = list.getChildAt(4 - list.getFirstVisiblePosition());
		int[] at = new int[2];
		plain.getLocationOnScreen(at);
		// Taps the vertical middle of the row's on-screen bounds.
		play.run("tap 640 " + (at[1] + plain.getHeight() / 2) + "; wait 100");
		assertFalse(play.avg.tmediaplayer.isPlayingVoice());
		voiced.getLocationOnScreen(at);
		play.run("tap 640 " + (at[1] + voiced.getHeight() / 2) + "; wait 100");
		assertTrue(play.avg.tmediaplayer.isPlayingVoice());
	}
}
