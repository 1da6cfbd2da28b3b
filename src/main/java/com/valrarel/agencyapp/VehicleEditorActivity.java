/*
 * Edits one entry of the vehicle list that VehicleListActivity stores. onCreate loads the whole
 * list, keeps a reference to the element at the position extra and fills the fields from it.
 * onPause copies the fields back into that same object and saves the whole list, so this edit and
 * the untouched entries are written together.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Edits the vehicle at the "position" extra of myVehicles.ser; changes are saved in onPause.
 */
public class VehicleEditorActivity extends CustomMenuActivity {

	private EditText yearEditText, makeEditText, modelEditText, stateEditText, plateEditText;
	private CheckBox businessCheckBox, ownedLeasedCheckBox;
	private ArrayList<Vehicle> vehicles;
	private Vehicle vehicle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_editor);

		yearEditText = (EditText) findViewById(R.id.yearEditText);
		makeEditText = (EditText) findViewById(R.id.makeEditText);
		modelEditText = (EditText) findViewById(R.id.modelEditText);
		stateEditText = (EditText) findViewById(R.id.licPlateStateEditText);
		plateEditText = (EditText) findViewById(R.id.licPlateNumberEditText);
		businessCheckBox = (CheckBox) findViewById(R.id.businessVehicleCheckBox);
		ownedLeasedCheckBox = (CheckBox) findViewById(R.id.Checkbox1);

		vehicles = VehicleListActivity.loadVehicles(this);
		// Position defaults to 0; an index outside the list, including any index into an empty
		// list, throws IndexOutOfBoundsException.
		vehicle = vehicles.get(getIntent().getIntExtra("position", 0));

		yearEditText.setText(vehicle.vehicleYear);
		makeEditText.setText(vehicle.make);
		modelEditText.setText(vehicle.model);
		stateEditText.setText(vehicle.state);
		plateEditText.setText(vehicle.plate);
		businessCheckBox.setChecked(vehicle.isBusiness);
		ownedLeasedCheckBox.setChecked(vehicle.isOwnedLeased);
	}

	@Override
	public void onPause() {
		vehicle.vehicleYear = yearEditText.getText().toString();
		vehicle.make = makeEditText.getText().toString();
		vehicle.model = modelEditText.getText().toString();
		vehicle.state = stateEditText.getText().toString();
		vehicle.plate = plateEditText.getText().toString();
		vehicle.isBusiness = businessCheckBox.isChecked();
		vehicle.isOwnedLeased = ownedLeasedCheckBox.isChecked();
		// Saving the full list carries the edit because vehicle is the same object held in
		// vehicles.
		VehicleListActivity.saveVehicles(this, vehicles);
		super.onPause();
	}
}
