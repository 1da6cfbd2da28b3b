/*
 * Shows how complete one stored accident report is, opens the screens that fill in each of its
 * sections, and turns the stored data into a PDF that is emailed to an agency office. onResume
 * reads the accident id from the launching intent, queries the local database and marks each of
 * five sections done, adding 20 percent per section. Submitting goes through a confirmation
 * dialog, an office picker built from the customization branches, then emailForm, which writes the
 * PDF with writePDFFile and opens an email chooser for a result. When that chooser returns
 * RESULT_OK, onActivityResult flags the accident as submitted. Every query and every child screen
 * uses the accident id field, so onResume must have run with intent extras before any of them.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccidentReportActivity extends CustomMenuActivity {

	/**
	 * Shared helper for every query here; several methods close it midway and call
	 * getReadableDatabase or getWritableDatabase again, which reopens it.
	 */
	private AccidentDatabaseHelper db;
	/**
	 * Reused for several unrelated queries, each closed before the next one is assigned.
	 */
	private Cursor thisAccidentCursor;
	private ImageView imageOne, imageTwo, imageThree, imageFour, imageFive;
	/**
	 * Decimal text of the long "accident_id" extra; it is concatenated straight into SQL where
	 * clauses and passed as a String extra to the section screens.
	 */
	private String accident_id;
	/**
	 * Sum of 20 for each finished section, so it ranges from 0 to 100 in steps of 20.
	 */
	private int completePercentage;
	
	/**
	 * Binds the five step icons and restyles the five section rows with the reverse button
	 * drawable and the save and submit buttons with the normal drawable and textColor; no data is
	 * loaded until onResume.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_report);
        
        // allow network and disk access on the main thread
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      // getPNG's HTTP request and the PDF file writes both run on the main thread from a
		      // dialog click, so the policy must allow everything.
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }
		
        db = new AccidentDatabaseHelper(getApplicationContext());
        
        imageOne = (ImageView) findViewById(R.id.imageOne);
        imageTwo = (ImageView) findViewById(R.id.imageTwo);
        imageThree = (ImageView) findViewById(R.id.imageThree);
        imageFour = (ImageView) findViewById(R.id.imageFour);
        imageFive = (ImageView) findViewById(R.id.imageFive);
        
        TableRow b1 = (TableRow) findViewById(R.id.but1);
        b1.setBackgroundDrawable(getButtonReverseDrawable());
        TableRow b2 = (TableRow) findViewById(R.id.but2);
        b2.setBackgroundDrawable(getButtonReverseDrawable());
        TableRow b3 = (TableRow) findViewById(R.id.but3);
        b3.setBackgroundDrawable(getButtonReverseDrawable());
        TableRow b4 = (TableRow) findViewById(R.id.but4);
        b4.setBackgroundDrawable(getButtonReverseDrawable());
        TableRow b5 = (TableRow) findViewById(R.id.but5);
        b5.setBackgroundDrawable(getButtonReverseDrawable());
        
        Button b6 = (Button) findViewById(R.id.saveButton);
        b6.setBackgroundDrawable(getButtonDrawable());
        b6.setTextColor(textColor);
        
        b6 = (Button) findViewById(R.id.submitButton);
        b6.setBackgroundDrawable(getButtonDrawable());
        b6.setTextColor(textColor);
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
	
	/**
	 * Recomputes the checklist each time the screen returns to the front, so edits made on a
	 * section screen show up as soon as the user comes back.
	 */
	@Override
	public void onResume() {
		
        // get data intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			completePercentage = 0; // set this back to 0 or else it increments to 100

			// Bundle.getLong gives 0 when the key is absent, so a missing extra queries accident
			// 0.
			accident_id = Long.toString(extras.getLong("accident_id"));
        	
			// The left joins can return one row per scene photo and person combination; only the
			// first row is read, so the photo, vehicle and person checks rely on whatever that row
			// holds. The submitted column is fetched but not read.
			thisAccidentCursor = db.getReadableDatabase().rawQuery("select latitude, accidentDescription, injuries, scenePhotos.filename, myVehicle_id, personName, submitted from accidents left join scenePhotos on accidents._id = scenePhotos.accident_id " +
					"left join persons on accidents._id = persons.accident_id " +
					"where accidents._id = " + accident_id, null);
			
			if(thisAccidentCursor.moveToFirst()) {
				// A latitude of exactly 0 counts as no location set.
				if (thisAccidentCursor.getFloat(0) != 0)  {
					imageOne.setImageResource(R.drawable.check_icon);
					completePercentage += 20;
				} else {
					imageOne.setImageResource(R.drawable.one);
				}
				
				// The description step counts as done when either description text or at least one
				// scene photo filename is present.
				if ((thisAccidentCursor.getString(1) != null && thisAccidentCursor.getString(1).length() > 0) || (thisAccidentCursor.getString(3) != null && thisAccidentCursor.getString(3).length() > 0)) {
					imageTwo.setImageResource(R.drawable.check_icon);
					completePercentage += 20;
				} else {
					imageTwo.setImageResource(R.drawable.two);
				}
				
				// The vehicle step counts as done when myVehicle_id is a non-empty string.
				if (thisAccidentCursor.getString(4) != null && thisAccidentCursor.getString(4).length() > 0) {
					imageThree.setImageResource(R.drawable.check_icon);
					completePercentage += 20;
				} else {
					imageThree.setImageResource(R.drawable.three);
				}
				
				// Unlike the earlier steps, an empty injuries string still counts as done; only
				// null leaves the step open.
				if (thisAccidentCursor.getString(2) != null) {
					imageFour.setImageResource(R.drawable.check_icon);
					completePercentage += 20;
				} else {
					imageFour.setImageResource(R.drawable.four);
				}
				
				// Done as soon as the join finds at least one person row with a non-null name.
				if (thisAccidentCursor.getString(5) != null) {
					imageFive.setImageResource(R.drawable.check_icon);
					completePercentage += 20;
				} else {
					imageFive.setImageResource(R.drawable.five);
				}
			}
			thisAccidentCursor.close();
			
			db.close();
			
			TextView reportStatusText = (TextView)findViewById(R.id.reportStatusText);
			// For example, location and description done with nothing else gives 40 + "%
			// Complete", shown as "40% Complete".
			reportStatusText.setText(completePercentage + "% Complete");
			
		}
		// The superclass is resumed after the refresh, whether or not extras were present.
		super.onResume();
 	}

	/**
	 * The only request started for a result here is the email chooser with code 1, and the request
	 * code is not checked, so any RESULT_OK marks the accident as submitted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    dLog("PCS", String.format("result = %d", resultCode));
	    
	    // if accident report was submitted (email sent) mark the accident as submitted
	    if (resultCode == Activity.RESULT_OK) {
			ContentValues updateValues = new ContentValues();
			updateValues.put("submitted", 1);

			db.getWritableDatabase().update("accidents", updateValues, "_id = " + accident_id, null);
	    }
	}
	
	/**
	 * Asks for confirmation before deleting; the negative button leaves everything as it is.
	 */
	public void deleteAccident(View v) {
    	new AlertDialog.Builder(this)
        .setTitle("Delete entry")
        .setMessage("Are you sure you want to delete this entry?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {

        		// Only the accidents row is removed by this code; finish then leaves a screen
        		// whose accident no longer exists.
        		db.getWritableDatabase().delete("accidents", "_id = " + accident_id, null);
        	    db.close();
        	    finish();
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
            	// keep the accident
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
         .show();
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//                               BUTTON FUNCTIONS                                            //
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void saveAccident(View v) {
		// Nothing is written here; the section screens hold the data, and this only closes the
		// screen.
		finish();
	}
	
	/**
	 * Collects branches that have a non-empty "email2", keeping names and emails in two lists with
	 * matching indexes so a picked dialog item maps to its email.
	 */
	public void promptForOfficeEmail(final JSONArray branches) {
    	ArrayList<String> officeNameList = new ArrayList<String>();
    	final ArrayList<String> officeEmailList = new ArrayList<String>();
    	for (int i = 0; i < branches.length(); i++) {
    		try {
				// org.json getString throws when a key is missing, so a branch without "email2" or
				// "name" is logged and skipped; name is added first, so a failure never leaves the
				// two lists with different lengths.
				JSONObject jo = branches.getJSONObject(i);
				String officeEmail = jo.getString("email2");
				if (officeEmail != null && !officeEmail.isEmpty()) {
					officeNameList.add(jo.getString("name"));
					officeEmailList.add(officeEmail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
		// Two or more usable offices open a picker; exactly one is emailed directly; with none,
		// nothing happens and no dialog is shown.
		if (officeEmailList.size() > 1) {
			new AlertDialog.Builder(this)
			.setItems(officeNameList.toArray(new CharSequence[officeNameList.size()]),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	emailForm(officeEmailList.get(which));
                }
            })
			.setTitle("Select an Office")
			.setNegativeButton("Cancel", null)
			.show();
		} else if (officeEmailList.size() == 1) {
			emailForm(officeEmailList.get(0));
		}
	}

	/**
	 * The report is only sent after the user accepts the binding agreement text; Cancel does
	 * nothing.
	 */
	public void submitReport(View v) {
		new AlertDialog.Builder(this)
        .setTitle("Binding Agreement")
        .setMessage("I understand that coverage cannot be bound or altered, or a claim submitted, until the information has been confirmed by one of our representatives via phone or email.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		 // Find out how many offices the client has
        		try {
					// A missing "branches" array throws JSONException, which is logged, and no
					// email is started.
					JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
					promptForOfficeEmail(agencyEmailArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }}).show();
	}
	
	/**
	 * Unlike promptForOfficeEmail, a single branch is emailed without checking that "email2" is
	 * non-empty; an empty array makes getJSONObject(0) throw, which is caught and logged.
	 */
	public void checkForMultipleOffices() {
		 // Find out how many offices the client has
		try {
			JSONArray agencyEmailArray = _customizationObject.getJSONArray("branches");
			if (agencyEmailArray.length() > 1) {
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
	  * Builds the PDF and hands it to an email app chosen by the user, but only when mobile or
	  * Wi-Fi is connected; if writePDFFile returns false, nothing further is shown.
	  */
	 public void emailForm(String agencyEmail) {
		 	if (isNetworkOnline()) {
             	String filename;
     	        File outputFile;
     			
     	        filename = "accidentreport.pdf";
     	        // The report always goes to the same file in a PCS folder on external storage, so
     	        // each submission overwrites the previous PDF.
     	        File myDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/PCS");
     	        myDirectory.mkdirs();
     	        outputFile = new File(myDirectory, filename);
     	 
     	        // generate pdf text
     	        if (writePDFFile(outputFile)) {
     	        	// send the pdf in an email
     			    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
     			    	// EXTRA_EMAIL takes an array of recipients, here only the chosen office.
     			    	String to[] = {agencyEmail};
     			    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
     			    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Accident Report");
     			    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
     			    emailIntent.setType("application/pdf");
     		        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
     		        // Request code 1 brings the result back to onActivityResult, which marks the
     		        // accident submitted on RESULT_OK.
     		        startActivityForResult(Intent.createChooser(emailIntent , "Send mail client :"), 1);
     	        }
             } else {
            	 new AlertDialog.Builder(this)
     	        .setTitle("Network not available")
     	        .setNeutralButton("OK", null).show();
             }
	}
	

	/**
	 * Each section button opens its own screen with the same accident id;
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of that screen forward
	 * instead of stacking a new one.
	 */
	public void accidentTimeLocation(View v) {
		Intent intent = new Intent(this, AccidentLocationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("accident_id", accident_id);
		startActivity(intent);
	}


	public void accidentDescription(View v) {
		Intent intent = new Intent(this, AccidentDescriptionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("accident_id", accident_id);
		startActivity(intent);
	}


	public void vehiclesInvolved(View v) {
		Intent intent = new Intent(this, AccidentVehiclesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("accident_id", accident_id);
		startActivity(intent);
	}


	public void injuries(View v) {
		Intent intent = new Intent(this, AccidentInjuriesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("accident_id", accident_id);
		startActivity(intent);
	}


	public void witnessPolice(View v) {
		Intent intent = new Intent(this, AccidentWitnessPoliceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("accident_id", accident_id);
		startActivity(intent);
	}
	
	/**
	 * Writes the PDF in two passes. The first pass builds the page tree and the page strings for
	 * scene photos and per-vehicle damage photos; the second writes the page objects, then the
	 * image objects those pages refer to, then the map, the logo and the file end. Write failures
	 * clear written but do not stop later writes. Returns true only if the stream also closes.
	 */
	public Boolean writePDFFile(File outputFile) {
		String pdfString;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFile);
		} catch (Exception e1) {
			e1.printStackTrace();
			return false; // nothing can be written, so no report is sent
		}
		// Cleared by any failed write; the method's result is true only if this stays true and the
		// stream closes.
		boolean written = true;
				
		// Page 3 is always present. Each extra page adds its object reference to kidsPages and one
		// to numPages, so the page tree's Kids and Count stay in step.
		int numPages = 1;
		String kidsPages = "3 0 R ";
		// These stay empty when there are no scene photos, so writing them later adds nothing.
		String sceneResources = "";
		String scenePage = "";
				
		////////////////////////////////////////// 
		// first do scene photos section
		////////////////////////////////////////// 
		
		Cursor scenePhotos = db.getReadableDatabase().rawQuery("select thumbnail, filename from scenePhotos where accident_id = " + accident_id, null);
		if (scenePhotos.getCount() > 0) {
			numPages++;
			kidsPages = kidsPages + " 20 0 R ";
			// Resources object 21 for the scene page: the two Helvetica fonts and an XObject
			// dictionary that the loop fills with one /SPn entry per photo and that is closed
			// after the loop.
			sceneResources =	
					"21 0 obj\n" +
					"<<\n" +
					"\t/ProcSet [/PDF /ImageB]\n" +
					"\t/Font\n" +
					"   \t\t<< /F1\n" +
					"       \t\t<< /Type /Font\n" +
					"           \t\t/Subtype /Type1\n" +
					"          \t\t/BaseFont /Helvetica\n" +
					"        \t>>\n" +
					"\t\t/F2\n" +
					"\t\t\t<<\n" +
					"\t\t\t\t/Type /Font\n" +
					"\t\t\t\t/Subtype /Type1\n" +
					"\t\t\t\t/BaseFont /Helvetica-Bold\n" +
					"\t\t\t>>\n" +
					"     \t>>\n" +
					"\t\t/XObject <<\n";

			// Page object 20 with content stream 200; the /Length 0 placeholder is passed through
			// withStreamLength once the stream is complete.
			scenePage = "20 0 obj\n" +
					"<<  /Type /Page\n" +
					"/Parent 2 0 R\n" +
					"/Resources 21 0 R\n" + 
					"/Contents 200 0 R\n" +
					">>\n" + 
					"endobj\n" +
					"\n" +
					"200 0 obj\n" +
					"<< /Length 0 >>\n" +
					"stream\n" +
					"\tBT\n" +
					"\t\t/F1 24 Tf\n" +
					"\t\t20 752 Td\n" +
					"\t\t(Accident Scene Photos) Tj\n" +
					"\tET\n";
			
			BitmapFactory.Options options;
			InputStream is;
			int i = 0;
			float bmpScale;
			
			while (scenePhotos.moveToNext()) {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Only bounds are decoded in this pass, so the scale factor only has to keep the
				// aspect ratio.
				options.inSampleSize = 2; 
				
				dLog("PCS", scenePhotos.getString(1));
				
				Uri imageUri = Uri.parse(scenePhotos.getString(1));
				dLog("PCS", "imageUri = " + imageUri.toString());
				is = null;
				try {
					is = new FileInputStream(scenePhotos.getString(1));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// a photo whose file is gone or unreadable is left out, here and where it is written
				if (is == null) continue;
				// only the bounds are decoded here
				BitmapFactory.decodeStream(is, null, options);
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
				// A width of zero or less means the file could not be read as an image; the second
				// pass skips the same photo because its decode returns null.
				if (options.outWidth <= 0) continue;
								
				// scale bmp and set image coordinates
				float w = options.outWidth;
				float h = options.outHeight;
				
				// The longer side is scaled to 175 points; for example a 4000 x 3000 photo gets
				// 175/4000 = 0.04375 and is drawn 175 x 131.25.
				if (w > h) {
					bmpScale = 175/w;
				} else {
					bmpScale = 175/h;
				}
				
				// three images per row, i/3 selects the row
				scenePage += String.format(Locale.US, "q\n" +
						"\t%f 0 0 %f %d %d\tcm\n" +
						"\t/SP%d Do\n" +
						"Q\n" , w*bmpScale, h*bmpScale, i % 3 * 180 + 40, 550 - i / 3 * 180, i);
				
				// add this image to xobject list
				sceneResources += String.format(" /SP%d %d 0 R\n", i, 2000+i);
				// i is the /SP name and the offset of object 2000 + i, so the second pass must
				// skip the same photos in the same order, from the same query, for the numbers to
				// line up.
				i++;
				// four rows of three fill the page
				if (i > 11) {
					// After twelve placed photos the page stops adding images.
					break;
				}
			}
			
			// Closes the XObject dictionary, the resources dictionary and object 21.
			sceneResources += "\t>>\n" +
				">>\n" +
				"endobj\n\n";
			
			scenePage += "endstream\n" +
					"endobj\n\n";
			// The finished scene page, with its stream length set, is written after the first
			// page.
			scenePage = withStreamLength(scenePage);
		}
		scenePhotos.close();
		
		////////////////////////////////////////// 
		// now do vehicle damage photos section
		////////////////////////////////////////// 
		
		ArrayList<String> thisVehPages = new ArrayList<String>();
		// Each vehicle with at least one damage photo gets its own page whose object numbers come
		// from the vehicle's _id.
		Cursor vehicles = db.getReadableDatabase().rawQuery("select _id, vehicleYear, make, model from vehicles where accident_id = " + accident_id, null);
		
		while (vehicles.moveToNext()) {
			String vehicleResources = "";
			String vehPage = "";
			Cursor pictures = db.getReadableDatabase().rawQuery("select _id, filename from damagePhotos where vehicle_id = " + vehicles.getInt(0), null);

			// The page head is only built when the vehicle has photos; otherwise the strings stay
			// empty and are dropped.
			if (pictures.getCount() > 0) {
				numPages++;
				String vehicleId = String.valueOf(vehicles.getInt(0));
				// Object numbers are the _id text followed by four digits; for _id 7 the page is
				// 70000, its resources 70001, its contents 70002, and its images 700000, 700001
				// and so on (100000 * id + index).
				kidsPages = kidsPages + " " + vehicleId + "0000 0 R ";
				vehicleResources =	
						vehicleId + "0001 0 obj\n" +
						"<<\n" +
						"\t/ProcSet [/PDF /ImageB]\n" +
						"\t/Font\n" +
						"   \t\t<< /F1\n" +
						"       \t\t<< /Type /Font\n" +
						"           \t\t/Subtype /Type1\n" +
						"          \t\t/BaseFont /Helvetica\n" +
						"        \t>>\n" +
						"\t\t/F2\n" +
						"\t\t\t<<\n" +
						"\t\t\t\t/Type /Font\n" +
						"\t\t\t\t/Subtype /Type1\n" +
						"\t\t\t\t/BaseFont /Helvetica-Bold\n" +
						"\t\t\t>>\n" +
						"     \t>>\n" +
						"\t\t/XObject <<\n";
				
				// Make and model have their parentheses escaped so they cannot end the PDF title
				// string early.
				vehPage = vehicleId + "0000 0 obj\n" +
						"<<  /Type /Page\n" +
						"/Parent 2 0 R\n" +
						"/Resources " + vehicleId + "0001 0 R\n" + 
						"/Contents " + vehicleId + "0002 0 R\n" +
						">>\n" + 
						"endobj\n" +
						"\n" +
						vehicleId + "0002 0 obj\n" +
						"<< /Length 0 >>\n" +
						"stream\n" +
						"\tBT\n" +
						"\t\t/F1 24 Tf\n" +
						"\t\t20 752 Td\n" +
						"\t\t(Vehicle Photos: " + vehicles.getString(1) + " " + vehicles.getString(2).replace("(", "\\(").replace(")", "\\)") + " " + vehicles.getString(3).replace("(", "\\(").replace(")", "\\)") + ") Tj\n" +
						"\tET\n";
			}
			
			BitmapFactory.Options options;
			InputStream is;
			int i = 0;
			float bmpScale;
			
			while (pictures.moveToNext()) {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Same bounds-only decode as the scene pass; the layout and 175-point scale are
				// also the same.
				options.inSampleSize = 2; 
								
				is = null;
				try {
					is = new FileInputStream(pictures.getString(1));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (is == null) continue;
				// only the bounds are decoded here
				BitmapFactory.decodeStream(is, null, options);
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
				// A photo skipped here must also fail in the write pass, or the image numbers
				// would shift against the /SPn names.
				if (options.outWidth <= 0) continue;
								
				// scale bmp and set image coordinates
				float w = options.outWidth;
				float h = options.outHeight;
				
				if (w > h) {
					bmpScale = 175/w;
				} else {
					bmpScale = 175/h;
				}
				
				// three images per row, i/3 selects the row
				vehPage += String.format(Locale.US, "q\n" +
						"\t%f 0 0 %f %d %d\tcm\n" +
						"\t/SP%d Do\n" +
						"Q\n" , w*bmpScale, h*bmpScale, i % 3 * 180 + 40, 550 - i / 3 * 180, i);
				
				// add this image to xobject list
				vehicleResources += String.format(" /SP%d %d 0 R\n", i, (100000*vehicles.getInt(0))+i);
				// Unlike the scene page, there is no twelve-image cap here.
				i++;
			}
			
			// The resources and page are only kept when photos exist, by the check that follows.
			vehicleResources += "\t>>\n" +
				">>\n" +
				"endobj\n\n";
			
			vehPage += "endstream\n" +
					"endobj\n\n";
			// a vehicle without damage photos gets no page
			if (pictures.getCount() > 0) thisVehPages.add(vehicleResources + withStreamLength(vehPage));
			pictures.close();
		}
		vehicles.close();
		
		// now write the document parts
		//process accident report
		
		//PREFS
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Parentheses are escaped in every value placed inside a PDF literal string, since an
		// unescaped one would end the string early.
		String accountEmail = sharedPref.getString("accountEmail", "").replace("(", "\\(").replace(")", "\\)");
		String accountPolicyNo = sharedPref.getString("accountPolicyNo", "").replace("(", "\\(").replace(")", "\\)");
		String accountPhone = sharedPref.getString("accountPhone", "").replace("(", "\\(").replace(")", "\\)");
		String accountUserName = sharedPref.getString("accountUserName", "").replace("(", "\\(").replace(")", "\\)");
		String accountStreetAddress = sharedPref.getString("accountStreetAddress", "").replace("(", "\\(").replace(")", "\\)");
		String accountCity = sharedPref.getString("accountCity", "").replace("(", "\\(").replace(")", "\\)");
		String accountState = sharedPref.getString("accountState", "").replace("(", "\\(").replace(")", "\\)");
				
		// IMAGES
		Resources res = getApplicationContext().getResources();
		// Starts with the default report logo; a "version" of "Lite" in companyInfo selects the
		// other drawable, and any JSON error keeps the default.
		int id = R.drawable.logo_report;
		
		try {
			if (_customizationObject.getJSONObject("companyInfo").has("version") && _customizationObject.getJSONObject("companyInfo").getString("version").equals("Lite")) {
				id = R.drawable.lite_app_logo_report;
			}
		} catch (Exception e) {
		}
		
		// inSampleSize 1 keeps the logo at full decoded size.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		
		Bitmap logoBmp = BitmapFactory.decodeResource(res, id, opts);
		ByteArrayOutputStream logoOut = new ByteArrayOutputStream();
		// JPEG bytes are needed because the logo object is declared with /Filter /DCTDecode.
		logoBmp.compress(Bitmap.CompressFormat.JPEG, 100, logoOut);
		byte[] logoBlob = logoOut.toByteArray();
				
		
		// Reads the fields printed on page 3; null values keep null and are not escaped.
		thisAccidentCursor = db.getWritableDatabase().rawQuery("select timestamp, streetAddress, city, state, accidentDescription, injuries from accidents where _id = " + accident_id, null);		
		thisAccidentCursor.moveToFirst();
		
		String streetAddress = thisAccidentCursor.getString(1);
		if (streetAddress != null) {
			streetAddress = streetAddress.replace("(", "\\(").replace(")", "\\)");
		}

		String city = thisAccidentCursor.getString(2);
		if (city != null) {
			city = city.replace("(", "\\(").replace(")", "\\)");
		}
		String state = thisAccidentCursor.getString(3);
		if (state != null) {
			state = state.replace("(", "\\(").replace(")", "\\)");
		}
		String accidentDescription = thisAccidentCursor.getString(4);
		if (accidentDescription != null) {
			accidentDescription = accidentDescription.replace("(", "\\(").replace(")", "\\)");
		}
		String injuries = thisAccidentCursor.getString(5);
		if (injuries != null) {
			injuries = injuries.replace("(", "\\(").replace(")", "\\)");
		}
		String timeStamp = thisAccidentCursor.getString(0);
		// The header that follows builds objects 1 to 4: catalog, page tree from kidsPages and
		// numPages, page 3 with fonts F1 and F2 and images MAP (object 1000) and LOGO (object
		// 1001), and its content stream 4, which opens a text block that accidentDetailsString
		// continues.
		thisAccidentCursor.close();

		//PLATFORM HEADER&FOOTER
		pdfString = "%PDF-1.1\n" +
				"%\ufffd\ufffd\ufffd\n" + 
				"\n" +
				"1 0 obj\n" +
				"  << /Type /Catalog\n" +
				"     /Pages 2 0 R\n" +
				"  >>\n" +
				"endobj\n" +
				"\n" +
				"2 0 obj\n" +
				"  << /Type /Pages\n" +
				"     /Kids [" + kidsPages + "] \n" +
				"     /Count " + numPages + "\n" + 
				"  >>\n" +
				"endobj\n" +
				"\n" +
				"3 0 obj\n" +
				"  <<  /Type /Page\n" +
				"      /Parent 2 0 R\n" +
                "      /Resources\n" +
                "       << /Font\n" +
                "           << /F1\n" +
                "               << " +
         		"\t\t\t\t\t/Type /Font\n" +
                "                  /Subtype /Type1\n" +
                "                  /BaseFont /Helvetica\n" +
                "               >>\n" +
                "\t\t\t\t/F2\n" +
                "\t\t\t\t<<\n" +
                "\t\t\t\t\t/Type /Font\n" +
                "\t\t\t\t\t/Subtype /Type1\n" +
                "\t\t\t\t\t/BaseFont /Helvetica-Bold\n" +
                "\t\t\t\t>>\n" +
                "          >>\n" +
                "\t\t\t/XObject << /MAP 1000 0 R /LOGO 1001 0 R>>\n" +
                "       >>\n" +
                "      /Contents 4 0 R\n" +
                "  >>\n" +
                "endobj\n" +
                "\n" +
                "\n" +
				"4 0 obj\n" +
				"  << /Length 55 >>\n" + 
				"stream\n" +
					"\tBT\n" +

					// title
					"\t\t/F2 25 Tf\n" +
					"\t\t400 752 Td\n" +
					"\t\t(Accident Report) Tj\n" +

					// column 1
					"\t\t/F2 14 Tf\n" +
					"\t\t1 0 0 1 139 715 Tm\n" +
					"\t\t21 TL\n" +
					"\t\t(Policy Number:) Tj\n" +
					"\t\t(Phone:) '\n" +
					"\t\t(Email:) '\n" +
					
					// column 2
					"\t\t/F1 14 Tf\n" + 
					"\t\t1 0 0 1 250 715 Tm\n" +
					"\t\t(" + accountPolicyNo + ") Tj\n" + 
					"\t\t1 0 0 1 190 694 Tm\n" +
					"\t\t(" + accountPhone + ") Tj\n" + 
					"\t\t(" + accountEmail + ") '\n" + 
					
					// column 3
					"\t\t1 0 0 1 400 715 Tm\n" +
					"\t\t(" + accountUserName + ") Tj\n" + 
					"\t\t(" + accountStreetAddress + ") '\n" + 
					"\t\t(" + accountCity + ", " + accountState + ") '\n" + 

					"\t\t/F2 14 Tf\n" + 
					"\t\t1 0 0 1 20 629 Tm\n" +
					"\t\t(Date & Time:) Tj\n" +
					"\t\t(Location:) '\n" +
					"\t\t0 -48 Td\n" +
					"\t\t(Description) Tj\n" +
					"\t\t/F1 14 Tf\n" + 
					"\t\t21 TL\n" +
					"\t\t1 0 0 1 111 629 Tm\n" +
					"\t\t(" + timeStamp.replace("(", "\\(").replace(")", "\\)") + ") Tj\n" + 
					"\t\t(" + streetAddress + ") '\n" + 
					"\t\t(" + city + ", " + state + ") '\n" + 
					"\t\t1 0 0 1 20 555 Tm\n" +
					"\t\t() Tj\n" +
					"\t\t(" + addLinebreaks("     " + accidentDescription, 50, 4) + 
					"\n" +
					"\t\t1 0 0 1 20 450 Tm\n" +
					"\t\t() Tj\n";

					// Each entry opens "(" and addLinebreaks closes it with ") '", so every piece
					// becomes one or more text lines moved down by the 21-point leading; "() '"
					// prints an empty line as a spacer.
					String accidentDetailsString = "(INJURIES:) ' (" + addLinebreaks(injuries, 80, 100) +  " () '(VEHICLES INVOLVED:) ' \n";
                    
					// The helper reopens the database on the next getWritableDatabase call.
					db.close();
					thisAccidentCursor = db.getWritableDatabase().rawQuery("select vehicleYear, make, model, plate, state, driverName, driverPhone, driverInsuranceCompany, driverInsurancePolicy, damageDescription from vehicles where accident_id = " + accident_id, null);
			
					while (thisAccidentCursor.moveToNext()) {
						// Concatenation prints a null column as the word null.
						String vehicleString = "" + 
							thisAccidentCursor.getString(0) + " " + 
							thisAccidentCursor.getString(1) + " " + 
							thisAccidentCursor.getString(2) + 
							", Plate:" + thisAccidentCursor.getString(3)  + 
							", State:" + thisAccidentCursor.getString(4)  + 
							", Driver:" + thisAccidentCursor.getString(5)  + " " +  
							thisAccidentCursor.getString(6) + 
							", Insurance:" + thisAccidentCursor.getString(7)  + " " +  
							thisAccidentCursor.getString(8)  + 
							", Damage:" + thisAccidentCursor.getString(9);
						
						// The whole string is escaped before line breaking, because the ") ' ("
						// that addLinebreaks inserts has to stay unescaped.
						accidentDetailsString += " (" + addLinebreaks(vehicleString.replace("(", "\\(").replace(")", "\\)"), 80, 100) + "\n";
					}
					thisAccidentCursor.close();
					db.close();
					accidentDetailsString += " () ' \n (WITNESSES & POLICE:) ' \n";

					// One text line or more per witness or police entry.
					thisAccidentCursor = db.getWritableDatabase().rawQuery("select personName, address, phone, policeBadgeNumber from persons where accident_id = " + accident_id, null);
			
					while (thisAccidentCursor.moveToNext()) {
						String witnessString = "" + 
							thisAccidentCursor.getString(0) + " " + 
							thisAccidentCursor.getString(1) + " " + 
							thisAccidentCursor.getString(2) + " " +  
							thisAccidentCursor.getString(3);
						
						accidentDetailsString += " (" + addLinebreaks(witnessString.replace("(", "\\(").replace(")", "\\)"), 80, 100) + "\n";
					}
					thisAccidentCursor.close();
					db.close();

			// ET ends the text block; the two strokes draw separator lines across the page at
			// heights 659 and 457, then the map is drawn 180 x 180 at (400, 470) and the logo 100
			// x 100 at (20, 672).
			pdfString += accidentDetailsString +
				"\tET\n" +
				"\n" +

				// separator lines
				"\t20 659 m\n" + 
				"\t592 659 l s\n" + 
				"\n" +
				"\t20 457 m\n" + 
				"\t592 457 l s\n" + 
				"\n" +

				// map and logo images
				"q\n" +
				"\t180 0 0 180 400 470 cm /MAP Do\n" +
				"Q\n" +
				"q\n" +
				"\t100 0 0 100 20 672 cm /LOGO Do\n" +
				"Q\n" +
				"endstream\n" +
				"endobj\n" +
				"\n";
				
		try {
			// Page 3 objects go out first, then the scene resources and scene page; when there are
			// no scene photos those two strings are empty.
			fos.write(withStreamLength(pdfString).getBytes());
			fos.write(sceneResources.getBytes());
	        fos.write(scenePage.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			dLog("PCS", "error writing pdf header");
			written = false;
		}

    	// write scene photos
   	 	scenePhotos = db.getReadableDatabase().rawQuery("select thumbnail, filename from scenePhotos where accident_id = " + accident_id, null);
		
   	 	// Counts only written images, so it must advance exactly as the first pass's index did.
   	 	int i = 0;
   	 	while (scenePhotos.moveToNext()) {
   	 		
   	 		//scale image if needed
   	     	BitmapFactory.Options options = new BitmapFactory.Options();
   	        // The decode is repeated at half size for the image data that is embedded.
   	        options.inSampleSize = 2; //resulting image is this much smaller than original
   	        InputStream is = null;

   			try {
   				is = new FileInputStream(scenePhotos.getString(1));
   			} catch (Exception e) {
   				e.printStackTrace();
   				dLog("PCS", "INPUT STREAM ERROR");
   			}
   	        if (is == null) continue; // left out of the page too
   	        Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
   	        
   			try {
   				is.close();
   			} catch (IOException e2) {
   				e2.printStackTrace();
   				dLog("PCS", "is.close() error");
   			}
   	        if (bmp == null) continue; // left out of the page too
   	        
   	        ByteArrayOutputStream out = new ByteArrayOutputStream();
   		    // Quality 50 keeps the embedded photos small; the object declares DCTDecode, so the
   		    // JPEG bytes are stored as they are.
   		    bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
   	        
   			byte[] blob = out.toByteArray();
   	        
   	        try {
   	            // /Width and /Height come from options after the real decode, so they are the
   	            // dimensions of the sampled bitmap that was compressed.
   	            fos.write(("" + String.format("%d 0 obj\n", 2000+i) +
   	                    "<<\n" +
   	                    "\t/Type /XObject\n" +
   	                    "\t/Subtype /Image\n" +
   	                    "\t/Width " + options.outWidth + "\n" +
   	                    "\t/Height " + options.outHeight + "\n" +
   	                    " \t/ColorSpace /DeviceRGB \n" +
   	                    "\n" +
   	                    "\t/BitsPerComponent 8\n" +
   	                    "\t/Length " + blob.length + "\n" +
   	                    "\t/Filter /DCTDecode \n" +
   	                    ">>\n" +
   	                    "stream\n").getBytes());
   	            	            
   	            fos.write(blob);
   	            
   	            fos.write(("\nendstream\n" +
   	                    "endobj\n" +
   	                    "\n").getBytes());
   	            
   	        } catch (IOException e1) {
   				e1.printStackTrace();
   				dLog("PCS", "error writing bitmap blob");
   				written = false;
   			}	
   	        
   	        i++;
   	 	}
   	 	scenePhotos.close();

		// write vehicle pages
		for (String page : thisVehPages) {
			try {
				// The vehicle page strings already hold their resources and page objects with
				// stream lengths set.
				fos.write(page.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				dLog("PCS", "error writing vehiclePages");
				written = false;
			}
		}
		
		
		// write photos
		vehicles = db.getReadableDatabase().rawQuery("select _id, vehicleYear, make, model from vehicles where accident_id = " + accident_id, null);
		
		// Runs the same vehicle and photo queries as the first pass, so j lines up with the /SPn
		// index used on that vehicle's page.
		while (vehicles.moveToNext()) {
			Cursor pictures = db.getReadableDatabase().rawQuery("select _id, filename from damagePhotos where vehicle_id = " + vehicles.getInt(0), null);
			int j = 0;
				
				while (pictures.moveToNext()) {
					//scale image if needed
		   	     	BitmapFactory.Options options = new BitmapFactory.Options();
		   	        options.inSampleSize = 2; //resulting image is this much smaller than original
		   	        InputStream is = null;

		   			try {
		   				is = new FileInputStream(pictures.getString(1));
		   			} catch (Exception e) {
		   				e.printStackTrace();
		   				dLog("PCS", "INPUT STREAM ERROR");
		   			}
		   	        if (is == null) continue; // left out of the page too
		   	        Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
		   	        
		   			try {
		   				is.close();
		   			} catch (IOException e2) {
		   				e2.printStackTrace();
		   			}
		   	        if (bmp == null) continue; // left out of the page too
		   	        
		   	        ByteArrayOutputStream out = new ByteArrayOutputStream();
		   		    bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
		   	        
		   			byte[] blob = out.toByteArray();
		   	     
					try {
						// Object number 100000 * vehicle _id + j, matching the reference placed in
						// the vehicle's resources.
						fos.write(("" +
								String.format("%d 0 obj\n", (100000*vehicles.getInt(0))+j) +
								"<<\n" +
								"\t/Type /XObject\n" +
								"\t/Subtype /Image\n" +
								"\t/Width " + options.outWidth + "\n" +
								"\t/Height " + options.outHeight + "\n" +
								" \t/ColorSpace /DeviceRGB \n" +
								"\n" +
								"\t/BitsPerComponent 8\n" +
								"\t/Length " + blob.length + "\n" +
								"\t/Filter /DCTDecode \n" +
								">>\n" +
								"stream\n").getBytes());
		
						fos.write(blob);
						
						fos.write(("\nendstream\n" +
								"endobj\n" +
								"\n").getBytes());
					} catch (IOException e) {
						e.printStackTrace();
						dLog("PCS", "error writing vehicle image");
						written = false;
					}
					
					j++;
				}
				pictures.close();
		}
		vehicles.close();
		
		//add map image
		thisAccidentCursor = db.getReadableDatabase().rawQuery("select latitude, longitude from accidents where _id = " + accident_id, null);
		// Latitude and longitude are read as float and then widened, so they only carry float
		// precision when they reach the map URL.
		thisAccidentCursor.moveToFirst();

		//MAP
		double latitude = thisAccidentCursor.getFloat(0);
		double longitude = thisAccidentCursor.getFloat(1);
		thisAccidentCursor.close();
		
		// getPNG returns a blank white bitmap after a network error and null only when the
		// downloaded data cannot be decoded.
		Bitmap mapBitmap = getPNG(latitude, longitude);
		// a map that could not be downloaded is left out of the report
		if (mapBitmap != null) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        mapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] blob = out.toByteArray();

        try {
        	// Object 1000 is the image page 3 draws as /MAP.
        	fos.write(("1000 0 obj\n" +
					"<<\n" + 
					"\t/Type /XObject\n" +
					"\t/Subtype /Image\n" +
					"\t/Width " + mapBitmap.getWidth() + "\n" +
					"\t/Height " + mapBitmap.getHeight() + "\n" +
					" \t/ColorSpace /DeviceRGB \n" + 
					"\n" +
					"\t/BitsPerComponent 8\n" +
					"\t/Length " + blob.length + "\n" +
					"\t/Filter /DCTDecode \n" + 
					">>\n" +
					"stream\n").getBytes());
					fos.write(blob);
					fos.write(("\nendstream\n" +
					"endobj\n" + 
					"\n").getBytes());
        } catch (IOException e) {
			e.printStackTrace();
			dLog("PCS", "error writing map");
			written = false;
		}
		}
        
		try {
			// Object 1001 is /LOGO; its size comes from opts, which decodeResource filled in when
			// the logo was decoded.
			fos.write(("1001 0 obj\n" +
					"<<\n" + 
					"\t/Type /XObject\n" +
					"\t/Subtype /Image\n" +
					"\t/Width " + opts.outWidth + "\n" +
					"\t/Height " + opts.outHeight + "\n" +
					" \t/ColorSpace /DeviceRGB \n" + 
					"\n" +
					"\t/BitsPerComponent 8\n" +
					"\t/Length " + logoBlob.length + "\n" +
					"\t/Filter /DCTDecode \n" + 
					">>\n" +
					"stream\n").getBytes());
					fos.write(logoBlob);
					fos.write(("\nendstream\n" +
					"endobj\n" + 
					"\n").getBytes());
        } catch (IOException e) {
			e.printStackTrace();
			dLog("PCS", "error writing logo");
			written = false;
		}

		try {
			// Called only after every object has been written.
			writePdfEnd(outputFile, fos);
		} catch (IOException e5) {
			e5.printStackTrace();
			written = false;
		}

		// A failed close returns false even if every write succeeded.
		if (fos != null) {
			try {
				fos.close();
				return written;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	
	/**
	 * Word-wraps text for PDF text lines: the caller opens the first "(", each break closes the
	 * line with ") '" and opens the next with five spaces of indent, and the result always ends
	 * with ") '". For example "hello world" with maxLineLength 5 gives "hello ) ' (     world )
	 * '".
	 */
	public String addLinebreaks(String input, int maxLineLength, int maxLines) {

	    if(input != null) {
	    	StringTokenizer tok = new StringTokenizer(input, " ");
	    	StringBuilder output = new StringBuilder(input.length());
	    	int lineLen = 0;
	    
	    	int numLines = 1;
	    	while (tok.hasMoreTokens()) {
	    		String word = tok.nextToken();
	    		
	    		// A word longer than maxLineLength on an empty line is still written whole,
	    		// because lineLen is 0 and the check only fails once a later word is added.
	    		if (word.length() + lineLen > maxLineLength) {
	    			// close the current PDF text line and start a new one
	    			output.append(") ' (     ");
	    			lineLen = 0;
	    			numLines++;
	    			
	    			if (numLines > maxLines) { //stop writing if the length is bigger than the allowed lines
	    				// The break comes after the new line was opened, so the output ends with
	    				// an open indented line.
	    				break;
	    			}
	    		} 
	    		output.append(word);
	    		output.append(" ");
	    
	    		// Counts the word plus its trailing space.
	    		lineLen += word.length() + 1;
	    	}
	    	
	    	// the string is closed also when the line limit cut the text off
	    	if (numLines > maxLines) {
	    		// Drops the last indent space before the closing ") '".
	    		output.deleteCharAt(output.length()-1);
	    	}
	    	output.append(") '");
    	
    		return output.toString();
    	} else {
    		// For null input the caller's "(" and this text together make "() '", an empty line.
    		return ") '";
    	}
	}
	
	public static String bytesToHex(byte[] bytes) {
	    final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Starts from a white 360 x 360 bitmap, the same size the URL requests, and replaces it with
	 * the decoded download. A malformed URL or an IO error shows an alert and returns the white
	 * bitmap; data that cannot be decoded returns null.
	 */
	private Bitmap getPNG(double latitude, double longitude) {
	    String urlString = mapsUrl("http://maps.googleapis.com/maps/api/staticmap?center=" +
	            latitude+","+longitude+
	            "&zoom=15&size=360x360&maptype=roadmap&markers=color:blue%7C"+latitude+","+longitude+
	            "&sensor=true");
	    
	    int w = 360;
	    int h = 360;
	    Config conf = Config.ARGB_8888;
	    Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
	    Canvas canvas = new Canvas(bmp);

	    canvas.drawColor(Color.WHITE);
	    InputStream is = null;
	    BufferedInputStream bis = null;
	    try {
	        URL theUrl = new URL(urlString);
	        HttpURLConnection conn = (HttpURLConnection) theUrl.openConnection();
	        bis = new BufferedInputStream(conn.getInputStream());
	        bmp = BitmapFactory.decodeStream(bis);
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	        new AlertDialog.Builder(this)
	        .setTitle("Error retrieving map.")
	        .setNeutralButton("OK", null).show();
	    } catch (IOException e) {
	        e.printStackTrace();
	        new AlertDialog.Builder(this)
	        .setTitle("Error writing map.")
	        .setNeutralButton("OK", null).show();
	    } finally {
	        if (bis != null) {
	            try {
	            	bis.close();
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		}
	        }
	        if (is != null) {
	            try{
	            	is.close();
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		}
	            }
	    }

	    return bmp;
	}
	
	/**
	 * Checks the mobile network first and then Wi-Fi; any other connection type, or an exception
	 * from the connectivity service, counts as offline.
	 */
	public boolean isNetworkOnline() {
	    boolean status = false;
	    try{
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
	            status = true;
	        } else {
	            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
	                status = true;
	        }
	    }catch(Exception e){
	        e.printStackTrace();
	        return false;
	    }
	    return status;

	}
}
