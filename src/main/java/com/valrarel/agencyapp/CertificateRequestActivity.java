/*
 * Collects a certificate request on an Android form and sends it as a formatted email to an agency
 * office. onCreate binds every field, then resetForm refills the contact fields from saved account
 * settings and clears the rest. submitForm shows an agreement dialog; on OK it reads the
 * "branches" array from the inherited customization object and hands it to promptForOfficeEmail,
 * which keeps the branches that have an email and either lets the user pick one or uses the only
 * one. emailForm then builds an HTML body from the current field values and opens an email app
 * through a chooser. The view fields are shared state, so the lookups in onCreate must run before
 * any other method touches them.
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

/**
 * Relies on CustomMenuActivity for _customizationObject, getButtonDrawable() and textColor, none
 * of which are declared here.
 */
public class CertificateRequestActivity extends CustomMenuActivity {
    private EditText policyNameEditText;
    private EditText policyPhoneEditText;
    private EditText policyEmailEditText;
    private EditText policyPolicyEditText;

    private EditText companyEditText;
    private EditText addEditText;
    private EditText cityEditText;
    private EditText stateEditText;
    private EditText zipEditText;

    private EditText vehicleEditText;
    private EditText equipEditText;
    private EditText locEditText;
    private EditText jobEditText;
    private EditText otherEditText;

    /**
     * In order, these eight boxes (layout ids Checkbox1 to Checkbox8) select the eight lines
     * emailForm writes under "Additional Interest Nature".
     */
    private CheckBox addtlInt1;
    private CheckBox addtlInt2;
    private CheckBox addtlInt3;
    private CheckBox addtlInt4;
    private CheckBox addtlInt5;
    private CheckBox addtlInt6;
    private CheckBox addtlInt7;
    private CheckBox addtlInt8;

    /**
     * Layout ids Checkbox9 to Checkbox13, matching in order the five lines under "Policies to be
     * Shown".
     */
    private CheckBox polShown1;
    private CheckBox polShown2;
    private CheckBox polShown3;
    private CheckBox polShown4;
    private CheckBox polShown5;

    private EditText descEditText;
    private EditText specialEditText;

    /**
     * conMeth1 is bound to the phone contact checkbox and conMeth2 to the email one; emailForm
     * prints them as "Phone" and "E-mail".
     */
    private CheckBox conMeth1;
    private CheckBox conMeth2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or every lookup returns
        // null and the later setText calls fail.
        setContentView(R.layout.activity_certificate_request);

        // look up the form views
        policyNameEditText = (EditText) findViewById(R.id.policyNameEditText);
        policyPhoneEditText = (EditText) findViewById(R.id.policyPhoneEditText);
        policyEmailEditText = (EditText) findViewById(R.id.policyEmailEditText);
        policyPolicyEditText = (EditText) findViewById(R.id.policyPolicyEditText);
        companyEditText = (EditText) findViewById(R.id.companyNameEditText);
        addEditText = (EditText) findViewById(R.id.addressEditText);
        cityEditText = (EditText) findViewById(R.id.cityEditText);
        stateEditText = (EditText) findViewById(R.id.stateEditText);
        zipEditText = (EditText) findViewById(R.id.zipEditText);

        vehicleEditText = (EditText) findViewById(R.id.vehicleEditText);
        equipEditText = (EditText) findViewById(R.id.equipmentEditText);
        locEditText = (EditText) findViewById(R.id.locationEditText);
        jobEditText = (EditText) findViewById(R.id.jobEditText);
        otherEditText = (EditText) findViewById(R.id.otherEditText);

        descEditText = (EditText) findViewById(R.id.descriptionEditText);
        specialEditText = (EditText) findViewById(R.id.instructionsEditText);

        addtlInt1 = (CheckBox) findViewById(R.id.Checkbox1);
        addtlInt2 = (CheckBox) findViewById(R.id.Checkbox2);
        addtlInt3 = (CheckBox) findViewById(R.id.Checkbox3);
        addtlInt4 = (CheckBox) findViewById(R.id.Checkbox4);
        addtlInt5 = (CheckBox) findViewById(R.id.Checkbox5);
        addtlInt6 = (CheckBox) findViewById(R.id.Checkbox6);
        addtlInt7 = (CheckBox) findViewById(R.id.Checkbox7);
        addtlInt8 = (CheckBox) findViewById(R.id.Checkbox8);

        polShown1 = (CheckBox) findViewById(R.id.Checkbox9);
        polShown2 = (CheckBox) findViewById(R.id.Checkbox10);
        polShown3 = (CheckBox) findViewById(R.id.Checkbox11);
        polShown4 = (CheckBox) findViewById(R.id.Checkbox12);
        polShown5 = (CheckBox) findViewById(R.id.Checkbox13);

        conMeth1 = (CheckBox) findViewById(R.id.policyContactByPhoneCheckbox);
        conMeth2 = (CheckBox) findViewById(R.id.policyContactByEmailCheckbox);

        //reset the form fields
        resetForm(null);

