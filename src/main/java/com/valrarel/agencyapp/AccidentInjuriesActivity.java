/*
 * Edits one accident's injuries text, with a checkbox that says whether there were any. onResume
 * reads the injuries column for the accident id given as a string extra. A non-empty value checks
 * the box and shows the text field, while null or empty unchecks it and hides the field.
 * injuriesChecked shows or hides the field as the box changes. onPause saves the text, or an empty
 * string when the box is unchecked, so an empty value is how no injuries is stored.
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

public class AccidentInjuriesActivity extends CustomMenuActivity {

    private AccidentDatabaseHelper db;
    public EditText injuriesEditText;
    public CheckBox injuriesCheckBox;
    private Cursor thisAccidentCursor;
    public String accident_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_injuries);
        db = new AccidentDatabaseHelper(getApplicationContext());

        injuriesEditText = (EditText) findViewById(R.id.injuryEditText);
        injuriesCheckBox = (CheckBox) findViewById(R.id.injuryCheckbox);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void onResume(){
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            accident_id = extras.getString("accident_id");
            thisAccidentCursor = db.getReadableDatabase().rawQuery(
                    "select injuries from accidents where _id = " + accident_id, null);
            if (thisAccidentCursor.getCount()>0){
                thisAccidentCursor.moveToFirst();
                // For example, a stored "broken arm" checks the box and fills the field, while a
                // stored "" or NULL leaves the box unchecked and the field hidden.
                if (thisAccidentCursor.getString(0) != null && thisAccidentCursor.getString(0).length() > 0){

                    injuriesCheckBox.setChecked(true);
                    injuriesEditText.setText(thisAccidentCursor.getString(0));
                    injuriesEditText.setVisibility(View.VISIBLE);
                } else {
                    injuriesCheckBox.setChecked(false);
                    // INVISIBLE keeps the field's layout space, so the screen does not shift when
                    // the box is toggled.
                    injuriesEditText.setVisibility(View.INVISIBLE);

                }

            }
            thisAccidentCursor.close();

            db.close();
        }

    }

    /**
     * Hiding the field does not clear it. If the user unchecks and then rechecks the box before
     * leaving, the typed text is kept; leaving with the box unchecked saves an empty string.
     */
    public void injuriesChecked(View v){
        if (injuriesCheckBox.isChecked()){
            injuriesEditText.setVisibility(View.VISIBLE);
        } else {
            injuriesEditText.setVisibility(View.INVISIBLE);
        }
    }


    public void onPause() {
        ContentValues updateValues = new ContentValues();
        if (injuriesCheckBox.isChecked()){
            updateValues.put("injuries", injuriesEditText.getText().toString());
        } else {
            // The text is stored as an empty string, not null, so the next onResume takes the
            // unchecked branch.
            updateValues.put("injuries", "");
        }
        String[] whereArgs = {accident_id};
        // The id is bound through "_id = ?", so it reaches SQLite as a bound argument and is not
        // concatenated into the statement.
        db.getWritableDatabase().update("accidents", updateValues, "_id = ?", whereArgs);
        db.close();
        super.onPause();
    }


}
