/*
 * Tests the store through Play. The store scene prints the price, and a cancelled purchase leaves
 * item "1" unbought. Closing the scene runs the old check, which sets $store and shows the
 * chapters. When that check asks the server, a refusal clears both the field and the stored
 * answer. A product that BillingManager reports owned is recorded, and the next download at the
 * title fetches its pack.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import ext.billing.library.BillingManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {
	/**
	 * Site taps (1100, 600) on the title and waits 1 s; BuyFull taps (1117, 305), which the third
	 * test uses to buy ayakashi_full.
	 */
	static final String Site = "tap 1100 600; wait 1000", BuyFull = "tap 1117 305; wait 500";

	@Test
	public void theStoreSceneShowsThePriceAPurchaseEndsCancelledAndAChapterNotBoughtLeadsToTheTitle() throws Exception {
		Play play = new Play().title();
		play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2000; tap 640 567; wait 500; tap 640 367; wait 1000");
		// The tag picks the product's price view: 0 here, and 1 for the extra in the third test.
		assertEquals("¥1,200", ((TextView) play.avg.frameLayout.findViewWithTag(0)).getText().toString());
		play.run("tap 1117 483; wait 500");		// buy: the store cancels
		assertFalse(play.avg.tBillingItem.isPurchased("1"));
		play.run("tap 1200 238; wait 1000");		// close: the old check passes, the chapters show
		assertEquals("1", play.avg.localdata.flags.getLocalFlag("$store"));
		assertEquals(30, play.avg.getPhase());
		play.run("tap 640 316; wait 500");		// the chapter of the full game
		assertEquals("タイトル画面に戻ります", ((TextView) Play.dialog().findViewById(android.R.id.message)).getText().toString());
		play.run("dialog 0; wait 500");
		// The positive button leads to phase 6, the same phase that title() waits for.
		assertEquals(6, play.avg.getPhase());
	}

	@Test
	public void theOldCheckAsksTheServerWhoseRefusalIsSavedAndTheScriptGoesOn() throws Exception {
		// The answer is written before Avg starts, so bought reads true at startup and the later
		// refusal is seen as a change.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Avg.Authentication.PreferencesName, 0);
		prefs.edit().putBoolean(Avg.Authentication.KeyBought, true).commit();	// an earlier answer
		Play play = new Play().title();
		assertTrue(play.avg.authentication.bought);
		play.run(TitleTest.CloseHelp + "; tap 1100 138; wait 2000; tap 640 567; wait 500; tap 640 367; wait 1000; tap 1200 238; wait 1000");
		assertFalse(play.avg.authentication.bought);
		// The default of true makes this fail if the key were removed instead of being set to
		// false.
		assertFalse(prefs.getBoolean(Avg.Authentication.KeyBought, true));
		assertEquals(30, play.avg.getPhase());
	}

	@Test
	public void aProductTheStoreReportsOwnedIsRecordedAndItsPackComesIn() throws Exception {
		Play play = new Play().title();
		play.run(TitleTest.CloseHelp + "; " + Site);
		TextView extra = play.avg.frameLayout.findViewWithTag(1);
		assertEquals("¥480", extra.getText().toString());
		assertFalse(extra.isEnabled());		// the extra needs the full game first
		// clearOwned sits in finally so the owned product cannot reach later tests, even if the
		// purchase step throws.
		try {
			BillingManager.own("ayakashi_full");
			play.run(BuyFull);
		} finally {
			BillingManager.clearOwned();
		}
		assertTrue(new TBillingItem(play.avg).isPurchased("1"));	// as saved
		// The list closed and the title ran again: its download brings the full game's pack.
		play.title();
		// Both the pack file on disk and a loadable chapter2 script are checked.
		assertTrue(new File(play.avg.tStorageBeta.getDataPath(), "script.2.1.a.pack").isFile());
		assertNotNull(play.avg.tStorageBeta.loadText("script", "chapter2"));
	}
}
