/*
 * Runs the Lua functions of plugin.smm in a freshly launched Corona activity and checks what
 * reaches the ad stubs, Robolectric's shadows and Lua listeners. setUp launches the activity and
 * takes its Lua state before each test, and tearDown stops the run afterwards. Each test drives
 * the plug-in only through Lua calls, then waits or idles the main looper so that posted work and
 * network answers arrive before it asserts. The ATG tests first wait for the SDK's request for
 * /config.xml, so showBanner runs after the config has been fetched.
 */
package plugin.smm;

import static de.selrelix.wespin.AppRun.call;
import static de.selrelix.wespin.AppRun.idle;
import static de.selrelix.wespin.AppRun.launch;
import static de.selrelix.wespin.AppRun.list;
import static de.selrelix.wespin.AppRun.listen;
import static de.selrelix.wespin.AppRun.luaState;
import static de.selrelix.wespin.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaLua;
import com.appodeal.ads.Appodeal;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.game.blockgame.BlockGameActivity;
import com.kwizzad.AdDialogFragment;
import com.kwizzad.Kwizzad;
import com.kwizzad.model.events.Reward;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import de.selrelix.wespin.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** plugin.smm's functions, called on the Corona activity's Lua state after require "plugin.smm". */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {

	private static final String SMM = "plugin.smm";
	private CoronaActivity activity;
	private LuaState L;

	@Before
	public void setUp() throws Exception {
		activity = launch(null).get();
		L = luaState(activity);
	}

	@After
	public void tearDown() {
		AppRun.stop();
	}

	@Test
	public void initKeepsAListenerOnly() {
		// This Java function acts as the Lua listener; the CoronaLua stub's newRef stores the raw
		// object, so containsValue finds this same instance.
		JavaFunction listener = l -> 0;
		// CoronaLua.isListener rejects a string, so init must make no ref for it.
		call(L, SMM, "init", "not a listener");
		assertFalse(CoronaLua.refs.containsValue(listener));
		call(L, SMM, "init", listener);
		assertTrue(CoronaLua.refs.containsValue(listener));
	}

	@Test
	public void showOpensAWebViewForTheTerm() {
		call(L, SMM, "show", "jackpot");
		idle();
		// Child 0 of the overlay is the AbsoluteLayout that CoronaActivity adds in onCreate, so
		// the web view that show adds is expected at index 1.
		WebView view = (WebView) activity.getOverlayView().getChildAt(1);
		assertEquals("http://dictionary.reference.com/browse/jackpot", shadowOf(view).getLastLoadedUrl());

		try {
			// Without the term argument, show must raise a Lua error; reaching the next line fails
			// the test.
			call(L, SMM, "show");
			throw new AssertionError("no Lua error");
		} catch (LuaRuntimeException expected) {
		}
	}

	@Test
	public void showBannerShowsAnAtgInterstitialOrTellsLuaThereIsNone() throws Exception {
		assertTrue(waitFor(() -> !AppRun.atg.requests("/config.xml").isEmpty()));
		call(L, SMM, "showBanner");
		assertTrue(waitFor(() -> {
			Intent started = shadowOf(activity.getApplication()).peekNextStartedActivity();
			return started != null && started.getComponent().getClassName().equals("com.melmedex.atgsdk.ATGSDKPlayer");
		}));
	}

	@Test
	public void showBannerWithoutAnAdTellsLua() throws Exception {
		List<Map<Object, Object>> unavailable = listen(L, "onATGinterstitialUnavailable");
		// An interstitial list without ads leaves showBanner nothing to show; the finally block
		// restores interstitials.xml, the list the server starts with.
		AppRun.atg.serveInterstitialList("no-ads.xml");
		try {
			assertTrue(waitFor(() -> !AppRun.atg.requests("/config.xml").isEmpty()));
			call(L, SMM, "showBanner");
			assertTrue(waitFor(() -> unavailable.size() == 1));
		} finally {
			AppRun.atg.serveInterstitialList("interstitials.xml");
		}
	}

	@Test
	public void kwizzadAdIsReadyWithItsRewardAndShownForTheUser() {
		// Before any ad arrives, isKwizzadReady returns false with a reward of 0, and showKwizzAd
		// opens no dialog.
		assertEquals(list(false, 0.0), call(L, SMM, "isKwizzadReady"));
		call(L, SMM, "showKwizzAd", "lobby");
		idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("ad"));

		// Rewards of 10 and 5 coins give 15.0 below: the amounts are summed and come back to Lua
		// as a number.
		Kwizzad.adReceived("wespin-kwizzad-placement", new Reward(10, "coins", Reward.Type.CALLBACK),
				new Reward(5, "coins", Reward.Type.CALL2ACTIONSTARTED));
		assertEquals(list(true, 15.0), call(L, SMM, "isKwizzadReady"));

		// The user id set through plugin.library reaches the ad as its userId parameter, so the
		// two plug-ins share it.
		call(L, "plugin.library", "initUserId", "u42");
		call(L, SMM, "showKwizzAd", "lobby");
		idle();
		AdDialogFragment ad = (AdDialogFragment) activity.getFragmentManager().findFragmentByTag("ad");
		assertEquals("wespin-kwizzad-placement", ad.getPlacementId());
		assertEquals("u42", ad.getCustomParameters().get("userId"));
		assertEquals("lobby", ad.getCustomParameters().get("placementPosition"));

		// closing the ad makes it not ready and asks for the next one
		ad.dismiss();
		idle();
		assertEquals(false, call(L, SMM, "isKwizzadReady").get(0));
		// One request comes from the start and a second one after the dismissal.
		assertEquals(list("wespin-kwizzad-placement", "wespin-kwizzad-placement"), Kwizzad.requested);
	}

	@Test
	public void dordezoGameIsReadyOnceLoadedAndItsCompletionReachesLua() throws Exception {
		List<Map<Object, Object>> completed = listen(L, "onAdCompleteDordezo");
		assertEquals(list(false), call(L, SMM, "isDordezoReady"));
		call(L, SMM, "showDordezoAd");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Loading is asynchronous, so the test polls until the SDK reports a rewarded ad.
		assertTrue(waitFor(DordezoSDK::isRewardedAdAvailable));
		assertEquals(list(true), call(L, SMM, "isDordezoReady"));
		call(L, SMM, "showDordezoAd");
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(BlockGameActivity.class.getName(), game.getComponent().getClassName());

		// the game, played to its end, reports to the listener that the SDK keeps
		DordezoSDK.getDordezoApplication().adListener.onAdComplete("result-1");
		idle();
		assertEquals(1, completed.size());
	}

	@Test
	public void appodealAdsShowOnlyWhenLoaded() {
		// Nothing is loaded yet, so the Appodeal stub's show returns false for each type and adds
		// nothing to shown.
		call(L, SMM, "showAppoDealInterstitial");
		call(L, SMM, "showAppoDealBanner");
		assertEquals(list(false), call(L, SMM, "showAppoDealRewardedVideo"));
		assertEquals(list(), Appodeal.shown);

		// In the Appodeal stub, 1, 8 and 128 are the interstitial, bottom banner and rewarded
		// video flags; adLoaded ignores any type not passed to initialize, so the plug-in must
		// have initialized all three.
		Appodeal.adLoaded(1);
		Appodeal.adLoaded(8);
		Appodeal.adLoaded(128);
		call(L, SMM, "showAppoDealInterstitial");
		call(L, SMM, "showAppoDealBanner");
		assertEquals(list(true), call(L, SMM, "showAppoDealRewardedVideo"));
		// shown keeps the types in call order.
		assertEquals(list(1, 8, 128), Appodeal.shown);
	}
}
