/*
 * Keeps a user-editable list of location names and assigns one to an inventory item. The names are
 * stored as a JSON array string under "locations" in a private preferences file. loadLocations
 * parses that string once, in onCreate, into the list the adapter wraps. Every change, whether
 * from the add button or the context-menu delete, goes through saveLocations, which writes the
 * whole list back and refreshes the adapter. Tapping a name writes it into the item's itemLocation
 * column and closes the screen.
 */
package com.valrarel.agencyapp;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valrarel.amigosfinancial.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The home inventory's location names, kept in the "HomeInventoryLocations" preferences. A tap
 * sets the location of the item in the "item_id" extra; a long press offers to delete a name.
 */
public class HomeInventoryLocationList extends CustomMenuActivity {

	private ArrayList<String> locations;
	private ArrayAdapter<String> adapter;
	/**
	 * 0 when the extra is absent; the tap handler's update then targets _id 0.
	 */
	private long item_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_inventory_location_list);

		item_id = getIntent().getLongExtra("item_id", 0);
		locations = loadLocations();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, locations);

		Button addButton = (Button) findViewById(R.id.button1);
		addButton.setBackgroundDrawable(getButtonDrawable());
		addButton.setTextColor(textColor);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText locationEditText = (EditText) findViewById(R.id.locationEditText);
				// Trimmed, so input of only spaces fails the length check; duplicates are not
				// checked and are added again.
				String location = locationEditText.getText().toString().trim();
				if (location.length() > 0) {
					locations.add(location);
					saveLocations();
					locationEditText.setText("");
				}
			}
		});

		ListView listview = (ListView) findViewById(R.id.list);
		listview.setAdapter(adapter);
		// Without this registration a long press shows no context menu.
		registerForContextMenu(listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentValues updateValues = new ContentValues();
				// position indexes locations directly because the adapter wraps that same list
				// object.
				updateValues.put("itemLocation", locations.get(position));
				HomeInventoryDatabaseHelper db = new HomeInventoryDatabaseHelper(getApplicationContext());
				db.getWritableDatabase().update("inventoryItem", updateValues, "_id = ?", new String[] { String.valueOf(item_id) });
				db.close();
				finish();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.home_inventory_location_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.locationDelete) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// info.position is the long-pressed row, which equals the list index for the same
			// reason as in the tap handler.
			locations.remove(info.position);
			saveLocations();
		}
		// Returns true for every item, including any other menu entries.
		return true;
	}

	/** Starts with "Living Room", where new items are put. */
	private ArrayList<String> loadLocations() {
		ArrayList<String> list = new ArrayList<String>();
		SharedPreferences settings = getSharedPreferences("HomeInventoryLocations", MODE_PRIVATE);
		try {
			// A missing key yields the one-element default array.
			JSONArray array = new JSONArray(settings.getString("locations", "[\"Living Room\"]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			// On a parse error the list keeps whatever was read before it, which may be nothing.
			e.printStackTrace();
		}
		return list;
	}

	private void saveLocations() {
		// commit writes synchronously, then the adapter redraws from the already-changed list.
		getSharedPreferences("HomeInventoryLocations", MODE_PRIVATE).edit().putString("locations", new JSONArray(locations).toString()).commit();
		adapter.notifyDataSetChanged();
	}
}
