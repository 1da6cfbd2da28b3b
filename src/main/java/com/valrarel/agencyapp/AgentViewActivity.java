/*
 * Shows the currently chosen agent and branch, and lets the user call, email or switch agents.
 * Both records are JSON strings read from the "agencyAppPreferences" store under "agentJSON" and
 * "branchJSON". They are parsed again on every resume, so the screen shows whatever was stored
 * last, for example after returning from the agent list. The view-click handlers then read the
 * parsed agentJSON field. Email is reached only through the disclaimer dialog.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentViewActivity extends CustomMenuActivity 
{
	public Button callAgentButton;
	public ImageView agentPhotoView;
	public TextView agentNameView;
	public TextView branchInfo;
	public Button emailAgentButton;
	public JSONObject agentJSON;
	public JSONObject branchJSON;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_view);
		
		// These lookups must follow setContentView, since findViewById searches the layout that
		// call inflated.
		callAgentButton = (Button)findViewById(R.id.callAgentButton);
		agentPhotoView = (ImageView)findViewById(R.id.agentPhotoView);
		agentNameView   = (TextView)findViewById(R.id.agentNameView);
		branchInfo = (TextView)findViewById(R.id.branchInfo);
		emailAgentButton = (Button)findViewById(R.id.emailAgentButton);
		agentJSON = null;
		
		// Each button and the branch panel take the inherited button drawable and text color, so
		// this screen matches the app's customization.
		emailAgentButton.setBackgroundDrawable(getButtonDrawable());
		emailAgentButton.setTextColor(textColor);
		
		callAgentButton.setBackgroundDrawable(getButtonDrawable());
		callAgentButton.setTextColor(textColor);

		branchInfo.setBackgroundDrawable(getButtonDrawable());
		branchInfo.setTextColor(textColor);

		((Button)findViewById(R.id.switchAgentButton)).setBackgroundDrawable(getButtonDrawable());
		((Button)findViewById(R.id.switchAgentButton)).setTextColor(textColor);

	}
	
	public void onResume()
	{
		super.onResume();
		try
		{
			// If either key is absent or holds invalid JSON, parsing throws before any setText
			// runs. Every view then keeps its layout text, because both parses come before the
			// first update.
			agentJSON = new JSONObject(getSharedPreferences("agencyAppPreferences", Context.MODE_PRIVATE).getString("agentJSON", ""));
			branchJSON = new JSONObject(getSharedPreferences("agencyAppPreferences", Context.MODE_PRIVATE).getString("branchJSON", ""));
			agentNameView.setText(agentJSON.getString("name"));
			callAgentButton.setText(agentJSON.getString("phone"));
			// The extension is appended only when it is present and non-empty. For example, phone
			// "555-0100" with extension "12" shows "555-0100 Ext. 12".
			if(agentJSON.has("extension") && agentJSON.getString("extension").length() > 0)
			{
				callAgentButton.setText(agentJSON.getString("phone") + " Ext. " +
						agentJSON.getString("extension"));
			}
			emailAgentButton.setText(agentJSON.getString("email"));
			String agentPhotoString = agentJSON.getString("image");
			imageLoader.DisplayImage(agentPhotoString, agentPhotoView, R.drawable.profile,300);
			
			// has() is true even for an empty address2, which then produces a blank line between
			// address1 and the city line.
			if(branchJSON.has("address2"))
			{
				String address2 = branchJSON.getString("address2");
				branchInfo.setText(branchJSON.getString("name") + "\n" + 
									branchJSON.getString("address1") + "\n" + 
									address2 + "\n" +
									branchJSON.getString("city") + ", " + 
									branchJSON.getString("state") + " " + 
									branchJSON.getString("zip"));
			}
			else
			{
				branchInfo.setText(branchJSON.getString("name") + "\n" + 
						branchJSON.getString("address1") + "\n" + 
						branchJSON.getString("city") + ", " + 
						branchJSON.getString("state") + " " + 
						branchJSON.getString("zip"));
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The user must accept this dialog before an email can start. Cancel has a null listener, so
	 * it only dismisses the dialog, and only OK calls emailAgent.
	 */
	public void disclaimer(View v)
	{
		new AlertDialog.Builder(this)
	    .setTitle("Binding Agreement")
	    .setMessage("I understand that coverage cannot be bound or altered, or a claim submitted, until the information has been confirmed by one of our representatives via phone or email.")
	    .setNegativeButton("Cancel", null)
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            // continue with email
				emailAgent();
	        }
	     })
	     .show();
	}
	public void callAgent(View v)
	{
		String dialString = null;
		try
		{
			// With an extension, the dial string becomes "tel: 555-0100;12", using the ';'
			// separator that dialers read as a wait before the extension digits.
			dialString = "tel: " + agentJSON.getString("phone");
			if(agentJSON.optString("extension").length() > 0)
				dialString = "tel: " + agentJSON.getString("phone") + ";" + agentJSON.getString("extension");

			// If the agent record has no phone, the lookup above throws and no dialer opens.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(dialString));
			startActivity(callIntent);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The mailto URI goes into ACTION_SENDTO and is wrapped in a chooser, so the user picks which
	 * mail app handles it.
	 */
	public void emailAgent()
	{
		String emailAddy = "";
		String uriText = "";
		try
		{
			emailAddy = agentJSON.getString("email");
			uriText = "mailto:" + emailAddy;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		Uri uri = Uri.parse(uriText);

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(uri);
		startActivity(Intent.createChooser(sendIntent, "Send email"));
	}
	
	
	public void switchAgent(View v)
	{	
		Intent intent = new Intent(this, AgentListActivity.class);
		// REORDER_TO_FRONT brings an existing agent list instance forward instead of stacking a
		// new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	
}
