package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AccidentLocationActivity extends CustomMenuActivity {
	
	// Class Level Variables
	private String accident_id;
	private Cursor thisAccidentCursor;
 	private AccidentDatabaseHelper db;
 	
 	private LocationManager locationManager;
 	private LocationListener locationListener;
 	
 	public EditText streetEditText;
 	public EditText cityEditText;
 	public EditText stateEditText;
 	
 	public Double accidentLatitude;
 	public Double accidentLongitude;
 	
 	private Calendar dateAndTime =Calendar.getInstance();
	private DateFormat fmtDateAndTime=DateFormat.getDateTimeInstance();
	private TextView dateTextView;
 	
	private GoogleMap mMap;	
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			dLog("PCS", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accident_location);

        setUpMapIfNeeded();
 		
        dateTextView =(TextView)findViewById(R.id.dateTextView);
 		
  		// Assign Views by ID defined in the XML file
 		streetEditText	= (EditText) findViewById(R.id.streetEditText);
 		cityEditText	= (EditText) findViewById(R.id.cityEditText);
 		stateEditText	= (EditText) findViewById(R.id.stateEditText);
 			
 		// Initialize latitude and longitude to zero
 		accidentLatitude 	= 0.0;
 		accidentLongitude 	= 0.0;
 		
		// Setup the Location Manager to get the GPS location information
 		// ... but only when needed
 		db = new AccidentDatabaseHelper(getApplicationContext());
 		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

  		// Define an object to listen for address entry on the main screen
 		View.OnFocusChangeListener addressChangeListner = new View.OnFocusChangeListener(){

			public void onFocusChange(View v, boolean hasFocus) {
					dLog("PCS", "onFocusChange");
				if (!hasFocus) {
					// The lookup fires on every focus loss from any of the three fields, even when
					// the text has not changed.
					updateAddress(null);
				}
			}
 		};
 		
  		// Add the listener to each of the pertinant EditText views
 		streetEditText.setOnFocusChangeListener(addressChangeListner);
 		cityEditText.setOnFocusChangeListener(addressChangeListner);
 		stateEditText.setOnFocusChangeListener(addressChangeListner);
 		
 		// Define the listener for GPS location updates
 		locationListener = new LocationListener() {

			public void onLocationChanged(Location location) {
					dLog("PCS", "onLocationChanged");
				processLocation(location.getLatitude(), location.getLongitude());
				// Only the first GPS fix is used. Removing the listener here stops later fixes
				// from re-saving the row and starting another geocoding task.
				locationManager.removeUpdates(locationListener); 
				
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
 			
 		};
	}


 	@Override
	public void onResume() {
		super.onResume();
			dLog("PCS", "onResume");
		
		// Get the accident_id parameter that this page call is supposed to work with
		Bundle extras = getIntent().getExtras();
		// With no extras, accident_id stays null. The later updates then bind a null argument for
		// "_id = ?", which matches no row.
		if(extras !=null)
		{
			accident_id = extras.getString("accident_id");
			
			// Access the embedded SQLite database through the database helper class
	 		SQLiteDatabase accidentDB = db.getReadableDatabase();
	 		
	 		// Get all the latitude and longitude values for this accident
	 		// and change the screen to reflec the previous screen entry
	 		thisAccidentCursor = accidentDB.rawQuery("select streetAddress, city, state, timeStamp, latitude, longitude "
	 				+ "from accidents where _id = ?", new String[] { String.valueOf(accident_id) });
	 		
	 		// With no matching row, the fields keep whatever they held before, and latitude stays
	 		// at 0.0 from onCreate, which triggers the GPS path below.
	 		if(thisAccidentCursor.getCount() > 0)
	 		{
	 			thisAccidentCursor.moveToFirst();
	 			dateTextView.setText(thisAccidentCursor.getString(3));
	 			streetEditText.setText(thisAccidentCursor.getString(0));
	 			cityEditText.setText(thisAccidentCursor.getString(1));
	 			stateEditText.setText(thisAccidentCursor.getString(2));
	 			accidentLatitude = thisAccidentCursor.getDouble(4);
	 			accidentLongitude = thisAccidentCursor.getDouble(5);
	 			
	 		}
	 		thisAccidentCursor.close();
	 		db.close();
		}
		
		// If there is no latitude (or if it is zero) then get the current location
		if (accidentLatitude == 0.0)
		{
			dLog("PCS", "accidentLatitude == 0");
			updateGPSLocation(null); 
		}
		else
		{
			setMapLocationAndZoom(accidentLatitude, accidentLongitude);
			dLog("PCS", "stateEditText = '" + stateEditText.getText().toString() + "'");
			
			//If the state field is empty then process the location
			if(stateEditText.getText().toString().length() == 0)
			{
				processLocation(accidentLatitude, accidentLongitude);
			}
		}
 	}
 	
	public void updateAddress(View view) {
			dLog("PCS", "updateAddress");
		// Latitude 0.0 marks this Address as a name lookup for ReverseGeocodingTask.
		Address myAddress = new Address(null);
		myAddress.setLatitude(0.0);
		myAddress.setLongitude(0.0);
		myAddress.setAddressLine(0,streetEditText.getText().toString());
		myAddress.setLocality(cityEditText.getText().toString());
		myAddress.setAdminArea(stateEditText.getText().toString());
		
		new ReverseGeocodingTask(getApplicationContext()).execute(myAddress);
	}
	
	public void updateGPSLocation(View view) {
			dLog("PCS", "updateGPSLocation");
 		streetEditText.setText("");
 		cityEditText.setText("");
 		stateEditText.setText("");

		// GPS updates are requested with a minimum of 5 ms and 5 m between fixes. The last known
		// network fix is applied at once so the map does not wait for the first GPS fix. Both
		// paths call processLocation, which can run it twice.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 5, locationListener);
		Location currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(currentLocation != null)
		{
			processLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
		}
		
	}
	
	private void processLocation(final double latitude, final double longitude)
 	{
		dLog("PCS", "processLocation");
		
		setMapLocationAndZoom(latitude, longitude);
		
		ContentValues accidentUpdateValues = new ContentValues();
		accidentUpdateValues.put("latitude", latitude);
		accidentUpdateValues.put("longitude", longitude);
			
		// This update, and the tasks it starts, all write the row for the current accident_id.
		final String [] selectArgs = { accident_id };
		SQLiteDatabase accidentDB = db.getWritableDatabase();
		accidentDB.update("accidents", accidentUpdateValues,"_id = ?", selectArgs);
		db.close();

 	 	// The image is downloaded off the main thread. The map column is written only when
 	 	// decoding returns a bitmap, so a failed download keeps the previously stored image.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getPNG(latitude, longitude);
			}

			@Override
			protected void onPostExecute(Bitmap mapPNG) {
		 		if(mapPNG != null)
		 		{
		 	 		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		 	 		// The bitmap is stored as JPEG at quality 50 even though the method and variable names
		 	 		// say PNG.
		 	 		mapPNG.compress(Bitmap.CompressFormat.JPEG, 50, stream);
		 	 		ContentValues mapValues = new ContentValues();
		 	 		mapValues.put("map", stream.toByteArray());
		 	 		db.getWritableDatabase().update("accidents", mapValues, "_id = ?", selectArgs);
		 	 		db.close();
		 		}
			}
		}.execute();

		// The coordinates are sent to ReverseGeocodingTask, which saves the street, city and
		// state. It also saves the geocoder's own latitude and longitude over the ones written
		// just above.
		Address myAddress = new Address(null);
		myAddress.setLatitude(latitude);
		myAddress.setLongitude(longitude);
		new ReverseGeocodingTask(getApplicationContext()).execute(myAddress);
 	}

	@Override
	public void onPause() {
			dLog("PCS", "onPause");
		// Stops GPS while the activity is not visible. onResume may request updates again.
		locationManager.removeUpdates(locationListener); 
		super.onPause();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	public void chooseDate(View view) {
	    new DatePickerDialog(this, d,
	    		dateAndTime.get(Calendar.YEAR),
	    		dateAndTime.get(Calendar.MONTH), 
	    		dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
	}
 	
	public void chooseTime() {
		new TimePickerDialog(this, t, 
				dateAndTime.get(Calendar.HOUR_OF_DAY),
				dateAndTime.get(Calendar.MINUTE), true).show();
	}
 	
	public void updateDate() {
		dateTextView.setText(fmtDateAndTime.format(dateAndTime.getTime()));
		
		// Update the accident record
		ContentValues accidentUpdateValues = new ContentValues();
		// The timestamp is stored as the formatted display string in the default locale, so
		// parsing it back depends on that locale.
		accidentUpdateValues.put("timeStamp", dateTextView.getText().toString());
		
 		SQLiteDatabase accidentDB = db.getWritableDatabase();
 		accidentDB.update("accidents", accidentUpdateValues, "_id = ?", new String[] { accident_id });
 		
 		db.close();
	}
	
    DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Picking a date opens the time picker next. The record is saved only after a time is
			// also chosen, so cancelling the time dialog saves nothing.
			chooseTime();
			
		}
	};

    TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			updateDate();
		}
	};
	
    private void setUpMapIfNeeded() {
			dLog("PCS", "setUpMapIfNeeded");
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
        	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
            // The map can be null when map services are unavailable; setMapLocationAndZoom then
            // leaves the map alone.
            mMap = mapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            	mMap.setMyLocationEnabled(false);
            }
            else
            {
    			dLog("PCS", "mMap is NULL!");
            }
        }
    }
    
    private void setMapLocationAndZoom(Double latitude, Double longitude)
    {
		dLog("PCS", "setMapLocationAndZoom");
		if (mMap == null) return;
    	//Add a marker at the current hame location
    	mMap.clear();
    	mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
 		
    	LatLng home = new LatLng(latitude, longitude);  
    	CameraUpdate userPosition = CameraUpdateFactory.newLatLng(home);
    	// The camera moves to the point instantly, then animates to zoom level 13. The downloaded
    	// static image uses zoom 15.
    	CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
    	mMap.moveCamera(userPosition);
    	mMap.animateCamera(zoom);
    }
    
    // Function to retrieve a map based on a particular location
    // It will make an HTTP request to retrieve an image and return it
    private Bitmap getPNG(double latitude, double longitude)
    {
    	Bitmap bm = null;
    	InputStream is = null;
        BufferedInputStream bis = null;

        try 
        {
        	// Build the string for the GET request
    	    String urlString = mapsUrl("http://maps.googleapis.com/maps/api/staticmap?center=" + 
    		latitude + "," + longitude + 
    		"&zoom=15&size=360x360&maptype=roadmap&markers=color:blue%7C" + 
    		latitude + "," + longitude + "&sensor=true");

            URLConnection conn = new URL(urlString).openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);
            // decodeStream returns null for data it cannot decode. Any exception is caught here,
            // so callers only ever see a null bitmap, never an error.
            bm = BitmapFactory.decodeStream(bis);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	dLog("PCS", "INPUT STREAM ERROR");
        }
        finally 
        {
        	// Properly close all the open streams
        	if(bis != null)
        	{        	
        		try
        		{
        			bis.close();
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        	if(is != null)
        	{        	
        		try
        		{
        			is.close();
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        }
        return bm;
    }
	
    //***********************************************
	//* ReverseGeocodingTask
	//*	The following class (ReverseGeocodingTask)
	//* will take as input an address object with a 
	//* latitude and longitude or a street address   
	//* AND return an address object with the 
	//* reverse geocoding information 
	//***********************************************
    private class ReverseGeocodingTask extends AsyncTask<Address, Void, Address> {
        Context mContext;
        Bitmap mapPNG;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Address doInBackground(Address... params) {
			dLog("PCS", "ReverseGeocodingTask.doInBackground");
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            Address loc = params[0];
            List<Address> addresses = null;
            Address address         = null;
            try {
            	// Determine whether this is an address request or a location request
            	if( loc.getLatitude() != 0.0 )
            	{
            		addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            	}
            	else
            	{
            		// Empty fields still add their separating spaces, so three blank fields give "
            		// " as the query text.
            		String addressText = loc.getAddressLine(0) + " " + loc.getLocality() + " " + loc.getAdminArea();
                	dLog("PCS", addressText);
            		addresses = geocoder.getFromLocationName(addressText, 1);
            	}
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed lookup (an IOException) or no matches both lead to the "Could not resolve
            // address." toast.
 	 	// The map image is downloaded here, off the main thread, and saved in onPostExecute.
            if (addresses != null && addresses.size() > 0 ) {
                address = addresses.get(0);
                mapPNG = getPNG(address.getLatitude(), address.getLongitude());
            }       
            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
			dLog("PCS", "ReverseGeocodingTask.onPostExecute");
        	
            if (address != null) {
        		ContentValues accidentUpdateValues = new ContentValues();
        		
        		// Update the screen with the results of the reverseGeocoding 
            	streetEditText.setText(address.getMaxAddressLineIndex() >= 0	? address.getAddressLine(0) : "");
            	accidentUpdateValues.put("streetAddress", streetEditText.getText().toString());
            	
            	cityEditText.setText(address.getLocality());
            	accidentUpdateValues.put("city", cityEditText.getText().toString());
            	
            	stateEditText.setText(address.getAdminArea());
            	accidentUpdateValues.put("state", stateEditText.getText().toString());
            	accidentUpdateValues.put("latitude", address.getLatitude());
        		accidentUpdateValues.put("longitude", address.getLongitude());
            	
        		if(mapPNG != null)
        		{
        	 		ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	 		mapPNG.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        	 		accidentUpdateValues.put("map", stream.toByteArray());
        	 		
        		}
        		
        		String [] selectArgs = { accident_id };
        		SQLiteDatabase accidentDB = db.getWritableDatabase();
        		accidentDB.update("accidents", accidentUpdateValues,"_id = ?", selectArgs);
        		db.close();

        		setMapLocationAndZoom(address.getLatitude(), address.getLongitude());
                
            } 
            else 
            {
                Toast.makeText(getApplicationContext(), "Could not resolve address.", 
                        Toast.LENGTH_SHORT).show();
            }
        }

		
    }
}
