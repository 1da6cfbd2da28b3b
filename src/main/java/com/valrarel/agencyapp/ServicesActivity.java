/*
 * Hub screen for roadside services. On each resume it reads the saved repair shop and roadside
 * assistance names from the ServiceCompanies preferences that ServiceCompanyEditorActivity writes,
 * then shows either a contact label or an add prompt for each. The two add actions open that
 * editor with an activityTitle that becomes its preference key prefix. findService maps a tapped
 * view's tag to a Places query fragment and opens ServiceMapActivity, but only after finding a
 * connected network.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

public class ServicesActivity extends CustomMenuActivity
{   
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
    }   
      
    @Override
    protected void onResume()
    { 
        super.onResume();
        
        SharedPreferences sharedPrefs = getSharedPreferences("ServiceCompanies", MODE_PRIVATE);
        
        // Each key is the editor's title plus "Name", so "Repair Shop" + "Name" gives "Repair
        // ShopName". These titles have to match the strings passed in addRepairShop and
        // addRoadsideAssistance, or the saved names are never found.
        String repairShopName = sharedPrefs.getString("Repair ShopName", "");
        String roadSideAssistanceName = sharedPrefs.getString("Roadside AssistanceName", "");       

        TextView servicesRepairShopTextView = (TextView)findViewById(R.id.servicesRepairShopTextView);
        TextView servicesRoadsideAssistanceTextView = (TextView)findViewById(R.id.servicesRoadsideAssistanceTextView);
        
        ImageView servicesRepairShopImageView = (ImageView)findViewById(R.id.servicesRepairShopImageView);
        ImageView servicesRoadsideAssistanceImageView = (ImageView)findViewById(R.id.servicesRoadsideAssistanceImageView);
         
        // An empty or missing name means nothing is saved, so the row offers to add one with the
        // plus icon instead of the contact icon. Doing this in onResume refreshes the rows when
        // the editor returns.
        if(!repairShopName.equals(""))
        {
            servicesRepairShopTextView.setText("Contact " + repairShopName);
            servicesRepairShopImageView.setImageResource(R.drawable.contact_tab);
        }
        else
        {
            servicesRepairShopTextView.setText("Add Your Repair Shop");
            servicesRepairShopImageView.setImageResource(R.drawable.plus_icon);
        }
        
        if(!roadSideAssistanceName.equals(""))
        {
            servicesRoadsideAssistanceTextView.setText("Contact " + roadSideAssistanceName);
            servicesRoadsideAssistanceImageView.setImageResource(R.drawable.contact_tab);
        }    
        else
        {
            servicesRoadsideAssistanceTextView.setText("Add Your Roadside Assistance");
            servicesRoadsideAssistanceImageView.setImageResource(R.drawable.plus_icon);
        } 
        
        // Re-applied on each resume; the drawables come from the base activity.
        customizeColors();        
    }
    
    public void customizeColors()
    {
        TableRow top1 = (TableRow)findViewById(R.id.top1);
        top1.setBackgroundDrawable(getTopDrawable());  
        
        TableRow top2 = (TableRow)findViewById(R.id.top2);
        top2.setBackgroundDrawable(getTopDrawable());   
        
        TableRow mid1 = (TableRow)findViewById(R.id.mid1);
        mid1.setBackgroundDrawable(getMiddleDrawable());   
        
        TableRow mid2 = (TableRow)findViewById(R.id.mid2);
        mid2.setBackgroundDrawable(getMiddleDrawable());  
        
        TableRow mid3 = (TableRow)findViewById(R.id.mid3);
        mid3.setBackgroundDrawable(getMiddleDrawable()); 
        
        TableRow bot1 = (TableRow)findViewById(R.id.bot1);
        bot1.setBackgroundDrawable(getBottomDrawable()); 
        
        TableRow bot2 = (TableRow)findViewById(R.id.bot2);
        bot2.setBackgroundDrawable(getBottomDrawable());          
    }
    
    public void startAssistanceActivityActivity(View v)
    {       
        Intent intent = new Intent(this, AssistanceActivity.class);    
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }    
    
    public void addRoadsideAssistance(View v)
    {       
        Intent intent = new Intent(this, ServiceCompanyEditorActivity.class);    
        // This title becomes the editor's key prefix, so it has to stay "Roadside Assistance" to
        // match the key read in onResume.
        intent.putExtra("activityTitle","Roadside Assistance");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);    
    }    
    
    public void addRepairShop(View v)
    {       
        Intent intent = new Intent(this, ServiceCompanyEditorActivity.class);    
        intent.putExtra("activityTitle","Repair Shop");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);    
    }    
    
    public void loadServicesMap(String serviceString, String activityTitle)
    {      
        Intent intent = new Intent(this, ServiceMapActivity.class);
        // serviceString is a raw query fragment appended to the nearby-search URL; activityTitle
        // becomes the map screen's title.
        intent.putExtra("serviceString", serviceString);
        intent.putExtra("activityTitle", activityTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
    
    public void findService(View v)
    {
        if(isNetworkOnline())
        {   
            // Each tag picks one search: "tow", "glass" and "taxi" use a keyword, while "gas" and
            // "hotel" use a place type. The checks are independent, and a tag that matches none of
            // them does nothing.
            if(v.getTag().equals("tow"))          
            loadServicesMap("keyword=wrecker", "Towing Services");
            
            if(v.getTag().equals("gas"))
            loadServicesMap("types=gas_station", "Gas Stations");
            
            if(v.getTag().equals("glass"))
            loadServicesMap("keyword=glass+repair", "Glass Repair");
            
            if(v.getTag().equals("hotel"))
            loadServicesMap("types=lodging", "Local Hotels");
            
            if(v.getTag().equals("taxi"))
            loadServicesMap("keyword=taxi", "Taxi Services");
        }
        else
        {
            // The OK button has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(this).setTitle("Network not available").setNeutralButton("OK", null).show();
        }
    }    
    
    /**
     * Checks the mobile and Wi-Fi networks for the CONNECTED state. Any exception
     * counts as offline.
     */
    public boolean isNetworkOnline()
    {
        boolean status = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first and Wi-Fi only when mobile is not connected; no other
            // network type counts.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                status = true;
            }
            else
            {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                
                if(netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                {
                    status = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return status;
    }
}
