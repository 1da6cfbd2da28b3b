/*
 * Shows the agency's contact menu, whose rows and backgrounds depend on the inherited
 * _customizationObject, and sends each tapped row to a handler that takes a View. Most handlers
 * read the "branches" array: with more than one branch they show a picker dialog through
 * promptForOffice or promptForOfficeEmail, and otherwise they act on branch 0 directly. The shared
 * preferences file "agencyAppPreferences" links this screen to others: branchJSON is written here
 * before AgencyViewActivity opens, and agentJSON is read in onResume. That value then decides
 * which activity startAgentListActivity opens. The referral flow starts ContactListActivity for a
 * result, gets back a vCard URI in onActivityResult, and emails it to a branch address.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends CustomMenuActivity {

	private TextView contactAgentText;
	/**
	 * Context codes for promptForOffice; each picks which branch fields are listed and what a tap
	 * does. The phone context opens AgencyViewActivity rather than the dialer.
	 */
	private static final int kOfficePhoneContext = 0;
	private static final int kOfficeMapContext = 1;
	private static final int kOfficePhoneClaimContext = 2;
	/**
	 * Set only in onResume; an empty string means no agent has been stored.
	 */
	private String agentJSONString;
	/**
	 * Written in onCreate and read by customizeColors, so customizeColors must run after the
	 * branch scan.
	 */
	boolean noagents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		((TextView) findViewById(R.id.callAgencyText))
				.setText("Office Contact Information");
		contactAgentText = (TextView) findViewById(R.id.contactAgentText);

		TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
		
		try {
			// Starts true and turns false on the first contact found in any branch. For example,
			// branches [{contacts:[]},{contacts:[a]}] gives false. If a branch lacks "contacts",
			// the throw skips the row changes below and leaves the flag as it was at that point.
			noagents = true;
			for (int y = 0; y < _customizationObject.getJSONArray("branches")
					.length(); y++) {
				for (int x = 0; x < _customizationObject
						.getJSONArray("branches").getJSONObject(y)
						.getJSONArray("contacts").length(); x++) {
					noagents = false;

				}
			}
			// With no agents the agent row is taken out of the table, and top1 gets the reverse
			// drawable instead of the top drawable.
			if (noagents) {
				TableRow t1 = (TableRow) findViewById(R.id.top1);
				t1.setBackgroundDrawable(getButtonReverseDrawable());
				TableRow row = (TableRow) findViewById(R.id.agentTableRow);
				table.removeView(row);

			} else {
				TableRow t1 = (TableRow) findViewById(R.id.top1);
				t1.setBackgroundDrawable(getTopDrawable());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		try {
			// The bill pay row stays only for version "Pro" with a non-empty insuranceCompanies
			// array. If companyInfo or version is missing, the exception leaves the row in place
			// without a background.
			if (_customizationObject.getJSONObject("companyInfo")
					.getString("version").equals("Pro")
					&& _customizationObject.has("insuranceCompanies")
					&& (_customizationObject.getJSONArray("insuranceCompanies")
							.length() != 0)) {
				TableRow m3 = (TableRow) findViewById(R.id.billPayRow);
				m3.setBackgroundDrawable(getMiddleDrawable());
				} else {
					TableRow row = (TableRow) findViewById(R.id.billPayRow);
					table.removeView(row);
				}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs last, so noagents already holds its final value.
		customizeColors();

	}

	/**
	 * Gives the top, middle and bottom rows of each table section their matching background
	 * drawables.
	 */
	public void customizeColors() {

		TableRow t2 = (TableRow) findViewById(R.id.top2);
		t2.setBackgroundDrawable(getTopDrawable());
		TableRow t3 = (TableRow) findViewById(R.id.top3);
		t3.setBackgroundDrawable(getTopDrawable());

		// The agent row was removed in onCreate when there are no agents, so it is only styled
		// when it is still present.
		if (!noagents) {
			TableRow m1 = (TableRow) findViewById(R.id.agentTableRow);
			m1.setBackgroundDrawable(getBottomDrawable());
		}
		TableRow m2 = (TableRow) findViewById(R.id.mid2);
		m2.setBackgroundDrawable(getMiddleDrawable());
		TableRow m4 = (TableRow) findViewById(R.id.mid4);
		m4.setBackgroundDrawable(getMiddleDrawable());

		TableRow b2 = (TableRow) findViewById(R.id.bot2);
		b2.setBackgroundDrawable(getBottomDrawable());
		TableRow b3 = (TableRow) findViewById(R.id.bot3);
		b3.setBackgroundDrawable(getBottomDrawable());

	}

	// Opens the agency activity view
	public void contactAgency(View v) {

		try {
			final JSONArray branchArray = _customizationObject
					.getJSONArray("branches");
			// An empty branches array reaches get(0), which throws; the catch prints the trace and
			// nothing opens.
			if (branchArray.length() > 1) {
				promptForOffice(branchArray, kOfficePhoneContext);

			} else {
				SharedPreferences settings = getSharedPreferences(
						"agencyAppPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// commit writes synchronously, so branchJSON is stored before AgencyViewActivity
				// starts and reads it.
				editor.putString("branchJSON", branchArray.get(0).toString());
				editor.commit();
				Intent intent = new Intent(this, AgencyViewActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the activity to the front
				// instead of stacking a new one. The other launchers below use the same flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Gets the json object stored in shared prefs
		SharedPreferences settings = getSharedPreferences(
				"agencyAppPreferences", MODE_PRIVATE);
		// The "" default marks the case where no agent was ever chosen.
		agentJSONString = settings.getString("agentJSON", "");

		// If there is an agent, set the contact text to the agent's name
		if (!agentJSONString.equals("")) {
			JSONObject agentJSON;
			try {
				agentJSON = new JSONObject(agentJSONString);
				contactAgentText.setText("Contact " + agentJSON.getString("name"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Prompt the user to pick an office, then act on it according to the context
			public void promptForOffice(final JSONArray ja, final int context) {
				switch(context) {
				case kOfficePhoneContext:
					ArrayList<String> officeNameList = new ArrayList<String>();
					final ArrayList<Integer> offices = new ArrayList<Integer>();
					// Branches whose "name" is missing are skipped; offices keeps the ja index of
					// each name shown.
					for (int i = 0; i < ja.length(); i++) {
						try {
							JSONObject jo = ja.getJSONObject(i);
							officeNameList.add(jo.getString("name"));
							offices.add(i);
						} catch (Exception e) {

						}
					}
					new AlertDialog.Builder(this)
							.setItems(
									officeNameList
											.toArray(new CharSequence[officeNameList
													.size()]),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											SharedPreferences settings = getSharedPreferences(
													"agencyAppPreferences", MODE_PRIVATE);
											SharedPreferences.Editor editor = settings
													.edit();
											try {
												// Maps the dialog position back to a branch index.
												// For example, if branch 1 has no name, offices is
												// [0,2], so tapping position 1 stores ja.get(2).
												editor.putString("branchJSON",
														ja.get(offices.get(which)).toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											// Commits even if the put failed, which leaves any
											// earlier branchJSON value in place.
											editor.commit();

											Intent intent = new Intent(ContactActivity.this,
													AgencyViewActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											startActivity(intent);
										}
									}).setTitle("Select an Office")
							.setNegativeButton("Cancel", null).show();
					break;
				case kOfficeMapContext:
					officeNameList = new ArrayList<String>();
					final ArrayList<String> officeLats = new ArrayList<String>();
					final ArrayList<String> officeLons = new ArrayList<String>();
					// A branch is listed only when it has all three fields, so the three lists
					// stay the same length.
					for (int i = 0; i < ja.length(); i++) {
						try {
							JSONObject jo = ja.getJSONObject(i);
							String name = jo.getString("name"), latitude = jo.getString("latitude"), longitude = jo.getString("longitude");
							officeNameList.add(name);
							officeLats.add(latitude);
							officeLons.add(longitude);
						} catch (Exception e) {

						}
					}
					new AlertDialog.Builder(this)
							.setItems(
									officeNameList
											.toArray(new CharSequence[officeNameList
													.size()]),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											try {
												// Coordinates are kept as strings and parsed only on
												// tap. A non-numeric value is logged and no map
												// opens.
												mapOffice(Double.parseDouble(officeLats
														.get(which)), Double
														.parseDouble(officeLons.get(which)));
											} catch (NumberFormatException e) {
												e.printStackTrace();
											}
										}

										

									}).setTitle("Select an Office")
									
							.setNegativeButton("Cancel", null).show();
					break;
				case kOfficePhoneClaimContext:
					officeNameList = new ArrayList<String>();
					final ArrayList<String> officeNumbers = new ArrayList<String>();
					for (int i = 0; i < ja.length(); i++) {
						try {
							JSONObject jo = ja.getJSONObject(i);
							// Only branches with a non-empty phone2 are listed. If "name" is
							// missing, the throw happens before either add, so names and numbers
							// stay the same length.
							if (jo.getString("phone2").length() > 0) {
								officeNameList.add(jo.getString("name"));
								officeNumbers.add(jo.getString("phone2"));
							}
						} catch (Exception e) {

						}
					}
					new AlertDialog.Builder(this).setItems(
									officeNameList
											.toArray(new CharSequence[officeNameList
													.size()]),
									new DialogInterface.OnClickListener() { // When a choice has been made
													
										@Override
										public void onClick(DialogInterface dialog,int which) { 	
											callOffice(officeNumbers.get(which)); // Dial selected office
											}
								} ).setTitle("Select an Office")
							.setNegativeButton("Cancel", null).show();
				}
		}


	public void callOffice(String officeNumber) {
		// Open Dialer with prompt to call selected office number
		String dialString = "tel: " + officeNumber;
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dialString)));

	}

	// Calls the agency
	public void callAgency(View v) {
		// Get list of office locations from JSON
		try {

			JSONArray branchArray = _customizationObject.getJSONArray("branches");

			// Check if we need to prompt user or just go straight to call
			if (branchArray.length() > 1) { // Prompt user

				promptForOffice(branchArray, kOfficePhoneClaimContext);
			} else { // Only one location so just call it
				// With one branch its phone2 is dialed directly, the same rule callClaim uses.
				callOffice(branchArray.getJSONObject(0).getString("phone2"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Maps the agency
	public void mapAgency(View v) {
		// Logged at error level under the tag "PCS", as the other calls in these map methods are.
		Log.e("PCS", "mapAgency Called");
		try {
			JSONArray agencyAddressArray = _customizationObject.getJSONArray("branches");
			if (agencyAddressArray.length() > 1) {
				Log.e("PCS", "multiple offices");
				promptForOffice(agencyAddressArray, kOfficeMapContext);

			} else {
				Log.e("PCS", "only one office");
				// With a single branch the coordinates are parsed straight away; a non-numeric
				// value is logged below and nothing opens.
				double latitude = Double.parseDouble(agencyAddressArray.getJSONObject(0)
						.getString("latitude"));
				double longitude = Double.parseDouble(agencyAddressArray.getJSONObject(0)
						.getString("longitude"));
				mapOffice(latitude, longitude);
			}

		} catch (JSONException | NumberFormatException e1) {
			e1.printStackTrace();
		}
	}

	// Maps a single office
	public void mapOffice(double latitude, double longitude) {
		Log.e("PCS", "mapOffice called");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			    Uri.parse("http://maps.google.com/maps?f=d&daddr="+latitude+","+longitude));
		startActivity(intent);
	}

	/**
	 * Same branch-count rule as callAgency: more than one branch shows the phone2 picker, and one
	 * branch is dialed at once.
	 */
	public void callClaim(View v) {
		try {
			final JSONArray contactPhoneArray = _customizationObject
					.getJSONArray("branches");
			if (contactPhoneArray.length() > 1) {
				promptForOffice(contactPhoneArray, kOfficePhoneClaimContext);
			} else {
				callOffice(contactPhoneArray.getJSONObject(0).getString("phone2"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// Starts the assistance activity
	public void startAssistanceActivity(View v) {
		Intent intent = new Intent(this, AssistanceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	// Starts the policy request activity
	public void startPolicyRequestActivity(View v) {
		Intent intent = new Intent(this, PolicyRequestActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	// Starts the certificate request activity
	public void startCertificateActivity(View v) {
		Intent intent = new Intent(this, CertificateRequestActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	// Starts the agent list activity
	public void startAgentListActivity(View v) {
		// Relies on onResume having set agentJSONString. Without a stored agent the user picks one
		// from the list; with one, that agent's view opens.
		if (agentJSONString.equals("")) { // User does not have an agent
										// assigned yet
			Intent intent = new Intent(this, AgentListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} else { // User has an agent
			Intent intent = new Intent(this, AgentViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

	}

	public void startBillPayActivity(View v) {
		Intent intent = new Intent(this, BillPayListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	/******************************** Refer A Contact ********************************/
	private final static int CONTACT_PICKER_RESULT = 1001;
	
	public void referContact(View view) {
		Intent contactPickerIntent = new Intent(this, ContactListActivity.class);
		contactPickerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The picked contact comes back through onActivityResult under this request code.
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		
	}
	
	/******************************** Quick Claim ********************************/
	
	public void quickClaim(View view) {
		
		// Launch quick claim activity
		Intent intent = new Intent(this, QuickClaimActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) { // Only log a warning if the contact picker result is not OK
			
			switch(requestCode) {
			case CONTACT_PICKER_RESULT:
				// vcardUri is the string ContactListActivity.pickContact puts in its result
				// intent, turned back into a Uri here.
				Uri result = Uri.parse(data.getExtras().getString("vcardUri"));
				
				try {
					final JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
					if (agencyEmailArray.length() > 1) {
						promptForOfficeEmail(agencyEmailArray, result);
					} else {
						// A single branch uses its email1 as it is, without the empty check that
						// promptForOfficeEmail applies.
						final String agencyEmail = agencyEmailArray.getJSONObject(0).getString("email1");
						emailReferContact(agencyEmail, result);
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		} else {
			dLog("PCS", "Warning: activity result not ok");
		}
		

		
	}
	
	// Prompt the user for which location to email

public void promptForOfficeEmail(final JSONArray ja, final Uri vcfUri) {
	
	ArrayList<String> officeNameList = new ArrayList<String>();
	final ArrayList<String> officeEmails = new ArrayList<String>();
	for (int i = 0; i < ja.length(); i++) {
		try {
			JSONObject jo = ja.getJSONObject(i);
			String officeEmail = jo.getString("email1");
			// A missing email1 throws and is caught, so that branch is skipped, and an empty one
			// is skipped here. Name is read before either add, which keeps the two lists aligned.
			if (officeEmail != null && officeEmail.length() != 0) {
			officeNameList.add(jo.getString("name"));
			officeEmails.add(officeEmail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }

	new AlertDialog.Builder(this)
	  .setItems(officeNameList.toArray(new CharSequence[officeNameList.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							emailReferContact(officeEmails.get(which),vcfUri);
					}

				}).setTitle("Select an Office")
		.setNegativeButton("Cancel", null).show();
		}
	
	protected void emailReferContact(String agencyEmail, Uri vcfUri) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// The vCard URI goes in EXTRA_STREAM as the attachment. createChooser makes the system ask
		// which app sends the mail each time.
		sharingIntent.setType("vnd.android.cursor.dir/email");
		String[] to = {agencyEmail};
		sharingIntent.putExtra(Intent.EXTRA_EMAIL, to);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, vcfUri);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Referring a Friend");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, "I have a friend that is interested in your services. I have attached a vCard of the contact information.");
		startActivity(Intent.createChooser(sharingIntent, "Send email"));
	}

}
