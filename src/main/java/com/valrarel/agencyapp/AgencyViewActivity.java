/*
 * Shows the contact details of one branch, kept as JSON text under "branchJSON" in the
 * "agencyAppPreferences" preferences. onResume parses that text, labels the phone, email and
 * address buttons, and hides buttons whose keys are missing. The click handlers read the same
 * parsed object and build dial, mailto or map intents from it.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class AgencyViewActivity extends CustomMenuActivity {
	
	
	/**
	 * Parsed again on each resume; every click handler reads from it.
	 */
	public JSONObject branchJSON;
	public Button callAgencyButton;
	public Button callClaimsButton;
	public Button emailAgencyButton;
	public Button emailClaimsButton;
	public Button directionsButton;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_agency_view);
		callAgencyButton=(Button)findViewById(R.id.callButton);
		callClaimsButton=(Button)findViewById(R.id.callClaimsButton);
		emailAgencyButton=(Button)findViewById(R.id.emailButton); 
		emailClaimsButton=(Button)findViewById(R.id.emailClaimsButton); 
		directionsButton=(Button)findViewById(R.id.directionsButton); 
		
		directionsButton.setBackgroundDrawable(getButtonDrawable());
		directionsButton.setTextColor(textColor);
		
		callAgencyButton.setBackgroundDrawable(getButtonDrawable());
		callAgencyButton.setTextColor(textColor);
		
		callClaimsButton.setBackgroundDrawable(getButtonDrawable());
		callClaimsButton.setTextColor(textColor);
		
		emailAgencyButton.setBackgroundDrawable(getButtonDrawable());
		emailAgencyButton.setTextColor(textColor);
		
		emailClaimsButton.setBackgroundDrawable(getButtonDrawable());
		emailClaimsButton.setTextColor(textColor);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		SharedPreferences sharedPref = getSharedPreferences("agencyAppPreferences", Activity.MODE_PRIVATE);
		
		try {
			
			// A missing preference yields "", which the JSONObject constructor rejects with a
			// JSONException, so the buttons keep whatever text they had.
			branchJSON = new JSONObject(sharedPref.getString("branchJSON", ""));
			
			// Buttons for missing contact keys are hidden, so callAgency and emailAgency are only
			// reached for keys that exist. Each is shown again first for a branch that has it.
			callAgencyButton.setVisibility(View.VISIBLE);
			callClaimsButton.setVisibility(View.VISIBLE);
			emailAgencyButton.setVisibility(View.VISIBLE);
			emailClaimsButton.setVisibility(View.VISIBLE);
			// phone1 labels the agency button as is, while phone2 and email2 get a "Claims: "
			// prefix.
			if (branchJSON.has("phone1")) callAgencyButton.setText(branchJSON.getString("phone1"));
			else callAgencyButton.setVisibility(View.GONE);
			
			if (branchJSON.has("phone2")) callClaimsButton.setText("Claims: " + branchJSON.getString("phone2"));
			else callClaimsButton.setVisibility(View.GONE);
			
			if (branchJSON.has("email1")) emailAgencyButton.setText(branchJSON.getString("email1"));
			else emailAgencyButton.setVisibility(View.GONE);
			
			if (branchJSON.has("email2")) emailClaimsButton.setText("Claims: " + branchJSON.getString("email2"));
			else emailClaimsButton.setVisibility(View.GONE);
			
			
			// The label is address1, an optional address2 line, then "city, state zip". Any
			// missing field among these throws, and the label is not set.
			if (branchJSON.has("address2")) { 
				String address2 = branchJSON.getString("address2");
				directionsButton.setText(branchJSON.getString("address1") + 
						"\n" + address2 +
						"\n" + branchJSON.getString("city") +
						", " + branchJSON.getString("state") +
						" " + branchJSON.getString("zip") );
			}
			else {
					directionsButton.setText(branchJSON.getString("address1") + 
						"\n" + branchJSON.getString("city") +
						", " + branchJSON.getString("state") +
						" " + branchJSON.getString("zip") );
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	

	}
	
	/**
	 * Picks the number by which button was tapped. ACTION_DIAL only opens the dialer with the
	 * number filled in and does not place the call.
	 */
	public void callAgency(View view){

		String dialString = null;
		
		try {
			if (view == callAgencyButton) dialString = "tel: " + branchJSON.getString("phone1");
			if (view == callClaimsButton) dialString = "tel: " + branchJSON.getString("phone2");
			
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dialString)));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Picks the address by which button was tapped and sends a mailto SENDTO intent through a
	 * chooser titled "Send email".
	 */
	public void emailAgency(View view){
		
		String uriText = "";
		try {
			if (view == emailAgencyButton) uriText = "mailto:" + branchJSON.getString("email1"); 
			if (view == emailClaimsButton) uriText = "mailto:" + branchJSON.getString("email2"); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    Uri uri = Uri.parse(uriText);
	    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
	    sendIntent.setData(uri);
	    startActivity(Intent.createChooser(sendIntent, "Send email")); 
	    
	}
	
	/**
	 * getDouble also accepts coordinates stored as numeric strings; if either coordinate is
	 * missing, no map is opened.
	 */
	public void mapAgency(View view){
		Log.e("PCS", "mapAgency Called");

		try {
			Log.e("PCS", "only one office");
			
			double latitude = branchJSON.getDouble("latitude");
			double longitude = branchJSON.getDouble("longitude");
			
			mapOffice(latitude, longitude);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds a maps directions link to the given point; for example 40.5 and -73.2 give
	 * "daddr=40.5,-73.2". ACTION_VIEW hands it to whatever app handles the link.
	 */
	public void mapOffice(double latitude, double longitude){
		Log.e("PCS", "mapOffice called");
		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,   
		        Uri.parse("http://maps.google.com/maps?f=d&daddr=" + latitude+","+ longitude ));
		startActivity(intent);
	}



}
