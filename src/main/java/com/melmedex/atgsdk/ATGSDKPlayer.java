/*
 * Hosts a full-screen ad as an activity whose behaviour comes from a PlayerHandler class, named in
 * the launch intent or in saved state and built by reflection. Each lifecycle callback first asks
 * the handler's onBefore hook whether to run the Activity's own step, then always calls the
 * onAfter hook.
 */
package com.melmedex.atgsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import ad.player.PlayerHandler;

public final class ATGSDKPlayer extends Activity {
	private String contentClass = null;

	private PlayerHandler playerHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// Saved state takes priority over the intent, so a recreated activity rebuilds the same
		// handler type. onSaveInstanceState stores contentClass for this reason.
		if (savedInstanceState != null) {
			contentClass = savedInstanceState.getString("contentClass");
		} else {
		    contentClass = intent.getStringExtra("contentClass");
		}

	    try {
			// The named class must have a public constructor that takes an ATGSDKPlayer. Any
			// lookup or construction failure finishes the activity.
			playerHandler = (PlayerHandler)Class.forName(contentClass).getConstructor(ATGSDKPlayer.class).newInstance(this);
		} catch (Exception e) {
			// playerHandler is still null here, so finish() closes the activity without it.
			finish();
		}
	    
		if (playerHandler != null) {
			playerHandler.onCreate(intent, savedInstanceState);
		} else {
		    finish();
		}
	}

	@Override
	protected void onStart() {
		if (playerHandler.onBeforeStart()) {
			super.onStart();
		}
		playerHandler.onAfterStart();
	}
	
	@Override
	protected void onResume() {
		if (playerHandler.onBeforeResume()) {
			super.onResume();
		}
		playerHandler.onAfterResume();
	}

	@Override
	protected void onPause() {
		if (playerHandler.onBeforePause()) {
			super.onPause();
		}
		playerHandler.onAfterPause();
	}
	
	@Override
	protected void onStop() {
		if (playerHandler.onBeforeStop()) {
			super.onStop();
		}
		playerHandler.onAfterStop();
	}

	@Override
	public void onBackPressed() {
        // Default back handling runs only when the handler returns true.
        if (playerHandler.onBackPressed()) {
            super.onBackPressed();
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("contentClass", contentClass);
        playerHandler.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

    @Override
    public void finish() {        
        // A handler can stop the activity from finishing by returning false. With no handler, the
        // activity always finishes.
        if (playerHandler == null || playerHandler.finish()) {
            super.finish();
        }
    }

	@Override
	public void onDestroy() {
	    if (playerHandler == null || playerHandler.onBeforeDestroy()) {
	        super.onDestroy();
	    }
	    if (playerHandler != null) playerHandler.onAfterDestroy();
	}
}
