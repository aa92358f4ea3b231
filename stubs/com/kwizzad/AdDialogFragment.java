// Stand-in for Kwizzad's ad dialog: shows the placement and its parameters in place of the ad; dismissing it ends the ad.
package com.kwizzad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdDialogFragment extends DialogFragment {

	static AdDialogFragment of(AdViewBuilder builder) {
		AdDialogFragment fragment = new AdDialogFragment();
		Bundle args = new Bundle();
		args.putString("placementId", builder.placementId);
		for (Map.Entry<String, String> e : builder.customParameters.entrySet()) {
			args.putString("param." + e.getKey(), e.getValue());
		}
		fragment.setArguments(args);
		return fragment;
	}

	public String getPlacementId() {
		return getArguments().getString("placementId");
	}

	public Map<String, String> getCustomParameters() {
		Map<String, String> parameters = new HashMap<>();
		for (String key : getArguments().keySet()) {
			if (key.startsWith("param.")) {
				parameters.put(key.substring(6), getArguments().getString(key));
			}
		}
		return parameters;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Kwizzad " + getPlacementId())
				.setMessage(getCustomParameters().toString())
				.setPositiveButton("Close", null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Kwizzad.dismissed(getPlacementId());
	}
}
