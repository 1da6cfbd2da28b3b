/*
 * Screen with two actions: phoning the agency and opening the accident history screen. onCreate
 * labels the call button with the company name from the inherited customization JSON and styles
 * both buttons with the inherited drawable and text colour. callAgency reads the branches array;
 * with more than one branch, promptForOffice lists the branches that have a non-empty phone1 and
 * dials the chosen one, otherwise the first branch's phone1 is used directly. callOffice only
 * opens the dialer with the number filled in; the user still places the call.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextStepsActivity extends CustomMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_next_steps);
		Button myButton = (Button) findViewById(R.id.callAgencyButton);
		try {
			// If companyInfo or its name is missing, the JSONException is logged and the button
			// keeps its layout text.
			myButton.setText("Call " + _customizationObject.getJSONObject("companyInfo").getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Button b1 = (Button)findViewById(R.id.createAccidentReportButton);
		b1.setBackgroundDrawable(getButtonDrawable());
		b1.setTextColor(this.textColor);
		
		// This is the same view as myButton, looked up again for styling.
		Button b2 = (Button)findViewById(R.id.callAgencyButton);
		b2.setBackgroundDrawable(getButtonDrawable());
		b2.setTextColor(this.textColor);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// The runtime check keeps getActionBar from running below Honeycomb, which the TargetApi
		// annotation alone does not prevent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			// The up button returns to the parent activity declared for this one; every other item
			// goes to the superclass.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void callAgency(View v){
		try {
			JSONArray branchArray = _customizationObject.getJSONArray("branches");
			// An empty branches array reaches the else branch, where getJSONObject(0) throws; the
			// exception is only logged and nothing is dialed.
			if (branchArray.length() > 1) {
				promptForOffice(branchArray);
			} else {
				String agencyPhoneNo = branchArray.getJSONObject(0).getString("phone1");
				callOffice(agencyPhoneNo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public void promptForOffice(JSONArray branches){
		ArrayList<String> officeNameList = new ArrayList<String>();
		final ArrayList<String> officeNumberList = new ArrayList<String>();
		// Branches with an empty phone1 are left out, and a branch missing phone1 or name throws
		// before either list is touched, so the two lists stay index-aligned with the dialog rows.
		for (int i = 0; i < branches.length(); i++) { // iterate through jsonarray 
			try {
				JSONObject office = branches.getJSONObject(i);
				String officeNumber = office.getString("phone1");
				if ((officeNumber != null) && (!officeNumber.isEmpty())) {
					officeNameList.add(office.getString("name"));
					officeNumberList.add(officeNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    new AlertDialog.Builder(this)
	    .setItems(officeNameList.toArray(new CharSequence[officeNameList.size()]), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// which is the tapped row index, valid for officeNumberList because both lists
	        	// were filled together.
	        	callOffice(officeNumberList.get(which));
	        }
	    })
	    .setTitle("Select an Office")
        .setNegativeButton("Cancel", null)
        .show();
	}
	
	public void callOffice(String officeNumber){
		// Parsed as a tel URI; ACTION_DIAL opens the dialer with the number without calling.
		String dialString = "tel: " + officeNumber;
    	startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dialString)));		
	}

	public void startAccident(View v){
		Intent intent = new Intent(this, AccidentHistoryActivity.class);
		// REORDER_TO_FRONT brings an existing AccidentHistoryActivity forward instead of stacking
		// a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

}
