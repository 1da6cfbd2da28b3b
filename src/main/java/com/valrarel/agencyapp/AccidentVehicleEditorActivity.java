/*
 * Edits one vehicle row of an accident database: its year, make, model, plate, driver details and
 * damage text, plus plate, insurance-card and damage photos. The row id comes from the launching
 * intent's "vehicle_id" extra. onResume loads the row into the form and onPause writes the text
 * fields back, so edits persist whenever the screen leaves the foreground. Photo work spans three
 * steps that share the _requestCode, delete and imageUri fields: photoButtonClick chooses a code
 * and launches a picker, camera or image viewer; onActivityResult records the returned code and
 * URI; the next onResume applies the matching update, insert or delete before reloading the form.
 * Damage photos fill a grid backed by two index-aligned lists, and tapping a cell opens the viewer
 * with code 13.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;

import java.util.ArrayList;

/**
 * The members used below without a declaration in this class, such as color, textColor, imageUri,
 * internalFilePath, photo and dLog, are inherited from CustomMenuActivity.
 */
public class AccidentVehicleEditorActivity extends CustomMenuActivity {
    
    /**
     * Bound to R.id.damageView, which is the panel the driver tab shows and hides.
     */
    private LinearLayout driverView;
    private ScrollView vehicleView;
    
    private Button vehicleTabButton;
    private Button driverTabButton;
    
    /**
     * Reused for every query in this class. Each method that opens it closes it before returning.
     */
    private Cursor thisAccidentCursor;
    
    private ImageButton platePhotoButton;
    private ImageButton insurancePhotoButton;
    private Button      addPhotoButton;

    
    private EditText yearEditText;
    private EditText makeEditText;
    private EditText modelEditText;
    private EditText licPlateStateEditText;
    private EditText licPlateNumberEditText;
    private EditText damageEditText;
    private EditText driverNameEditText;
    private EditText driverPhoneEditText;
    private EditText driverInsuranceEditText;
    private EditText driverPolicyEditText;
    private CheckBox businessVehicleCheckBox;
    
    /**
     * Read from the "vehicle_id" extra on each onResume. It is spliced into the SQL text of most
     * queries and bound as an argument in onPause and in the damage-photo delete.
     */
    private String vehicleID;
    private AccidentDatabaseHelper db;
    
    /**
     * 0 means nothing is pending. 1 to 3 are picker requests for plate, insurance and damage; 4 to
     * 6 are the camera versions of the same; 11 to 13 are viewer requests that may delete.
     * photoButtonClick sets it before launching, onActivityResult overwrites it, and onResume
     * reads it.
     */
    private int     _requestCode;
    /**
     * Set true by onActivityResult only on RESULT_OK. The delete cases 11 to 13 in onResume act
     * only when it is true.
     */
    private Boolean delete;
    
