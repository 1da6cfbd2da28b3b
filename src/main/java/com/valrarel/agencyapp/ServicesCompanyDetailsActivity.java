/*
 * Shows one place's name, address and international phone number from the Google Places details
 * service, and lets the user get directions to it or dial it. onResume builds the details URL from
 * the reference and key extras sent by ServiceMapActivity and starts a DownloadURLTask. That task
 * fetches the body in the background and parses it on the main thread into resultsObject.
 * mapLocation and callLocation read that shared field and do nothing while it is null.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesCompanyDetailsActivity extends CustomMenuActivity
{
    /**
     * The "result" object of the details response. It is null before the first parse and whenever
     * the body does not parse.
     */
    private JSONObject resultsObject;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_company_details);
        
        Button addressButton = (Button) findViewById(R.id.addressButton);
        addressButton.setBackgroundDrawable(getButtonDrawable());
        addressButton.setTextColor(textColor);
        
        Button phoneButton = (Button) findViewById(R.id.phoneButton);
        phoneButton.setBackgroundDrawable(getButtonDrawable());
        phoneButton.setTextColor(textColor);
    }   
    
    @Override
    public void onResume()
    {
        super.onResume();     
        
        Bundle extras = getIntent().getExtras();        

        if(extras != null)
        {            
            // Runs on every resume, so coming back from the dialer or a map app fetches the
            // details again.
            String urlString = mapsUrl(String.format(Locale.US, "https://maps.googleapis.com/maps/api/place/details/json?reference=%s&sensor=true&key=%s", extras.getString("reference"), extras.getString("key")));
            
            new DownloadURLTask().execute(urlString);
        }   
    }    
    
    private InputStream downloadUrl(String urlString) throws IOException 
    {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    } 
    
    private class DownloadURLTask extends AsyncTask<String, Void, String> 
    {
        @Override
        protected String doInBackground(String... urls) 
        {
            InputStream is = null;

            try 
            {
                is = downloadUrl(urls[0]);
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                return null; // nothing was downloaded; onPostExecute leaves the screen as it is
            }      
            
            // A bad body fails at the JSONObject parse, which the catch below only logs.
            String jsonString = getStringFromInputStream(is);
            return jsonString;
        }
        
        @Override
        protected void onPostExecute(String jsonString) 
        {
            // Cleared first; if the body does not parse as JSON, it stays null and the two buttons
            // do nothing.
            resultsObject = null;
            
            try
            {
                resultsObject = new JSONObject(jsonString);                
                // The details response nests the place under "result".
                resultsObject = resultsObject.getJSONObject("result");
                
                
                // Views are filled in order and any exception is only logged, so the views after a
                // missing field keep their previous text.
                TextView companyNameView = (TextView)findViewById(R.id.companyNameView);
                companyNameView.setText(resultsObject.getString("name"));
                
                Button addressButton = (Button)findViewById(R.id.addressButton);
                // Commas become line breaks, so "12 Main St, Springfield" shows on two lines.
                addressButton.setText(resultsObject.getString("vicinity").replace(",", "\n"));
                
                Button phoneButton = (Button)findViewById(R.id.phoneButton);
                phoneButton.setText(resultsObject.getString("international_phone_number"));
            }
            catch(Exception e)
            {
                dLog("PCS", e.getLocalizedMessage());      
            }
            
        }        
    }  
    
    
    public void mapLocation(View v)
    {      
        if (resultsObject == null) return;
        try
        {            
            // Builds a directions URL with the place as its destination. The coordinates pass
            // through Float, so "40.7128" and "-74.006" give daddr=40.7128,-74.006.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d" + "&daddr="  + Float.parseFloat(resultsObject.getJSONObject("geometry").getJSONObject("location").getString("lat")) + "," + Float.parseFloat(resultsObject.getJSONObject("geometry").getJSONObject("location").getString("lng"))));
            startActivity(intent);        
        }    
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }    
    } 
    
    public void callLocation(View v)
    {  
        if (resultsObject == null) return;
        try
        {
            // Uses the same international_phone_number shown on phoneButton. ACTION_DIAL fills in
            // the dialer without placing the call.
            String dial = "tel: " + resultsObject.getString("international_phone_number");
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dial)));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }  
}
