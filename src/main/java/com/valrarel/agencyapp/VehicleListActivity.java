/*
 * Lists the saved vehicles, adds new ones, and either edits or picks one. The whole list is
 * serialized to a private file by loadVehicles and saveVehicles, which the editor screen also
 * calls. onResume reloads that file each time, so edits saved by the editor appear when the user
 * returns. In picking mode a tap on a vehicle with data finishes this screen and returns a result
 * code.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The user's own vehicles, kept in the file myVehicles.ser. Opened with an extra ("accident_id" or
 * "quickAccident") it picks one: a tap returns the vehicle's position + 1 as the result code.
 */
public class VehicleListActivity extends CustomMenuActivity {

	static final String FILENAME = "myVehicles.ser";

	private ArrayList<Vehicle> vehicles;
	private boolean picking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_list);

		// Any extra at all switches on picking mode; the extra's value is never read.
		picking = getIntent().getExtras() != null;

		Button addButton = (Button) findViewById(R.id.addVehicleButton);
		addButton.setBackgroundDrawable(getButtonDrawable());
		addButton.setTextColor(textColor);

		ListView listview = (ListView) findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A vehicle without data is filled in first, even when picking.
				if (picking && vehicles.get(position).hasData()) {
					// Position + 1 keeps the code clear of RESULT_CANCELED (0): the first vehicle
					// returns 1, the third returns 3.
					setResult(position + 1);
					finish();
				} else {
					editVehicle(position);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so the list reflects what the editor saved in its onPause.
		vehicles = loadVehicles(this);
		ListView listview = (ListView) findViewById(R.id.list);
		listview.setAdapter(new ArrayAdapter<Vehicle>(this, android.R.layout.simple_list_item_1, vehicles));
	}

	public void addVehicle(View v) {
		// Saved before the editor opens because the editor reads the list from the file and looks
		// up this new last position there.
		vehicles.add(new Vehicle());
		saveVehicles(this, vehicles);
		editVehicle(vehicles.size() - 1);
	}

	private void editVehicle(int position) {
		Intent intent = new Intent(this, VehicleEditorActivity.class);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	/** An unreadable or missing file gives an empty list. */
	@SuppressWarnings("unchecked")
	static ArrayList<Vehicle> loadVehicles(Context context) {
		try {
			// The catch also covers a class mismatch or a corrupt stream, not only a missing file.
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(FILENAME));
			ArrayList<Vehicle> list = (ArrayList<Vehicle>) ois.readObject();
			ois.close();
			return list;
		} catch (Exception e) {
			return new ArrayList<Vehicle>();
		}
	}

	static void saveVehicles(Context context, ArrayList<Vehicle> list) {
		try {
			// MODE_PRIVATE replaces the file, so the list passed in becomes the whole stored list;
			// a failure is only printed.
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE));
			oos.writeObject(list);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
