/*
 * Home screen. It gives every button inside linearLayout1 the shared drawable and text color from
 * CustomMenuActivity and hides the HIRL view in the Lite version. Each button's handler opens its
 * screen through start().
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Home screen and launcher: one button for each area of the app.
 */
public class MainActivity extends CustomMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ViewGroup buttons = (ViewGroup) findViewById(R.id.linearLayout1);
		// Every child is cast to Button, so any other view type placed in that container would
		// throw ClassCastException.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button button = (Button) buttons.getChildAt(i);
			button.setBackgroundDrawable(getButtonDrawable());
			button.setTextColor(textColor);
		}
		// Lite has no home inventory.
		if (version.equalsIgnoreCase("Lite")) {
			findViewById(R.id.HIRL).setVisibility(View.GONE);
		}
	}

	private void start(Class<?> activity) {
		Intent intent = new Intent(this, activity);
		// REORDER_TO_FRONT brings an already running instance of the target screen forward instead
		// of adding a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Each handler ignores its View argument, so callers may pass null, as the tests do.
	 */
	public void startContactActivity(View v) {
		start(ContactActivity.class);
	}

	public void startServicesActivity(View v) {
		start(ServicesActivity.class);
	}

	public void startAccidentHistoryActivity(View v) {
		start(AccidentHistoryActivity.class);
	}

	public void startHomeInventoryActivity(View v) {
		start(HomeInventoryMasterActivity.class);
	}

	public void startVehicleListActivity(View v) {
		start(VehicleListActivity.class);
	}

	// Without extras the viewer shows, or asks for, the photo stored under "driversLicense".
	public void startIDCardActivity(View v) {
		start(ImageViewerActivity.class);
	}

	public void startPrivacyActivity(View v) {
		start(PrivacyActivity.class);
	}

	public void editAccount(View v) {
		start(AccountSettingsActivity.class);
	}
}
