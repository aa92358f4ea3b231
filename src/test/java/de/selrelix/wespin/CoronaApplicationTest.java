/*
 * Launches the app's CoronaActivity through AppRun, with the ad SDKs reset for each launch, and
 * reads back what the app handed to each SDK class's static state. The tests check keys and
 * settings at start, lifecycle calls on pause and resume, and link parameters merged from the URI
 * query and the extras. They also check reward and video-end events passed on to Lua listeners
 * that AppRun.listen registers in the runtime. tearDown calls AppRun.stop to end the Dordezo
 * support each launch starts.
 */
package de.selrelix.wespin;

import static de.selrelix.wespin.AppRun.idle;
import static de.selrelix.wespin.AppRun.launch;
import static de.selrelix.wespin.AppRun.listen;
import static de.selrelix.wespin.AppRun.luaState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.appodeal.ads.Appodeal;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.crittercism.app.Crittercism;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.entities.NativeAdaption;
import com.kwizzad.Kwizzad;
import com.kwizzad.model.events.Reward;
import com.naef.jnlua.LuaState;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import io.intercom.android.sdk.Intercom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class CoronaApplicationTest {

	@After
	public void tearDown() {
		AppRun.stop();
	}

	@Test
	public void startWiresTheSdksThatAppPackageSelects() throws Exception {
		// Cleared first, so the final assertNull shows this launch set nothing, rather than a
		// value left from another test.
		Crittercism.appId = null;
		// A null intent makes launch use the package's launcher intent.
		CoronaActivity activity = launch(null).get();

		// AppRun.waitFor returns whether the condition held within its 10 s, so it is asserted.
		assertTrue(AppRun.waitFor(() -> !AppRun.atg.requests("/config.xml").isEmpty()));
		assertTrue(AppRun.atg.requests("/config.xml").get(0).contains("pub=wespin-video-publisher"));
		assertTrue(AppRun.waitFor(() -> DordezoSDK.getDordezoApplication().initialized));
		assertEquals("wespin-dordezo-key", DordezoSDK.getDordezoApplication().publisherAppKey);
		NativeAdaption adaption = DordezoSDK.getDordezoApplication().nativeAdaption;
		assertEquals(R.drawable.com_dordezo_background_landscape, adaption.getBackgroundLandscapeResourceId());
		assertEquals(R.color.com_dordezo_fontColor, adaption.getTextColorResourceId());
		// Compared as a plain ARGB int.
		assertEquals(0xFFFFC107, adaption.getAnimationColor());

		assertEquals("wespin-kwizzad-key", Kwizzad.configuration.apiKey);
		assertEquals("wespin-appodeal-key", Appodeal.appKey);
		assertEquals(137, Appodeal.adTypes);
		assertEquals("wespin-chartboost-app-id", Chartboost.appId);
		assertEquals("wespin-chartboost-signature", Chartboost.appSignature);
		// Start is the only lifecycle call so far.
		assertEquals(AppRun.list("onStart"), Chartboost.lifecycle);
		assertEquals("wespin-appsflyer-key", AppsFlyerLib.getInstance().devKey);
		assertSame(activity.getApplication(), AppsFlyerLib.getInstance().application);
		assertTrue(Intercom.client().unidentified);
		assertEquals("[guest]", Intercom.client().user.get("name"));
		// de.selrelix.wespin reports no crashes to Crittercism
		assertNull(Crittercism.appId);
	}

	@Test
	public void pauseAndResumeReachTheSdks() throws Exception {
		ActivityController<CoronaActivity> controller = launch(null);
		Supersonic agent = SupersonicFactory.getInstance();
		// Cleared so only the pause and resume below are counted.
		agent.lifecycle.clear();

		controller.pause();
		assertEquals(AppRun.list("onStart", "onPause"), Chartboost.lifecycle);
		assertEquals(AppRun.list("onPause"), agent.lifecycle);
		// The pause leaves the activity without an intent.
		assertNull(controller.get().getIntent());

		controller.resume();
		idle();
		assertEquals(AppRun.list("onStart", "onPause", "onResume"), Chartboost.lifecycle);
		assertEquals(AppRun.list("onPause", "onResume"), agent.lifecycle);
		assertSame(controller.get(), Kwizzad.resumedWith);
	}

	@Test
	public void startLinkAndExtrasReachTheStartParameters() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wespin://open?dl=lobby&promo=7"))
				.setPackage("de.selrelix.wespin").putExtra("slug", "reward").putExtra("rewardId", "r1");
		// The manifest must route this link to CoronaActivity before launch uses it.
		assertEquals(CoronaActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityController<CoronaActivity> controller = launch(link);

		// Map.equals compares entries only, so a TreeMap can stand for whatever map the app keeps.
		// Both the query parameters dl and promo and the extras slug and rewardId are expected.
		Map<String, String> expected = new TreeMap<>();
		expected.put("dl", "lobby");
		expected.put("promo", "7");
		expected.put("slug", "reward");
		expected.put("rewardId", "r1");
		assertEquals(expected, CoronaApplication.intendParams);

		// a link that arrives while the app runs replaces them on resume
		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wespin://open?dl=shop")));
		controller.resume();
		// The new link replaces the old entries entirely: only dl=shop remains.
		assertEquals(new TreeMap<>(Map.of("dl", "shop")), CoronaApplication.intendParams);
	}

	@Test
	public void kwizzadRewardsReachLua() throws Exception {
		ActivityController<CoronaActivity> controller = launch(null);
		LuaState L = luaState(controller.get());
		List<Map<Object, Object>> callbacks = listen(L, "onCallbackKwizzad");
		List<Map<Object, Object>> call2Actions = listen(L, "onCall2Action");

		// CALLBACK goes to onCallbackKwizzad. Of the two CALL2ACTIONSTARTED rewards, only the one
		// with amount 5 reaches onCall2Action, and the amount-0 one does not. All three are still
		// completed.
		Kwizzad.grantReward(new Reward(50, "coins", Reward.Type.CALLBACK));
		Kwizzad.grantReward(new Reward(0, "coins", Reward.Type.CALL2ACTIONSTARTED));
		Kwizzad.grantReward(new Reward(5, "chips", Reward.Type.CALL2ACTIONSTARTED));
		idle();

		assertEquals(1, callbacks.size());
		// Lua numbers come back as doubles, hence 50.0.
		assertEquals(50.0, callbacks.get(0).get("amount"));
		assertEquals("coins", callbacks.get(0).get("currency"));
		assertEquals(1, call2Actions.size());
		assertEquals(5.0, call2Actions.get(0).get("call2ActionAmount"));
		assertEquals("chips", call2Actions.get(0).get("call2ActionCurrency"));
		assertEquals(3, Kwizzad.completed.size());

		// after a pause and resume, the same transactions are not handed on again
		controller.pause().resume();
		idle();
		Kwizzad.grantReward(new Reward(20, "coins", Reward.Type.CALLBACK));
		idle();
		assertEquals(2, callbacks.size());
		assertEquals(20.0, callbacks.get(1).get("amount"));
	}

	@Test
	public void appodealRewardedVideoEndReachesLua() throws Exception {
		CoronaActivity activity = launch(null).get();
		List<Map<Object, Object>> finished = listen(luaState(activity), "onAppodealRewardedVideoFinished");

		// Nothing reaches Lua from loading or showing; only rewardedVideoFinished raises the
		// event.
		Appodeal.adLoaded(128);
		Appodeal.show(activity, 128);
		assertFalse(finished.size() > 0);
		Appodeal.rewardedVideoFinished(10, "coins");
		idle();
		assertEquals(1, finished.size());
	}
}