        // Both buttons take their background and text color from the base class so they follow the
        // agency styling.
        Button b = (Button) findViewById(R.id.but1);
        b.setBackgroundDrawable(getButtonDrawable());
        b.setTextColor(textColor);

        Button c = (Button) findViewById(R.id.but2);
        c.setBackgroundDrawable(getButtonDrawable());
        c.setTextColor(textColor);

    }

    /**
     * The View argument is never read, so onCreate can pass null. The signature is the one Android
     * requires for a method named in a layout's onClick attribute.
     */
    public void resetForm(View v){

        // Contact fields are prefilled from the default shared preferences. A key that was never
        // saved yields an empty string, so on a fresh install those fields start blank. Every
        // other field and checkbox is cleared.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String userName = settings.getString("accountUserName", "");
        String userEmail = settings.getString("accountEmail", "");
        String userPhone = settings.getString("accountPhone", "");
        String userPolicyNo = settings.getString("accountPolicyNo", "");

        policyNameEditText.setText(userName);
        policyPhoneEditText.setText(userPhone);
        policyEmailEditText.setText(userEmail);
        policyPolicyEditText.setText(userPolicyNo);

        companyEditText.setText("");
        addEditText.setText("");
        cityEditText.setText("");
        stateEditText.setText("");
        zipEditText.setText("");

        vehicleEditText.setText("");
        equipEditText.setText("");
        locEditText.setText("");
        jobEditText.setText("");
        otherEditText.setText("");

        descEditText.setText("");
        specialEditText.setText("");

        addtlInt1.setChecked(false);
        addtlInt2.setChecked(false);
        addtlInt3.setChecked(false);
        addtlInt4.setChecked(false);
        addtlInt5.setChecked(false);
        addtlInt6.setChecked(false);
        addtlInt7.setChecked(false);
        addtlInt8.setChecked(false);

        polShown1.setChecked(false);
        polShown2.setChecked(false);
        polShown3.setChecked(false);
        polShown4.setChecked(false);
        polShown5.setChecked(false);

        conMeth1.setChecked(false);
        conMeth2.setChecked(false);
    }

    /**
     * Filters the branch array down to offices with a non-empty email1, then asks which one to use
     * only if there is a real choice.
     */
    public void promptForOfficeEmail(JSONArray ja) {

        final ArrayList<String> officeNameList = new ArrayList<String>();
        final ArrayList<String> officeEmailList = new ArrayList<String>();

        // A name is added only after both getString calls succeed, so the two lists stay the same
        // length and index i in each describes the same branch. A branch with no "name" or no
        // "email1" throws JSONException, is logged and skipped. Example: [{name A, email1 a@x},
        // {name B, email1 ""}, {name C, email1 c@x}] gives [A, C] and [a@x, c@x]; picking row 1
        // mails c@x.
        for(int i=0;i<ja.length();i++) {
            try {
                    JSONObject jo = ja.getJSONObject(i);
                    String officeEmail = jo.getString("email1");

                    if(officeEmail !=null && !officeEmail.isEmpty()) {
                        officeNameList.add(jo.getString("name"));
                        officeEmailList.add(officeEmail);
                    }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The picker is shown only when there are at least two mailable offices; with exactly one
        // there is nothing to choose, and with none nothing is sent.
        if(officeEmailList.size()>1) {
            // The dialog rows are the office names. The tapped row index `which` selects the
            // matching address from the parallel list. Cancel has no listener and just closes the
            // dialog without sending.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog
                .setItems(officeNameList.toArray(new CharSequence[officeNameList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String officeEmail = officeEmailList.get(which);
                        emailForm(officeEmail);
                    }
                })
                .setTitle("Select an Office")
                .setNegativeButton("Cancel", null);
            alertDialog.show();

        } else if(officeEmailList.size() == 1) {
            String officeEmail = officeEmailList.get(0);
            emailForm(officeEmail);
        }
    }

    /**
     * Nothing is sent unless the user presses OK on the agreement dialog. Cancel only dismisses
     * it.
     */
    public void submitForm(View v){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog
            .setTitle("Binding Agreement")
            .setMessage("I understand that coverage cannot be bound or altered, or a claim submitted, until the information has been confirmed by one of our representatives via phone or email.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // If the customization data has no "branches" array, getJSONArray throws;
                        // the exception is printed and no email is started.
                        JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
                        promptForOfficeEmail(agencyEmailArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }});
        alertDialog.show();
    }

    /**
     * With more than one branch, the choice goes to promptForOfficeEmail. With exactly one, its
     * email1 is used as is, without the empty check the prompt applies. With none,
     * getJSONObject(0) throws JSONException, which is logged, and no email is started.
     */
    public void checkForMultipleOffices(){
        try {
            JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
            if(agencyEmailArray.length() > 1) {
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
     * Every typed value passes through TextUtils.htmlEncode, so characters such as < or & show up
     * as text rather than being read as markup. The contact and certificate holder sections are
     * always written, even when their fields are empty, which leaves blank lines.
     */
    public void emailForm(String agencyEmail){

        StringBuilder bodyHTMLString = new StringBuilder(String.format("<html><head></head><body><h3>Contact Information</h3>%s<br>%s<br>%s<br>%s<br>",
                TextUtils.htmlEncode(policyNameEditText.getText().toString()),
                TextUtils.htmlEncode(policyPhoneEditText.getText().toString()),
                TextUtils.htmlEncode(policyEmailEditText.getText().toString()),
                TextUtils.htmlEncode(policyPolicyEditText.getText().toString())));
        bodyHTMLString.append(String.format("<h3>Additional Interest / Certificate Holder Information</h3>%s<br>%s<br>%s<br>%s<br>%s<br>",
                    TextUtils.htmlEncode(companyEditText.getText().toString()),
                    TextUtils.htmlEncode(addEditText.getText().toString()),
                    TextUtils.htmlEncode(cityEditText.getText().toString()),
                    TextUtils.htmlEncode(stateEditText.getText().toString()),
                    TextUtils.htmlEncode(zipEditText.getText().toString())));
        // Optional sections get a heading only when at least one of their boxes is checked. Each
        // checked box then adds its own fixed line, in box order.
        if(addtlInt1.isChecked() || addtlInt2.isChecked() || addtlInt3.isChecked() || addtlInt4.isChecked() || addtlInt5.isChecked() || addtlInt6.isChecked() || addtlInt7.isChecked() || addtlInt8.isChecked()) {
            bodyHTMLString.append("<h3>Additional Interest Nature</h3>");
            if(addtlInt1.isChecked()){bodyHTMLString.append("Addtl Insured<br>");}
            if(addtlInt2.isChecked()){bodyHTMLString.append("Addtl Insured Lessor & Loss Payee (Leases Equipment)<br>");}
            if(addtlInt3.isChecked()){bodyHTMLString.append("Addtl Insured & Loss Payee for Auto Policy<br>");}
            if(addtlInt4.isChecked()){bodyHTMLString.append("Addtl Insured & Mortgagee<br>");}
            if(addtlInt5.isChecked()){bodyHTMLString.append("Addtl Insured Manager / Lessor (CG 20 24) - Landlord<br>");}
            if(addtlInt6.isChecked()){bodyHTMLString.append("Owner, Lessee, Contractore\n(Form B, CG, 20 10)q<br>");}
            if(addtlInt7.isChecked()){bodyHTMLString.append("Addtl Insured Vendor<br>");}
            if(addtlInt8.isChecked()){bodyHTMLString.append("Loss Payee<br>");}
        }
        bodyHTMLString.append(String.format("<h3>Interest in Relation to</h3>%s<br>%s<br>%s<br>%s<br>%s<br>",
                    TextUtils.htmlEncode(vehicleEditText.getText().toString()),
                    TextUtils.htmlEncode(equipEditText.getText().toString()),
                    TextUtils.htmlEncode(locEditText.getText().toString()),
                    TextUtils.htmlEncode(jobEditText.getText().toString()),
                    TextUtils.htmlEncode(otherEditText.getText().toString())));

        if(polShown1.isChecked() || polShown2.isChecked() || polShown3.isChecked() || polShown4.isChecked() || polShown5.isChecked()) {
            bodyHTMLString.append("<h3>Policies to be Shown</h3>");
            if(polShown1.isChecked()){bodyHTMLString.append("General Liability<br>");}
            if(polShown2.isChecked()){bodyHTMLString.append("Automotive<br>");}
            if(polShown3.isChecked()){bodyHTMLString.append("Umbrella<br>");}
            if(polShown4.isChecked()){bodyHTMLString.append("Workers Compensation<br>");}
            if(polShown5.isChecked()){bodyHTMLString.append("Property<br>");}
        }
        // The description and special instructions sections appear only for non-empty text. The
        // length check reads the Editable directly, before any conversion to String.
        if(descEditText.getText().length() != 0) {
            bodyHTMLString.append("<h3>Description to Read</h3>");
            bodyHTMLString.append(TextUtils.htmlEncode(descEditText.getText().toString()));
        }
        if(specialEditText.getText().length() != 0) {
            bodyHTMLString.append("<h3>Special Instructions</h3>");
            bodyHTMLString.append(TextUtils.htmlEncode(specialEditText.getText().toString()));
        }
        if(conMeth1.isChecked() || conMeth2.isChecked()){
            bodyHTMLString.append("<h3>Contact Method</h3>");
            if(conMeth1.isChecked()){bodyHTMLString.append("Phone<br>");}
            if(conMeth2.isChecked()){bodyHTMLString.append("E-mail<br>");}
        }
        bodyHTMLString.append("</body></html>");


        // ACTION_SENDTO with a mailto URI limits the candidate apps to those that handle mailto
        // addresses, with the chosen office address as the recipient.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + agencyEmail));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Certificate Request");
        // Html.fromHtml turns the markup into styled text, so the mail app receives formatted
        // content rather than raw tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyHTMLString.toString()));

        // createChooser asks the user to pick an app each time instead of using a saved default.
        startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

}
