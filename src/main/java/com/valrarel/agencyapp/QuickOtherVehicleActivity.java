/*
 * Shows an editor for one other vehicle's plate state and number and sends the values back, along
 * with the list position it was opened for. Position -1 means a new vehicle, and a result code of
 * 2 asks the caller to delete that entry.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class QuickOtherVehicleActivity extends CustomMenuActivity {
	
	public EditText plateState;
	public EditText plateNumber;
	public int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_other_vehicle);
		
		plateState = (EditText) findViewById(R.id.plateState);
		plateNumber = (EditText) findViewById(R.id.plateNumber);
		
		Button but1Button = (Button) findViewById(R.id.But1);
		but1Button.setBackgroundDrawable(getButtonDrawable());
		but1Button.setTextColor(textColor);
		
		Button but2Button = (Button) findViewById(R.id.But2);
		but2Button.setBackgroundDrawable(getButtonDrawable());
		but2Button.setTextColor(textColor);
	}
	
	@Override protected void onResume() {
		super.onResume();
		// Resets to -1 on each resume; if the starting intent carries extras, the fields are
		// filled from them and the list position is read as well.
		position = -1;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			plateState.setText(extras.getString("state"));
			plateNumber.setText(extras.getString("plate"));
			position = extras.getInt("position");
		}
	}
	
	/**
	 * Sends back the current plate state, plate number and position with RESULT_OK; the caller
	 * adds a new vehicle when position is -1 and edits that row otherwise.
	 */
	public void saveVehicle(View v) {
		Intent returnIntent = new Intent();
        returnIntent.putExtra("plateState", plateState.getText().toString());
        returnIntent.putExtra("plateNumber", plateNumber.getText().toString());
        returnIntent.putExtra("position", position);
        setResult(RESULT_OK, returnIntent);
        finish();
	}
	
	/**
	 * RESULT_CANCELED makes the caller return early, so the list is left unchanged.
	 */
	public void cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
	}
	
	public void deleteVehicle(View v) {
		Intent returnIntent = new Intent();
        returnIntent.putExtra("plateState", plateState.getText().toString());
        returnIntent.putExtra("plateNumber", plateNumber.getText().toString());
        returnIntent.putExtra("position", position);
        
        // Use resultCode to signal that this vehicle is to be deleted.
        // resultCode == 2 is for deleted vehicle
        setResult(2, returnIntent);
        finish();
	}

}
