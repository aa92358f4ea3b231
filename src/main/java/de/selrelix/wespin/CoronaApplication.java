/*
 * Hooks third-party analytics, chat, crash-reporting and ad SDKs into the Android application and
 * the Corona (Lua) runtime lifecycle. onCreate sets up the SDKs that need no activity, gated on
 * the package identifier read from resources, and registers an inner CoronaRuntimeListener. That
 * listener's loaded, started, suspended, resumed and exiting callbacks start ad networks, copy
 * launch parameters into the static intendParams map, and pause or resume SDKs along with the
 * activity. Ad rewards reach Lua as runtime events queued through the runtime task dispatcher.
 * Kwizzad state is kept in fields and read back through public getters: readiness, the summed
 * reward and the transactions already handled.
 */
package de.selrelix.wespin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.melmedex.atgsdk.ATGSDK;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.kwizzad.Configuration;
import com.kwizzad.Kwizzad;
import com.kwizzad.model.OpenTransaction;
import com.kwizzad.model.events.Reward;
import com.kwizzad.property.RxSubscriber;
import com.naef.jnlua.LuaState;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.entities.Environment;
import com.dordezo.androidsdk.entities.NativeAdaption;
import com.dordezo.androidsdk.entities.Options;

import de.selrelix.wespin.listener.VideoListener;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CoronaApplication extends MultiDexApplication {

	/**
	 * Launch parameters of the current activity intent. Null until onLoaded runs, then replaced by
	 * a new sorted map in onLoaded, and again in onResumed when the intent has a data URI. URI
	 * query parameters are stored after the extras, so a query parameter named slug replaces a
	 * slug extra.
	 */
	public static TreeMap<String, String> intendParams = null;

	private FirebaseAnalytics mFirebaseAnalytics;
	private Tracker mTracker;
	/**
	 * Stays null until onCreate reads it. Each gate compares by calling equals on a string
	 * literal, so a null value counts as "not that package" and does not throw.
	 */
	private String appPackage = null;
	private String userId;
	/**
	 * Stays null for the one package that skips Kwizzad. Every Kwizzad placement call below uses
	 * it as the key.
	 */
	private String kwizzadPlacementId;
	/**
	 * Only onPause and onResume are called on it, and both calls are null-checked.
	 */
	private Supersonic mMediationAgent;
	private VideoListener videoListener;

	/**
	 * Kwizzad transactions that have already been completed and forwarded to Lua. A transaction
	 * seen in a later pending emission is skipped if it is already here, and the match relies on
	 * OpenTransaction's equals and hashCode. Nothing in this code removes entries.
	 */
	private Set<OpenTransaction> shownEvents = new HashSet<>();
	/**
	 * Set to true on AD_READY and back to false on DISMISSED by the placement-state subscription.
	 */
	private Boolean kwizzadReady = false;
	/**
	 * Null means no RECEIVED_AD event yet, or the placement listed no rewards. Otherwise it holds
	 * the sum of the reward amounts.
	 */
	private Integer kwizzAdTotalReward = null;

	/**
	 * Created inside the UI-thread runnable of onStarted, so it is bound to the main looper.
	 * onResumed posts the Kwizzad resume through it only once it is non-null.
	 */
	public Handler uiMainThreadHandler;

	public String getGameUserId() {
		return userId;
	}

	public void setGameUserId(String userId) {
		this.userId = userId;
	}

	public String getKwizzadPlacementId() {
		return kwizzadPlacementId;
	}

	public Boolean getKwizzadReady() {
		return kwizzadReady;
	}

	public Integer getKwizzAdTotalReward() {
		return kwizzAdTotalReward;
	}

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 *
	 * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
	 * storing them all in Application object helps ensure that they are created only once per
	 * application instance.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();


	/**
	 * Synchronized, so that concurrent first calls build only one tracker. The tracker is created
	 * lazily by GoogleAnalyticsTracker and then cached in mTracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalyticsTracker.getDefaultTracker(this);
		}
		return mTracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The build's package identity comes from a string resource, and every SDK gate below
		// compares against this value.
		appPackage = getApplicationContext().getResources().getString(R.string.app_package);
		// Crash reporting is initialized for every package except the two named here.
		if (!"de.merkur24.universal".equals(appPackage) && !"de.selrelix.wespin".equals(appPackage)) {
			String crittercismAppId = getApplicationContext().getResources().getString(R.string.apteligent_app_id);
			Crittercism.initialize(getApplicationContext(), crittercismAppId);
		}

		// Application.onCreate runs before any activity is created, so the listener is registered
		// before the Corona activity loads its runtime.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
		if (!"de.merkur24.universal".equals(appPackage)) {
			kwizzadPlacementId = getApplicationContext().getResources().getString(R.string.kwizzad_placement_id);
		}
		mTracker = getDefaultTracker();
		if (!"de.merkur24.universal".equals(appPackage)) {
			// Every session starts as an unidentified user whose name and username are both
			// "[guest]". setGameUserId does not update this user.
			Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
			Intercom.client().registerUnidentifiedUser();

			Map<String, Object> data = new HashMap();
			data.put("name", "[guest]");
			Map customAttributes = new HashMap();
			customAttributes.put("username", "[guest]");

			data.put("custom_attributes", customAttributes);
			Intercom.client().updateUser(data);
		}
		mMediationAgent = SupersonicFactory.getInstance();


	}


	/**
	 * Inner (non-static) class, so its callbacks can read and write the application's fields, such
	 * as appPackage, kwizzadReady and shownEvents.
	 */
	class CoronaRuntimeEventHandler implements CoronaRuntimeListener {

		@Override
		public void onLoaded(CoronaRuntime runtime) {
			// Both helpers post their work with runOnUiThread, so they run correctly whichever
			// thread delivers this callback.
			hideSystemUI();
			turnSuspendOff();
			View screen = CoronaEnvironment.getCoronaActivity().findViewById(android.R.id.content);
			// VideoListener gets the activity's content view, which exists only once the runtime
			// has loaded. That is why it is created here and not in onCreate.
			videoListener = new VideoListener(CoronaApplication.this, screen);

			String videoPublisherId = getApplicationContext().getResources().getString(R.string.video_publisher_id);
			ATGSDK.register(CoronaEnvironment.getCoronaActivity(), videoPublisherId, videoListener);

			// Dordezo failures are reported and swallowed so the SDKs after it still initialize.
			try {

				Log.i("DORDEZO", "Init start");


				String dordezoApplicationKey = getApplicationContext().getResources().getString(R.string.dordezo_application_key);

				NativeAdaption nativeAdaption = new NativeAdaption();
				nativeAdaption.setBackgroundLandscapeResourceId(R.drawable.com_dordezo_background_landscape);
				nativeAdaption.setBackgroundPortraitResourceId(R.drawable.com_dordezo_background_portrait);
				nativeAdaption.setGameAnswerButtonResourceId(R.drawable.com_dordezo_game_answer_button);
				nativeAdaption.setPathfinderCircleResourceId(R.drawable.com_dordezo_pathfinder_circle);
				nativeAdaption.setPathfinderCursorResourceId(R.drawable.com_dordezo_pathfinder_cursor);
				nativeAdaption.setCancelButtonResourceId(R.drawable.com_dordezo_cancel_button);
				nativeAdaption.setIntroPlayButtonPortraitResourceId(R.drawable.com_dordezo_play_button_portrait);
				nativeAdaption.setIntroPlayButtonLandscapeResourceId(R.drawable.com_dordezo_play_button_landscape);
				nativeAdaption.setFindDifferenceMarkerResourceId(R.drawable.com_dordezo_find_differences_marker);
				nativeAdaption.setFindDifferencesContinueButtonResourceId(R.drawable.com_dordezo_find_differences_continue_button);
				nativeAdaption.setEvaluationImageCorrectResourceId(R.drawable.com_dordezo_game_evaluation_correct);
				nativeAdaption.setEvaluationImageFaultyResourceId(R.drawable.com_dordezo_game_evaluation_faulty);
				nativeAdaption.setEndcardButtonStandardResourceId(R.drawable.com_dordezo_endcard_button);
				nativeAdaption.setCounterBackgroundPortraitResourceId(R.drawable.com_dordezo_game_timer_landscape);
				nativeAdaption.setCounterBackgroundLandscapeResourceId(R.drawable.com_dordezo_game_timer_portrait);
				nativeAdaption.setPathfinderFinishLineResourceId(R.drawable.com_dordezo_pathfinder_finishline);

				nativeAdaption.setTextColorResourceId(R.color.com_dordezo_fontColor);
				nativeAdaption.setCounterColorResourceId(R.color.com_dordezo_counterColor);
				nativeAdaption.setEndcardFooterColorResourceId(R.color.com_dordezo_footerColor);

				// Color of dordezo recognition text, use it with applications if the color does not match somehow
				nativeAdaption.setDordezoLogoWhite(true);
				// Color of animations
				nativeAdaption.setAnimationColorResourceId(R.color.com_dordezo_animationColor);
				// Shadow behind texts of games
				nativeAdaption.setTextShadowEnabled(true);


				// set Options
				Options options = new Options();
				// Uses the production environment with the application key read from resources.
				options.setEnvironment(Environment.PRODUCTION);
				options.setAppId(dordezoApplicationKey);
				options.setNativeAdaption(nativeAdaption);


				DordezoSDK.init(CoronaEnvironment.getCoronaActivity(), options);

				Log.i("DORDEZO", "Init end");
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			String chartBoostAppId = getApplicationContext().getResources().getString(R.string.chartboost_app_id);
			String chartBoostAppSignature = getApplicationContext().getResources().getString(R.string.chartboost_app_signature);
			Chartboost.startWithAppId(CoronaEnvironment.getCoronaActivity(), chartBoostAppId, chartBoostAppSignature);

			// Setup and callback registration share one try. A failure during initialize therefore
			// also skips the callbacks, and no reward event can reach Lua.
			try {
				String appKey = getApplicationContext().getResources().getString(R.string.appodeal_app_key);
				Appodeal.initialize(CoronaEnvironment.getCoronaActivity(), appKey, 137);
				Appodeal.setLogLevel(com.appodeal.ads.utils.Log.LogLevel.debug);
				Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
					@Override
					public void onRewardedVideoLoaded() {
						Log.i("AppoDeal", "onRewardedVideoLoaded");

					}

					@Override
					public void onRewardedVideoFailedToLoad() {
						Log.i("AppoDeal", "onRewardedVideoFailedToLoad");
					}

					@Override
					public void onRewardedVideoShown() {
						Log.i("AppoDeal", "onRewardedVideoShown");
					}

					@Override
					public void onRewardedVideoFinished(int amount, String name) {

						// The amount and name are only logged; the Lua event dispatched below
						// carries no fields.
						Log.i("AppoDeal", String.format("onRewardedVideoFinished. Reward: %d %s", amount, name));
						try {


							// The Lua event is built inside a runtime task so that it runs with
							// the runtime's LuaState, not on the ad SDK's callback thread.
							final CoronaRuntimeTask task = new CoronaRuntimeTask() {
								@Override
								public void executeUsing(CoronaRuntime coronaRuntime) {
									try {
										LuaState luaState = coronaRuntime.getLuaState();
										CoronaLua.newEvent(luaState, "onAppodealRewardedVideoFinished");
										CoronaLua.dispatchRuntimeEvent(luaState, 0);
									} catch (Exception e) {
										FirebaseCrash.report(e);
									}

								}
							};

							// send only queues the task. The event reaches Lua when the dispatcher
							// runs it, after this callback returns.
							CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
						} catch (Exception e) {
							FirebaseCrash.report(e);
						}
					}

					@Override
					public void onRewardedVideoClosed(boolean finished) {

						Log.i("AppoDeal", String.format("onRewardedVideoClosed,  finished: %s", finished));
					}
				});
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			final Intent intent = CoronaEnvironment.getCoronaActivity().getIntent();
			// Each load starts a new map, so parameters from an earlier launch do not carry over.
			intendParams = new TreeMap<>();

			if (intent != null) {
				System.out.println("intent found1");

				// Each of the three extras is copied only when present, so the map never holds a
				// null value for these keys.
				if(intent.getStringExtra("dl") != null){

					intendParams.put("dl", intent.getStringExtra("dl"));

				}

				if(intent.getStringExtra("slug") != null){

					intendParams.put("slug", intent.getStringExtra("slug"));

				}

				if(intent.getStringExtra("rewardId") != null){

					intendParams.put("rewardId", intent.getStringExtra("rewardId"));

				}
			} else {
				System.out.println("intent not found1");

			}

			if (intent != null && intent.getData() != null) {
				Log.i("Jackpot", "intent found");
				Uri data = intent.getData();

				Set<String> queryParameterNames = data.getQueryParameterNames();

				// Example: a query string slug=a&ref=b gives the entries ref=a... no: ref=b and
				// slug=a, kept in key order by the TreeMap. If a slug extra was stored above, it
				// is overwritten with a.
				for (String key : queryParameterNames) {
					intendParams.put(key, data.getQueryParameter(key));
					System.out.println("xxxx" + key + " " + data.getQueryParameter(key));
				}

				// Bundle values are only logged here and are not stored in intendParams.
				Bundle bundle = intent.getExtras();

				if (bundle != null) {
					Log.i("Jackpot", "intent extra bla" + bundle.getString("bla1"));
					Log.e("Jackpot","intent extra bla"+ bundle.getString("bla3"));
				}


			} else {
				System.out.println("no intend found");
			}


		}

		@Override
		public void onStarted(CoronaRuntime runtime) {

			hideSystemUI();

			Chartboost.onStart(CoronaEnvironment.getCoronaActivity());

			// Kwizzad and AppsFlyer start on the UI thread, and each has its own try, so a Kwizzad
			// failure does not prevent AppsFlyer tracking.
			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Creating the Handler on the UI thread binds it to the main looper, which
					// onResumed relies on when it posts Kwizzad work.
					uiMainThreadHandler = new Handler();
					try {
						if (!"de.merkur24.universal".equals(appPackage)) {
							String kwizzadApiKey = getApplicationContext().getResources().getString(R.string.kwizzad_api_key);
							// Built with debug mode on and with the activity as the application
							// context.
							Kwizzad.init(new Configuration.Builder()
									.applicationContext(CoronaEnvironment.getCoronaActivity())
									// API key assigned
									.apiKey(kwizzadApiKey)
									// enable debug mode.
									.debug(true)
									.build());
							// Register the AdStateChange RxSubscriber
							subscribeKwizzadRXSubscriber();
							// Register the Events which got pushed to the Pendingstack and are pending to be completed
							subscribeKwizzadRXSubscriberPendingEvents();

						}
					} catch (Exception e) {
						FirebaseCrash.log("KwizzAd");
						FirebaseCrash.report(e);
					}

					try {
						String appsflyerDevKey = getApplicationContext().getResources().getString(R.string.appsflyer_dev_key);
						// IMEI and Android ID collection are switched off right after tracking
						// starts.
						AppsFlyerLib.getInstance().startTracking(CoronaEnvironment.getCoronaActivity().getApplication(), appsflyerDevKey);
						AppsFlyerLib.getInstance().setCollectIMEI(false);
						AppsFlyerLib.getInstance().setCollectAndroidID(false);

					} catch (Exception ae) {

						FirebaseCrash.log("AppsFlyer Problem");
						FirebaseCrash.report(ae);
					}
				}
			});

			// The launcher badge is reset to zero on start, suspend and resume.
			setBadge(CoronaEnvironment.getApplicationContext(), 0);
		}


		@Override
		public void onSuspended(CoronaRuntime runtime) {

			try {
								// Clearing the intent means the next onResumed finds no data URI
								// and keeps the current intendParams, unless a new intent has been
								// set in the meantime.
								CoronaEnvironment.getCoronaActivity().setIntent(null);
								if (!"de.merkur24.universal".equals(appPackage)) {
									// Drops the Kwizzad subscriptions bound to the activity.
									// onResumed subscribes again, so subscriptions do not pile up
									// across pause cycles.
									RxSubscriber.unsubscribe(CoronaEnvironment.getCoronaActivity());
								}
								ATGSDK.setActivityInForeground(false);
								Chartboost.onPause(CoronaEnvironment.getCoronaActivity());

								if (mMediationAgent != null) {
									mMediationAgent.onPause(CoronaEnvironment.getCoronaActivity());
								}
								setBadge(CoronaEnvironment.getApplicationContext(), 0);
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

		}

		@Override
		public void onResumed(CoronaRuntime runtime) {

			try {


				hideSystemUI();


				ATGSDK.setActivityInForeground(true);

				turnSuspendOff();

				Chartboost.onResume(CoronaEnvironment.getCoronaActivity());

				// Supersonic
				if (mMediationAgent != null) {
					mMediationAgent.onResume(CoronaEnvironment.getCoronaActivity());
				}
				// intendParams is rebuilt only when the intent has a data URI. Otherwise the map
				// from the last load or resume stays in place, and extras are not read here.
				final Intent intent = CoronaEnvironment.getCoronaActivity().getIntent();

				if (intent != null && intent.getData() != null) {
					Uri data = intent.getData();
					intendParams = new TreeMap<>();

					Set<String> queryParameterNames = data.getQueryParameterNames();
					for (String key : queryParameterNames) {
						intendParams.put(key, data.getQueryParameter(key));
						System.out.println("xxxx" + key + " " + data.getQueryParameter(key));
					}


				} else {
					System.out.println("no intend found");
				}


				if (!"de.merkur24.universal".equals(appPackage)) {
					if (uiMainThreadHandler != null) {
						// If onStarted's runnable has not yet created the handler, this block is
						// skipped. onStarted itself initializes Kwizzad and subscribes.
						uiMainThreadHandler.post(() -> {
							try {
								Kwizzad.resume(CoronaEnvironment.getCoronaActivity());
								subscribeKwizzadRXSubscriber();
								subscribeKwizzadRXSubscriberPendingEvents();
							} catch (Exception e) {
								FirebaseCrash.report(e);
							}
						});
					}
				}

				setBadge(CoronaEnvironment.getApplicationContext(), 0);

			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

		}

		/**
		 * Drives the ad cycle. RECEIVED_AD sums the rewards and calls prepare, AD_READY marks the
		 * ad ready, and DISMISSED marks it not ready and requests the next ad. NOFILL and any
		 * other state only log or do nothing.
		 */
		private void subscribeKwizzadRXSubscriber() {
			try {
				RxSubscriber.subscribe(CoronaEnvironment.getCoronaActivity(), Kwizzad.placementState(kwizzadPlacementId).observe(), placementState -> {
					switch (placementState.adState) {
						case AD_READY: // we have an ad
							Log.i("KWIZZAD", "AD READY");
							kwizzadReady = true;

							break;
						case RECEIVED_AD: // ad request has completed
							Log.i("KWIZZAD", "RECEIVE AD");
							try {
								Iterable<Reward> rewards = Kwizzad.getPlacement(kwizzadPlacementId).getRewards();
								// Worked example: rewards of 5 and 10 take the total from null to
								// 0, then 5, then 15. An empty reward list leaves it null.
								kwizzAdTotalReward = null;

								for (Reward reward : rewards) {

									if (kwizzAdTotalReward == null) {
										kwizzAdTotalReward = 0;
									}
									kwizzAdTotalReward += reward.amount;
								}
								Kwizzad.prepare(kwizzadPlacementId, CoronaEnvironment.getCoronaActivity());
							} catch (Exception e) {
								FirebaseCrash.report(e);
							}

							break;
						case NOFILL:
							// no ad available
							Log.i("KWIZZAD", "NO FILL");
							break;
						case DISMISSED:
							// ad closed
							Log.i("KWIZZAD", "FINISHED AD");
							kwizzadReady = false;
							// Preload the next advertisement to have an ad ready for next time
							Kwizzad.requestAd(kwizzadPlacementId);
							break;
						default:
							break;
					}

				});
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
		}

		/**
		 * Each new pending transaction is handled by type. CALL2ACTIONSTARTED and CALLBACK are
		 * recorded in shownEvents, completed, and forwarded to Lua as onCall2Action or
		 * onCallbackKwizzad. Transactions of any other type are neither recorded nor completed.
		 */
		private void subscribeKwizzadRXSubscriberPendingEvents() {
			try {
				RxSubscriber.subscribe(CoronaEnvironment.getCoronaActivity(), Kwizzad.pendingTransactions(), pendingEvents -> {
					if (pendingEvents.size() > 0) {
						Log.i("KWIZZAD", "should show event" + pendingEvents);
						// Handle each pending transaction only once
						for (OpenTransaction openTransaction : pendingEvents) {


							if (!shownEvents.contains(openTransaction)) {

								if (openTransaction.reward.type.equals(Reward.Type.CALL2ACTIONSTARTED)) {
									Log.i("KWIZZAD", "CALL2ACTION");
									shownEvents.add(openTransaction);

									Kwizzad.completeTransaction(openTransaction);
									sendAdFinishedToCorona(openTransaction.reward.amount, openTransaction.reward.currency);
									continue;
								}
								if (openTransaction.reward.type.equals(Reward.Type.CALLBACK)) {
									Log.i("KWIZZAD", "CALLBACK");
									// Amount and currency are read into locals before
									// completeTransaction is called, and those locals feed the Lua
									// event.
									int rewardAmount = openTransaction.reward.amount;
									String rewardCurrency = openTransaction.reward.currency;
									shownEvents.add(openTransaction);

									Kwizzad.completeTransaction(openTransaction);

									sendKwizzAdCallbackToCorona(rewardAmount, rewardCurrency);

								}

							}

						}

					}
				});
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

		}

		private void sendAdFinishedToCorona(final int rewardAmount, final String rewardCurrency) {
			Log.i("KWIZZAD", "sendAdFinishedToCorona rewardAmount: " + rewardAmount);
			// Only positive amounts reach Lua. With amount 0 the transaction is still completed
			// and recorded above, but no onCall2Action event is dispatched.
			if (rewardAmount > 0) {
				try {

					final CoronaRuntimeTask task = new CoronaRuntimeTask() {

						@Override
						public void executeUsing(CoronaRuntime runtime) {

							LuaState luaState = runtime.getLuaState();
							// After each push, setField(-2) stores the value on the event table
							// just below it and pops it. The event table then has
							// call2ActionAmount and call2ActionCurrency when it is dispatched.
							CoronaLua.newEvent(luaState, "onCall2Action");

							luaState.pushInteger(rewardAmount);
							luaState.setField(-2, "call2ActionAmount");

							luaState.pushString(rewardCurrency);
							luaState.setField(-2, "call2ActionCurrency");

							try {
								CoronaLua.dispatchRuntimeEvent(luaState, 0);

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};

					CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
				} catch (Exception e) {
					Log.e("KWIZZAD", "Error Callback", e);
					FirebaseCrash.report(e);
				}
			}

		}

		/**
		 * Unlike sendAdFinishedToCorona, there is no amount check here, so a zero reward is still
		 * sent as onCallbackKwizzad with amount and currency fields.
		 */
		private void sendKwizzAdCallbackToCorona(final int rewardAmount, final String rewardCurrency) {


			try {
				Log.i("KWIZZAD", "sendKwizzAdCallbackToCorona rewardAmount: " + rewardAmount + "|rewardCurrency" + rewardCurrency);
				final CoronaRuntimeTask task = new CoronaRuntimeTask() {

					@Override
					public void executeUsing(CoronaRuntime runtime) {

						LuaState luaState = runtime.getLuaState();
						CoronaLua.newEvent(luaState, "onCallbackKwizzad");
						try {
							luaState.pushInteger(rewardAmount);
							luaState.setField(-2, "amount");
							luaState.pushString(rewardCurrency);
							luaState.setField(-2, "currency");
							CoronaLua.dispatchRuntimeEvent(luaState, 0);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				};

				CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
			} catch (Exception e) {
				Log.e("KWIZZAD", "Error Callback", e);
				FirebaseCrash.report(e);
			}

		}

		/**
		 * Broadcasts BADGE_COUNT_UPDATE with the count, package and launcher class. It returns
		 * without sending when the context is null or no launcher activity of this package is
		 * found, and any failure is reported to crash logging.
		 */
		private void setBadge(Context context, int count) {
			if (context == null) {
				return;
			}

			try {
				final String launcherClassName = getLauncherClassName(context);
				if (launcherClassName == null) {
					return;
				}
				Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent.putExtra("badge_count", count);
				intent.putExtra("badge_count_package_name", context.getPackageName());
				intent.putExtra("badge_count_class_name", launcherClassName);
				context.sendBroadcast(intent);
			} catch (Exception e) {
				FirebaseCrash.report(e);

			}


		}


		/**
		 * Asks the package manager for every MAIN/LAUNCHER activity on the device. It returns the
		 * first one whose package matches this app's, ignoring case, or null if none does.
		 */
		private String getLauncherClassName(Context context) {
			PackageManager pm = context.getPackageManager();

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo resolveInfo : resolveInfos) {
				String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
				if (pkgName.equalsIgnoreCase(context.getPackageName())) {
					return resolveInfo.activityInfo.name;
				}
			}
			return null;
		}

		private void turnSuspendOff() {
			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Keeps the screen on while the window is shown. Nothing in this class clears
					// the flag.
					CoronaEnvironment.getCoronaActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});


		}

		private void hideSystemUI() {
			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
						if (coronaActivity != null) {

							// Android 4.4 (API 19) and newer get sticky immersive mode, which
							// hides both status and navigation bars. API 16 to 18 hide only the
							// status bar, and older versions are left unchanged.
							final int SDK_INT = Build.VERSION.SDK_INT;
							if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
								coronaActivity.getOverlayView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							} else if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								coronaActivity.getOverlayView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
							}
						}
					} catch (Exception e) {
						FirebaseCrash.report(e);
					}
				}
			});


		}

		@Override
		public void onExiting(CoronaRuntime runtime) {

			try {
				// The crash report sits in its own try, so a failure while reporting cannot escape
				// the exit callback.
				Kwizzad.close(kwizzadPlacementId);
			} catch (Exception e) {

				try {
					FirebaseCrash.report(e);
				} catch (Exception ae) {

				}
			}
		}


	}

}
