/*
 * Drives the game headlessly through Play's scripted taps, waits and idles, then checks pixels of
 * the rendered screen against expected ARGB values. The first two tests go from the title through
 * the hub's stage row and read layer A, layer B and the star while they animate, after they
 * finish, and after a later page in the script. The quake test calls TQuake directly with chosen
 * times, with no screen involved. The last test writes a fully set TImageDelta to its param line,
 * reads it into a new layer and compares the two layers' renders.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TImageDeltaTest {
	@Test
	public void stageLayersAnimateToTheirTargetsOverLoopTime() throws Exception {
		Play play = new Play().title();
		// The same taps as TitleTest.CloseHelp, which page through both help pages so later taps
		// reach the title.
		play.run("tap 640 400; wait 300; tap 640 400; wait 500");
		// The title backdrop (layer bg of script/title) fills the canvas.
		assertEquals(0xFF283060, play.screen().getPixel(20, 700));
		// Start, then the hub's "stage" row: A slides to x -300 and B fades in, both over 2 s.
		play.run("tap 1100 138; wait 1500; tap 640 167; wait 1000");
		TCanvasDelta canvas = play.avg.tCanvasDelta;
		// Layer a's action must still be running here, or the mid frame below would already show
		// the targets.
		assertTrue(canvas.isLayerAction("a"));
		Bitmap mid = play.screen();
		assertNotEquals(0xFFE08030, mid.getPixel(240, 230));
		assertNotEquals(0xFF3070C0, mid.getPixel(840, 230));
		// Idles in 10 ms steps, at most 200 of them, until a's action ends, so a stuck animation
		// fails the asserts instead of hanging.
		for (int i = 0; i < 200 && canvas.isLayerAction("a"); i++) play.idle(10);
		Bitmap end = play.screen();
		assertEquals(0xFFE08030, end.getPixel(240, 230));
		assertEquals(0xFF3070C0, end.getPixel(840, 230));
		// The star (tl, centre, scale, rotation, opacity 200) keeps what its circle mask covers.
		assertTrue(red(end.getPixel(65, 161)) > 0x80);
		assertEquals(0xFF2E4A3C, end.getPixel(130, 210));
	}

	@Test
	public void tempLoadPutsBackTheBackdropAndCharacterKeptByTempSave() throws Exception {
		Play play = new Play().title();
		// Each wait of 3000 is longer than the 2 s layer animations, so every page is settled
		// before the next tap.
		play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 1500; tap 640 167; wait 3000");
		for (int i = 0; i < 8; i++) play.run("tap 640 400; wait 3000");	// to the blackout's page
		assertEquals(0xFF000000, play.screen().getPixel(840, 230));
		// One page past the blackout the test expects the backdrop and B to be back on screen.
		play.run("tap 640 400; wait 3000");
		Bitmap back = play.screen();
		assertEquals(0xFF2E4A3C, back.getPixel(20, 100));	// stage_bg
		assertEquals(0xFF3070C0, back.getPixel(840, 230));	// B
	}

	@Test
	public void anEndlessQuakeStoppedByClearLeavesTheOrigin() {
		TQuake quake = new TQuake();
		quake.set(20, 20, 10, 0, 0);	// time 0: until cleared
		TPoint p = quake.get(0);
		// The offset may still be the origin at first, so samples every 10 ms up to 1000 until it
		// moves.
		for (long t = 10; t < 1000 && p.x == 0 && p.y == 0; t += 10) p = quake.get(t);
		assertTrue(p.x != 0 || p.y != 0);
		quake.clear();
		// A later time shows that clear() stops the endless quake rather than pausing it.
		p = quake.get(1000);
		assertEquals(0, p.x);
		assertEquals(0, p.y);
	}

	private static int red(int pixel) {
		// Takes bits 16 to 23 of an ARGB int, for example 0xFFE08030 gives 0xE0.
		return (pixel >> 16) & 0xFF;
	}

	@Test
	public void paramLineRestoresAnEqualLayer() throws Exception {
		Play play = new Play().title();
		Avg avg = play.avg;
		TImageDelta layer = new TImageDelta(avg, "t");
		layer.setFilename("img/stage_star");
		layer.setMask("img/stage_mask");
		layer.setXY(-100, 50);
		layer.setCenter(10, 20);
		layer.setScale(1.5f, 0.5f);
		layer.setRotate(30);
		layer.setOpacity(180);
		layer.setLevel(7);
		layer.setVisible(true);
		layer.setIsCharacter(true);
		layer.setTopLeft(true);
		layer.setNoshift(true);
		layer.setOwnerId("owner");
		layer.setAnim("stage_anim", 100, "loop");
		layer.tick(avg.currentTime);
		// A running move is saved at its target.
		layer.setMove(200, 50, 1000, 1, avg.currentTime, true);
		TImageDelta restored = new TImageDelta(avg, "t");
		assertTrue(restored.setParam(layer.getParam()));
		assertEquals(layer.getParam(), restored.getParam());
		// The restored x is the move's target of 200, not the -100 that setXY set.
		assertEquals(200, restored.getXY().x);
		layer.stopMove(false);
		restored.tick(avg.currentTime);
		assertTrue(render(layer).sameAs(render(restored)));
		// Lines it cannot read are refused.
		assertFalse(new TImageDelta(avg, "u").setParam(""));
		// Putting x in place of the tab-separated 200 field makes the line unreadable, so setParam
		// returns false.
		assertFalse(new TImageDelta(avg, "u").setParam(layer.getParam().replace("\t200\t", "\tx\t")));
	}

	private static Bitmap render(TImageDelta layer) {
		// Each layer is drawn alone on a fresh bitmap, so sameAs compares only what that layer
		// draws.
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		layer.render(new Canvas(bitmap));
		return bitmap;
	}
}
