/*
 * Edits one row of the persons table, chosen by the "person_id" extra. onResume loads the row into
 * the form, and onPause writes every field back, so edits are saved whenever the screen leaves the
 * foreground. deleteWitness removes the row and finishes the screen. The badge row is shown only
 * for people marked as police officers.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;

public class AccidentWitnessEditorActivity extends CustomMenuActivity {

	public TableRow badgeRow;
	public EditText nameEditText;
	public EditText phoneEditText;
	public EditText addressEditText;
	public EditText emailEditText;
	public EditText badgeEditText;
	public CheckBox policeOfficerCheckBox;

	public AccidentDatabaseHelper db;
	/**
	 * Set from the extras in onResume; onPause and deleteWitness both use it as the row key.
	 */
	public String person_id; 
	public Cursor thisPersonCursor;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accident_witness_editor);

		badgeRow = (TableRow)findViewById(R.id.badgeRow);
		nameEditText = (EditText)findViewById(R.id.nameEditText);
		phoneEditText = (EditText)findViewById(R.id.phoneEditText);
		addressEditText = (EditText)findViewById(R.id.addressEditText);
		emailEditText = (EditText)findViewById(R.id.emailEditText);
		badgeEditText = (EditText)findViewById(R.id.badgeEditText);
		policeOfficerCheckBox = (CheckBox)findViewById(R.id.policeOfficerCheckBox);

		db = new AccidentDatabaseHelper(getApplicationContext());
	}

	@Override
	public void onResume(){

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			person_id = extras.getString("person_id");

			thisPersonCursor = db.getReadableDatabase().rawQuery(
					"select " + 
							"\tpersonName, phone, email, address, isPolice, policeBadgeNumber " + 
							"from " + 
							"\tpersons " + 
							"where " + 
							"\t_id = ?", new String[] { person_id });

			if (thisPersonCursor.moveToFirst()){

				nameEditText.setText(thisPersonCursor.getString(0));
				phoneEditText.setText(thisPersonCursor.getString(1));
				emailEditText.setText(thisPersonCursor.getString(2));
				addressEditText.setText(thisPersonCursor.getString(3));

				// isPolice is stored as the text "true" or "false", matching String.valueOf in
				// onPause; NULL or any other text counts as not police.
				if (thisPersonCursor.getString(4) != null && thisPersonCursor.getString(4).equals("true")) {	
					policeOfficerCheckBox.setChecked(true);
					badgeRow.setVisibility(View.VISIBLE);
				} else  {
					policeOfficerCheckBox.setChecked(false);
					// INVISIBLE hides the badge row but keeps its space in the table layout.
					badgeRow.setVisibility(View.INVISIBLE);
				}
				
				// The badge number is loaded even when the row is hidden, so showing the row again
				// reveals the saved value.
				badgeEditText.setText(thisPersonCursor.getString(5));
			}	
			thisPersonCursor.close();

			db.close();

		}


		super.onResume();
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

	@Override
	public void onPause() {

		// All fields are saved on every pause, including a badge number entered while the checkbox
		// is unchecked.
		ContentValues updateValues = new ContentValues();
		updateValues.put("personName", nameEditText.getText().toString());
		updateValues.put("phone", phoneEditText.getText().toString());
		updateValues.put("email", emailEditText.getText().toString());
		updateValues.put("address", addressEditText.getText().toString());
		updateValues.put("policeBadgeNumber", badgeEditText.getText().toString());
		updateValues.put("isPolice", String.valueOf(policeOfficerCheckBox.isChecked()));
		dLog("PCS", String.valueOf(policeOfficerCheckBox.isChecked()));
										
		String whereClause = "_id = ?";	
		String[] whereArgs = {person_id};

		db.getWritableDatabase().update("persons", updateValues, whereClause, whereArgs);
		db.close();

		super.onPause();
	}

	/**
	 * Flips the row's visibility without reading the checkbox state; any state other than VISIBLE,
	 * including GONE, becomes VISIBLE.
	 */
	public void toggleBadge(View view){

		switch (badgeRow.getVisibility())
		{
		case View.VISIBLE:           
			badgeRow.setVisibility(View.INVISIBLE);
			break;
		default:
			badgeRow.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * finish leads to onPause, whose update then matches no row because this row has already been
	 * deleted.
	 */
	public void deleteWitness(View view) {
		
		db.getWritableDatabase().delete("persons", "_id = ?", new String[] { person_id });
		
		finish();
	}
}
