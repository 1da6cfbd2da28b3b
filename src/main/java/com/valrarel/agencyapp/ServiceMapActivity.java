/*
 * Shows a map centered on the device's location and fills it with nearby places of one kind,
 * fetched from the Google Places nearby search. Each camera change starts a DownloadPlacesTask. In
 * it, getServices runs off the main thread and stores the parsed "results" array in a field, then
 * onPostExecute calls addMapMarkers on the main thread to read it. Each marker is mapped to its
 * place reference in referenceMarker. Tapping a marker's info window opens
 * ServicesCompanyDetailsActivity with that reference and the API key. The query fragment arrives
 * as the serviceString extra, read in onResume.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMapActivity extends CustomMenuActivity
{    
    /**
     * Null when the map fragment has no map. Each use is either guarded or runs only from
     * listeners that were registered on a non-null map.
     */
    private GoogleMap mMap;
    private LocationManager locationManager;
    private LocationListener locationListener; 
    /**
     * Latest Places "results" array. getServices writes it on the background thread and
     * addMapMarkers reads it on the main thread; it is null after a failed download or parse.
     */
    private JSONArray results;
    
    /**
     * Maps each placed marker to its Places reference string so the info-window click can look it
     * up. Entries are only added, and onResume uses its emptiness to tell whether any search has
     * placed markers yet.
     */
    private HashMap<Marker, String> referenceMarker;
    
    /**
     * Sent with each nearby search and passed on to the details screen, which sends it with its
     * own request.
     */
    private static final String googleAPIKey = "YOUR_GOOGLE_API_KEY";
    
    /**
     * Query fragment inserted as-is into the search URL, such as "types=gas_station" or
     * "keyword=taxi" from ServicesActivity.
     */
    public String serviceString;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_map);
        
        setUpMapIfNeeded();
        
        
        referenceMarker = new HashMap<Marker, String>();
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);   
        
        // One-shot listener: the first fix recenters the camera and then unregisters itself, so
        // later fixes don't pull the map back while the user pans.
        locationListener = new LocationListener() 
        {
            public void onLocationChanged(Location location) 
            {
                double geoLatitude = location.getLatitude();
                double geoLongitude = location.getLongitude();
                
                LatLng homeLatLng = new LatLng(geoLatitude, geoLongitude);     
                
                CameraUpdate update = CameraUpdateFactory.newLatLng(homeLatLng);
                
                if (mMap != null) mMap.moveCamera(update);
                
                locationManager.removeUpdates(locationListener);               
            }      
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {} 
        };
        
        // Fires on every camera change, including the moves made by the location code, so each pan
        // starts another download. Markers from earlier searches are not removed, so the map keeps
        // adding them. Without a map there is nothing to search around.
        if (mMap != null) mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition position) 
            {                
                new DownloadPlacesTask().execute(position.target);
            }            
        });
    }    
    
    @Override
    public void onResume()
    {
        super.onResume();     
        
        Bundle extras = getIntent().getExtras();        

        if(extras != null)
        {            
            serviceString = extras.getString("serviceString");
            this.setTitle(extras.getString("activityTitle"));
        }      
        
        // Registered again on every resume because onPause removes it. The arguments are a minimum
        // of 5 ms and 5 m between updates, though the listener stops after its first update.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 5, locationListener);
        
        // The last network fix gives an immediate center without waiting for GPS. It is applied
        // only while referenceMarker is empty, so this path does not move the camera once a search
        // has placed markers.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if(location != null && referenceMarker.isEmpty() && mMap != null)
        {
            double geoLatitude = location.getLatitude();
            double geoLongitude = location.getLongitude();
            
            LatLng homeLatLng = new LatLng(geoLatitude, geoLongitude);     
            
            CameraUpdate update = CameraUpdateFactory.newLatLng(homeLatLng);
            
            mMap.moveCamera(update);
        }    
    }
    
    @Override 
    public void onPause()
    {
        // Stops location updates while the screen is not in front; onResume registers them again.
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }     
    
    private void addMapMarkers()
    {
        // Does nothing when the last download or parse failed or found no places.
        if(results != null)
        if(results.length() > 0)
        {
            try 
            { 
                for(int i = 0; i < results.length(); i ++)
                { 
                    // Each place is parsed in its own try, so an entry with a missing or malformed
                    // field is skipped while the rest are still added. Coordinates come from
                    // geometry.location.lat and lng, read as strings and parsed as floats, and the
                    // marker title is the place's name.
                    try
                    {
                        Marker myMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lat")), Float.parseFloat(results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lng")))).title(results.getJSONObject(i).getString("name")));                    
                        
                        referenceMarker.put(myMarker, results.getJSONObject(i).getString("reference"));
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    } 
                } 
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }        
    }
    
    private void setUpMapIfNeeded() 
    {
        // getMap() can return null, for example when the map is not available; the screen then
        // moves no camera and starts no search.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        
        if (mMap != null)
        {
            mMap.setMyLocationEnabled(true);     
            
            GoogleMap.OnInfoWindowClickListener onInfoWindowClick = new GoogleMap.OnInfoWindowClickListener(){
                @Override
                public void onInfoWindowClick(final Marker marker)
                {
                    String reference = referenceMarker.get(marker);
                    
                    Intent intent = new Intent(ServiceMapActivity.this, ServicesCompanyDetailsActivity.class);
                    intent.putExtra("reference", reference);    
                    intent.putExtra("key", googleAPIKey);    
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            };            

            mMap.setOnInfoWindowClickListener(onInfoWindowClick);
        }
    }
    
    /**
     * The Boolean result is always true and unused. onPostExecute runs on the main thread, where
     * the Maps API requires markers to be added.
     */
    private class DownloadPlacesTask extends AsyncTask<LatLng, Void, Boolean> 
    {
        @Override
        protected Boolean doInBackground(LatLng... targets) 
        {
            // Only the first target is used; the camera listener passes exactly one.
            getServices(targets[0].latitude, targets[0].longitude);
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) 
        {
            addMapMarkers();
        }        
    }    
    
    public void getServices(double geoLatitude, double geoLongitude)
    {
        // Cleared first so that a failed download or parse leaves null rather than the previous
        // search's places, which addMapMarkers would otherwise add again.
        results = null;
        
        // Locale.US keeps a decimal point in the formatted coordinates whatever the device locale.
        // The string passes through mapsUrl before use.
        String urlString = mapsUrl(String.format(Locale.US, "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%f,%f7&rankby=distance&%s&sensor=false&key=%s", geoLatitude, geoLongitude, serviceString, googleAPIKey));       
        
        InputStream is = null;
        try 
        {
            is = downloadUrl(urlString);
        } catch (IOException e)
        {            
            e.printStackTrace();
            return; // nothing was downloaded, so results stays null
        }
        
        String jsonString = getStringFromInputStream(is);
        
        try
        {
            JSONObject obj = new JSONObject(jsonString);
            results = obj.getJSONArray("results");     
        }
        catch(Exception e)
        {
            // A body that is not JSON, or that lacks "results", leaves results null, so no markers
            // are added.
            dLog("PCS", e.getLocalizedMessage());      
        }    
    }
    
    private InputStream downloadUrl(String urlString) throws IOException 
    {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Read timeout is 10 s and connect timeout is 15 s. getInputStream throws IOException on a
        // connection failure or an HTTP error status, and getServices catches it. The stream is
        // returned to the caller still open.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }    
}
