/*
 * Shows the people recorded for one accident and opens the editor on a chosen or newly inserted
 * row. onCreate styles the add button and routes list taps to editPerson. onResume reads
 * accident_id from the intent and queries the persons table again each time the screen returns, so
 * changes saved in the editor show on return. addPerson inserts a row under that id and hands its
 * new _id to editPerson.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the witnesses and police officers of the accident in the "accident_id" extra; a tap or a
 * new person opens AccidentWitnessEditorActivity on that row.
 */
public class AccidentWitnessPoliceActivity extends CustomMenuActivity {

	private AccidentDatabaseHelper db;
	private String accident_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accident_witness_police);
		db = new AccidentDatabaseHelper(getApplicationContext());

		Button addButton = (Button) findViewById(R.id.addPersonButton);
		addButton.setBackgroundDrawable(getButtonDrawable());
		addButton.setTextColor(textColor);

		ListView listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editPerson(id);
			}
		});
	}

	@Override
	public void onResume() {
		// Read before the query, and addPerson relies on it being set, so addPerson only works
		// after the first resume.
		accident_id = getIntent().getStringExtra("accident_id");
		// SimpleCursorAdapter needs an _id column; its value becomes the id passed to onItemClick
		// and on to editPerson.
		Cursor personCursor = db.getReadableDatabase().rawQuery("select _id, personName, phone from persons where accident_id = ? order by _id", new String[] { accident_id });
		ListAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, personCursor,
				new String[] { "personName", "phone" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
		super.onResume();
	}

	public void addPerson(View v) {
		ContentValues insertValues = new ContentValues();
		insertValues.put("accident_id", accident_id);
		// personName is the null-column hack, so an insert carrying only accident_id still creates
		// a row; the returned rowid, or -1 on failure, goes to the editor.
		long newPersonID = db.getWritableDatabase().insert("persons", "personName", insertValues);
		db.close();
		editPerson(newPersonID);
	}

	private void editPerson(long person_id) {
		Intent intent = new Intent(this, AccidentWitnessEditorActivity.class);
		// Brings an existing editor instance to the front instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The editor receives the id as a string extra, not a long.
		intent.putExtra("person_id", String.valueOf(person_id));
		startActivity(intent);
	}
}
