/*
 * pickTown drives from the title through the hub to the map scene and taps Town on the general
 * map. The tests check that the pick lands in local flags and that the clickable map that follows
 * acts only on taps inside a region.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	/** From the title to the map scene's general map, then a tap on its middle item, Town. */
	static Play pickTown() throws Exception {
		Play play = new Play().title();
		// The final tap at 640 300 is the general map's middle item.
		return play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2000; tap 640 567; wait 500; tap 640 167; wait 1000; tap 640 300; wait 1000");
	}

	@Test
	public void theGeneralMapPutsThePickedItemInF0AndTheScriptBranchesOnIt() throws Exception {
		Play play = pickTown();
		assertEquals("town", play.avg.localdata.flags.getLocalFlag("$place"));
		assertEquals(TStatus.PClickableMapTick, play.avg.getPhase());
	}

	@Test
	public void theClickableMapPicksTheRegionUnderATapAndIgnoresTapsOutsideRegions() throws Exception {
		// The screen centre lies in no region, so the phase stays the same.
		Play play = pickTown().run("tap 640 360; wait 300");
		assertEquals(TStatus.PClickableMapTick, play.avg.getPhase());
		play.run("tap 920 360; wait 500");
		// The tapped region's number is stored in local flag 0, and its name in $door.
		assertEquals(2, play.avg.localdata.flags.getLocalFlag(0));
		assertEquals("right", play.avg.localdata.flags.getLocalFlag("$door"));
		assertEquals(TStatus.PSelectTick, play.avg.getPhase());
	}
}