    public  GridView    g;
    /**
     * Kept the same length as damageImageThumbnails, so a grid position picks both a thumbnail and
     * the filename the viewer needs.
     */
    public  ArrayList<String>   damageImageIDs;
    public  ArrayList<Bitmap>   damageImageThumbnails;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.activity_accident_vehicle_editor);
        
        //get references to our view controls
        
        vehicleView  = (ScrollView) findViewById(R.id.vehicleView);
        driverView   = (LinearLayout) findViewById(R.id.damageView);
        
        vehicleTabButton = (Button) findViewById(R.id.vehicleTabButton);
        driverTabButton  = (Button) findViewById(R.id.driverTabButton);
        // The vehicle tab starts as the selected tab, shown in the inherited theme colours.
        vehicleTabButton.setBackgroundColor(Color.parseColor(color));
        vehicleTabButton.setTextColor(textColor);
        
        yearEditText           = (EditText) findViewById(R.id.yearEditText);
        makeEditText           = (EditText) findViewById(R.id.makeEditText);
        modelEditText          = (EditText) findViewById(R.id.modelEditText);
        licPlateStateEditText  = (EditText) findViewById(R.id.licPlateStateEditText);
        licPlateNumberEditText = (EditText) findViewById(R.id.licPlateNumberEditText);
        driverNameEditText         = (EditText) findViewById(R.id.driverNameEditText);
        driverPhoneEditText        = (EditText) findViewById(R.id.driverPhoneEditText);
        driverInsuranceEditText    = (EditText) findViewById(R.id.driverInsuranceEditText);
        driverPolicyEditText       = (EditText) findViewById(R.id.driverPolicyEditText);
        damageEditText             = (EditText) findViewById(R.id.damageEditText);
        businessVehicleCheckBox    = (CheckBox) findViewById(R.id.businessVehicleCheckBox);
        
        platePhotoButton = (ImageButton) findViewById(R.id.platePhotoButton);
        insurancePhotoButton = (ImageButton) findViewById(R.id.insurancePhotoButton);
        addPhotoButton = (Button) findViewById(R.id.addPhotoButton);
        addPhotoButton.setBackgroundDrawable(getButtonDrawable());
        addPhotoButton.setTextColor(textColor);
        
        // Created here so the adapter's getCount has a list before the first onResume, which then
        // replaces it.
        damageImageThumbnails = new ArrayList<Bitmap>();
        damageImageIDs = new ArrayList<String>();
        
        g = (GridView) findViewById(R.id.grid);
        // The adapter reads the outer list fields on every call instead of keeping copies, so the
        // fresh lists built in onResume show up after invalidateViews.
        g.setAdapter(new ImageAdapter(this));
        g.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) 
            {
                Intent myIntent = new Intent(getApplicationContext(),ImageViewerActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Valid because damageImageIDs gains an entry exactly when damageImageThumbnails
                // does, so the two lists stay aligned with the grid positions.
                myIntent.putExtra("imageUriString", damageImageIDs.get(position));
                dLog("PCS",String.format("112: imageUriString = %s",damageImageIDs.get(position)));
                // Code 13 marks this as a damage-photo view. An OK result makes the next onResume
                // delete the damagePhotos row whose filename matches the returned URI.
                startActivityForResult(myIntent, 13);          
            }
        });

        
        
        //open the database
        
        db = new AccidentDatabaseHelper(getApplicationContext());
        
        // Starting state: no image and no request pending, so the first onResume only loads data.
        imageUri = null;
        delete = false;
        _requestCode = 0;
        
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        //rebuild the thumbnail arrays as
        //any of them might have changed
          
        damageImageThumbnails = new ArrayList<Bitmap>();
        // Rebuilt on every resume because the damage query below appends to these lists; reusing
        // the old lists would duplicate every cell.
        damageImageIDs        = new ArrayList<String>();
        
         
        // Reset to the placeholder first, so a photo cleared by a delete shows the camera icon
        // again unless a stored thumbnail replaces it below.
        platePhotoButton.setImageResource(R.drawable.gray_camera);
        insurancePhotoButton.setImageResource(R.drawable.gray_camera);
   
        Bundle extras = getIntent().getExtras(); 
        // Without extras nothing is loaded or saved to the form, and vehicleID keeps its previous
        // value.
        if(extras != null)
        {
            vehicleID  = extras.getString("vehicle_id");
            
            //process any new or deleted images from our subactivities
            
            if(imageUri != null) //no action needed if nothing was selected or taken
            {
                byte[] imageBytes = null;
                // Only codes 1 to 9 carry a new image, so only they get thumbnail bytes from
                // processPhoto. For delete codes imageBytes stays null and is not used.
                if(_requestCode < 10 && _requestCode > 0) imageBytes = processPhoto();
                
                //process the results if we are returning from an image select activity
                //1 = plate, 2 = insurance, 3 = damage, 4-6 = the same from the camera
                //11 = delete plate, 12 = delete insurance, 13 = deletedamage         
                switch(_requestCode)
                {
                // Cases 1 and 4 write the same columns, as do 2 and 5 and 3 and 6. Only the image
                // source differs, because each camera code is its picker code plus 3.
                case 1:
                    ContentValues platePhotoContentValues = new ContentValues();
                    platePhotoContentValues.put("platePhotoFilename",internalFilePath);
                    platePhotoContentValues.put("platePhotoThumbnail",imageBytes);
                    db.getWritableDatabase().update("vehicles", platePhotoContentValues, "_id = " + vehicleID, null);
                    db.close();
                break;
                    
                case 2:
                    ContentValues insurancePhotoContentValues = new ContentValues();
                    insurancePhotoContentValues.put("insuranceCardPhotoFilename",internalFilePath);
                    insurancePhotoContentValues.put("insuranceCardThumbnail",imageBytes);
                    db.getWritableDatabase().update("vehicles", insurancePhotoContentValues, "_id = " + vehicleID, null);
                    db.close();
                    break;

                // Damage photos are separate rows keyed by vehicle_id, so each new one is inserted
                // rather than updating the vehicles row.
                case 3:
                    ContentValues damagePhotoContentValues = new ContentValues();
                    damagePhotoContentValues.put("filename",internalFilePath);
                    dLog("PCS",String.format("235: updateValues filename = %s",internalFilePath));
                    damagePhotoContentValues.put("thumbnail",imageBytes);
                    damagePhotoContentValues.put("vehicle_id",vehicleID);
                    db.getWritableDatabase().insert("damagePhotos", "filename", damagePhotoContentValues);
                    db.close();
                    break;
                    
                case 4:
                    ContentValues cameraPlateContentValues = new ContentValues();
                    cameraPlateContentValues.put("platePhotoFilename",internalFilePath);
                    cameraPlateContentValues.put("platePhotoThumbnail",imageBytes);
                    db.getWritableDatabase().update("vehicles", cameraPlateContentValues, "_id = " + vehicleID, null);
                    db.close();
                break;
                    
                case 5:
                    ContentValues cameraInsuranceContentValues = new ContentValues();
                    cameraInsuranceContentValues.put("insuranceCardPhotoFilename",internalFilePath);
                    cameraInsuranceContentValues.put("insuranceCardThumbnail",imageBytes);
                    db.getWritableDatabase().update("vehicles", cameraInsuranceContentValues, "_id = " + vehicleID, null);
                    db.close();
                break;
                    
                case 6:
                    ContentValues cameraDamageContentValues = new ContentValues();
                    cameraDamageContentValues.put("filename",internalFilePath);
                    cameraDamageContentValues.put("thumbnail",imageBytes);
                    cameraDamageContentValues.put("vehicle_id",vehicleID);
                    db.getWritableDatabase().insert("damagePhotos", "filename", cameraDamageContentValues);
                    db.close();
                break;
                
                // Nulling both columns makes the next plate-button tap find no stored filename, so
                // it offers a new image instead of opening the viewer.
                case 11:
                    if(delete) //delete the plate info
                    {
                        ContentValues clearPlate = new ContentValues();
                        clearPlate.putNull("platePhotoFilename");
                        clearPlate.putNull("platePhotoThumbnail");
                        db.getWritableDatabase().update("vehicles", clearPlate, "_id = " + vehicleID, null);
                        db.close();
                    }
                    break;
                    
                case 12:
                    if(delete) //delete the insurance card info
                    {
                        ContentValues clearInsurance = new ContentValues();
                        clearInsurance.putNull("insuranceCardPhotoFilename");
                        clearInsurance.putNull("insuranceCardThumbnail");
                        db.getWritableDatabase().update("vehicles", clearInsurance, "_id = " + vehicleID, null);
                        db.close();
                    }
                    break;
                    
                // The row is matched on both its filename text and the vehicle id, so only this
                // vehicle's row whose filename equals the URI's string form is removed.
                case 13:
                    if(delete) //delete the damage photo whose filename matches the returned uri
                    {
                        dLog("PCS",String.format("delete image = %s",imageUri.toString()));
                        String[] whereClauseArray = {imageUri.toString(),vehicleID};
                        int deletedRows = db.getWritableDatabase().delete("damagePhotos","filename = ? and vehicle_id = ?",whereClauseArray);
                        dLog("PCS",String.format("delete result = %d",deletedRows));
                        db.close();
                    }
                    break;
                }
                imageUri = null; //processed once; a later resume has nothing to add
            }
            
            //restore the vehicle info
           
                thisAccidentCursor = db.getReadableDatabase().rawQuery("select vehicleYear, make, model, " +
                                                                          "state, plate, isBusiness, driverName, driverPhone, " +
                                                                          "driverInsuranceCompany, driverInsurancePolicy, " +
                                                                          "damageDescription, platePhotoThumbnail, " +
                                                                          "insuranceCardThumbnail, isMyVehicle from vehicles where _id = " + vehicleID
                                                                          , null);
                // If no row has this id, the fields keep whatever text they held and the grid
                // stays empty.
                if(thisAccidentCursor.moveToFirst())
                {                   
                    yearEditText.setText(thisAccidentCursor.getString(0));
                    makeEditText.setText(thisAccidentCursor.getString(1));
                    modelEditText.setText(thisAccidentCursor.getString(2));
                    licPlateStateEditText.setText(thisAccidentCursor.getString(3));
                    licPlateNumberEditText.setText(thisAccidentCursor.getString(4));
                    // isBusiness is stored as the text "true" or "false", the form onPause writes
                    // with String.valueOf. A null value leaves the box unchecked.
                    businessVehicleCheckBox.setChecked(thisAccidentCursor.getString(5)!=null && thisAccidentCursor.getString(5).equals("true"));
                    
                    driverNameEditText.setText(thisAccidentCursor.getString(6));
                    driverPhoneEditText.setText(thisAccidentCursor.getString(7));
                    driverInsuranceEditText.setText(thisAccidentCursor.getString(8));
                    driverPolicyEditText.setText(thisAccidentCursor.getString(9));
                    
                    damageEditText.setText(thisAccidentCursor.getString(10));

                    TableRow licensePlateTableRow = (TableRow) findViewById(R.id.licensePlateTableRow);
                    TableRow insuranceCardTableRow = (TableRow) findViewById(R.id.insuranceCardTableRow);

                    // isMyVehicle is read as an integer, and only the value 1 hides the two photo
                    // rows.
                    if(thisAccidentCursor.getInt(13)==1) //is this the user's vehicle?
                    {
                        //hide the photo plate and insurance card buttons for the user's own vehicle
                        licensePlateTableRow.setVisibility(View.GONE);
                        insuranceCardTableRow.setVisibility(View.GONE);
                    }
                    else
                    {
                        licensePlateTableRow.setVisibility(View.VISIBLE);
                        insuranceCardTableRow.setVisibility(View.VISIBLE);
                    }
                    
                    // A null blob leaves the camera placeholder set at the top of onResume.
                    byte[] platePhotoData = thisAccidentCursor.getBlob(11);
                    if(platePhotoData != null)
                    {                      
                        Bitmap platePhoto = BitmapFactory.decodeByteArray(platePhotoData,0,platePhotoData.length,null);
                        platePhotoButton.setImageBitmap(platePhoto);
                    }

                    byte[] insurancePhotoData = thisAccidentCursor.getBlob(12);
                    if(insurancePhotoData != null)
                    {     
                        Bitmap insurancePhoto = BitmapFactory.decodeByteArray(insurancePhotoData,0,insurancePhotoData.length,null);
                        insurancePhotoButton.setImageBitmap(insurancePhoto);
                    }
                    
                    //get the a list of the damage photos
                    
                    thisAccidentCursor.close();
                    // The first cursor and the connection are closed before the damage-photo query
                    // reopens a readable database.
                    db.close();
       
                    thisAccidentCursor = db.getReadableDatabase().rawQuery("select filename,  thumbnail from damagePhotos where vehicle_id = " + vehicleID, null);
      
                    // A fresh cursor sits before its first row, so moveToNext visits every
                    // returned row.
                    while(thisAccidentCursor.moveToNext())
                    {
                        String nextImageID = thisAccidentCursor.getString(0);
                        // Rows with an empty or null filename are skipped entirely. A filename
                        // without a thumbnail gets an empty cell, so the grid stays in step with
                        // damageImageIDs.
                        if(nextImageID != null && nextImageID.length() > 0)
                        {
                            damageImageIDs.add(nextImageID);
                            dLog("PCS",String.format("362: damageImageIDs.add %s",nextImageID));
                            byte[] thumbnailData = thisAccidentCursor.getBlob(1);
                            Bitmap thumbnailBitmap = null;
                            if(thumbnailData != null)
                            {
                                thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnailData,0,thumbnailData.length,null);
                            }
                            damageImageThumbnails.add(thumbnailBitmap);                
                        }
                    }
                }
                thisAccidentCursor.close();
            }
        // Redraws the grid from the lists just rebuilt; the cell count is read again from
        // damageImageThumbnails.
        g.invalidateViews(); // force the grid to update its views
    }

    /**
     * Also runs when leaving for a picker, camera or viewer, so typed text is stored before any
     * photo change. Every text field is written, so an empty field is stored as an empty string.
     */
    @Override
    public void onPause() 
    {
       //update the vehicle record with any edits
        
        ContentValues updateValues = new ContentValues();
        updateValues.put("vehicleYear",yearEditText.getText().toString());
        updateValues.put("make", makeEditText.getText().toString());
        updateValues.put("model", modelEditText.getText().toString());
        updateValues.put("state", licPlateStateEditText.getText().toString());
        updateValues.put("plate", licPlateNumberEditText.getText().toString());
        updateValues.put("isBusiness", String.valueOf(businessVehicleCheckBox.isChecked()));
        
        updateValues.put("driverName", driverNameEditText.getText().toString());
        updateValues.put("driverPhone", driverPhoneEditText.getText().toString());
        updateValues.put("driverInsuranceCompany", driverInsuranceEditText.getText().toString());
        updateValues.put("driverInsurancePolicy", driverPolicyEditText.getText().toString());
        
        updateValues.put("damageDescription", damageEditText.getText().toString());
        
        String[] whereClauseArray = {vehicleID};
        // vehicleID is bound as an argument here rather than spliced into the text.
        db.getWritableDatabase().update("vehicles", updateValues, "_id = ?", whereClauseArray);
        db.close();
        
        // Called after the save, once the edits are written.
        super.onPause();
    }

    /**
     * The version check stops devices below Honeycomb from calling getActionBar. On newer ones it
     * turns on the action bar's up button.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() 
    {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    
    /**
     * Swaps which panel is visible and recolours both tab buttons: the active tab takes the theme
     * colours and the other turns gray with black text.
     */
    public void showVehicleTab(View v)
    {
        driverView.setVisibility(View.INVISIBLE);
        vehicleView.setVisibility(View.VISIBLE);
        
        vehicleTabButton.setBackgroundColor(Color.parseColor(color));
        vehicleTabButton.setTextColor(textColor);
        driverTabButton.setBackgroundColor(Color.GRAY);
        driverTabButton.setTextColor(Color.BLACK);

    }
    
    public void showDriverTab(View v)
    {
        driverView.setVisibility(View.VISIBLE);
        vehicleView.setVisibility(View.INVISIBLE);
        
        driverTabButton.setBackgroundColor(Color.parseColor(color));
        driverTabButton.setTextColor(textColor);
        vehicleTabButton.setBackgroundColor(Color.GRAY);
        vehicleTabButton.setTextColor(Color.BLACK);
    }

    /**
     * Picks the request code from the button that was tapped. Plate and insurance start at 1 and 2
     * and move to 11 and 12 when a non-empty filename is stored. For example, a plate row whose
     * platePhotoFilename is non-empty gives 11, so the viewer opens instead of the source dialog.
     */
    @Override
    public void photoButtonClick(View v)
    {
        String imageUriString = null;
        
        if(v == platePhotoButton)
        {
            _requestCode = 1;
            thisAccidentCursor = db.getReadableDatabase().rawQuery("select platePhotoFilename from vehicles where _id = " + vehicleID, null);
            if(thisAccidentCursor.moveToFirst())
            {
                imageUriString = thisAccidentCursor.getString(0);
                if(imageUriString != null && imageUriString.length() > 0)
                {
                    _requestCode = 11; //there is a plate photo stored
                }
            }
            thisAccidentCursor.close();
        }
        
        if(v == insurancePhotoButton)
        {
            _requestCode = 2;
            thisAccidentCursor = db.getReadableDatabase().rawQuery("select insuranceCardPhotoFilename from vehicles where _id = " + vehicleID, null);
            if(thisAccidentCursor.moveToFirst())
            {
                imageUriString = thisAccidentCursor.getString(0);
                if(imageUriString != null && imageUriString.length() > 0)
                {
                    _requestCode = 12; //there is a insurance photo stored
                }
 
            }
            thisAccidentCursor.close();
        }
        
        // The add button always asks for a new damage photo. Stored damage photos are opened from
        // the grid instead.
        if(v == addPhotoButton)
        {
            _requestCode = 3;
        }
        
        
        // Codes below 10 mean there is no stored photo for this button, so the user chooses a
        // source.
        if(_requestCode < 10)
            
        /* no photo stored yet, let the user
         * take or pick a new image */
    
        {
            new AlertDialog.Builder(this).setTitle("Photo").setMessage("Select Image Source")
            .setNeutralButton("Cancel", null).setPositiveButton("Take Photo", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {                                      
                    // Plate 1 becomes 4, insurance 2 becomes 5 and damage 3 becomes 6. onResume
                    // files these in the same columns as the picker codes.
                    takePhoto(_requestCode+3); //use request code to define that this is a camera image   
                }
                
            }).setNegativeButton("Pick Image", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {         
                    // The picker keeps the plain code 1, 2 or 3, which onActivityResult returns
                    // and onResume files.
                    pickImage(_requestCode);
                }
                
            }).show();
        }
        else
            
        /*
         * The code is greater than 10 so a photo is already stored and
         * the user wants to view and or delete the image.  */
    
        {
            // The viewer gets the stored filename. Launching with 11 or 12 means an OK result
            // clears that photo from the vehicles row.
            Intent myIntent = new Intent(getApplicationContext(),ImageViewerActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myIntent.putExtra("imageUriString", imageUriString);
            startActivityForResult(myIntent,_requestCode);                 
        }
    }

    /**
     * Runs before onResume when a launched activity returns. Both flags are reset first, so a
     * cancelled or failed return leaves code 0, which matches no case in onResume's switch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        delete = false;
        _requestCode = 0;
        
        if(resultCode == RESULT_OK) //if it was anything else there is nothing to process
        {
            // Set for every OK result, including new images, but only the delete cases 11 to 13
            // read it.
            delete = true;
            _requestCode = requestCode; //for the image viewer this is a delete request:
                                        //11=plate, 12=insurancecard or 13=damage photo
                                        //In onResume we will test for the delete flag and remove that image from
                                        //the database
            
            if(data != null && data.getData() != null)  //filename is in the parameters
            {
                // A URI in the result data is used when present. Otherwise the file held in photo,
                // the camera output, is wrapped as a URI.
                imageUri = data.getData();
            }
            else //retrieve it from the camera function, this is a new image being added to the database
            {            
                imageUri = Uri.fromFile(photo);
            }

            if(_requestCode == 1 || _requestCode == 2 || _requestCode == 3)
            {
                //this is a new image from an activity so we have to reset the imageURI

                if(data != null && data.getData() != null)  //filename is in the parameters
                {
                    imageUri = data.getData();
                }
                else //retrieve it from the camera function
                {       
                    imageUri = Uri.fromFile(photo);
                }
            }
        }
    }
    
    /*
     *  delete the vehicle record and remove the reference to it
     *  from the accidents table
     */
    
    public void deleteVehicle(View v)
    {
        // Removes the vehicle row, then clears every accident's myVehicle_id that pointed to it.
        // The onPause that follows finish updates by this id and finds no row.
        db.getWritableDatabase().delete("vehicles","_id = " + vehicleID,null);
        db.close();
        
        ContentValues updateAccidentWithNoVehicle = new ContentValues();
        updateAccidentWithNoVehicle.putNull("myVehicle_id");
        db.getWritableDatabase().update("accidents", updateAccidentWithNoVehicle, "myVehicle_id = " + vehicleID, null);
        db.close();
        
        finish();
    }
    
    
    /**
     * An inner class, so it reads the activity's current thumbnail list on each call.
     */
    public class ImageAdapter extends BaseAdapter 
    {

        /**
         * The context argument is not kept; layouts come from the activity's inflater.
         */
        public ImageAdapter(Context mContext) 
        {
        }

        /**
         * The count follows the thumbnail list, which holds a cell for each listed damage photo.
         */
        public int getCount() 
        {
            
            return damageImageThumbnails.size();
        }

        public Object getItem(int position) 
        {
            // The click listener works from the position alone, so no item object or id is needed.
            return null;
        }

        public long getItemId(int position) 
        {
            return 0;
        }

        /**
         * Reuses a recycled cell when one is given, finding its ImageView through the ViewHolder
         * tag instead of inflating and searching again. A null thumbnail clears the image, so a
         * recycled cell never keeps an older picture.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder;
            LayoutInflater inflator = getLayoutInflater();
            if (convertView == null) 
            {
                holder = new ViewHolder();
                convertView = inflator.inflate(R.layout.grid_image_cell, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);

                convertView.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.imageView.setImageBitmap(damageImageThumbnails.get(position));
            return convertView;
        }

        /**
         * Stored as the cell's tag so getView can reach the ImageView directly.
         */
        public class ViewHolder 
        {
            public ImageView imageView;
        }

    }

}
