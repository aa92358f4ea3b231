/*
 * start() brings up two local servers and publishes their URLs as system properties before
 * anything app-side runs. It then hands the optional start.link property to run(), and stops both
 * servers in a finally block. run() resolves the entry activity through the package manager and
 * builds it with the same intent. It waits for the background ad setup, then prints SDK state read
 * straight from SDK fields. Last, it reads the two plug-in globals off the activity's Lua state
 * and tears the activity down.
 */
package de.selrelix.wespin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.appodeal.ads.Appodeal;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.crittercism.app.Crittercism;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.server.DordezoStandInServer;
import com.kwizzad.Kwizzad;
import com.naef.jnlua.LuaState;

import atgserver.AtgServer;
import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * The app's start: mvn -B -q test -Dtest=Start [-Dstart.link=wespin://open?dl=x]. Starts the ATG
 * and Dordezo stand-in servers, launches the activity that the manifest names for the link (or the
 * launcher), and prints the runtime's lifecycle, each SDK set up, the start parameters and the
 * functions of the two plug-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AtgServer atg = new AtgServer().start();
		DordezoStandInServer dordezo = new DordezoStandInServer();
		dordezo.start();
		// Both URLs are set before run builds the activity, so they are in place by the time the
		// app starts.
		System.setProperty("atg.config.url", atg.configUrl());
		System.setProperty("dordezo.api.url", dordezo.url());
		try {
			// An unset start.link becomes the empty string, which run treats as a start from the
			// launcher.
			run(System.getProperty("start.link", ""), atg);
		} finally {
			// The finally block stops both servers even when building the activity or a print
			// throws.
			atg.stop();
			dordezo.stop();
		}
	}

	private void run(String link, AtgServer atg) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("WeSpin, application " + context.getClass().getName() + ", app_package " + context.getString(R.string.app_package));
		// The listener is added before the activity is built, so the runtime's first events are
		// printed too.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			public void onLoaded(CoronaRuntime runtime) { System.out.println("runtime: loaded"); }
			public void onStarted(CoronaRuntime runtime) { System.out.println("runtime: started"); }
			public void onSuspended(CoronaRuntime runtime) { System.out.println("runtime: suspended"); }
			public void onResumed(CoronaRuntime runtime) { System.out.println("runtime: resumed"); }
			public void onExiting(CoronaRuntime runtime) { System.out.println("runtime: exiting"); }
		});

		PackageManager pm = context.getPackageManager();
		// With a link, a VIEW intent limited to this package lets the manifest's intent filters
		// choose the activity; without one, the package's launch intent is used. The same intent
		// is passed to the built activity, so its data is what the app sees at start.
		Intent intent = link.isEmpty() ? pm.getLaunchIntentForPackage(context.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
		ResolveInfo launcher = pm.resolveActivity(intent, 0);
		System.out.println("start " + (link.isEmpty() ? "from the launcher" : "link " + link) + ": " + launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<CoronaActivity> activityClass = (Class<CoronaActivity>) Class.forName(launcher.activityInfo.name);
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		// the ad SDKs talk to their servers in the background
		AppRun.waitFor(DordezoSDK::isRewardedAdAvailable);

		// These prints come after the wait, so values set by the SDKs' background setup can show
		// up in them.
		System.out.println("ATG: server requests " + atg.requests());
		System.out.println("Dordezo: appKey " + DordezoSDK.getDordezoApplication().publisherAppKey + ", initialised " + DordezoSDK.getDordezoApplication().initialized + ", rewarded ad available " + DordezoSDK.isRewardedAdAvailable());
		System.out.println("Kwizzad: " + (Kwizzad.isInitialized() ? "apiKey " + Kwizzad.configuration.apiKey + ", debug " + Kwizzad.configuration.debug : "not initialised"));
		System.out.println("Appodeal: appKey " + Appodeal.appKey + ", ad types " + Appodeal.adTypes + ", log level " + Appodeal.logLevel);
		System.out.println("Chartboost: appId " + Chartboost.appId + ", signature " + Chartboost.appSignature + ", " + Chartboost.lifecycle);
		AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
		System.out.println("AppsFlyer: devKey " + appsFlyer.devKey + ", collect IMEI " + appsFlyer.collectIMEI + ", collect Android ID " + appsFlyer.collectAndroidID);
		Intercom intercom = Intercom.client();
		System.out.println("Intercom: " + (intercom == null ? "not initialised" : "appId " + intercom.appId + ", unidentified user " + intercom.user));
		System.out.println("Crittercism: " + (Crittercism.appId == null ? "not initialised" : "appId " + Crittercism.appId));
		// The application must be a CoronaApplication for this cast and for reading the static
		// intendParams below.
		System.out.println("Google Analytics: tracker " + ((CoronaApplication) context).getDefaultTracker().config);
		System.out.println("start parameters: " + CoronaApplication.intendParams);

		// Each plug-in is read as a global; a module that comes back as a Map is listed by its
		// keys, anything else prints not loaded. pop(1) returns the stack to its earlier depth
		// before the next name.
		LuaState L = AppRun.luaState(controller.get());
		for (String plugin : new String[] {"plugin.library", "plugin.smm"}) {
			L.getGlobal(plugin);
			Object module = L.toJavaObjectRaw(-1);
			System.out.println(plugin + ": " + (module instanceof Map ? ((Map<?, ?>) module).keySet() : "not loaded"));
			L.pop(1);
		}

		// The activity runs through a pause and resume and then to its end, so the runtime
		// listener can print its later states.
		controller.pause().resume().pause().stop().destroy();
	}
}
