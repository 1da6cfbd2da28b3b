/*
 * Shows the vehicles linked to one accident: the user's own vehicle in a tappable table and the
 * other vehicles in a list. onResume reads accident_id from the launching intent, looks up the
 * accident's myVehicle_id, fills the table from that vehicles row, and binds a cursor of the
 * remaining vehicles to the list. Tapping the table either opens the editor for the own vehicle or
 * starts the vehicle picker. The picker's answer comes back in onActivityResult, which copies a
 * stored vehicle plus account preferences into a new vehicles row and links it to the accident.
 * The database helper is closed after each step and reopened by the next getReadableDatabase or
 * getWritableDatabase call.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class AccidentVehiclesActivity extends CustomMenuActivity {

	/**
	 * Empty until onResume reads the "accident_id" extra; every query and insert here is keyed on
	 * it.
	 */
	private String accident_id;
	/**
	 * An empty string means the accident has no own vehicle yet, which makes a table tap start the
	 * picker instead of the editor.
	 */
	private String myVehicle_id;
	private AccidentDatabaseHelper db;
	/**
	 * Reused for both lookups in onResume: first the accident row, then the own vehicle row.
	 */
	private Cursor thisAccidentCursor; 

	private TextView myVehicleText; 
	private TextView myVehicleDriverText;
	private TextView myVehicleDamageText;
	
	ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	


		db = new AccidentDatabaseHelper(getApplicationContext());
		
		setContentView(R.layout.activity_accident_vehicles);
		
		TableLayout table = (TableLayout)findViewById(R.id.table);
		// The table click routes on myVehicle_id as onResume last loaded it, so it follows the
		// state shown on screen.
		table.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				 if (myVehicle_id != null && myVehicle_id.length() > 0){
					 editVehicle(myVehicle_id);
				 } else pickMyVehicle(); 
				
			}
		});
		
		accident_id = "";
		myVehicle_id = "";
		
		myVehicleText = (TextView) findViewById(R.id.myVehicleText);
		myVehicleDriverText = (TextView) findViewById(R.id.myVehicleDriverText);
		myVehicleDamageText = (TextView) findViewById(R.id.myVehicleDamageText);
		
		table.setBackgroundDrawable(getButtonReverseDrawable());
		
		Button addVehicleButton = (Button)findViewById(R.id.addVehicleButton);
		addVehicleButton.setBackgroundDrawable(getButtonDrawable());
		addVehicleButton.setTextColor(textColor);

	}

	@Override
	public void onResume() {

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			accident_id = extras.getString("accident_id");		

			// If no accident row matches, myVehicle_id keeps its earlier value and the table is
			// left unchanged.
			thisAccidentCursor = db.getReadableDatabase().rawQuery("select myVehicle_id from accidents where _id = ?", new String[] { accident_id });
			if (thisAccidentCursor.moveToFirst()){
				myVehicle_id = thisAccidentCursor.getString(0);
				// The first cursor and the connection are closed before the second query, which
				// reopens the database through the helper.
				thisAccidentCursor.close();
				db.close();
				if (myVehicle_id != null && myVehicle_id.length() > 0){
					thisAccidentCursor = db.getReadableDatabase().rawQuery("select vehicleYear, make, model, driverName, damageDescription from vehicles where _id = ?", new String[] { myVehicle_id });
					if (thisAccidentCursor.moveToFirst()){
						// Builds "year make model" separated by spaces; a NULL column comes back
						// as null and Java string concatenation prints it as the text "null".
						String vehicleDescription = thisAccidentCursor.getString(0) + " " + thisAccidentCursor.getString(1) + " " + thisAccidentCursor.getString(2);
						myVehicleText.setText(vehicleDescription);
						myVehicleDriverText.setText(thisAccidentCursor.getString(3));
						myVehicleDamageText.setText(thisAccidentCursor.getString(4));
					}
				} else {
					// Placeholder shown when the accident row exists but has no own vehicle id.
					myVehicleText.setText("Tap to select");
					myVehicleDriverText.setText("");
					myVehicleDamageText.setText("");
				} 
			}
			thisAccidentCursor.close();
				
			// Selecting _id gives SimpleCursorAdapter its required id column, so the click
			// listener receives each vehicle's row id. Concatenating with || in SQLite yields NULL
			// if any part is NULL, so such rows show an empty first line.
			Cursor accidentCursor = db.getReadableDatabase().rawQuery("select _id, vehicleYear || ' ' || make || ' ' || model || ' ' || state || ' ' || plate as vehicleDescription, damageDescription from vehicles where isMyVehicle != 1 and accident_id = ?", new String[] { accident_id }); 

			// Maps the description to the upper text line and the damage to the lower line of the
			// built-in two-line row.
			ListAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, accidentCursor, new String[] {"vehicleDescription","damageDescription"}, new int[] { android.R.id.text1, android.R.id.text2 });
			listview = (ListView)findViewById(R.id.listview);
			ListAdapter previous = listview.getAdapter();
			listview.setAdapter(adapter);
			// the previous resume's list cursor is no longer shown
			if (previous != null) ((SimpleCursorAdapter) previous).getCursor().close();

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// id is the clicked row's _id from the list cursor, passed on as the vehicle
					// id string.
					editVehicle(String.valueOf(id));
				}
			});	

			db.close();
		}

		super.onResume();
	}
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb on, hence the runtime check alongside
		// @TargetApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Inserts an empty vehicle row for this accident with isMyVehicle 0, so it later shows in the
	 * list rather than the table, then opens it in the editor. If the insert fails it returns -1,
	 * and that value is passed on as the id.
	 */
	public void addVehicle(View view) {

		ContentValues insertValues = new ContentValues();
		insertValues.put("accident_id", accident_id);
		insertValues.put("isMyVehicle", 0);
		long newVehicleID = db.getWritableDatabase().insert("vehicles", "damageDescription", insertValues);				
		db.close();

		editVehicle(String.valueOf(newVehicleID));
	}
	
	/**
	 * REORDER_TO_FRONT brings an existing editor instance forward instead of stacking a new one;
	 * the id travels as the "vehicle_id" string extra.
	 */
	public void editVehicle(String vehicle_id){
		
		Intent intent = new Intent(AccidentVehiclesActivity.this, AccidentVehicleEditorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("vehicle_id", vehicle_id);		
		startActivity(intent);
	}

	public void pickMyVehicle(){

		dLog("PCS", "pickMyVehicle");
		Intent intent = new Intent(this, VehicleListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("accident_id", accident_id);
		// Request code 0 is the case handled in onActivityResult.
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		switch (requestCode) {
		case 0:
			dLog("PCS", String.valueOf(resultCode));
			// resultCode is read as a 1-based index into the saved vehicles, with 0 meaning
			// nothing was picked; for example resultCode 3 selects vehicleArray.get(2).
			if (resultCode != 0){
				ArrayList<Vehicle> vehicleArray = new ArrayList<Vehicle>();
				try{
					// Any failure reading the private file leaves the list empty, so the size
					// check below skips the insert.
					FileInputStream fis = openFileInput("myVehicles.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					vehicleArray = (ArrayList<Vehicle>) ois.readObject();
					ois.close();
					fis.close();

				} catch (Exception ex) {
					ex.printStackTrace();
				}


				if (vehicleArray.size() > 0){
					Vehicle selectedVehicle = vehicleArray.get(resultCode - 1);

					// Driver fields come from the default preferences and fall back to empty
					// strings when the account values are absent.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
					String accountPolicyNo = sharedPref.getString("accountPolicyNo", "");
					String accountPhone = sharedPref.getString("accountPhone","");
					String accountUserName = sharedPref.getString("accountUserName", "");

					ContentValues values = new ContentValues();
					values.put("vehicleYear", selectedVehicle.vehicleYear);
					values.put("make",selectedVehicle.make);
					values.put("model", selectedVehicle.model);
					values.put("state", selectedVehicle.state);
					values.put("plate",selectedVehicle.plate);
					values.put("isMyVehicle", 1);
					values.put("accident_id", accident_id);
					values.put("driverName", accountUserName);
					values.put("driverPhone", accountPhone);
					values.put("driverInsurancePolicy", accountPolicyNo);
					
					// The new row id is written to the accident's myVehicle_id as a string, which
					// is what onResume reads back on the next resume.
					long result = db.getWritableDatabase().insert("vehicles", "driverName", values);
					db.close();
					
					ContentValues updateValues = new ContentValues();
					updateValues.put("myVehicle_id", String.valueOf(result));
					db.getWritableDatabase().update("accidents",updateValues, "_id = ?", new String[] { accident_id });
					db.close();

					editVehicle(String.valueOf(result));
					
				}
			}
			break;
		}
	}
}
