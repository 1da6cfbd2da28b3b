/*
 * Policy change request form whose answers are sent to an agency branch by email. onCreate binds
 * the fields, fills them through resetForm and styles the two buttons. submitForm first shows a
 * binding-agreement dialog, and only OK reads the branches array from the inherited customization
 * JSON and passes it to promptForOfficeEmail. That method keeps branches with a non-empty email1
 * and either asks which one to use or takes the only one. emailForm then builds an HTML summary of
 * the form and opens an email chooser with that branch as recipient, and checkForMultipleOffices
 * routes to the same methods without the agreement dialog.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyRequestActivity extends CustomMenuActivity {

	// UI references.
	private EditText policyNameEditText;
	/**
	 * Free-text notes, added at the end of the email only when non-empty.
	 */
	private EditText policyAdditionalInfoEditText;
	private EditText policyPhoneEditText;
	private EditText policyEmailEditText;
	private EditText policyPolicyEditText;
	
	/**
	 * Request-type boxes; any checked one adds a Request Type section listing the checked types in
	 * this order.
	 */
	private CheckBox policyAutomobileChangeCheckbox;
	private CheckBox policyPropertyChangeCheckbox;
	private CheckBox policyAutoIDCardCheckbox;
	private CheckBox policyInsCertificateCheckbox;
	private CheckBox policyRequestQuoteCheckbox;
	private CheckBox policyOtherCheckbox;
	/**
	 * Contact preference boxes, reported under a Contact Method section.
	 */
	private CheckBox policyContactByPhoneCheckbox;
	private CheckBox policyContactByEmailCheckbox;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy_request);

		policyNameEditText = (EditText) findViewById(R.id.policyNameEditText);
		policyAdditionalInfoEditText = (EditText) findViewById(R.id.policyAdditionalInfoEditText);
		policyPhoneEditText = (EditText) findViewById(R.id.policyPhoneEditText);
		policyEmailEditText = (EditText) findViewById(R.id.policyEmailEditText);
		policyPolicyEditText = (EditText) findViewById(R.id.policyPolicyEditText);
		policyAutomobileChangeCheckbox = (CheckBox) findViewById(R.id.policyAutomobileChangeCheckbox);
		policyPropertyChangeCheckbox = (CheckBox) findViewById(R.id.policyPropertyChangeCheckbox);
		policyAutoIDCardCheckbox = (CheckBox) findViewById(R.id.policyAutoIDCardCheckbox);
		policyInsCertificateCheckbox = (CheckBox) findViewById(R.id.policyInsCertificateCheckbox);
		policyRequestQuoteCheckbox = (CheckBox) findViewById(R.id.policyRequestQuoteCheckbox);
		policyOtherCheckbox = (CheckBox) findViewById(R.id.policyOtherCheckbox);
		policyContactByPhoneCheckbox = (CheckBox) findViewById(R.id.policyContactByPhoneCheckbox);
		policyContactByEmailCheckbox = (CheckBox) findViewById(R.id.policyContactByEmailCheckbox);
		
		
		// The View argument is unused by resetForm, so null is passed; this fills the contact
		// fields and clears the rest before the user sees the form.
		resetForm(null);
		
		Button b1 = (Button)findViewById(R.id.but1);
		b1.setBackgroundDrawable(getButtonDrawable());
		b1.setTextColor(this.textColor);
		
		Button b2 = (Button)findViewById(R.id.but2);
		b2.setBackgroundDrawable(getButtonDrawable());
		b2.setTextColor(this.textColor);		
	}
	
	/**
	 * Restores the initial state: a preference key that is absent yields an empty field, all eight
	 * boxes are unchecked and the notes are cleared.
	 */
	public void resetForm(View v){
		// Prefill contact details from the saved account settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		policyNameEditText.setText(settings.getString("accountUserName", ""));
		policyPhoneEditText.setText(settings.getString("accountPhone", ""));
		policyEmailEditText.setText(settings.getString("accountEmail", ""));
		policyPolicyEditText.setText(settings.getString("accountPolicyNo", ""));
		
		policyAutomobileChangeCheckbox.setChecked(false);
		policyPropertyChangeCheckbox.setChecked(false);
		policyAutoIDCardCheckbox.setChecked(false);
		policyInsCertificateCheckbox.setChecked(false);
		policyRequestQuoteCheckbox.setChecked(false);
		policyOtherCheckbox.setChecked(false);
		policyContactByPhoneCheckbox.setChecked(false);
		policyContactByEmailCheckbox.setChecked(false);
		
		policyAdditionalInfoEditText.setText("");
		
	}
	

	/**
	 * Builds two index-aligned lists from branches with a non-empty email1; a branch missing
	 * email1 or name throws inside the try before either list grows, so the lists stay in step.
	 */
	public void promptForOfficeEmail(JSONArray branches){
		ArrayList<String> officeNameList = new ArrayList<String>();
		final ArrayList<String> officeEmailList = new ArrayList<String>();
		for (int i = 0; i < branches.length(); i++) { // iterate through jsonarray 
			try {
				JSONObject office = branches.getJSONObject(i);
				String officeEmail = office.getString("email1");
				if ((officeEmail != null) && (!officeEmail.isEmpty())) {
					officeNameList.add(office.getString("name"));
					officeEmailList.add(officeEmail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With a single usable address the dialog is skipped; with none nothing is sent.
		if (officeEmailList.size() > 1) {
			new AlertDialog.Builder(this)
			.setItems(officeNameList.toArray(new CharSequence[officeNameList.size()]), new DialogInterface.OnClickListener() {
			    // which indexes officeEmailList directly because the dialog rows come from the
			    // parallel name list.
			    public void onClick(DialogInterface dialog, int which) {
					emailForm(officeEmailList.get(which));			    	
			    }
			})
			.setTitle("Select an Office")
			.setNegativeButton("Cancel", null)
			.show();
		} else if (officeEmailList.size() == 1) {
			emailForm(officeEmailList.get(0));
		}
	}	
	
	
	/**
	 * Nothing is sent unless the user taps OK; Cancel just closes the dialog, and a missing
	 * branches array is logged and ends the flow.
	 */
	public void submitForm(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Binding Agreement");
		alert.setMessage("I understand that coverage cannot be bound or altered, or a claim submitted, until the information has been confirmed by one of our representatives via phone or email.");

		alert.setNegativeButton("Cancel", null);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
				promptForOfficeEmail(agencyEmailArray);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
		  }
		});
		alert.show();
	}	
	
	/**
	 * With one branch its email1 is used as it is, even when empty; an empty array makes
	 * getJSONObject(0) throw, which is logged and sends nothing.
	 */
	public void checkForMultipleOffices(){
		try {
			JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
			if (agencyEmailArray.length() > 1) {
				promptForOfficeEmail(agencyEmailArray);
			} else {
				String agencyEmail = agencyEmailArray.getJSONObject(0).getString("email1");
				emailForm(agencyEmail);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * User text is HTML-escaped before insertion, so characters such as < or & stay literal in the
	 * rendered body.
	 */
	public void emailForm(String agencyEmail){
		StringBuilder bodyHTMLString = new StringBuilder ();
		// The contact section is always written, in the order name, phone, email, policy number,
		// each followed by a line break even when empty.
		bodyHTMLString.append(String.format("<html><head></head><body><h3>Contact Information</h3>%s<br>%s<br>%s<br>%s<br>" ,TextUtils.htmlEncode(policyNameEditText.getText().toString()), TextUtils.htmlEncode(policyPhoneEditText.getText().toString()), TextUtils.htmlEncode(policyEmailEditText.getText().toString()),TextUtils.htmlEncode(policyPolicyEditText.getText().toString())));
		
		// The heading is written only when at least one request box is checked. Example: with
		// Property Change and Other checked, the section holds the heading plus those two lines in
		// that order.
		if (policyAutomobileChangeCheckbox.isChecked() ||
				policyPropertyChangeCheckbox.isChecked() ||
				policyAutoIDCardCheckbox.isChecked() ||
				policyInsCertificateCheckbox.isChecked() ||
				policyRequestQuoteCheckbox.isChecked() ||
				policyOtherCheckbox.isChecked()) {
			bodyHTMLString.append("<h3>Request Type</h3>");
			if (policyAutomobileChangeCheckbox.isChecked()) {
				bodyHTMLString.append("Automobile Change<br>");
			}
			if (policyPropertyChangeCheckbox.isChecked()) {
				bodyHTMLString.append("Property Change<br>");
			}
			if (policyAutoIDCardCheckbox.isChecked()) {
				bodyHTMLString.append("Auto Insurance ID Card<br>");
			}
			if (policyInsCertificateCheckbox.isChecked()) {
				bodyHTMLString.append("Insurance Certificate<br>");
			}
			if (policyRequestQuoteCheckbox.isChecked()) {
				bodyHTMLString.append("Quote Request<br>");
			}
			if (policyOtherCheckbox.isChecked()) {
				bodyHTMLString.append("Other Request<br>");
			}
			
		}
		
		// Same rule as above: the Contact Method heading appears only if phone or email is ticked.
		if (policyContactByPhoneCheckbox.isChecked() ||
				policyContactByEmailCheckbox.isChecked()) {
					bodyHTMLString.append("<h3>Contact Method</h3>");
				if (policyContactByPhoneCheckbox.isChecked()) {
					bodyHTMLString.append("Phone<br>");
				}
				if (policyContactByEmailCheckbox.isChecked()) {
					bodyHTMLString.append("E-mail<br>");
				}
		}

		// The check uses length, so notes made only of spaces still produce the section.
		if (policyAdditionalInfoEditText.getText().length() != 0) {
			bodyHTMLString.append("<h3>Additional Information</h3>");
			bodyHTMLString.append(TextUtils.htmlEncode(policyAdditionalInfoEditText.getText().toString()));
		}

		bodyHTMLString.append("</body></html>");
		

		// ACTION_SENDTO with a mailto URI lets only apps that handle mailto links appear in the
		// chooser.
		Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+agencyEmail ));
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Policy Request");
	    // Html.fromHtml turns the finished markup into styled text, so the extra carries
	    // formatting rather than raw tags.
	    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyHTMLString.toString()));
	    
	    startActivity(Intent.createChooser(shareIntent, "Send email"));
		
	}

	
}
