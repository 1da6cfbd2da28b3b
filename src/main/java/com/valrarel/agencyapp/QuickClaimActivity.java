/*
 * Collects a quick accident claim made of contact details, an injuries flag, a description, the
 * user's own damaged vehicle, other vehicles' plates and scene photos, saves it to the local
 * accident database and hands it to an email app. Child screens are started for results: the
 * vehicle list sets myVehicle, QuickOtherVehicleActivity adds, edits or deletes entries in
 * otherVehicles, and photo requests append to three parallel lists that the grid's ImageAdapter
 * draws from. Submitting shows an agreement dialog, picks a branch email from the inherited
 * customization JSON, and then emailForm writes the accident, its vehicles and its photos before
 * it builds an HTML body and opens a send chooser. Each onResume rebuilds the other-vehicle list
 * and refills the contact fields from default shared preferences.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickClaimActivity extends CustomMenuActivity {
	/**
	 * Request codes for startActivityForResult. 0 and 2 add a photo, 1 comes back from the image
	 * viewer, 3 is MYVEHICLE and 4 is OTHERVEHICLE; onActivityResult switches on these codes.
	 */
	private final static int MYVEHICLE = 3;
	private final static int OTHERVEHICLE = 4;
	/**
	 * Opened writable and closed again around every single insert or update in emailForm, so no
	 * connection stays open between writes.
	 */
	private AccidentDatabaseHelper db;
	
	private EditText quickClaimNameEditText;
	private EditText quickClaimAddressEditText;
	private EditText quickClaimPhoneEditText;
	private EditText quickClaimEmailEditText;
	private EditText quickClaimPolicyEditText;
	private CheckBox quickClaimInjuriesChangeCheckbox;
	private EditText quickClaimAccidentDescriptionEditText;
	private CheckBox quickClaimVehicleDamageCheckbox;
	/**
	 * Shown only while the vehicle damage box is checked; it holds the button that picks
	 * myVehicle.
	 */
	private TableRow quickClaimDamageVehicleTableRow;
	private Button quickClaimMyVehicleButton;
	
	/**
	 * Stays null until a vehicle is picked from the vehicle list. emailForm adds a vehicle row and
	 * links it to the accident only when this is non-null.
	 */
	private Vehicle myVehicle;
	private ArrayList<Vehicle> otherVehicles;
	ListView listview;
	
	/**
	 * Index of the grid cell last opened in the image viewer. Case 1 of onActivityResult removes
	 * this index from all three photo lists.
	 */
	public int pos;
	public GridView g;
	/**
	 * These three lists are parallel: the same index in each describes one photo (internal file
	 * path, shared Uri, thumbnail). Every add and remove touches all three, so their sizes stay
	 * equal.
	 */
	public ArrayList<String> accidentImageUrls;
	public ArrayList<Uri> accidentImageUris;
	public ArrayList<Bitmap> accidentImageThumbnails;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = new AccidentDatabaseHelper(getApplicationContext());
		
		setContentView(R.layout.activity_quick_claim);
		
		quickClaimDamageVehicleTableRow = (TableRow) findViewById(R.id.quickClaimDamageVehicleTableRow);
		quickClaimNameEditText = (EditText) findViewById(R.id.quickClaimNameEditText);
		quickClaimAddressEditText = (EditText) findViewById(R.id.quickClaimAddressEditText);
		quickClaimPhoneEditText = (EditText) findViewById(R.id.quickClaimPhoneEditText);
		quickClaimEmailEditText = (EditText) findViewById(R.id.quickClaimEmailEditText);
		quickClaimPolicyEditText = (EditText) findViewById(R.id.quickClaimPolicyEditText);
		quickClaimInjuriesChangeCheckbox = (CheckBox) findViewById(R.id.quickClaimInjuriesChangeCheckbox);
		quickClaimAccidentDescriptionEditText = (EditText) findViewById(R.id.quickClaimAccidentDescriptionEditText);
		quickClaimVehicleDamageCheckbox = (CheckBox) findViewById(R.id.quickClaimVehicleDamageCheckbox);
		quickClaimMyVehicleButton = (Button) findViewById(R.id.quickClaimMyVehicleButton);
		
		myVehicle = null;
		otherVehicles = new ArrayList<Vehicle>();
		listview = (ListView) findViewById(R.id.listview);
		
		g = (GridView) findViewById(R.id.grid);
		// imageUri is inherited; here it holds a value only between a photo result arriving and
		// its entry being appended.
		imageUri = null;
		accidentImageUrls = new ArrayList<String>();
		accidentImageUris = new ArrayList<Uri>();
		accidentImageThumbnails = new ArrayList<Bitmap>();
		g.setAdapter(new ImageAdapter(this));
		// Tapping a thumbnail opens the viewer on that photo's internal path and remembers the
		// position, so that a delete result can remove the right entry.
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("imageUriString", accidentImageUrls.get(position));
				pos = position;
				startActivityForResult(intent, 1);
		    }
		});
		
		Button addPhotoButton = (Button) findViewById(R.id.addPhotoButton);
		addPhotoButton.setBackgroundDrawable(getButtonDrawable());
		addPhotoButton.setTextColor(textColor);
		
		Button but1Button = (Button) findViewById(R.id.but1);
		but1Button.setBackgroundDrawable(getButtonDrawable());
		but1Button.setTextColor(textColor);
		
		Button but2Button = (Button) findViewById(R.id.but2);
		but2Button.setBackgroundDrawable(getButtonDrawable());
		but2Button.setTextColor(textColor);
		
		Button but3Button = (Button) findViewById(R.id.but3);
		but3Button.setBackgroundDrawable(getButtonDrawable());
		but3Button.setTextColor(textColor);
		
		quickClaimMyVehicleButton.setBackgroundDrawable(getButtonDrawable());
		quickClaimMyVehicleButton.setTextColor(textColor);
	}
	
	@Override protected void onResume() {
		super.onResume();
		
		// The adapter is rebuilt over otherVehicles on every resume. Results from child screens
		// arrive in onActivityResult before onResume, so additions, edits and deletions made there
		// show up here.
		listview.setAdapter( new ArrayAdapter<Vehicle>(this, android.R.layout.simple_list_item_1, android.R.id.text1, otherVehicles) );
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Vehicle editVehicle = otherVehicles.get(position);
				Intent intent = new Intent(getApplicationContext(), QuickOtherVehicleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("state", editVehicle.state);
				intent.putExtra("plate", editVehicle.plate);
				intent.putExtra("position", position);
				startActivityForResult(intent, OTHERVEHICLE);
			}
		});
		
		// The list is sized to show every row without scrolling, at 50dp per row; for example, 3
		// vehicles on a screen with density 2.0 give 3 × 100 = 300 px.
		final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		listview.getLayoutParams().height = otherVehicles.size() * height;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		quickClaimNameEditText.setText(settings.getString("accountUserName", ""));
		// Joins three preference values with commas; "1 Main St", "Springfield" and "IL" become "1
		// Main St, Springfield, IL", while empty preferences leave just ", , ".
		quickClaimAddressEditText.setText(settings.getString("accountStreetAddress", "") + ", " + settings.getString("accountCity", "") +  ", " + settings.getString("accountState", ""));
		quickClaimPhoneEditText.setText(settings.getString("accountPhone", ""));
		quickClaimEmailEditText.setText(settings.getString("accountEmail", ""));
		quickClaimPolicyEditText.setText(settings.getString("accountPolicyNo", ""));
		
	}
	
	/**
	 * Clears the form fields, the chosen vehicle and the other-vehicle list and hides the damage
	 * row. The photo lists are not touched.
	 */
	public void resetForm(View v) {
		quickClaimDamageVehicleTableRow.setVisibility(TableRow.INVISIBLE);
		
		quickClaimNameEditText.setText("");
		quickClaimAddressEditText.setText("");
		quickClaimPhoneEditText.setText("");
		quickClaimEmailEditText.setText("");
		quickClaimPolicyEditText.setText("");
		quickClaimInjuriesChangeCheckbox.setChecked(false);
		quickClaimAccidentDescriptionEditText.setText("");
		quickClaimVehicleDamageCheckbox.setChecked(false);
		quickClaimMyVehicleButton.setText("Select damaged vehicle");
		myVehicle = null;
				
		otherVehicles = new ArrayList<Vehicle>();
		listview.getLayoutParams().height = 0;
		listview.invalidateViews();		
	}
	
	/**
	 * Keeps only branches whose "email2" is present and non-empty; the name and email lists are
	 * filled together, so a dialog index maps straight to its email.
	 */
	public void promptForOfficeEmail(JSONArray officeArray) {
		final ArrayList<String> officeEmailList = new ArrayList<String>();
		final ArrayList<String> officeNameList = new ArrayList<String>();
		
		for(int ii = 0; ii < officeArray.length(); ++ii) {
			try {
				JSONObject officeObject = officeArray.getJSONObject(ii);
				// getString throws when the key is missing, so such a branch is caught below and
				// skipped.
				String officeEmail = officeObject.getString("email2");
				if(officeEmail != null && !officeEmail.isEmpty()) {
					officeNameList.add(officeObject.getString("name"));
					officeEmailList.add(officeEmail);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
    	// If no branch has an email, nothing is written or sent.
    	if(officeEmailList.size() > 1) {
    		// With two or more emailed branches the user picks one by name; Cancel closes the
    		// dialog without writing or sending anything.
    		AlertDialog.Builder bld = new AlertDialog.Builder(QuickClaimActivity.this);
    		bld.setItems(officeNameList.toArray(new CharSequence[officeNameList.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					emailForm(officeEmailList.get(which));
				}
			})
			.setTitle("Select an Office")
			.setNegativeButton("Cancel", null)
			.show();
    	} else if(officeEmailList.size() == 1) { 	
			emailForm(officeEmailList.get(0));
    	}
	}
	
	/**
	 * Nothing is saved or sent unless the user accepts the agreement; OK goes through
	 * promptForOfficeEmail, so even a single branch is filtered for a usable email.
	 */
	public void submitForm(View v) {
		new AlertDialog.Builder(this)
		.setTitle("Binding Agreement")
		.setMessage("I understand that coverage cannot be bound or altered, or a claim submitted, until the information has been confirmed by one of our representatives via phone or email.")
		.setNegativeButton("Cancel", null)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
					promptForOfficeEmail(agencyEmailArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		})
		.show();
	}
	
	/**
	 * With more than one branch the user is prompted; otherwise the first branch's "email2" is
	 * used directly. An empty "branches" array makes getJSONObject(0) throw, and the catch then
	 * only prints the trace.
	 */
	public void checkForMultipleOffices() {
		try {
			JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
			if(agencyEmailArray.length() > 1) {
				promptForOfficeEmail(agencyEmailArray);
			} else {
				String agencyEmail = agencyEmailArray.getJSONObject(0).getString("email2");
				emailForm(agencyEmail);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the claim in order: the accident row first, because its id links every later row, then
	 * my vehicle, other vehicles and photos. After that it builds the email body from the current
	 * field values and opens a chooser addressed to agencyEmail.
	 */
	public void emailForm(final String agencyEmail) {
		
    	// Write to database
		ContentValues accidentValues = new ContentValues();
		// A separate Date is created for the email body, so the two times can differ by however
		// long the inserts take.
		accidentValues.put("timeStamp", new Date().toString());
		accidentValues.put("accidentDescription",
				quickClaimAccidentDescriptionEditText.getText().toString());
		// When the box is unchecked the injuries column is not set at all.
		if(quickClaimInjuriesChangeCheckbox.isChecked()) {
			accidentValues.put("injuries", "There were injuries.");
		}
		
		SQLiteDatabase sqldb = db.getWritableDatabase();
		// insert returns the new row id, or -1 on failure; that id becomes accident_id for the
		// vehicle and photo rows below.
		long newAccident = sqldb.insert("accidents",
				"accidentDescription", accidentValues);
		db.close();
		
		// If my vehicle involved, add it to the Accident
		if(myVehicle != null) {
			ContentValues insertValues = new ContentValues();
			insertValues.put("accident_id", newAccident);
			insertValues.put("isMyVehicle", 1);
			insertValues.put("make", myVehicle.make);
			insertValues.put("model", myVehicle.model);
			insertValues.put("vehicleYear", myVehicle.vehicleYear);
			insertValues.put("plate", myVehicle.plate);
			insertValues.put("state", myVehicle.state);
			insertValues.put("isBusiness", String.valueOf(myVehicle.isBusiness));
			insertValues.put("isOwnedLeased", String.valueOf(myVehicle.isOwnedLeased));
			sqldb = db.getWritableDatabase();
			long newVehicleID = sqldb.insert("vehicles",
					"damageDescription", insertValues);
			db.close();
			
			ContentValues updateValues = new ContentValues();
			updateValues.put("myVehicle_id", newVehicleID);
			sqldb = db.getWritableDatabase();
			// The vehicle row has to exist before this step, because the accident's myVehicle_id
			// is set from the id that insert returned.
			sqldb.update("accidents", updateValues, "_id = " + newAccident, null);
			db.close();
		}
		
		// Add other vehicles to DB, relate them to Accident
		for(Vehicle insertVehicle : otherVehicles) {
			ContentValues insertValues = new ContentValues();
			insertValues.put("plate", insertVehicle.plate);
			insertValues.put("state", insertVehicle.state);
			insertValues.put("accident_id", newAccident);
			insertValues.put("isMyVehicle", 0);
			sqldb = db.getWritableDatabase();
			long id = sqldb.insert("vehicles",
					"damageDescription", insertValues);
			if(id == -1) dLog("PCS", "insert error!");
			db.close();
		}
		
		// Add photos to DB, relate them to Accident
		for(int ii = 0; ii < accidentImageUrls.size(); ++ii) {
			Bitmap thumbnail = accidentImageThumbnails.get(ii);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        byte[] thumbnailByteArray = out.toByteArray();
			
			ContentValues insertValues = new ContentValues();
			insertValues.put("accident_id", newAccident);
			insertValues.put("filename", accidentImageUrls.get(ii));
			insertValues.put("thumbnail", thumbnailByteArray);
			sqldb = db.getWritableDatabase();
			sqldb.insert("scenePhotos",
					"filename", insertValues);
			db.close();
		}
		
		
		
		// User text goes through htmlEncode before it enters the markup, so a description like
		// "A&B <x>" becomes "A&amp;B &lt;x&gt;" and cannot change the layout.
		String bodyHTMLString = String.format("<html><head></head><body>" +
				"<h3>Contact Information</h3>\n" +
				"%s<br>" +
				"%s<br>" +
				"%s<br>" +
				"%s<br>" +
				"Policy: %s<br>\n" +
				"<h3>Accident Information</h3>\n" +
				"Date: %s<br>" +
				"Description: %s<br>\n",
				TextUtils.htmlEncode(quickClaimNameEditText.getText().toString()),
				TextUtils.htmlEncode(quickClaimAddressEditText.getText().toString()),
				TextUtils.htmlEncode(quickClaimPhoneEditText.getText().toString()),
				TextUtils.htmlEncode(quickClaimEmailEditText.getText().toString()),
				TextUtils.htmlEncode(quickClaimPolicyEditText.getText().toString()),
				new Date().toString(),
				TextUtils.htmlEncode(quickClaimAccidentDescriptionEditText.getText().toString()));
		if(quickClaimInjuriesChangeCheckbox.isChecked()) {
			bodyHTMLString += "There were injuries.<br>";
		} else {
			bodyHTMLString += "There were no injuries.<br>";
		}
		// This follows the checkbox, not myVehicle. If the box is checked but no vehicle was
		// chosen, the vehicle is left blank.
		if(quickClaimVehicleDamageCheckbox.isChecked()) {
			bodyHTMLString += String.format("My vehicle was damaged: %s<br>", myVehicle != null ? myVehicle.toString() : "");
		} else {
			bodyHTMLString += "My vehicle was not damaged.<br>";
		}
		if(otherVehicles.size() > 0) {
			bodyHTMLString += "<h4>Other Vehicles Involved:</h4>\n";
			for(Vehicle otherVehicle : otherVehicles) {
				bodyHTMLString += String.format("Plate No: %s, State: %s<br>",
						TextUtils.htmlEncode(otherVehicle.plate),
						TextUtils.htmlEncode(otherVehicle.state));
			}
		}
		bodyHTMLString += "</body></html>";
				
		// ACTION_SEND_MULTIPLE is used so that every photo Uri can be attached through
		// EXTRA_STREAM.
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{agencyEmail});
		shareIntent.setType("plain/text");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Quick Claim");
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, accidentImageUris);
		// Html.fromHtml turns the markup into styled text, so the body arrives formatted rather
		// than as raw tags.
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyHTMLString));
		startActivity(Intent.createChooser(shareIntent, "Send email"));
	}
	
	/**
	 * INVISIBLE hides the row but keeps its space in the layout, so the rows below it do not move.
	 */
	public void toggleDamageVehicle(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if(checked) {
        	quickClaimDamageVehicleTableRow.setVisibility(TableRow.VISIBLE);
        } else {
        	quickClaimDamageVehicleTableRow.setVisibility(TableRow.INVISIBLE);
        }
	}
	
	/**
	 * The "quickAccident" extra is passed to the vehicle list; its result code is read in the
	 * MYVEHICLE case as the chosen vehicle's 1-based position.
	 */
	public void addMyVehicle(View view) {
		Intent intent = new Intent(this, VehicleListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("quickAccident", true);
		startActivityForResult(intent, MYVEHICLE);
	}
	
	/**
	 * Started without extras, so the child screen keeps position -1 and the result is handled as a
	 * new vehicle.
	 */
	public void addOtherVehicle(View view) {
		Intent intent = new Intent(this, QuickOtherVehicleActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, OTHERVEHICLE);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled result from any child screen leaves the form unchanged.
		if(resultCode == RESULT_CANCELED) return;
		
    	byte[] buffer;
    	
    	deleteImage = false;
    	
    	switch(requestCode) {
    	// Codes 0 and 2 both add a photo. The Uri comes from the returned data or, when there is
    	// none, from the inherited photo file.
    	case 0:
    	case 2:
        	if (resultCode == RESULT_OK) {
        		if(data != null && data.getData() != null) {
                    imageUri = data.getData();
                } else {
                    imageUri = Uri.fromFile(photo);
                }
        		// imageUri is set before processPhoto is called and cleared afterwards. The
        		// returned bytes are decoded into the thumbnail, and the inherited
        		// internalFilePath becomes this photo's entry in accidentImageUrls.
        		buffer = processPhoto();
            	accidentImageUris.add(imageUri);
            	accidentImageUrls.add(internalFilePath);
            	Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, null);
            	accidentImageThumbnails.add(bmp);
            	imageUri = null;
            	deleteImage = false;
            	g.invalidateViews();
        	}
        	break;
		case 1:
			// delete photo
			if (resultCode == RESULT_OK) {
				if(data != null && data.getData() != null) {
		    		imageUri = data.getData();
		    	} else {
	    			imageUri = Uri.fromFile(photo);
	    		}
    			// The inherited deleteImage flag is set only on this branch; every other result
    			// resets it to false above.
    			deleteImage = true;
				// All three lists are trimmed by the remembered pos.
				accidentImageUris.remove(pos);
	    		accidentImageUrls.remove(pos);
				accidentImageThumbnails.remove(pos);
				g.invalidateViews();
			}
			break;
		case MYVEHICLE:
            // getting selected vehicle from VehicleListActivity
			if (resultCode != RESULT_CANCELED) {
				ArrayList<Vehicle> vehicleArray = new ArrayList<Vehicle>();
				try {
					// Reads the vehicle list that was saved to myVehicles.ser; if reading fails
					// the list stays empty and myVehicle is left as it was.
					FileInputStream fis = openFileInput("myVehicles.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					vehicleArray = (ArrayList<Vehicle>) ois.readObject();
					ois.close();
					fis.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				if(vehicleArray.size() > 0) {
					// The result code is taken as a 1-based index into the saved list; for
					// example, result code 3 picks element 2.
					myVehicle = vehicleArray.get(resultCode-1);
					quickClaimMyVehicleButton.setText(myVehicle.toString());
				}
			}
			break;
		case OTHERVEHICLE:
	        // The child screen always returns "position": -1 for a new vehicle, or the row index
	        // it was opened for.
	        int position = data.getExtras().getInt("position");
	        String state = data.getExtras().getString("plateState");
	        String plate = data.getExtras().getString("plateNumber");
	        
	        if(position == -1) {
	        	// edit screen is in "ADD" mode
	        	Vehicle newVehicle = new Vehicle();
	        	newVehicle.state = state;
	        	newVehicle.plate = plate;
	        	otherVehicles.add(newVehicle);
	        } else {
	        	if( resultCode != 2 ) {
	        		// resultCode == 2 is for deleted vehicle
	        		// position is filled, so vehicle is being edited.
		        	Vehicle editVehicle = otherVehicles.get(position);
		        	editVehicle.state = state;
		        	editVehicle.plate = plate;
		        } else {
		        	otherVehicles.remove(position);
		        }
	        }
	        
			break;
		}
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the text fields, check boxes, row visibility, button label and other vehicles are
        // saved, under keys named after their views.
        outState.putString("quickClaimNameEditText", quickClaimNameEditText.getText().toString() );
        outState.putString("quickClaimAddressEditText", quickClaimAddressEditText.getText().toString() );
        outState.putString("quickClaimPhoneEditText", quickClaimPhoneEditText.getText().toString() );
        outState.putString("quickClaimEmailEditText", quickClaimEmailEditText.getText().toString() );
        outState.putString("quickClaimPolicyEditText", quickClaimPolicyEditText.getText().toString() );
        outState.putString("quickClaimAccidentDescriptionEditText", quickClaimAccidentDescriptionEditText.getText().toString() );
        outState.putInt("quickClaimDamageVehicleTableRow", quickClaimDamageVehicleTableRow.getVisibility());
        outState.putBoolean("quickClaimInjuriesChangeCheckbox", quickClaimInjuriesChangeCheckbox.isChecked());
        outState.putBoolean("quickClaimVehicleDamageCheckbox", quickClaimVehicleDamageCheckbox.isChecked());
        outState.putString("quickClaimMyVehicleButton", quickClaimMyVehicleButton.getText().toString());
        outState.putSerializable("otherVehicles", otherVehicles);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        quickClaimNameEditText.setText(savedState.getString("quickClaimNameEditText"));
        quickClaimAddressEditText.setText(savedState.getString("quickClaimAddressEditText"));
        quickClaimPhoneEditText.setText(savedState.getString("quickClaimPhoneEditText"));
        quickClaimEmailEditText.setText(savedState.getString("quickClaimEmailEditText"));
        quickClaimPolicyEditText.setText(savedState.getString("quickClaimPolicyEditText"));
        quickClaimAccidentDescriptionEditText.setText(savedState.getString("quickClaimAccidentDescriptionEditText"));
        quickClaimDamageVehicleTableRow.setVisibility(savedState.getInt("quickClaimDamageVehicleTableRow"));
        quickClaimInjuriesChangeCheckbox.setChecked(savedState.getBoolean("quickClaimInjuriesChangeCheckbox"));
        quickClaimVehicleDamageCheckbox.setChecked(savedState.getBoolean("quickClaimVehicleDamageCheckbox"));
        quickClaimMyVehicleButton.setText(savedState.getString("quickClaimMyVehicleButton"));
        // This replaces the list object, and the next onResume builds a new adapter over it.
        otherVehicles = (ArrayList<Vehicle>) savedState.getSerializable("otherVehicles");
    }
    
    /**
     * Draws one thumbnail per grid cell straight from accidentImageThumbnails. The click listener
     * works by position, so getItem and getItemId only return fixed placeholders.
     */
    public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context context) {
			setmContext(context);
		}

		@Override
		public int getCount() {
			return accidentImageThumbnails.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder view;

			LayoutInflater inflator = getLayoutInflater();

			if (convertView == null) {

				view = new ViewHolder();
				// With a non-null root, inflate attaches the cell to that new LinearLayout and
				// returns the LinearLayout, so convertView is this wrapper and findViewById
				// searches inside it.
				convertView = inflator.inflate(R.layout.grid_image_cell, new LinearLayout(parent.getContext()));
				view.imageView = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(view);
			}

			else {
				// A recycled cell reuses its ViewHolder, so only the bitmap has to be swapped.
				view = (ViewHolder) convertView.getTag();
			}

			view.imageView.setImageBitmap(accidentImageThumbnails.get(position));

			return convertView;
		}

		public Context getmContext() {
			return mContext;
		}

		public void setmContext(Context mContext) {
			this.mContext = mContext;
		}

		public class ViewHolder {
			public ImageView imageView;
		}
	}
}
