/*
 * Edits and stores the name, phone and email of one service company, and lets the user dial or
 * email it. The intent's activityTitle becomes the window title and also the key prefix in the
 * ServiceCompanies preferences, so "Repair Shop" stores under "Repair ShopName", "Repair
 * ShopPhone" and "Repair ShopEmail". onResume loads the three values into both the display
 * TextViews and the EditTexts. toggleEdit swaps which set is visible and copies text across, and
 * onPause writes the EditTexts back. The dial and email actions read the display TextViews and act
 * only while not editing.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

public class ServiceCompanyEditorActivity extends CustomMenuActivity
{
    /**
     * Label whose text toggleEdit switches between "Edit Information" while viewing and "Done"
     * while editing.
     */
    public TextView serviceCompanyEditTextView;
    public EditText serviceCompanyPhoneEditText;
    public TextView serviceCompanyPhoneTextView;
    
    public EditText serviceCompanyNameEditText;
    public TextView serviceCompanyNameTextView;  
    
    public EditText serviceCompanyEmailEditText;
    public TextView serviceCompanyEmailTextView;  
    
    /**
     * True while the EditTexts are shown. It is set to false in onCreate before any toggle,
     * because toggleEdit unboxes it and would throw on null.
     */
    public Boolean editing;

    /**
     * Phone and email rows, whose background toggleEdit swaps between white_button while editing
     * and white_button_selector while viewing.
     */
    public TableRow serviceCompanyPhoneTableRow;
    public TableRow serviceCompanyEmailTableRow;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_company_editor);
        
        serviceCompanyEditTextView = (TextView) findViewById(R.id.serviceCompanyEditTextView);
        
        serviceCompanyPhoneEditText = (EditText)findViewById(R.id.serviceCompanyPhoneEditText);
        serviceCompanyPhoneTextView = (TextView) findViewById(R.id.serviceCompanyPhoneTextView);
        
        serviceCompanyNameEditText = (EditText)findViewById(R.id.serviceCompanyNameEditText);
        serviceCompanyNameTextView = (TextView) findViewById(R.id.serviceCompanyNameTextView);
        
        serviceCompanyEmailEditText = (EditText)findViewById(R.id.serviceCompanyEmailEditText);
        serviceCompanyEmailTextView = (TextView) findViewById(R.id.serviceCompanyEmailTextView);
        
        
        serviceCompanyPhoneTableRow = (TableRow) findViewById(R.id.serviceCompanyPhoneTableRow);
        serviceCompanyEmailTableRow = (TableRow) findViewById(R.id.serviceCompanyEmailTableRow);  
        
        serviceCompanyEditTextView.setText("Edit Information");
        
        editing = false;
        
        
        TableRow but1 = (TableRow) findViewById(R.id.but1);      
        but1.setBackgroundDrawable(getButtonDrawable());       
        serviceCompanyEditTextView.setTextColor(textColor);        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();  
        
        // Values are reloaded on every resume, not only at creation, so returning from the dialer
        // or an email app shows what onPause has just saved.
        Bundle extras = getIntent().getExtras(); 
        
        if(extras != null)
        {
            this.setTitle(extras.getString("activityTitle"));               
            
            SharedPreferences sharedPrefs = getSharedPreferences("ServiceCompanies", MODE_PRIVATE);
            
            // Missing keys read as empty strings. The same getTitle() prefix is used by onPause,
            // so the load and the save always address the same three keys.
            serviceCompanyNameTextView.setText(sharedPrefs.getString(getTitle()+"Name", ""));
            serviceCompanyPhoneTextView.setText(sharedPrefs.getString(getTitle()+"Phone", ""));
            serviceCompanyEmailTextView.setText(sharedPrefs.getString(getTitle()+"Email", ""));
            
            serviceCompanyNameEditText.setText(sharedPrefs.getString(getTitle()+"Name", ""));
            serviceCompanyPhoneEditText.setText(sharedPrefs.getString(getTitle()+"Phone", ""));
            serviceCompanyEmailEditText.setText(sharedPrefs.getString(getTitle()+"Email", ""));       
        }
    }    
    
    @Override 
    public void onPause()
    {  
        SharedPreferences shPref = getSharedPreferences("ServiceCompanies",MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();           

        // Saves from the EditTexts, not the TextViews. Outside edit mode the two sets hold the
        // same text, and during edit mode the EditTexts hold the unfinished changes, so leaving
        // mid-edit still keeps them.
        editor.putString(getTitle()+"Name", serviceCompanyNameEditText.getText().toString());
        editor.putString(getTitle()+"Phone", serviceCompanyPhoneEditText.getText().toString());
        editor.putString(getTitle()+"Email", serviceCompanyEmailEditText.getText().toString());
        
        // commit() writes before returning, so when ServicesActivity resumes and reads "Repair
        // ShopName" or "Roadside AssistanceName", it already sees the new name.
        editor.commit(); 
        super.onPause();
    }  
    
    public void toggleEdit(View v)
    {
        // Each call flips the mode. The branches below show one set of views and hide the other,
        // using INVISIBLE so the hidden set keeps its layout space.
        editing = !editing;    
        
        if(editing)
        {
            serviceCompanyEditTextView.setText("Done");
            
            serviceCompanyPhoneTextView.setVisibility(View.INVISIBLE);
            
            serviceCompanyNameTextView.setVisibility(View.INVISIBLE);
            serviceCompanyEmailTextView.setVisibility(View.INVISIBLE);           
            
            // Seeds the editors from the displayed values before they become visible.
            serviceCompanyPhoneEditText.setText(serviceCompanyPhoneTextView.getText());
            serviceCompanyNameEditText.setText(serviceCompanyNameTextView.getText());
            serviceCompanyEmailEditText.setText(serviceCompanyEmailTextView.getText());
            
            serviceCompanyPhoneEditText.setVisibility(View.VISIBLE);
            serviceCompanyNameEditText.setVisibility(View.VISIBLE);
            serviceCompanyEmailEditText.setVisibility(View.VISIBLE);
            
            serviceCompanyPhoneTableRow.setBackgroundResource(R.drawable.white_button);
            serviceCompanyEmailTableRow.setBackgroundResource(R.drawable.white_button);
        }
        else
        {
            serviceCompanyEditTextView.setText("Edit Information");
            
            serviceCompanyPhoneEditText.setVisibility(View.INVISIBLE);
            serviceCompanyNameEditText.setVisibility(View.INVISIBLE);
            serviceCompanyEmailEditText.setVisibility(View.INVISIBLE);          
            
            serviceCompanyPhoneTextView.setVisibility(View.VISIBLE);
            serviceCompanyNameTextView.setVisibility(View.VISIBLE);
            serviceCompanyEmailTextView.setVisibility(View.VISIBLE);           
            
            // Leaving edit mode copies the edited text to the display views, which
            // callServiceCompany and emailServiceCompany read.
            serviceCompanyPhoneTextView.setText(serviceCompanyPhoneEditText.getText());
            serviceCompanyNameTextView.setText(serviceCompanyNameEditText.getText());
            serviceCompanyEmailTextView.setText(serviceCompanyEmailEditText.getText());
            
            serviceCompanyPhoneTableRow.setBackgroundResource(R.drawable.white_button_selector);
            serviceCompanyEmailTableRow.setBackgroundResource(R.drawable.white_button_selector);   
        }
    }      
    
    public void callServiceCompany(View v)
    {
        String phoneNumberString = serviceCompanyPhoneTextView.getText().toString();
        
        // Nothing happens while editing or when no number is saved. ACTION_DIAL only opens the
        // dialer with the number filled in; it does not place the call.
        if(!editing && !phoneNumberString.isEmpty())
        {                    
            String dial = "tel: " + phoneNumberString;
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dial)));
        }       
    }  
    
    public void emailServiceCompany(View v)
    {
        String emailString = serviceCompanyEmailTextView.getText().toString();
        
        // Skipped while editing or when the address is empty. A mailto: URI with ACTION_SENDTO
        // offers only apps that handle that scheme, inside a chooser titled "Send email".
        if(!editing && !emailString.isEmpty())
        {
            String uriString = "mailto:" + emailString;
            Uri uri = Uri.parse(uriString);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);                
            startActivity(Intent.createChooser(sendIntent,"Send email"));
        }
    }  
}
