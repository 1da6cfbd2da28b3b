/*
 * Shows one insurance company, chosen on the list screen, with buttons to dial its claims and
 * bill-pay numbers or open its claims and bill-pay pages. The company record is read as JSON from
 * the "billPayJSON" preference on each resume. Every handler then pulls its own key from that
 * parsed companyJSON.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BillPayViewActivity extends CustomMenuActivity 
{

	public TextView nameLabel;
	public JSONObject companyJSON;
	public Button claimsLink;
	public Button billPayLink;
	public Button claimsPhone;
	public Button billPayPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_pay_view);
		
		claimsLink = (Button)findViewById(R.id.claimsLink);
		billPayLink = (Button)findViewById(R.id.billPayLink);
		claimsPhone = (Button)findViewById(R.id.claimsPhone);
		billPayPhone = (Button)findViewById(R.id.billPayPhone);
		nameLabel = (TextView)findViewById(R.id.billPayName);
		companyJSON = null;
		

		claimsLink.setBackgroundDrawable(getButtonDrawable());
		claimsLink.setTextColor(textColor);

		billPayLink.setBackgroundDrawable(getButtonDrawable());
		billPayLink.setTextColor(textColor);

		claimsPhone.setBackgroundDrawable(getButtonDrawable());
		claimsPhone.setTextColor(textColor);

		billPayPhone.setBackgroundDrawable(getButtonDrawable());
		billPayPhone.setTextColor(textColor);

	       
		
	}
	protected void onResume() 
	{
		super.onResume();
		try
		{
			// If the stored string is absent or invalid, parsing throws. companyJSON then keeps
			// its earlier value (null on first display) and the name label is left unchanged.
			companyJSON = new JSONObject(getSharedPreferences("agencyAppPreferences", Context.MODE_PRIVATE).getString("billPayJSON", ""));
			nameLabel.setText(companyJSON.getString("name"));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	public void claimsPhone(View v)
	{
		String dialString = null;
		try
		{
			// A missing claims phone throws before the dialer is started, so nothing opens.
			dialString = "tel: " + companyJSON.getString("claimsPhone");
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(dialString));
			startActivity(callIntent);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void billPayPhone(View v)
	{
		String dialString = null;
		try
		{
			// This works like claimsPhone: a missing "billPayPhone" key throws, and no dialer
			// opens.
			dialString = "tel: " + companyJSON.getString("billPayPhone");
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(dialString));
			startActivity(callIntent);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void claimsLink(View v)
	{
		try
		{
			// The page opens in the app's WebViewActivity, not an outside browser, with the URL
			// and a screen title passed as the "urlString" and "title" extras.
			String urlString = companyJSON.getString("claimsLink");
			dLog("PCS", "urlString = " + urlString);
			Intent billPayIntent = new Intent(this, WebViewActivity.class);
			billPayIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			billPayIntent.putExtra("urlString", urlString);
			billPayIntent.putExtra("title", "Claims");
			startActivity(billPayIntent);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void billPayLink(View v)
	{
		try
		{
			// This uses the same extras as claimsLink, but with the "billPayLink" URL and the
			// title "Bill Pay".
			String urlString = companyJSON.getString("billPayLink");
			dLog("PCS", "urlString = " + urlString);
			Intent billPayIntent = new Intent(this, WebViewActivity.class);
			billPayIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			billPayIntent.putExtra("urlString", urlString);
			billPayIntent.putExtra("title", "Bill Pay");
			startActivity(billPayIntent);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
}
