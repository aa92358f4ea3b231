/*
 * Drives plugin.library's functions through a real CoronaActivity's Lua state and checks their
 * effects on Android shadows and on SDK classes that record calls in fields. start() builds the
 * activity and captures the Lua state. call() pushes arguments and collects return values as the
 * engine would, and idle() runs main-looper work so what a function posted has happened before
 * asserting. JackpotApplication swaps two string resources so the same functions can be checked as
 * a sister app; install() and nextStarted() fake installed apps and read started activities.
 * Several SDK records are static and outlive one test, so tests clear them or read only the last
 * or newly added entries.
 */
package plugin.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaWebView;
import com.appsflyer.AppsFlyerLib;
import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kwizzad.Kwizzad;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import de.selrelix.wespin.CoronaApplication;
import de.selrelix.wespin.R;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** plugin.library's functions, called on the Corona activity's Lua state after require "plugin.library", as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {

	/**
	 * controller, activity and L are replaced on every start() call, so a test that starts twice
	 * works on the second activity afterwards.
	 */
	private ActivityController<CoronaActivity> controller;
	private CoronaActivity activity;
	private LuaState L;

	/** An app instance for a sister app: its app package and server bundle id are de.selrelix.jackpot. */
	public static class JackpotApplication extends CoronaApplication {
		/**
		 * Built on first use and then reused, so every caller gets the same overriding Resources.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources base = super.getResources();
				// The copy keeps the base assets, metrics and configuration and overrides only
				// getString(int). The app package and the server bundle id both read as
				// de.selrelix.jackpot; every other id falls through to the real strings.
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.app_package || id == R.string.server_bundle_id ? "de.selrelix.jackpot" : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	/**
	 * The static particle list is cleared first, so each test sees only the systems its own calls
	 * create. setup() takes the activity through create, start and resume. The Lua state is taken
	 * inside a task sent to the runtime's dispatcher, and idle() then runs pending main-looper
	 * work before the test calls into Lua.
	 */
	private void start(Intent intent) {
		ParticleSystem.created.clear();
		controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		activity = controller.get();
		activity.getRuntimeTaskDispatcher().send(runtime -> L = runtime.getLuaState());
		idle();
	}

	private void start() {
		// Builds the activity with no intent, so there is no start link and there are no extras.
		start(null);
	}

	private static void idle() {
		// Runs the tasks due on the main looper, including work posted by plugin functions, before
		// the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CoronaApplication app() {
		return (CoronaApplication) activity.getApplication();
	}

	/** library.name(args...) as Lua calls it; returns what it pushed. */
	private Object[] call(String name, Object... args) {
		// Pushes the module table, then the named field, then removes the table so the function
		// sits alone on top.
		L.getGlobal("plugin.library");
		L.getField(-1, name);
		L.remove(-2);
		// base is the stack index just below the function, so after the call the results fill
		// base+1 up to the new top. E.g. on an empty stack the function lands at 1 and base is 0;
		// a function returning two values leaves top 2, so results has length 2.
		int base = L.getTop() - 1;
		for (Object a : args) {
			if (a == null) {
				L.pushNil();
			} else if (a instanceof Number) {
				// Every Number is pushed as a double, so integer arguments such as 5 or 199 arrive
				// as Lua numbers. Any argument that is not null, a Number or a JavaFunction must
				// be a String, or the cast throws.
				L.pushNumber(((Number) a).doubleValue());
			} else if (a instanceof JavaFunction) {
				L.pushJavaFunction((JavaFunction) a);
			} else {
				L.pushString((String) a);
			}
		}
		// MULTRET keeps however many values the function returns, including none.
		L.call(args.length, LuaState.MULTRET);
		Object[] results = new Object[L.getTop() - base];
		for (int i = 0; i < results.length; i++) {
			results[i] = L.toJavaObjectRaw(base + 1 + i);
		}
		// Popping the results returns the stack to its depth before the call, so repeated calls
		// don't pile up values.
		L.pop(results.length);
		return results;
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list, so it is used only after a call that must have added an entry.
		return list.get(list.size() - 1);
	}

	/** Makes pkg an installed app with a launcher activity. */
	private void install(String pkg) {
		// Only a launcher ResolveInfo for the package's MAIN/LAUNCHER intent is registered, which
		// is enough for isNewAppAvailable and startOldApp to count the app as installed. Its
		// activity is named pkg.Launcher, yet startNewApp targets CoronaActivity in that package.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Launcher";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
	}

	private Intent nextStarted() {
		// Takes the next started-activity intent off the application's queue; it returns null once
		// none are left, which the drain loop and the assertNull checks rely on.
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	// ---- ids

	@Test
	public void initKeepsTheListenerUntilTheRuntimeExits() {
		start();
		JavaFunction listener = l -> 0;
		// Passing a listener stores a Lua reference to it in CoronaLua.refs; calling init again
		// without one must leave that reference in place.
		call("init", listener);
		call("init");
		assertTrue(CoronaLua.refs.containsValue(listener));

		// Tearing the activity down ends the runtime, and only then must the reference be gone.
		controller.pause().stop().destroy();
		assertFalse(CoronaLua.refs.containsValue(listener));
	}

	@Test
	public void initUserIdHandsTheUserToAppKwizzadAndAppsFlyerAndRequestsOneAd() {
		start();
		call("initUserId", "user-1");
		// idle after each call lets its posted work finish. Kwizzad.requested holding a single
		// placement after two calls shows the second user id adds no new ad request, while the
		// last id wins everywhere.
		idle();
		call("initUserId", "user-2");
		idle();

		assertEquals("user-2", app().getGameUserId());
		assertEquals("user-2", Kwizzad.getUserData().userId);
		assertEquals("user-2", AppsFlyerLib.getInstance().customerUserId);
		assertEquals(Collections.singletonList("wespin-kwizzad-placement"), Kwizzad.requested);
	}

	@Test
	public void getDeviceIdIsTheImeiOrSerialAloneForWespin() {
		start();
		// READ_PHONE_STATE is granted first, because Android requires it for reading the IMEI.
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("359881030314356");
		assertArrayEquals(new Object[] {"359881030314356"}, call("getDeviceId"));
		// With no IMEI, Build.SERIAL is returned instead; for wespin neither value gets a suffix.
		shadowOf(tm).setDeviceId(null);
		assertArrayEquals(new Object[] {Build.SERIAL}, call("getDeviceId"));
		assertArrayEquals(new Object[] {"de.selrelix.wespin"}, call("getBundleId"));
	}

	@Test
	@Config(application = JackpotApplication.class)
	public void getDeviceIdAppendsAnotherServerBundleId() {
		// Under JackpotApplication the server bundle id differs from wespin's, and it is appended
		// directly to the IMEI with no separator.
		start();
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("359881030314356");
		assertArrayEquals(new Object[] {"359881030314356de.selrelix.jackpot"}, call("getDeviceId"));
		assertArrayEquals(new Object[] {"de.selrelix.jackpot"}, call("getBundleId"));
	}

	// ---- device facts

	@Test
	@Config(qualifiers = "de-rDE-w360dp-h640dp-xxhdpi")
	public void deviceSizeMemoryAndLocale() {
		start();
		// w360dp by h640dp at xxhdpi (3x) gives 1080 by 1920 pixels, returned as two Lua numbers,
		// width first.
		assertArrayEquals(new Object[] {1080.0, 1920.0}, call("getDeviceSize"));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2047 MiB plus one byte must come back as 2040, not 2047, so the result is not a plain
		// megabyte count.
		memory.totalMem = 2047L * 1048576 + 1;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		assertArrayEquals(new Object[] {2040.0}, call("getTotalDeviceMemory"));

		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		// The SIM country wins over the network country, and either one is upper-cased.
		shadowOf(tm).setSimCountryIso("at");
		shadowOf(tm).setNetworkCountryIso("ch");
		assertArrayEquals(new Object[] {"AT"}, call("getSpecialLocale"));
		shadowOf(tm).setSimCountryIso("");
		assertArrayEquals(new Object[] {"CH"}, call("getSpecialLocale"));
		// With both countries empty, the locale from the test qualifiers, de_DE, is returned.
		shadowOf(tm).setNetworkCountryIso("");
		assertArrayEquals(new Object[] {"de_DE"}, call("getSpecialLocale"));
	}

	@Test
	public void getConnectionTypeIsWifiThenMobileThenNone() {
		start();
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
		// Both networks connected gives 2 (Wi-Fi), mobile alone gives 1, and neither gives 0.
		assertArrayEquals(new Object[] {2.0}, call("getConnectionType"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		assertArrayEquals(new Object[] {1.0}, call("getConnectionType"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		assertArrayEquals(new Object[] {0.0}, call("getConnectionType"));
	}

	private static NetworkInfo network(int type, boolean connected) {
		// The detailed and coarse states are kept in step, with subtype 0 and availability true,
		// so any connectivity check on the info agrees.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	// ---- particle effects

	private static List<Integer> drawables(List<ParticleSystem> systems) {
		// Lists drawable ids in creation order, so tests can compare what was drawn and in which
		// sequence.
		List<Integer> ids = new ArrayList<>();
		for (ParticleSystem ps : systems) {
			ids.add(ps.drawableId);
		}
		return ids;
	}

	@Test
	public void particleEffectOneThrowsStarsAndChipsFromBothTopCorners() {
		start();
		// Effect 1 creates a star and a chip system for the left corner, then the same pair for
		// the right. Each system emits once at y 0, with x 0 or the content width.
		call("showParticleEffect", "1");
		List<ParticleSystem> systems = ParticleSystem.created;
		assertEquals(Arrays.asList(R.drawable.profile_star, R.drawable.lvl_bar_chip, R.drawable.profile_star, R.drawable.lvl_bar_chip), drawables(systems));
		int right = activity.getContentWidthInPixels();
		assertEquals(Collections.singletonList("emit 0 0 10 3200"), systems.get(0).calls);
		assertEquals(Collections.singletonList("emit 0 0 14 2000"), systems.get(1).calls);
		assertEquals(Collections.singletonList("emit " + right + " 0 10 3200"), systems.get(2).calls);
		assertEquals(Collections.singletonList("emit " + right + " 0 14 2000"), systems.get(3).calls);
		assertEquals(180, systems.get(2).minAngle);
	}

	@Test
	public void particleEffectTwoBurstsSparkles() {
		start();
		// Effect 2 with a second argument of "40" creates a single sparkle system that fires once.
		call("showParticleEffect", "2", "40");
		assertEquals(Collections.singletonList(R.drawable.sparkle), drawables(ParticleSystem.created));
		assertEquals(Collections.singletonList("oneShot view 30"), ParticleSystem.created.get(0).calls);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void particleEffectThreeShowsTheNamedEffectAndImageThenTheCoinFlight() throws InterruptedException {
		start();
		// Effect 3 takes a progress and an effect name. The named drawable is emitted with a
		// ScaleModifier as its first modifier, and the coin image fires once.
		call("showParticleEffect", "3", "50", "Coin");
		List<ParticleSystem> systems = ParticleSystem.created;
		assertEquals(Arrays.asList(R.drawable.coineffect, R.drawable.coin), drawables(systems));
		assertEquals(Collections.singletonList("emit view 60 1000"), systems.get(0).calls);
		assertTrue(systems.get(0).modifiers.get(0) instanceof ScaleModifier);
		assertEquals(Collections.singletonList("oneShot view 30"), systems.get(1).calls);

		// 750 ms later the coin flies off, its path tilted by the progress: atan((1080/2 * 50%) / (1920/2)) = 16 degrees
		for (int i = 0; i < 100 && systems.size() < 3; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(R.drawable.coin, systems.get(2).drawableId);
		assertEquals(270 + 16, systems.get(2).accelerationAngle);
		assertEquals(Collections.singletonList("oneShot view 30"), systems.get(2).calls);

		// no name, or a name without drawables: nothing is shown, the error is reported
		int reported = Crittercism.handledExceptions.size();
		call("showParticleEffect", "3", "50");
		call("showParticleEffect", "3", "50", "Dice");
		assertEquals(3, systems.size());
		assertEquals(reported + 2, Crittercism.handledExceptions.size());
	}

	// ---- tracking

	@Test
	public void googleAnalyticsEventsAndScreensGoToTheTrackerAndFirebase() {
		start();
		Tracker tracker = app().getDefaultTracker();
		List<Pair<String, Bundle>> firebase = FirebaseAnalytics.getInstance(activity).events;
		assertEquals("UA-00000000-1", tracker.config.get("ga_trackingId"));

		// The Lua number 5 reaches the tracker hit as the string "5" and the Firebase bundle as a
		// long. Each call also logs one Firebase event: ga_event with action, label and value for
		// events, VIEW_ITEM with category screen and the screen name for screens.
		call("trackGoogleAnalyticsEvent", "Shop", "open", "coins", 5);
		Map<String, String> hit = last(tracker.hits);
		assertEquals(Arrays.asList("event", "Shop", "open", "coins", "5"),
				Arrays.asList(hit.get("type"), hit.get("category"), hit.get("action"), hit.get("label"), hit.get("value")));
		assertEquals("ga_event", last(firebase).first);
		Bundle params = last(firebase).second;
		assertEquals(Arrays.asList("open", "coins", 5L), Arrays.asList(params.getString("action"), params.getString("label"), params.getLong("value")));

		call("trackGoogleAnalyticsScreen", "Lobby");
		hit = last(tracker.hits);
		assertEquals("screenview", hit.get("type"));
		assertEquals("Lobby", hit.get("&cd"));
		assertEquals(FirebaseAnalytics.Event.VIEW_ITEM, last(firebase).first);
		params = last(firebase).second;
		assertEquals("screen", params.getString(FirebaseAnalytics.Param.ITEM_CATEGORY));
		assertEquals("Lobby", params.getString(FirebaseAnalytics.Param.ITEM_NAME));
	}

	@Test
	public void shopClicksAndRevenueGoToTheTrackerAsProductActions() {
		start();
		Tracker tracker = app().getDefaultTracker();

		// The click keeps the price as given, 199.0. trackRevenueEvent divides the same 199 by 100
		// to 1.99 for both price and revenue, with quantity 1, shipping 0 and the currency in &cu.
		call("trackShopItemClick", "coins_1", 199);
		Map<String, String> hit = last(tracker.hits);
		assertEquals(Arrays.asList("Shop", "click", "Shop", "coins_1", "199.0"), Arrays.asList(hit.get("&cd"),
				hit.get("productAction.action"), hit.get("productAction.list"), hit.get("product1.id"), hit.get("product1.price")));

		call("trackRevenueEvent", "coins_1", 199, "GPA.1234", "EUR");
		hit = last(tracker.hits);
		assertEquals(Arrays.asList("purchase", "GPA.1234", "1.99", "0.0", "1.99", "1", "EUR"), Arrays.asList(hit.get("productAction.action"),
				hit.get("productAction.transactionId"), hit.get("productAction.revenue"), hit.get("productAction.shipping"),
				hit.get("product1.price"), hit.get("product1.quantity"), hit.get("&cu")));
	}

	@Test
	public void appsFlyerEventsCarryTheGivenValuesOnly() {
		start();
		List<Pair<String, Map<String, Object>>> events = AppsFlyerLib.getInstance().events;

		// Arguments are positional: event name, user id, level, chips, app version, premium, param
		// 1, pay-user flag. The empty chips and the null premium are missing from the map, so
		// empty and nil values are not sent.
		call("trackAppsFlyerEvent", "level_up", "u1", "7", "", "3.3.32", null, "p1", "0");
		Map<String, Object> expected = new HashMap<>();
		expected.put("af_customer_user_id", "u1");
		expected.put("af_level", "7");
		expected.put("appversion", "3.3.32");
		expected.put("af_param_1", "p1");
		expected.put("payuser", "0");
		assertEquals("level_up", last(events).first);
		assertEquals(expected, last(events).second);

		// The payment event is named af_purchase. Its arguments are revenue, user, level, chips,
		// app version, premium, param 1, currency, pay-user, content id and content type. expected
		// is the earlier map extended, so a dropped key from the first event would fail here too.
		call("trackAppsFlyerPaymentEvent", "4.99", "u1", "7", "1000", "3.3.32", "1", "p1", "EUR", "1", "coins_1", "inapp");
		expected.put("chips", "1000");
		expected.put("premium", "1");
		expected.put("af_revenue", "4.99");
		expected.put("af_currency", "EUR");
		expected.put("payuser", "1");
		expected.put("af_content_id", "coins_1");
		expected.put("af_content_type", "inapp");
		assertEquals("af_purchase", last(events).first);
		assertEquals(expected, last(events).second);
	}

	@Test
	public void logLuaErrorReportsTheMessage() {
		start();
		// The Lua error text becomes the message of one handled exception.
		call("logLuaError", "main.lua:12: attempt to index a nil value");
		assertEquals("main.lua:12: attempt to index a nil value", last(Crittercism.handledExceptions).getMessage());
	}

	// ---- Intercom

	@Test
	public void registerIntercomIdentifiesTheUserAndShowIntercomOpensTheConversations() {
		start();
		// Arguments are user id, name, email, score id, registered flag, language and app package.
		// The name fills both the user's name and the username attribute, and os is fixed to
		// Android.
		call("registerIntercom", "u1", "Anna", "anna@example.org", "s-9", "1", "de", "de.selrelix.jackpotes");
		Intercom client = Intercom.client();
		assertEquals("u1", client.userId);
		assertEquals(Arrays.asList("Anna", "anna@example.org", "de"),
				Arrays.asList(client.user.get("name"), client.user.get("email"), client.user.get("language_override")));
		Map<String, String> custom = new HashMap<>();
		custom.put("os", "Android");
		custom.put("scoreId", "s-9");
		custom.put("username", "Anna");
		custom.put("registered", "1");
		custom.put("app_package", "de.selrelix.jackpotes");
		assertEquals(custom, client.user.get("custom_attributes"));

		call("showIntercom");
		// conversationsListShown counts openings, so one showIntercom call gives 1.
		assertEquals(1, client.conversationsListShown);
	}

	// ---- UI and web views

	@Test
	public void hideSystemUIGoesImmersive() {
		start();
		// Visibility is zeroed first so the asserted flags can only come from hideSystemUI; idle
		// runs any work the call posted before the flags are read.
		activity.getOverlayView().setSystemUiVisibility(0);
		call("hideSystemUI");
		idle();
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
				activity.getOverlayView().getSystemUiVisibility());
	}

	/** A web view as Lua's native.newWebView puts it on the screen. */
	private CoronaWebView webView(String url) {
		// The view goes into the overlay's first child group and is given its URL before the
		// plugin looks for web views.
		CoronaWebView web = new CoronaWebView(activity);
		((ViewGroup) activity.getOverlayView().getChildAt(0)).addView(web);
		web.loadUrl(url);
		return web;
	}

	@Test
	public void setWebViewSettingsSendsJsAlertsToLuaAsOnWebViewMessage() {
		start();
		CoronaWebView web = webView("http://127.0.0.1/lobby");
		List<Map<?, ?>> events = new ArrayList<>();
		L.getGlobal("Runtime");
		// A Java function stored as Runtime.onWebViewMessage collects the event table each
		// dispatch passes as argument 1.
		L.pushJavaFunction(l -> {
			events.add((Map<?, ?>) l.toJavaObjectRaw(1));
			return 0;
		});
		L.setField(-2, "onWebViewMessage");
		L.pop(1);

		call("setWebViewSettings");
		idle();
		assertFalse(web.getSettings().supportZoom());
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		JsResult result = new JsResult(null);
		// onJsAlert returning true and cancelling the JsResult means the page's alert dialog is
		// not shown. The alert text instead arrives as msg of exactly one onWebViewMessage event.
		assertTrue(chrome.onJsAlert(web, web.getUrl(), "buy:coins_1", result));
		idle();

		assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());
		assertEquals(1, events.size());
		assertEquals("onWebViewMessage", events.get(0).get("name"));
		assertEquals("buy:coins_1", events.get(0).get("msg"));
	}

	@Test
	public void callJsFunctionsRunTheirScriptInTheCoronaWebViewsButTheGameOnes() {
		start();
		CoronaWebView lobby = webView("http://127.0.0.1/lobby");
		CoronaWebView game = webView("http://lt.games.example/slot");
		// Each entry pairs a plugin function with the javascript: URL it must load into the lobby
		// view.
		String[][] scripts = {
				{"callJSGetGameSessionGamomat", "javascript:appCall_getGameSession()"},
				{"callJSStartCasinoFreespinsGamomat", "javascript:appCall_startCasinoFreespins()"},
				{"callJSReloadCoinsGamomat", "javascript:appCall_reloadCoins()"}};
		for (String[] script : scripts) {
			call(script[0]);
			idle();
			assertEquals(script[1], shadowOf(lobby).getLastLoadedUrl());
		}
		// The view on the games host keeps its page, so the scripts go only to the other Corona
		// web views.
		assertEquals("http://lt.games.example/slot", shadowOf(game).getLastLoadedUrl());
	}

	// ---- start parameters

	@Test
	public void getStartingParamsGivesTheStartLinksParametersUntilTheyAreDeleted() {
		// The start link's query parameters come back as one Lua table of strings: here dl=shop
		// and bonus=5.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("wespin://open?dl=shop&bonus=5")));
		Object[] params = call("getStartingParams");
		Map<String, String> expected = new HashMap<>();
		expected.put("dl", "shop");
		expected.put("bonus", "5");
		assertEquals(1, params.length);
		assertEquals(expected, params[0]);

		// Deleting clears the activity's intent; after that getStartingParams returns no value at
		// all rather than an empty table.
		call("deleteStartingParams");
		assertNull(activity.getIntent());
		assertEquals(0, call("getStartingParams").length);
	}

	// ---- sister apps

	@Test
	public void startNewAppOpensTheStorePageOfAnAppThatIsNotInstalled() {
		start();
		assertArrayEquals(new Object[] {false}, call("isNewAppAvailable", "de.selrelix.jackpotat"));
		call("startNewApp", "de.selrelix.jackpotat", "shop");
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=de.selrelix.jackpotat", store.getDataString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void startNewAppStartsTheInstalledAppsCoronaActivityWithLinkAndReward() {
		start();
		install("de.selrelix.jackpotat");
		assertArrayEquals(new Object[] {true}, call("isNewAppAvailable", "de.selrelix.jackpotat"));

		// The fifth argument, a reward id, adds slug "reward" and rewardId next to the dl extra,
		// and the current activity finishes after handing over.
		call("startNewApp", "de.selrelix.jackpotat", "shop", null, null, "reward-7");
		Intent started = nextStarted();
		assertEquals(new ComponentName("de.selrelix.jackpotat", "com.ansca.corona.CoronaActivity"), started.getComponent());
		assertEquals(Arrays.asList("shop", "reward", "reward-7"),
				Arrays.asList(started.getStringExtra("dl"), started.getStringExtra("slug"), started.getStringExtra("rewardId")));
		assertTrue(activity.isFinishing());

		call("startNewApp", "de.selrelix.jackpotat", "shop");
		started = nextStarted();
		assertEquals("shop", started.getStringExtra("dl"));
		assertFalse(started.hasExtra("slug") || started.hasExtra("rewardId"));
	}

	@Test
	public void startOldAppDoesNothingForWespin() {
		start();
		install("de.selrelix.jackpotat");
		call("startOldApp");
		assertNull(nextStarted());
	}

	@Test
	@Config(application = JackpotApplication.class)
	public void startOldAppMovesJackpotToAnInstalledCountryAppUnlessStartedByLink() {
		// Started with a dl extra, startOldApp must start nothing even though a country app is
		// installed.
		start(new Intent().putExtra("dl", "shop"));
		install("de.selrelix.jackpotat");
		call("startOldApp");
		assertNull(nextStarted());

		// The second start() replaces the activity, so install is repeated on the new one.
		start();
		install("de.selrelix.jackpotat");
		call("startOldApp");
		List<ComponentName> started = new ArrayList<>();
		// All started intents are drained, so the checks hold whatever else was started; jackpotch
		// is not installed and must not appear.
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			started.add(i.getComponent());
		}
		assertTrue(started.contains(new ComponentName("de.selrelix.jackpotat", "com.ansca.corona.CoronaActivity")));
		assertFalse(started.contains(new ComponentName("de.selrelix.jackpotch", "com.ansca.corona.CoronaActivity")));
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(application = JackpotApplication.class)
	public void startOldAppStartsOnlyTheFirstInstalledCountryApp() {
		// jackpotat is chosen though jackpotch was installed first, so the order comes from the
		// function rather than from installation, and only one activity starts.
		start();
		install("de.selrelix.jackpotch");
		install("de.selrelix.jackpotat");
		call("startOldApp");
		assertEquals(new ComponentName("de.selrelix.jackpotat", "com.ansca.corona.CoronaActivity"), nextStarted().getComponent());
		assertNull(nextStarted());
	}

	@Test
	@Config(application = JackpotApplication.class)
	public void startOldAppMovesJackpotAlsoAfterTheStartingParamsAreDeleted() {
		start();
		install("de.selrelix.jackpotat");
		// Deleting the starting params nulls the intent, which must not count as a start by link,
		// so the move still happens.
		call("deleteStartingParams");
		call("startOldApp");
		assertEquals(new ComponentName("de.selrelix.jackpotat", "com.ansca.corona.CoronaActivity"), nextStarted().getComponent());
	}
}
