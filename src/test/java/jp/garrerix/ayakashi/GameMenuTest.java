package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game menu in the game-menu scene: its three openings, its items and the scenario chart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
	/**
	 * Pixel colours: a normal button band, a greyed item, the auto icon, and the ev02 image under
	 * a hidden window.
	 */
	static final int Button = 0xFF30406A, Greyed = 0xFF5A5A5A, AutoIcon = 0xFF2E8B57, Ev02 = 0xFF6B5A1E;
	// Menu items, from the top: save, backlog, settings, skip, auto, hide window, chart.
	static final String Save = "tap 130 72", Backlog = "tap 130 200", Settings = "tap 130 264", Skip = "tap 130 328", Auto = "tap 130 392", Hide = "tap 130 456", Chart = "tap 130 520";
	private Play play;

	private String message() {
		return play.avg.localdata.script.getMessage();
	}

	@Test
	public void opensByMenuKeyTwoFingersAndEdgeDragAndRunsAutoSkipAndHideWindow() throws Exception {
		play = new Play().title();
		TGameMenuBeta menu = play.avg.tGameMenuBeta;
		play.run(SaveLoadTest.MenuScene + "; key MENU; wait 500");
		assertTrue(menu.isShow());
		// (30, 50) lies on the save item; the same pixel reads Greyed under #savedisabled.
		assertEquals(Button, play.screen().getPixel(30, 50));

		// Auto turns the waiting page at once and shows its icon; a tap stops it.
		play.run(Auto + "; wait 100");
		assertTrue(play.avg.getAutoFlag());
		assertEquals(AutoIcon, play.screen().getPixel(1165, 685));
		String page = message();
		assertTrue(page.startsWith("メニューから"));
		// This tap stops auto; the 5 s wait after it shows that the page is not turned.
		play.run("tap 640 300; wait 5000");
		assertFalse(play.avg.getAutoFlag());
		assertNotEquals(AutoIcon, play.screen().getPixel(1165, 685));
		assertEquals(page, message());

		// Skip passes the read page and stops at the first unread one.
		play.run("twotap; wait 500");
		assertTrue(menu.isShow());
		play.run(Skip + "; wait 300");
		assertFalse(play.avg.getSkipFlag());
		assertTrue(message().contains("チャート"));

		// Hide window; a tap brings it back without turning the page.
		play.run("wait 3000; edge; wait 500");
		assertTrue(menu.isShow());
		play.run(Hide + "; wait 300");
		assertEquals(Ev02, play.screen().getPixel(640, 700));
		play.run("tap 640 300; wait 300");
		assertNotEquals(Ev02, play.screen().getPixel(640, 700));
		assertTrue(message().contains("チャート"));

		// Under #savedisabled the save item is greyed and does nothing.
		play.run("tap 640 300; wait 3000; key MENU; wait 500");
		assertEquals(Greyed, play.screen().getPixel(30, 50));
		play.run(Save + "; wait 500");
		assertTrue(menu.isShow());
		// A greyed save opens nothing: the menu stays up in phase 46.
		assertEquals(46, play.avg.getPhase());
		play.run("tap 900 300; wait 500");			// a touch outside closes it
		assertFalse(menu.isBusy());
	}

	@Test
	public void itsBacklogAndSettingsItemsOpenThoseScreens() throws Exception {
		play = new Play().title();
		play.run(SaveLoadTest.MenuScene + "; key MENU; wait 500; " + Backlog + "; wait 1000");
		assertTrue(play.avg.tlog.getVisible());
		play.run("key BACK; wait 1000; key MENU; wait 500; " + Settings + "; wait 1000");
		assertFalse(play.avg.tlog.getVisible());
		assertTrue(play.avg.tconfig.getVisible());
		play.run("key BACK; wait 1000");
		assertFalse(play.avg.tconfig.getVisible());
	}

	/** Robolectric draws a view whose animation is kept (fill after) at its first frame. */
	private static void settle(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) settle(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void theChartShowsTheNodesPassedAndJumpsBackToOne() throws Exception {
		play = new Play().title();
		play.run(SaveLoadTest.MenuScene + "; tap 640 300; wait 3000; tap 640 300; wait 3000; key MENU; wait 500; " + Chart + "; wait 1000");
		assertTrue(play.avg.tChart.isVisible());
		settle(play.avg.frameLayout);
		// ev001, left, shows its thumbnail; ev002, entered, its frame; ev003 is not reached.
		assertEquals(0xFF3A6A4A, play.screen().getPixel(167, 333));
		assertEquals(0xFFE0C040, play.screen().getPixel(330, 266));
		assertEquals(0xFF101828, play.screen().getPixel(727, 333));
		play.run("tap 167 333; wait 300");			// ev001 becomes the current node
		settle(play.avg.frameLayout);
		assertEquals(0xFFD04040, play.screen().getPixel(49, 265));
		play.run("tap 167 333; wait 300; tap 551 337; wait 2000");	// again, then JUMP
		assertFalse(play.avg.tChart.isVisible());
		// After the jump the flags name node ev001: $js its script, $resume its name after
		// "$resume_", and $jl is unset.
		LocalData.Flags flags = play.avg.localdata.flags;
		assertEquals("ev001シナリオ", flags.getLocalFlag("$enter"));
		assertEquals("ev001", flags.getLocalFlag("$js"));
		assertNull(flags.getLocalFlag("$jl"));
		assertEquals("$resume_ev001シナリオ", flags.getLocalFlag("$resume"));
		// script/jump resumed the node's background, set before its label, and went to the label.
		assertEquals("img/stage_bg", play.avg.tCanvasDelta.layerMap.get("bg").getFilename());
		assertTrue(message().startsWith("【ナナ】「ゲームメニューは"));
	}

	@Test
	public void theChartOffersNoJumpWhenTheEnteredNodeIsNotOnIt() throws Exception {
		play = new Play().title();
		play.run(SaveLoadTest.MenuScene);
		// A node the chart does not draw, such as a branch point of a longer route.
		play.avg.localdata.flags.setLocalFlag("$enter", "ev002バッド判定");
		play.run("key MENU; wait 500; " + Chart + "; wait 1000");
		assertTrue(play.avg.tChart.isVisible());
		play.run("tap 934 587; wait 300; tap 551 337; wait 2000");	// JUMP, then yes
		// Still showing: with no node to jump to, the taps do not leave the chart.
		assertTrue(play.avg.tChart.isVisible());
	}
}
