/*
 * Lists every accident, newest first, with each row's description and timestamp. It opens
 * AccidentReportActivity either for a tapped row or for a row it has just inserted. Both paths
 * pass the row id as a long extra named accident_id.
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

import java.util.Date;

// shows the list of all accidents saved to the database. The add new accident button and edit/view entries are all in this class.
public class AccidentHistoryActivity extends CustomMenuActivity {

	private AccidentDatabaseHelper db;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_history);
        db = new AccidentDatabaseHelper(getApplicationContext());
        	
        Button b1 = (Button)findViewById(R.id.addAccidentButton);
        b1.setBackgroundDrawable(getButtonDrawable());
        b1.setTextColor(textColor);
    }
	
	@Override
    public void onResume() {
		
		// Descending _id puts the most recently inserted accident first. SimpleCursorAdapter needs
		// an _id column, and select * includes it.
		Cursor accidentCursor = db.getReadableDatabase().rawQuery("select * from accidents order by _id desc;", null);
        		
		ListAdapter adapter = new SimpleCursorAdapter (
				this,
				android.R.layout.simple_list_item_2,
				accidentCursor,
				new String[] {"accidentDescription", "timeStamp"},
				new int[] { android.R.id.text1, android.R.id.text2}
				);
		ListView listview = (ListView)findViewById(R.id.listview);
		ListAdapter previous = listview.getAdapter();
		listview.setAdapter(adapter);
		// the previous resume's cursor is no longer shown
		if (previous != null) ((SimpleCursorAdapter) previous).getCursor().close();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), AccidentReportActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Here id is the tapped row's _id, which the cursor adapter supplies.
				intent.putExtra("accident_id", id);
				startActivity(intent);

			}
		});

		db.close();
		super.onResume();
	}
	
    public void newAccident(View v) {
    	ContentValues accidentDefaultValues = new ContentValues();
    	// The timestamp is stored as the text of Date.toString, not as an SQL datetime value, and
    	// the list shows that text as is.
    	accidentDefaultValues.put("timeStamp", new Date().toString());
    	// Naming accidentDescription lets the insert succeed with only a timestamp. The returned
    	// row id, or -1 if the insert fails, is passed on as the accident id.
    	long newAccident = db.getWritableDatabase().insert("accidents", "accidentDescription", accidentDefaultValues);
    	Intent intent = new Intent(this, AccidentReportActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	intent.putExtra("accident_id", newAccident);
    	startActivity(intent);
    }
    
	
	
}
