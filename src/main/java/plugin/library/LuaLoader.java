/*
 * Exposes Android services to Lua scripts running in the Corona runtime. When Lua loads the
 * library, invoke registers one NamedJavaFunction wrapper per feature under the library name given
 * as the first argument, and each wrapper passes its LuaState to the instance method of the same
 * name. Those methods read their arguments from the Lua stack, call the platform or an analytics,
 * messaging, ad or particle library, push any results and return how many they pushed. Work that
 * touches views is posted to the UI thread with runOnUiThread, while events bound for Lua travel
 * back as CoronaRuntimeTask objects sent through the activity's runtime task dispatcher. Shared
 * state is small: the listener reference, the Firebase Analytics instance, a one-time ad-request
 * flag and a single-thread scheduler that delays one particle burst.
 */
package plugin.library;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaWebView;
import com.appsflyer.AppsFlyerLib;
import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.kwizzad.Kwizzad;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import de.selrelix.wespin.CoronaApplication;
import de.selrelix.wespin.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the Lua interface for a Corona plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/** This corresponds to the event name, e.g. [Lua] event.name */
	private static final String EVENT_NAME = "pluginlibraryevent";
	/**
	 * Static, so every instance shares this one-thread scheduler. showParticleEffect uses it to
	 * start a OneShotTask 750 ms after the first particles of effect 3; the task itself only posts
	 * the drawing back to the UI thread.
	 */
	private static final ScheduledExecutorService worker = Executors.newScheduledThreadPool(1);
	/**
	 * Lua registry ID to the listener function passed to init().
	 * This ID is returned by Corona's CoronaLua.newRef() function.
	 */
	private int fListener;
	private ScheduledFuture handle;
	/**
	 * Becomes true once initUserId has posted an ad request, so later initUserId calls only update
	 * the user id and do not request another ad.
	 */
	private Boolean kwizzAdRequested = false;
	/**
	 * Obtained once in the constructor and reused by the tracking methods and by the web view
	 * alert handler.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	public LuaLoader() {
		// Initialize member variables.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(CoronaEnvironment.getApplicationContext());
		// REFNIL stands for "no listener held"; init releases whatever is stored here before
		// storing a new reference, so it must start as this empty value.
		fListener = CoronaLua.REFNIL;

		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Registers this plugin's functions into Lua under the library name given as first argument.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new InitWrapper(),
            new InitUserIdWrapper(),
            new SetDeviceIdWrapper(),
            new ShowParticleEffectWrapper(),
            new LogLuaErrorWrapper(),
            new GetDeviceIdWrapper(),
            new GetDeviceSizeWrapper(),
            new GetBundleIdWrapper(),
            new RegisterIntercomWrapper(),
            new ShowIntercomWrapper(),
			new HideSystemUIWrapper(),
			new TrackGoogleAnalyticsEventWrapper(),
            new TrackGoogleAnalyticsScreenWrapper(),
            new TrackShopItemClickWrapper(),
			new TrackRevenueEventWrapper(),
			new GetStartingParamsWrapper(),
			new DeleteStartingParamsWrapper(),
			new GetTotalDeviceMemoryWrapper(),
			new GetConnectionTypeWrapper(),
			new SetWebViewSettingsWrapper(),
			new GetSpecialLocaleWrapper(),
			new TrackAppsFlyerEventWrapper(),
			new CallJSGetGameSessionGamomatWrapper(),
			new CallJSStartCasinoFreespinsGamomatWrapper(),
			new CallJSReloadCoinsGamomatWrapper(),
			new StartNewAppWrapper(),
			new IsNewAppAvailableWrapper(),
			new StartOldAppWrapper(),
			new TrackAppsFlyerPaymentEventWrapper()
		};

		// The library name comes from the first Lua argument, and each wrapper's getName becomes
		// the key of its function in that library table, so a Lua call such as lib.getDeviceSize()
		// reaches the matching wrapper.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Report that this library was loaded to Lua.
		return 1;  // Returns 1 return value on the stack.
	}

	/**
	 * Called when this plugin is being loaded into the Corona runtime environment.
	 * @param runtime Reference to the CoronaRuntime object that this plugin is being loaded into.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	/**
	 * Called when the Corona runtime has been started.
	 * @param runtime Reference to the CoronaRuntime object that was just started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	/**
	 * Called after the CoronaActivity has been paused.
	 * @param runtime Reference to the CoronaRuntime object that was just suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Called after the CoronaActivity has been resumed.
	 * @param runtime Reference to the CoronaRuntime object that was just resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	/**
	 * Called when the Corona runtime is exiting.
	 * @param runtime Reference to the CoronaRuntime object that this plugin was loaded into.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// This cleans up Corona's reference to the Lua function so Lua's garbage collector can remove it.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Resetting after deleteRef keeps fListener from naming a released registry slot, so a
		// later init only releases REFNIL.
		fListener = CoronaLua.REFNIL;
	}

	/**
	 * Forwards a string from web content to Lua as a runtime event named onWebViewMessage, with
	 * the string in its msg field. The event is built inside a CoronaRuntimeTask so that the Lua
	 * state is used on the runtime's own thread rather than on the caller's thread; here the
	 * caller is the web view's alert handler on the UI thread. Exceptions while building the task
	 * or while dispatching are logged and dropped, so a failed delivery is silent to both the page
	 * and Lua.
	 */
	public void sendWebLayerCommand(final String message){
		try{
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					try{
						LuaState L = runtime.getLuaState();
						CoronaLua.newEvent(L, "onWebViewMessage");
						L.pushString("onWebViewMessage");
						// Each setField at index -2 stores the value just pushed into the event
						// table below it and pops that value, leaving the table on top for the
						// next field and for dispatch.
						L.setField(-2, "name");
						L.pushString(message);
						L.setField(-2, "msg");
						// Dispatches the table on top of the stack to Runtime listeners; the 0
						// asks for no return values.
						CoronaLua.dispatchRuntimeEvent(L,0);
					}catch(Exception e){
						Log.e("Corona Plugin", e.getMessage(), e);
					}
				}
			};
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
		}catch(Exception e){
			Log.e("Corona Plugin",e.getMessage(),e);
		}
	}

	/**
	 * Pushes a table of the string values held in CoronaApplication.intendParams and returns 1.
	 * When that map is null nothing is pushed and 0 is returned, so the Lua call yields no value
	 * at all rather than an empty table. Example: a map holding dl="shop" gives Lua the table {dl
	 * = "shop"}.
	 */
	public int getStartingParams(final LuaState L){
		int result=0;
		// Push the parameters the app was started with as a Lua table
		if(CoronaApplication.intendParams != null){
					L.newTable();
					for (String key : CoronaApplication.intendParams.keySet()) {
						L.pushString(CoronaApplication.intendParams.get(key));
						// setField assigns the pushed string to the key in the new table and pops
						// it, so the table stays on top for the next key.
						L.setField(-2, key);
					}
					result = 1;
		}
		return result;
	}

	/**
	 * Clears the launch parameters in two places, the activity's intent and the shared map.
	 * Afterwards getStartingParams yields no value, and startOldApp treats the launch as one
	 * without a direct link.
	 */
	public int deleteStartingParams(final LuaState L){

		CoronaEnvironment.getCoronaActivity().setIntent(null);
		CoronaApplication.intendParams = null;

		return 0;
	}

	/**
	 * Opens Intercom's conversation list; any exception is only logged, and Lua gets no value back
	 * in either case.
	 */
	public int showIntercom(final LuaState L) {
		try {
			Intercom.client().displayConversationsList();
		}catch(Exception error) {
			Log.e("Intercom", "Error", error);
		}
		return 0;
	}

	/**
	 * Reads seven string arguments in order: user id, name, email, score id, registered flag,
	 * language override and app package. For every build whose app_package resource differs from
	 * one fixed package name, it resets the Intercom session, registers the user by id and then
	 * attaches the profile. In that one build the call does nothing. The check reads a string
	 * resource, so which branch runs is fixed per build and not per call.
	 */
	public int registerIntercom(final LuaState L) {
		String userId = L.toString(1);
		String name = L.toString(2);
		String email = L.toString(3);
		String scoreId = L.toString(4);
		String registered = L.toString(5);
		String languageOverride = L.toString(6);
		String appPackage = L.toString(7);

		if(!"de.merkur24.universal".equals(CoronaEnvironment.getApplicationContext().getResources().getString(R.string.app_package))) {
			// reset clears the previously registered user before the new id is registered, so
			// repeated calls switch identity rather than adding attributes to the old user.
			Intercom.client().reset();
			Intercom.client().registerIdentifiedUser(new Registration().withUserId(userId));
			// Standard fields sit at the top level of the map, while app-specific values go into
			// the nested custom_attributes map. The name is sent both as name and as the custom
			// username attribute.
			Map<String, Object> m = new HashMap<>();
			m.put("name", name);
			m.put("email", email);
			Map<String, String> customAttributes = new HashMap<>();
			customAttributes.put("os", "Android");
			customAttributes.put("scoreId", scoreId);
			customAttributes.put("username", name);
			customAttributes.put("registered", registered);
			customAttributes.put("app_package", appPackage);
			m.put("custom_attributes", customAttributes);
			m.put("language_override", languageOverride);
			Intercom.client().updateUser(m);
		}
		return 0;
	}

	/**
	 * Pushes total RAM in megabytes, rounded down to a multiple of 10, or -1 when the value cannot
	 * be read. Example: a totalMem of 2,087,714,816 bytes is 1991.0 MB; floor(199.1) is 199, and
	 * 199 * 10 pushes 1990.
	 */
	public int getTotalDeviceMemory(final LuaState L){
		int totalMemory = -1;
		try {
			// only for Jelly Bean and newer versions
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				double totalMegs = mi.totalMem / 1048576.0;
				double totalTensOfMegs = Math.floor(totalMegs / 10);
				totalMemory = (int) (totalTensOfMegs * 10.0);
			} else {
				totalMemory = getTotalRAMFallback();
			}
		}catch(Exception e){
			Log.e("Error DeviceMemory ", e.getMessage(), e);
		}
		L.pushInteger(totalMemory);
		return 1;
	}

	/**
	 * Pushes 2 when Wi-Fi is available and connected, otherwise 1 when mobile data is, otherwise
	 * 0. Wi-Fi wins when both are up. It pushes -1 if any step throws, so Lua always receives
	 * exactly one integer.
	 */
	public int getConnectionType(final LuaState L){
		int connectType = -1;
		try{
			ConnectivityManager connMgr = (ConnectivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				connectType = 2;
			}else if (mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				connectType = 1;
			}else connectType = 0;
		}catch(Exception e){
			Log.e("Error getConnectionType ", e.getMessage(), e);
		}
		L.pushInteger(connectType);
		return 1;
	}

	/**
	 * Reads the first line of /proc/meminfo, takes the last run of digits on it as kilobytes and
	 * converts that to megabytes rounded down to a multiple of 10. Example: "MemTotal: 1945412 kB"
	 * gives 1945412 / 1024 = 1899.8, floor(189.98) = 189, result 1890. It returns -1 if the file
	 * cannot be opened or read.
	 */
	public int getTotalRAMFallback() {
		int totRam = -1;

		RandomAccessFile reader = null;
		String load = null;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
		} catch (IOException ex) {
			ex.printStackTrace();
			return totRam;
		}
		try {
			load = reader.readLine();
			// Get the Number value from the string
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			// Each match overwrites value, so only the last number on the line is kept.
			while (m.find()) {
				value = m.group(1);
			}
			reader.close();
			double memTotal = Double.parseDouble(value);
			memTotal = memTotal / 1024;
			double memTotalTensOfMegs = Math.floor(memTotal/10.0);
			totRam = (int)(10.0*memTotalTensOfMegs);
		} catch (IOException ex) {
			ex.printStackTrace();
			return totRam;
		}
		return totRam;
	}


	/**
	 * Asks each web view in the Corona overlay to run the page function
	 * appCall_startCasinoFreespins. The search runs on the UI thread because it reads and drives
	 * views. It expects the overlay's first child to be an AbsoluteLayout holding the native
	 * display objects, and any failed cast or lookup is logged. Web views with no URL yet, or
	 * whose URL contains one fixed host fragment, are skipped.
	 */
	public int callJSStartCasinoFreespinsGamomat(final LuaState L){
		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					AbsoluteLayout layout = (AbsoluteLayout)(activity.getOverlayView().getChildAt(0));
					for (int i = 0; i < layout.getChildCount(); i++) {
						Log.i("Corona Plugin", "Checking Child @" + layout.getChildAt(i));
						if(layout.getChildAt(i) instanceof CoronaWebView) {
							Log.i("Corona Plugin", "Corona WebView found Child @" + layout.getChildAt(i));

							CoronaWebView webview = (CoronaWebView) layout.getChildAt(i);
							String url = webview.getUrl();
							Log.i("Corona", "WebView-URL:"+url);
							// A null URL means no page is loaded yet, so no page would receive the
							// call.
							if((url != null) && !url.contains("lt.games.example"))
								webview.loadUrl("javascript:appCall_startCasinoFreespins()");
						}
					}
				}catch(Exception e){
					Log.e("webview", e.getMessage(), e);
				}
			}
		});
		return 0;
	}

	/**
	 * Same search and filter as callJSStartCasinoFreespinsGamomat, but it calls the page function
	 * appCall_getGameSession. Any reply from the page reaches Lua only through the alert path set
	 * up by setWebViewSettings.
	 */
	public int callJSGetGameSessionGamomat(final LuaState L){
		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					AbsoluteLayout layout = (AbsoluteLayout)(activity.getOverlayView().getChildAt(0));
					for (int i = 0; i < layout.getChildCount(); i++) {
						Log.i("Corona Plugin", "Checking Child @" + layout.getChildAt(i));
						if(layout.getChildAt(i) instanceof CoronaWebView) {
							Log.i("Corona Plugin", "Corona WebView found Child @" + layout.getChildAt(i));

							CoronaWebView webview = (CoronaWebView) layout.getChildAt(i);
							String url = webview.getUrl();
							Log.i("Corona", "WebView-URL:"+url);
							if((url != null) && !url.contains("lt.games.example"))
								webview.loadUrl("javascript:appCall_getGameSession()");
						}
					}
				}catch(Exception e){
					Log.e("webview", e.getMessage(), e);
				}
			}
		});
		return 0;
	}

	/**
	 * Same search and filter as the other two page calls, invoking appCall_reloadCoins. Lua gets
	 * no value back, and the page runs the function later on the UI thread.
	 */
	public int callJSReloadCoinsGamomat(final LuaState L){
		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					AbsoluteLayout layout = (AbsoluteLayout)(activity.getOverlayView().getChildAt(0));
					for (int i = 0; i < layout.getChildCount(); i++) {
						Log.i("Corona Plugin", "Checking Child @" + layout.getChildAt(i));
						if(layout.getChildAt(i) instanceof CoronaWebView) {
							Log.i("Corona Plugin", "Corona WebView found Child @" + layout.getChildAt(i));

							CoronaWebView webview = (CoronaWebView) layout.getChildAt(i);
							String url = webview.getUrl();
							Log.i("Corona", "WebView-URL:"+url);
							if((url != null) && !url.contains("lt.games.example"))
								webview.loadUrl("javascript:appCall_reloadCoins()");
						}
					}
				}catch(Exception e){
					Log.e("webview", e.getMessage(), e);
				}
			}
		});
		return 0;
	}

	/**
	 * Acts only in two builds, chosen by the app_package resource, and only when the launch
	 * carried no dl direct link. It tries a fixed set of other packages, hands control to the
	 * first one installed and finishes this activity. TreeMap orders the attempts by key
	 * alphabetically, not by insertion, and the first package that yields a launch intent wins.
	 */
	public int startOldApp(final LuaState L){
		String bundle_id = CoronaEnvironment.getApplicationContext().getResources().getString(R.string.app_package);
		// bundle_id here comes from app_package, not from the server_bundle_id resource used by
		// getDeviceId and getBundleId.
		if(bundle_id.equals("de.selrelix.jackpot") || bundle_id.equals("de.selrelix.jackpotuniversal")) {
			Context c = CoronaEnvironment.getApplicationContext();
			// only when the activity was not started with a direct link
			if(CoronaApplication.intendParams == null || CoronaApplication.intendParams.get("dl") == null){
				TreeMap<String, String> pkgs = new TreeMap<String, String>();
				pkgs.put("wespin", "de.selrelix.wespin");
				pkgs.put("jackpotat", "de.selrelix.jackpotat");
				pkgs.put("jackpotch", "de.selrelix.jackpotch");
				pkgs.put("jackpotpl", "de.selrelix.jackpotpl");
				pkgs.put("jackpotit", "de.selrelix.jackpotit");
				pkgs.put("jackpotfr", "de.selrelix.jackpotfr");
				pkgs.put("jackpotes", "de.selrelix.jackpotes");

				for (Map.Entry<String, String> entry : pkgs.entrySet()) {
					System.out.println("Try start : " + entry.getKey() + " App package : " + entry.getValue());
					// getLaunchIntentForPackage returns null when the package is not installed or
					// has no launcher entry, which is how installation is detected here.
					Intent i = c.getPackageManager().getLaunchIntentForPackage(entry.getValue());
					if (i != null) {
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Overrides the launch intent's component with the Corona activity class
						// inside the target package.
						i.setComponent(new ComponentName(entry.getValue(), "com.ansca.corona.CoronaActivity"));
						c.startActivity(i);
						// Finishing this activity after starting the other app leaves only the new
						// one running in front; break stops further attempts.
						CoronaEnvironment.getCoronaActivity().finish();
						break;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Pushes true when the package named by the first argument has a launch intent on this device,
	 * meaning it is installed and launchable, and false otherwise.
	 */
	public int isNewAppAvailable(final LuaState L){
		String package_id = L.toString(1);
		Context c = CoronaEnvironment.getApplicationContext();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(package_id);
		if(i==null){
			L.pushBoolean(false);
		}else{
			L.pushBoolean(true);
		}
		return 1;
	}

	/**
	 * Takes the target package (argument 1), a direct link (argument 2) and an optional reward id
	 * (argument 5); arguments 3 and 4 are not read. If the package cannot be launched, the store
	 * page opens through a market URI and this app keeps running. Otherwise the target starts with
	 * the extras attached and this activity finishes.
	 */
	public int startNewApp(final LuaState L){
		String package_id = L.toString(1);
		String direct_link = L.toString(2);
		String rewardId = L.toString(5);
		Context c = CoronaEnvironment.getApplicationContext();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(package_id);
		if (i == null) {
			// Bring user to the market
			i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("market://details?id="+package_id));
			c.startActivity(i);
		}else{
			// add the direct link data to the intent so that the new app with this package
			// if started by this intent will do the direct_link deeplinking
			i.putExtra("dl", direct_link);
			// dl is attached even when direct_link is null. A reward id adds slug=reward and
			// rewardId as well.
			if(rewardId != null){
				i.putExtra("slug", "reward");
				i.putExtra("rewardId", rewardId);
			}
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setComponent(new ComponentName(package_id, "com.ansca.corona.CoronaActivity"));
			c.startActivity(i);
			CoronaEnvironment.getCoronaActivity().finish();
		}
		return 0;
	}

	/**
	 * Picks a region code in this order: the SIM's country ISO, then the network's country ISO
	 * except on CDMA phones, each used only when it has exactly two letters and then upper-cased;
	 * otherwise the configuration's full locale string. Example: SIM "at" gives "AT"; no SIM and
	 * network "ch" give "CH"; neither gives a locale string such as "de_DE".
	 */
	public int getSpecialLocale(final LuaState L){
		String locale = null;
		Context context = CoronaEnvironment.getApplicationContext();
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simLocale = tm.getSimCountryIso();
			if (simLocale != null && simLocale.length() == 2) {
				locale = simLocale.toUpperCase(Locale.getDefault());
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				String networkLocale = tm.getNetworkCountryIso();
				if (networkLocale != null && networkLocale.length() == 2) {
					locale = networkLocale.toUpperCase(Locale.getDefault());
				}
			}
			if(locale==null) {
				// getLocales exists only from Nougat; older versions read the single locale field,
				// which gives the same kind of string.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					locale = context.getResources().getConfiguration().getLocales().get(0).toString();
				} else {
					locale = context.getResources().getConfiguration().locale.toString();
				}
			}

			L.pushString(locale);
		}catch(Exception e){
			// On an exception the error is reported to Firebase Crash and no string is pushed.
			FirebaseCrash.report(e);
		}
		return 1;
	}

	/**
	 * On the UI thread, finds every web view in the overlay layout and prepares it for embedded
	 * content: black background, no zoom, no wide viewport and no scroll bars. It also installs a
	 * chrome client that turns JavaScript alert() calls into Lua events. Only web views that exist
	 * when the runnable runs are changed, so call it after the web view has been created.
	 */
	public int setWebViewSettings(final LuaState L){

		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					AbsoluteLayout layout = (AbsoluteLayout)(activity.getOverlayView().getChildAt(0));
					for (int i = 0; i < layout.getChildCount(); i++) {
						Log.i("Corona Plugin", "Checking Child @" + layout.getChildAt(i));
						if(layout.getChildAt(i) instanceof CoronaWebView) {
							Log.i("Corona Plugin", "Corona WebView found Child @" + layout.getChildAt(i));

							CoronaWebView web = (CoronaWebView) layout.getChildAt(i);

							web.setBackgroundColor(Color.BLACK);
							web.getSettings().setSupportZoom(false);
							web.getSettings().setBuiltInZoomControls(false);
							web.getSettings().setDisplayZoomControls(false);
							web.getSettings().setUseWideViewPort(false);
							web.setVerticalScrollBarEnabled(false);
							web.setHorizontalScrollBarEnabled(false);

							// Remote debugging of web contents is turned on only for debuggable
							// builds on KitKat or newer, where this static method exists; it then
							// applies to every web view in the process.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
								WebView.setWebContentsDebuggingEnabled(true);
							}

							web.setWebChromeClient(new WebChromeClient() {
								@Override
								public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
									Log.v("JSALERT",view+" "+url+" "+message+ " "+result);
									// an alert with a message is forwarded to Lua as a web layer command
									if(message != null) {
										sendWebLayerCommand(message);
										result.cancel();
									}
									else{
										// track javascript error with google analytics and firebase analytics
										String category = "Error";
										String action = "WebView";
										// The message is null on this path, so the label reads
										// "URL: <url> Message null".
										String label = "URL: " + url + " Message " + message;
										long value = 0;
										CoronaApplication application = ((CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication());
										Tracker mTracker = application.getDefaultTracker();
										// Send data only if a tracker is available
										if (mTracker != null) {
											mTracker.send(new HitBuilders.EventBuilder()
													.setCategory(category)
													.setAction(action)
													.setLabel(label)
													.setValue(value)
													.build());
										}

										Bundle bundle = new Bundle();
										bundle.putString("action", action);
										bundle.putString("label", label);
										bundle.putLong("value", value);
										mFirebaseAnalytics.logEvent("ga_event", bundle);

										// send an event without any info to lua so the game can react on it
										CoronaRuntimeTask task = new CoronaRuntimeTask() {
											@Override
											public void executeUsing(CoronaRuntime runtime) {
												try {
													LuaState L = runtime.getLuaState();
													CoronaLua.newEvent(L, "webviewalert");
													CoronaLua.dispatchRuntimeEvent(L, 0);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};

										CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);

										result.cancel();
									}
									return true;
								}
							});
						}
					}
				}catch(Exception e){
					Log.e("Error Webview Settings", e.getMessage(), e);
				}
			}
		});
		return 0;
	}

    /**
     * Pushes the display width and height in pixels and returns 2. It takes one of three paths by
     * API level: getRealMetrics from 17, the getRawWidth and getRawHeight methods through
     * reflection from 14 to 16, and getWidth and getHeight before that. showParticleEffect reuses
     * this method by calling it with a fresh LuaState and reading the two values back.
     */
    public int getDeviceSize(final LuaState L){
		Display display = CoronaEnvironment.getCoronaActivity().getWindowManager().getDefaultDisplay();
		int realWidth = 0;
		int realHeight = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			//new pleasant way to get real metrics
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			realWidth = realMetrics.widthPixels;
			realHeight = realMetrics.heightPixels;
			Log.i("Corona", "getDeviceSize 17 - realWidth: " + realWidth + " realHeight: " + realHeight);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//reflection for this weird in-between time
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				boolean hasMenuKey = ViewConfiguration.get(CoronaEnvironment.getApplicationContext()).hasPermanentMenuKey();

				realWidth = (Integer) mGetRawW.invoke(display);
				realHeight = (Integer) mGetRawH.invoke(display);

				// Without a hardware menu key the height of the system dimen navigation_bar_height
				// is subtracted. For example, a raw height of 1280 and a 96-pixel bar leave 1184.
				// Only the reflection path makes this adjustment.
				if (!hasMenuKey){
					try {
						Context con = CoronaEnvironment.getApplicationContext();
						Resources resources = con.getResources();
						int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
						if (resourceId > 0) {
							int softmenuheight = resources.getDimensionPixelSize(resourceId);
							realHeight = realHeight-softmenuheight;
						}
					}catch(Exception f){
						f.printStackTrace();
					}
				}
			} catch (Exception e){
				// If reflection fails, falls back to the size that excludes system decorations.
				realWidth = display.getWidth();
				realHeight = display.getHeight();
				Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
			}
			Log.i("Corona", "getDeviceSize 14 - realWidth: " + realWidth + " realHeight: " + realHeight);
		} else {
			//This should be close, as lower API devices should not have window navigation bars
			realWidth = display.getWidth();
			realHeight = display.getHeight();
			Log.i("Corona", "getDeviceSize ELSE - realWidth: " + realWidth + " realHeight: " + realHeight);
		}
		L.pushInteger(realWidth);
		L.pushInteger(realHeight);

		return 2;
	}

	/**
	 * Pushes an identifier made of the telephony device id, or Build.SERIAL when that is null,
	 * followed by the server_bundle_id resource. Example: device id 12345 and bundle id a.b yield
	 * "12345a.b". The suffix gives each app build its own id on the same device. One bundle id is
	 * mapped to an empty suffix, so that build gets the bare device id.
	 */
	public int getDeviceId(final LuaState L){
		TelephonyManager telephonyManager = (TelephonyManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String bundle_id = CoronaEnvironment.getApplicationContext().getResources().getString(R.string.server_bundle_id);
		// don't append the bundle id for wespin
		if(bundle_id.equals("de.selrelix.wespin")){
			bundle_id = "";
		}
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId != null) {
			// append app server bundle id for app instances to have them all on different accounts
			L.pushString(deviceId + bundle_id);
		} else {
			L.pushString(android.os.Build.SERIAL + bundle_id);
		}

		return 1;
	}

	/**
	 * Pushes the server_bundle_id resource unchanged, without the empty-suffix case that
	 * getDeviceId applies.
	 */
	public int getBundleId(final LuaState L){
		String bundle_id = CoronaEnvironment.getApplicationContext().getResources().getString(R.string.server_bundle_id);
		L.pushString(bundle_id);
		return 1;
	}

	/**
	 * Does nothing; kept so that Lua can call it.
	 */
	public int setDeviceId(final LuaState L){
		return 0;
	}

	// [Lua] library.init( listener )
	public int init(final LuaState L) {
		int listenerIndex = 1;

		// The stored reference is replaced only when argument 1 is a listener that
		// CoronaLua.isListener accepts for the pluginlibraryevent name; anything else leaves the
		// old listener in place. The old registry reference is released first so that repeated
		// init calls do not pile up references.
		if (CoronaLua.isListener(L, listenerIndex, EVENT_NAME)) {
			CoronaLua.deleteRef(L, fListener);
			fListener = CoronaLua.newRef(L, listenerIndex);
		}
		return 0;
	}

	/**
	 * Lua entry point; the private overload with no arguments does the UI-thread work.
	 */
	public int hideSystemUI(final LuaState L) {
		hideSystemUI();
		return 0;
	}

	/**
	 * Sends an AppsFlyer in-app event named by argument 1, with up to seven optional values from
	 * arguments 2 to 8. Missing or nil arguments stay null. Empty strings are also dropped for
	 * every value except payuser, which is sent whenever it is present. Example: ("level_up", nil,
	 * "12") sends only af_level=12. Exceptions are printed and swallowed, so Lua gets no error.
	 */
	public int trackAppsFlyerEvent(final LuaState L) {
			try {
				String eventType = L.toString(1);

				// lua may push "nil" to indicate no arg,  handle this
				String userId = null;
				// isNoneOrNil covers both an explicit nil and an argument that was never passed,
				// and in either case the variable stays null.
				if (!L.isNoneOrNil(2)) {
					userId = L.toString(2);
				}

				String level = null;
				if (!L.isNoneOrNil(3)) {
					level = L.toString(3);
				}

				String chips = null;
				if (!L.isNoneOrNil(4)) {
					chips = L.toString(4);
				}

				String appversion = null;
				if (!L.isNoneOrNil(5)) {
					appversion = L.toString(5);
				}

				String premium = null;
				if (!L.isNoneOrNil(6)) {
					premium = L.toString(6);
				}

				String param1 = null;
				if (!L.isNoneOrNil(7)) {
					param1 = L.toString(7);
				}

				String payUser = null;
				if (!L.isNoneOrNil(8)) {
					payUser = L.toString(8);
				}

				Map<String, Object> eventValue = new HashMap<String, Object>();
				if(userId != null && !"".equals(userId)) {
					eventValue.put("af_customer_user_id", userId);
				}
				if(level != null && !"".equals(level)) {
					eventValue.put("af_level", level);
				}
				if(chips != null && !"".equals(chips)) {
					eventValue.put("chips", chips);
				}
				if(appversion != null && !"".equals(appversion)) {
					eventValue.put("appversion", appversion);
				}
				if(premium != null && !"".equals(premium)) {
					eventValue.put("premium", premium);
				}
				if(param1 != null && !"".equals(param1)) {
					eventValue.put("af_param_1", param1);
				}
				if(payUser!=null){
					eventValue.put("payuser", payUser);
				}
				AppsFlyerLib.getInstance().trackEvent(CoronaEnvironment.getApplicationContext(), eventType, eventValue);
			}catch(Exception error) {
				error.printStackTrace();
			}

		return 0;
	}



	/**
	 * Sends an af_purchase event with the revenue from argument 1 and optional values from
	 * arguments 2 to 11: user id, level, chips, app version, premium, param1, currency, pay-user
	 * flag, product id and product type. The first six optional values are dropped when null or
	 * empty. Revenue, currency, payuser, content id and content type are sent whenever they are
	 * not null, even if empty. Example: revenue "4.99" with "EUR" as argument 8 sends
	 * af_revenue=4.99 and af_currency=EUR.
	 */
	public int trackAppsFlyerPaymentEvent(final LuaState L) {
		Log.i("Corona", "trackAppsFlyerPaymentEvent");
		try {
			String revenue = L.toString(1);

			String userId = null;
			if (!L.isNoneOrNil(2)) {
				userId = L.toString(2);
			}

			Log.i("Corona", "xxx");
			String level = null;
			if (!L.isNoneOrNil(3)) {
				level = L.toString(3);
			}

			Log.i("Corona", "xxx");
			String chips = null;
			if (!L.isNoneOrNil(4)) {
				chips = L.toString(4);
			}

			Log.i("Corona", "xxx");
			String appversion = null;
			if (!L.isNoneOrNil(5)) {
				appversion = L.toString(5);
			}

			Log.i("Corona", "xxx");
			String premium = null;
			if (!L.isNoneOrNil(6)) {
				premium = L.toString(6);
			}

			Log.i("Corona", "xxx");
			String param1 = null;
			if (!L.isNoneOrNil(7)) {
				param1 = L.toString(7);
			}

			Log.i("Corona", "xxx");
			String currency = null;
			if (!L.isNoneOrNil(8)) {
				currency = L.toString(8);
			}

			Log.i("Corona", "xxx");
			String payUser = null;
			if (!L.isNoneOrNil(9)) {
				payUser = L.toString(9);
			}

			String productId = null;
			if (!L.isNoneOrNil(10)) {
				productId = L.toString(10);
			}

			String productType = null;
			if (!L.isNoneOrNil(11)) {
				productType = L.toString(11);
			}

			Log.i("Corona", "xxx");
			Map<String, Object> eventValue = new HashMap<String, Object>();
			if(userId!=null && !"".equals(userId)) {
				eventValue.put("af_customer_user_id", userId);
			}
			if(level != null && !"".equals(level)) {
				eventValue.put("af_level", level);
			}
			if(chips != null && !"".equals(chips)) {
				eventValue.put("chips", chips);
			}
			if(appversion != null && !"".equals(appversion)) {
				eventValue.put("appversion", appversion);
			}
			if(premium != null && !"".equals(premium)) {
				eventValue.put("premium", premium);
			}
			if(param1 != null && !"".equals(param1)) {
				eventValue.put("af_param_1", param1);
			}
			if(revenue!=null){
				eventValue.put("af_revenue", revenue);
			}
			if(currency!=null){
				eventValue.put("af_currency", currency);
			}
			if(payUser != null){
				eventValue.put("payuser", payUser);
			}
			if(productId != null){
				eventValue.put("af_content_id", productId);
			}
			if(productType != null){
				eventValue.put("af_content_type", productType);
			}

			Log.i("Corona", "AppsFlyerPaymenData Revenue: "+revenue+ " Currency: "+currency );
			AppsFlyerLib.getInstance().trackEvent(CoronaEnvironment.getApplicationContext(), "af_purchase", eventValue);
		}catch(Exception error) {
			Log.e("Corona", "AppsFlyerPayment Exception ");
			error.printStackTrace();
		}

		return 0;
	}

	/**
	 * Sends one event to Google Analytics, when the application has a tracker, and mirrors it to
	 * Firebase as ga_event. The arguments are category, action, label and an integer value. The
	 * Firebase bundle carries action, label and value but not the category.
	 */
	public int trackGoogleAnalyticsEvent(final LuaState L) {
		String category = L.toString(1);
		String action = L.toString(2);
		String label = L.toString(3);
		long value = L.toInteger(4);

		CoronaApplication application = ((CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication());
		Tracker mTracker = application.getDefaultTracker();
		// Send data only if a tracker is available
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.setValue(value)
					.build());
		}
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("label", label);
		bundle.putLong("value", value);
		mFirebaseAnalytics.logEvent("ga_event", bundle);

		return 0;
	}

	/**
	 * Reports a screen view in two ways. For Google Analytics it sets the tracker's screen name
	 * before sending, because the screen view builder carries no name. For Firebase it logs a
	 * view_item event with category "screen" and the screen as the item name. The name stays on
	 * the tracker until trackShopItemClick or trackRevenueEvent sets it to Shop.
	 */
	public int trackGoogleAnalyticsScreen(final LuaState L) {
		String screen = L.toString(1);

		CoronaApplication application = ((CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication());
		Tracker mTracker = application.getDefaultTracker();
		// Send data only if a tracker is available
		if (mTracker != null) {
			mTracker.setScreenName(screen);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screen);


		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		return 0;
	}

	/**
	 * Passes the game user id from argument 1 to Kwizzad, the application object and AppsFlyer.
	 * The first call made after Kwizzad is initialized also posts one ad request for the app's
	 * placement to the main-thread handler. Calls made before initialization request nothing and
	 * leave the flag false, so a later call can still make the request.
	 */
	public int initUserId(final LuaState L) {
		Log.i("KWIZZAD","INIT USER Start: ");
		String user = L.toString(1);

		final CoronaApplication application = ((CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication());
		Log.i("KWIZZAD","SET UserID: "+user);
		Kwizzad.getUserData().setUserId(user);
		// request an ad only once, and only if Kwizzad has already been initialized
		if (Kwizzad.isInitialized() && !kwizzAdRequested) {
			application.uiMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Kwizzad.requestAd(application.getKwizzadPlacementId());
					} catch (Exception e){
						FirebaseCrash.report(e);
					}
				}
			});
			// The flag is set when the request is posted, not when it succeeds, so a failed
			// requestAd is reported to Firebase Crash but not tried again.
			kwizzAdRequested = true;
		}
		application.setGameUserId(user);
		AppsFlyerLib.getInstance().setCustomerUserId(user);
		return 0;
	}

	/**
	 * Records an enhanced-ecommerce click on a shop product as a screen-view hit on the Shop
	 * screen, sent only when a tracker exists. The product and its click action travel on the
	 * screen view builder. The price from argument 2 is passed unchanged, unlike
	 * trackRevenueEvent, which divides by 100.
	 */
	public int trackShopItemClick(final LuaState L) {
		String id = L.toString(1);
		Double price = L.toNumber(2);

		Log.i("Corona", "track Shop Item Click "+id+" "+price);

		CoronaApplication application = ((CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication());
		Tracker mTracker = application.getDefaultTracker();

		if (mTracker != null) {
			// will be send on screen action, first set product and then add product data to the action
			Product aProduct = new Product()
					.setId(id)
					.setPrice(price);

			ProductAction viewAction = new ProductAction("click")
					.setProductActionList("Shop");

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

			builder.addProduct(aProduct)
					.setProductAction(viewAction);

			mTracker.setScreenName("Shop");

			mTracker.send(builder.build());
		}

		return 0;
	}

	/**
	 * Wraps the Lua error text from argument 1 in an Exception and reports it to Crittercism as a
	 * handled exception. The exception is thrown and caught at once; its message is the Lua text,
	 * and its stack trace points into this method rather than into Lua.
	 */
	public int logLuaError(final LuaState L){
		try {
			String errorMsg = L.toString(1);
			try{
				throw new Exception(errorMsg);
			}catch(Exception ex){
				Crittercism.logHandledException(ex);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}
	/**
	 * Plays one of three particle animations over the Corona view, chosen by the string in
	 * argument 1; any other value does nothing. Effect 1 throws stars and chips from both top
	 * corners, effect 2 plays a sparkle burst, and effect 3 plays a named effect image followed by
	 * a delayed, tilted burst of the same image. The Lua arguments are read on the calling thread,
	 * and all drawing happens on the UI thread.
	 */
	public int showParticleEffect(final LuaState L){
		String effectId = L.toString(1);
		if("1".equals(effectId)){
					CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Left corner: an angle range of 0 to 0 sends the particles rightward
							// while acceleration at 90 degrees pulls them down. The 30 stars live
							// up to 10000 ms and are emitted from (0, 0) at 10 per second for 3200
							// ms.
							new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 30, R.drawable.profile_star, 10000)
									.setSpeedModuleAndAngleRange(0.1f, 0.6f, 0, 0)
									.setRotationSpeed(144)
									.setAcceleration(0.00175f, 90)
									.emit(0, 0, 10, 3200);

							new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 20, R.drawable.lvl_bar_chip, 10000)
									.setSpeedModuleAndAngleRange(0.1f, 0.5f, 0, 0)
									.setRotationSpeed(144)
									.setAcceleration(0.00175f, 80)
									.emit(0, 0, 14, 2000);

							// The right corner uses the content width as x and angle 180, so these
							// particles move left and mirror the first pair.
							int posx = CoronaEnvironment.getCoronaActivity().getContentWidthInPixels();

							new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 30, R.drawable.profile_star, 10000)
									.setSpeedModuleAndAngleRange(0.1f, 0.6f, 180, 180)
									.setRotationSpeed(144)
									.setAcceleration(0.00175f, 90)
									.emit(posx, 0, 10, 3200);

							new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 20, R.drawable.lvl_bar_chip, 10000)
									.setSpeedModuleAndAngleRange(0.1f, 0.5f, 180, 180)
									.setRotationSpeed(144)
									.setAcceleration(0.00175f, 80)
									.emit(posx, 0, 14, 2000);
						}
					});
		}
		else if("2".equals(effectId)){
			// Argument 2 must be an integer string; new Integer throws NumberFormatException for
			// anything else, and here that happens before any runnable is posted.
			Integer easterProgress = new Integer(L.toString(2));

			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ParticleSystem ps2 = new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 30, R.drawable.sparkle, 1000);
					ps2.setSpeedRange(0.2f, 0.5f);

					// oneShot emits all 30 sparkles at once from the centre of the overlay view.
					ps2.oneShot(CoronaEnvironment.getCoronaActivity().getOverlayView(),30);

					// getDeviceSize is reused by handing it a fresh LuaState and reading back the
					// two integers it pushed, width at position 1 and height at position 2.
					LuaState localState = new LuaState();
					LuaLoader.this.getDeviceSize(localState);
					Integer width = localState.toInteger(1);
					Integer height = localState.toInteger(2);
					double offsetX = (width.doubleValue()/2.);
					double halfHeight = (height.doubleValue()/2.);
					offsetX = offsetX * (easterProgress.doubleValue()/100.);
					double rot = Math.toDegrees(Math.atan(offsetX/halfHeight));
					System.out.println("fuckiu"+width+"xx"+height);
					System.out.println("fuckiu"+offsetX+"xx"+halfHeight+"xx"+rot+"xx"+String.valueOf(easterProgress));
				}
			});
		}
		else if("3".equals(effectId)){
			try {
				// Any failure while reading the arguments or resolving names is reported to
				// Crittercism, and no effect plays.
				final Integer effectProgress = new Integer(L.toString(2));
				final String viewType = L.toString(3).toLowerCase();
				// Argument 3 names a drawable: a lower-cased name X selects the resources X and
				// Xeffect by reflection, and getResId gives -1 for a missing name.
				final Integer drawAbleEffect = getResId(viewType + "effect", R.drawable.class);
				final Integer drawAbleImage = getResId(viewType, R.drawable.class);

				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							LuaState localState = new LuaState();
							LuaLoader.this.getDeviceSize(localState);
							Integer width = localState.toInteger(1);
							Integer height = localState.toInteger(2);
							double offsetX = (width.doubleValue() / 2.);
							double halfHeight = (height.doubleValue() / 2.);
							// Example: a 1080 x 1920 display at progress 50 gives offsetX = 540 *
							// 0.5 = 270 and halfHeight = 960, so rot = atan(270 / 960), about 15.7
							// degrees.
							offsetX = offsetX * (effectProgress.doubleValue() / 100.);
							double rot = Math.toDegrees(Math.atan(offsetX / halfHeight));

 							ParticleSystem psEffect = new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 30, drawAbleEffect, 1500);
							psEffect.setSpeedRange(0.1f, 0.25f);
							psEffect.setRotationSpeed(144);
							// ScaleModifier(2, 0, 500, 1500) shrinks each effect particle from
							// double size to nothing between 500 and 1500 ms of its life.
							psEffect.addModifier(new ScaleModifier(2f, 0f, 500, 1500));
							// Emits 60 particles per second from the overlay view's centre for
							// 1000 ms.
							psEffect.emit(CoronaEnvironment.getCoronaActivity().getOverlayView(), 60, 1000);

							ParticleSystem psImage = new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 30, drawAbleImage, 750);
							psImage.addModifier(new ScaleModifier(0f, 1f, 250, 500));
							// AlphaModifier(0, 50, 250, 500) raises alpha from 0 to 50 out of 255
							// over that window while the image grows from zero to full size.
							psImage.addModifier(new AlphaModifier(0, 50, 250, 500));
							psImage.oneShot(CoronaEnvironment.getCoronaActivity().getOverlayView(), 30);

							// The follow-up burst starts 750 ms later, matching psImage's 750 ms
							// time to live, so it begins as those particles expire. height is the
							// pushed display height, which sets the shrink timing.
							worker.schedule(new OneShotTask(drawAbleImage, rot, height), 750, TimeUnit.MILLISECONDS);

						} catch(Exception ex){
							Crittercism.logHandledException(ex);
							ex.printStackTrace();
						}
					}
				});
			} catch(Exception ex){
				Crittercism.logHandledException(ex);
				ex.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Looks up a static int field by name on a generated resource class such as R.drawable and
	 * returns its value, or -1 when no such field exists or it cannot be read. getInt receives the
	 * Field itself as the object argument, which reflection ignores for static fields.
	 */
	public static int getResId(String resName, Class<?> c) {
		int id = -1;
		try {
			Field idField = c.getDeclaredField(resName);
			id = idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
	}

	/**
	 * Runnable, run on the worker thread, that plays the final burst of effect 3. It carries the
	 * drawable id, the tilt angle rot in degrees and the display height, from which it works out
	 * how long the particles keep shrinking.
	 */
	class OneShotTask implements Runnable {
		Integer drawAbleImage;
		double rot;
		double dispHeight;
		double scaleEndMillis;
		OneShotTask(Integer drawAbleImg, double rota, double height) {
			LuaState L = new LuaState();
			drawAbleImage = drawAbleImg;
			rot = rota;
			dispHeight = height;
			// The shrink ends at half the height, taken as milliseconds, plus 200. For a
			// 1920-pixel display that is 960 + 200 = 1160 ms, so taller displays shrink the
			// particles more slowly.
			scaleEndMillis = dispHeight/2. +200;
		}
		@Override
		public void run() {

				try {
					// The worker thread must not touch views, so the drawing is posted back to the
					// UI thread; the catch covers only the posting.
					CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ParticleSystem psCoin = new ParticleSystem(CoronaEnvironment.getCoronaActivity(), 30, drawAbleImage, 2000);
							// accelerate towards 270 degrees, tilted by the computed angle
							psCoin.setAcceleration(0.001f, (int)(270L+Math.round(rot)));
							psCoin.addModifier(new ScaleModifier(1f, 0f, 250, (long)scaleEndMillis));
							psCoin.oneShot(CoronaEnvironment.getCoronaActivity().getOverlayView(),30);
						}
					});
				}catch(Exception ex){
					Crittercism.logHandledException(ex);
					ex.printStackTrace();
				}
		}
	}

	/**
	 * Records a completed purchase as an enhanced-ecommerce screen-view hit on the Shop screen.
	 * Arguments 1 to 4 are product id, price, transaction id and currency code. The price arrives
	 * in hundredths of the currency unit and is divided by 100 for both the item price and the
	 * revenue; for example, 499 becomes 4.99. Shipping is fixed at 0 and quantity at 1.
	 */
	public int trackRevenueEvent(final LuaState L) {
		String id = L.toString(1);
		Double price = L.toNumber(2);
		String tid = L.toString(3);
		String currency = L.toString(4);

		Log.i("Corona", "track Revenue Event "+id+" "+price);

		CoronaApplication application = ((CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication());
		Tracker mTracker = application.getDefaultTracker();

		if (mTracker != null) {
			// will be send on screen action, first set product and then add product data to the action
			Product aProduct = new Product()
					.setId(id)
					.setPrice(price/100.)
					.setQuantity(1);

			ProductAction viewAction = new ProductAction("purchase").setTransactionId(tid).setTransactionShipping(0.0).setTransactionRevenue(price/100.)
					.setProductActionList("Shop");

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

			builder.addProduct(aProduct)
					.setProductAction(viewAction);

			// &cu is the Measurement Protocol currency-code parameter; once set on the tracker it
			// stays in place for later hits as well.
			mTracker.set("&cu", currency);
			mTracker.setScreenName("Shop");

			mTracker.send(builder.build());
		}

		return 0;
	}

/**
 * Enters full-screen mode on the UI thread by setting system UI flags on the Corona overlay view.
 * From KitKat the sticky immersive flags hide both the status and navigation bars, which come back
 * only briefly after a swipe. On Jelly Bean only the status bar is hidden, and older versions are
 * left unchanged. A null activity is skipped.
 */
private void hideSystemUI(){

	CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){
		@Override
		public void run() {
			try {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				activity.getOverlayView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				activity.getOverlayView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
			}
			}catch(Exception e){
				Log.e("Corona", "Error in hideSystemUI", e);
			}
		}
	});
}

	/**
	 * Wrappers are inner classes so they can call the enclosing LuaLoader's methods and share its
	 * state, such as fListener and kwizzAdRequested. The string from getName must match the name
	 * that Lua calls.
	 */
	private class StartOldAppWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "startOldApp";
		}

		@Override
		public int invoke(LuaState L) {
			return startOldApp(L);
		}
	}

	private class IsNewAppAvailableWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isNewAppAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			return isNewAppAvailable(L);
		}
	}

	private class StartNewAppWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "startNewApp";
		}

		@Override
		public int invoke(LuaState L) {
			return startNewApp(L);
		}
	}

	private class CallJSReloadCoinsGamomatWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "callJSReloadCoinsGamomat";
		}

		@Override
		public int invoke(LuaState L) {
			return callJSReloadCoinsGamomat(L);
		}
	}

	private class CallJSGetGameSessionGamomatWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "callJSGetGameSessionGamomat";
		}

		@Override
		public int invoke(LuaState L) {
			return callJSGetGameSessionGamomat(L);
		}
	}

	private class CallJSStartCasinoFreespinsGamomatWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "callJSStartCasinoFreespinsGamomat";
		}

		@Override
		public int invoke(LuaState L) {
			return callJSStartCasinoFreespinsGamomat(L);
		}
	}

	private class RegisterIntercomWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "registerIntercom";
		}

		@Override
		public int invoke(LuaState L) {
			return registerIntercom(L);
		}
	}

	private class TrackAppsFlyerPaymentEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "trackAppsFlyerPaymentEvent";
		}

		@Override
		public int invoke(LuaState L) {
			return trackAppsFlyerPaymentEvent(L);
		}
	}

	private class TrackAppsFlyerEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "trackAppsFlyerEvent";
		}

		@Override
		public int invoke(LuaState L) {
			return trackAppsFlyerEvent(L);
		}
	}

	private class ShowIntercomWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showIntercom";
		}

		@Override
		public int invoke(LuaState L) {
			return showIntercom(L);
		}
	}

	private class DeleteStartingParamsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "deleteStartingParams";
		}

		@Override
		public int invoke(LuaState L) {
			return deleteStartingParams(L);
		}
	}

	/**
	 * Returns 0 or 1 depending on whether starting parameters exist, so the Lua call may yield
	 * nothing.
	 */
	private class GetStartingParamsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getStartingParams";
		}

		@Override
		public int invoke(LuaState L) {
			return getStartingParams(L);
		}
	}

	private class LogLuaErrorWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logLuaError";
		}

		@Override
		public int invoke(LuaState L) {
			return logLuaError(L);
		}
	}

	private class ShowParticleEffectWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showParticleEffect";
		}

		@Override
		public int invoke(LuaState L) {
			return showParticleEffect(L);
		}
	}

	private class TrackRevenueEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "trackRevenueEvent";
		}

		@Override
		public int invoke(LuaState L) {
			return trackRevenueEvent(L);
		}
	}

	private class TrackShopItemClickWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "trackShopItemClick";
		}

		@Override
		public int invoke(LuaState L) {
			return trackShopItemClick(L);
		}
	}

	private class TrackGoogleAnalyticsScreenWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "trackGoogleAnalyticsScreen";
		}

		@Override
		public int invoke(LuaState L) {
			return trackGoogleAnalyticsScreen(L);
		}
	}

	private class TrackGoogleAnalyticsEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "trackGoogleAnalyticsEvent";
		}

		@Override
		public int invoke(LuaState L) {
			return trackGoogleAnalyticsEvent(L);
		}
	}

	private class GetConnectionTypeWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getConnectionType";
		}

		@Override
		public int invoke(LuaState L) {
			return getConnectionType(L);
		}
	}

	private class GetTotalDeviceMemoryWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getTotalDeviceMemory";
		}

		@Override
		public int invoke(LuaState L) {
			return getTotalDeviceMemory(L);
		}
	}

	private class GetSpecialLocaleWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getSpecialLocale";
		}

		@Override
		public int invoke(LuaState L) {
			return getSpecialLocale(L);
		}
	}

	private class SetWebViewSettingsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setWebViewSettings";
		}

		@Override
		public int invoke(LuaState L) {
			return setWebViewSettings(L);
		}
	}

	private class GetBundleIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getBundleId";
		}

		@Override
		public int invoke(LuaState L) {
			return getBundleId(L);
		}
	}

	/**
	 * The LuaState argument selects the public hideSystemUI(LuaState), not the private overload
	 * with no arguments.
	 */
	private class HideSystemUIWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "hideSystemUI";
		}

		@Override
		public int invoke(LuaState L) {
			return hideSystemUI(L);
		}
	}

	private class InitUserIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "initUserId";
		}

		@Override
		public int invoke(LuaState L) {
			return initUserId(L);
		}
	}

	/**
	 * Returns 2, because getDeviceSize pushes both width and height.
	 */
	private class GetDeviceSizeWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getDeviceSize";
		}

		@Override
		public int invoke(LuaState L) {
			return getDeviceSize(L);
		}
	}

	private class GetDeviceIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getDeviceId";
		}

		@Override
		public int invoke(LuaState L) {
			return getDeviceId(L);
		}
	}

	private class SetDeviceIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setDeviceId";
		}

		@Override
		public int invoke(LuaState L) {
			return setDeviceId(L);
		}
	}

	/**
	 * Lua calls init to register its pluginlibraryevent listener.
	 */
	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}
}
