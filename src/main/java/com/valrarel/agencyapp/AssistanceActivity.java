/*
 * Centers a Google map on the user's location so they can find help nearby, and offers buttons to
 * open next steps or prefill an emergency dial. On each resume, a cached network fix moves the
 * camera at once while GPS updates are requested. The first GPS fix moves the camera again and
 * unregisters the listener. The listener is also removed on pause, so GPS does not run while the
 * screen is hidden.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class AssistanceActivity extends CustomMenuActivity {

	private GoogleMap mMap;
	private LocationManager locationManager;
    private LocationListener locationListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assistance);
		// The map fragment lives in the inflated layout, so this call must come after
		// setContentView.
		setUpMapIfNeeded();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The listener removes itself after its first fix, so the camera moves to one GPS position
		// per resume instead of following the user.
		locationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
		    	setMapLocationAndZoom(location);
		    	locationManager.removeUpdates(locationListener);
		    }

		    public void onStatusChanged(String provider, int status, Bundle extras) {}

		    public void onProviderEnabled(String provider) {}

		    public void onProviderDisabled(String provider) {}
		};
		
	      ((Button)findViewById(R.id.nextStepsButton)).setBackgroundDrawable(getButtonDrawable());
	      ((Button)findViewById(R.id.nextStepsButton)).setTextColor(textColor);
	}
	
	public void onResume()
	{
		super.onResume();
		// The arguments ask for updates at least 5 ms and 5 m apart. getLastKnownLocation returns
		// null when no network fix is cached; the map then waits for GPS.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 5, locationListener);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(location != null)
		{
			setMapLocationAndZoom(location);
		}
	}
	private void setMapLocationAndZoom(Location location)
	{
		double latitude = location.getLatitude(); 
		double longitude = location.getLongitude();
		LatLng latlong = new LatLng(latitude,longitude );
		CameraUpdate center = CameraUpdateFactory.newLatLng(latlong);
		// The camera first jumps to the position without animation, then animates to zoom level 13
		// at that point.
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
		
		mMap.moveCamera(center);
		mMap.animateCamera(zoom);
	}
	@Override
	public void onPause()
	{
		// Any failure during removal is ignored, so super.onPause is always reached.
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}
		
		super.onPause();
	}
   /**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void startNextStepsActivity(View v)
	{

		Intent intent = new Intent(this, NextStepsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	public void call911(View v)
	{
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to press
		// call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: 911"));
		startActivity(callIntent);
	}
	
	private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
	    if (mMap == null) {
	        // Try to obtain the map from the SupportMapFragment.
	    	SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
	        // getMap can return null when the map is not yet available, and in that case the
	        // my-location layer is left off.
	        mMap = mapFragment.getMap();
	        // Check if we were successful in obtaining the map.
	        if (mMap != null) {
	        	mMap.setMyLocationEnabled(true);

	        }
	    }
	}
	
}
