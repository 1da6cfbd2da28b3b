/*
 * Lets the user edit one accident's free-text description and shows that accident's scene photos
 * in a thumbnail grid. The accident id arrives as a string extra. onResume loads the description
 * and applies any photo result that onActivityResult left in the inherited imageUri and
 * deleteImage fields, inserting a new scene photo or deleting one returned by the viewer. It then
 * reloads filenames and thumbnails into two parallel lists that the grid adapter reads by
 * position. The platform calls onActivityResult before onResume, which is why the result is
 * already in place when onResume runs. onPause writes the description back.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AccidentDescriptionActivity extends CustomMenuActivity {

    public EditText descriptionEditText;
    private Cursor thisAccidentCursor;
    public String accident_id;
    public GridView g;
    /**
     * Kept in step with accidentImageThumbnails: index i in both lists describes the same scene
     * photo, and the grid click listener depends on that when it looks up a filename by position.
     */
    public ArrayList<String> accidentImageUrls;
    public ArrayList<Bitmap> accidentImageThumbnails;
    private AccidentDatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only formats the inherited URI for the debug log; a null URI is logged as the text
        // null.
        if (imageUri == null){
            imageUriString = "null";
        } else {
            imageUriString = imageUri.toString();
        }
        dLog("PCS", String.format("imageUri AccidentDescriptionActivity onCreate = %s",imageUriString));
        db = new AccidentDatabaseHelper(getApplicationContext());
        setContentView(R.layout.activity_accident_description);
        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        g = (GridView) findViewById(R.id.grid);

        // Cleared here so that onResume acts only on a URI that onActivityResult sets later.
        imageUri = null;

        accidentImageUrls = new ArrayList<String>();
        accidentImageThumbnails = new ArrayList<Bitmap>();

        // The adapter reads this activity's lists directly, so onResume can replace the lists and
        // call invalidateViews to refresh the grid.
        g.setAdapter(new ImageAdapter(this));
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
                // Request code 1 marks a return from the image viewer; onActivityResult turns an
                // OK result with that code into a delete.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("imageUriString", accidentImageUrls.get(position));
                startActivityForResult(intent, 1);
            }
        });

        Button b1 = (Button) findViewById(R.id.addPhotoButton);
        b1.setBackgroundDrawable(getButtonDrawable());
        b1.setTextColor(textColor);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void onResume(){
        super.onResume();
        if (imageUri == null){
            imageUriString = "null";
        } else {
            imageUriString = imageUri.toString();
        }
        dLog("PCS",String.format("imageUri AccidentDescriptionActivity onResume = %s",imageUriString));

        // The lists are rebuilt on every resume, so the grid shows exactly the rows now in
        // scenePhotos and never repeats entries from an earlier resume.
        accidentImageUrls = new ArrayList<String>();
        accidentImageThumbnails = new ArrayList<Bitmap>();

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            accident_id = extras.getString("accident_id");
            thisAccidentCursor = db.getReadableDatabase().rawQuery(
                    "select accidentDescription from accidents where _id = " + accident_id, null);
            // If no row matches the id, the text field keeps its current content.
            if (thisAccidentCursor.getCount()>0){
                thisAccidentCursor.moveToFirst();
                descriptionEditText.setText(thisAccidentCursor.getString(0));
            }
            thisAccidentCursor.close();
            // The helper is closed after each step; the next getReadableDatabase or
            // getWritableDatabase call reopens it.
            db.close();
            if (imageUri != null){
                dLog("PCS",imageUri.toString());
                // A row is deleted only when the returned URI's text equals the stored filename
                // exactly, because the viewer was given that filename string.
                if (deleteImage){
                    String filename = imageUri.toString();

                    db.getWritableDatabase().delete (
                            "scenePhotos",
                            "accident_id" + " = " + accident_id +
                                    " and " +
                                    "filename" + " = ?",
                            new String[] {filename}
                    );
                    db.close();
                }

                else {
                    // The bytes from processPhoto are stored as the thumbnail blob. The stored
                    // filename is internalFilePath, not the returned URI, and that later becomes
                    // the string handed to the viewer.
                    byte[] buffer = processPhoto();

                    if (imageUri == null){
                        imageUriString = "null";
                    } else {
                        imageUriString = imageUri.toString();
                    }
                    dLog("PCS", String.format("imageUri AccidentDescriptionActivity insert to database = %s",imageUriString));
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("accident_id", accident_id);
                    insertValues.put("filename",internalFilePath);
                    insertValues.put("thumbnail",buffer);
                    // Because of the table's UNIQUE (accident_id, filename) ON CONFLICT IGNORE
                    // rule, adding the same file to the same accident again leaves a single row.
                    db.getWritableDatabase().insert("scenePhotos", "filename", insertValues );
                    db.close();

                }
            }

            // The query runs after the insert or delete so the grid shows the change; column 0 is
            // the filename and column 1 the thumbnail blob, which is the order the loop reads them
            // in.
            thisAccidentCursor = db.getReadableDatabase().rawQuery(
                    "select filename, thumbnail from scenePhotos where accident_id = " + accident_id, null);
            if (thisAccidentCursor.getCount() != 0){
                while (thisAccidentCursor.moveToNext()){
                    byte[] blob = thisAccidentCursor.getBlob(1);
                    // If BitmapFactory cannot decode the bytes it returns null, and that grid cell
                    // then shows no image.
                    Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length,null);
                    accidentImageThumbnails.add(bmp);
                    accidentImageUrls.add(thisAccidentCursor.getString(0));
                }

            }
            thisAccidentCursor.close();
            db.close();
        }
        // Both values are reset after use, so a later resume with no new result does not insert or
        // delete the same photo again.
        imageUri = null;
        deleteImage = false;
        g.invalidateViews();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Both values are reset first, so a cancelled or failed result leaves onResume nothing to
        // apply.
        deleteImage = false;
        imageUri = null;
            if (resultCode == RESULT_OK){
                if (data != null && data.getData() != null) {
                    imageUri = data.getData();
                }
                else{
                    // When the returning activity supplies no data URI, the inherited photo file
                    // is used as the image location.
                    imageUri = Uri.fromFile(photo);
                }
                // Any other request code with an OK result leaves deleteImage false, so onResume
                // inserts the photo instead.
                if (requestCode == 1){
                    // if requestCode == 1 then deleteImage must be true
                    deleteImage = true;
                }

            }



    }


    /**
     * Runs on every pause, including when the viewer or another photo screen opens, so edits
     * survive the trip back. The next onResume reloads the description from this row.
     */
    public void onPause() {
        ContentValues updateValues = new ContentValues();
        updateValues.put("accidentDescription", descriptionEditText.getText().toString());
        String[] whereArgs = {accident_id};
        db.getWritableDatabase().update("accidents", updateValues, "_id = ?", whereArgs);
        db.close();

        super.onPause();
    }

    public class ImageAdapter extends BaseAdapter {

        private Context mContext;

        public ImageAdapter(Context context){
            setmContext(context);

        }

        /**
         * The count comes from the thumbnails list, so it has to stay the same length as
         * accidentImageUrls.
         */
        public int getCount(){
            return accidentImageThumbnails.size();
        }

        /**
         * Items and ids are not exposed; the click listener uses only the position.
         */
        public Object getItem(int position){
            return null;
        }

        public long getItemId(int position){
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder view;
            LayoutInflater inflator = getLayoutInflater();
            if (convertView == null){
                view = new ViewHolder();
                // Because a non-null root is given, inflate attaches the cell to the new
                // LinearLayout and returns that layout, so convertView is the wrapper and the
                // image is found inside it.
                convertView = inflator.inflate(R.layout.grid_image_cell, new LinearLayout(parent.getContext()));

                view.imageView = (ImageView)convertView.findViewById(R.id.image);
                // The holder stored in the tag lets a recycled cell skip the findViewById lookup.
                convertView.setTag(view);
            } else {
                view = (ViewHolder) convertView.getTag();
            }

            view.imageView.setImageBitmap(accidentImageThumbnails.get(position));
            return convertView;
        }

        public class ViewHolder {
            public ImageView imageView;

        }

        public Context getmContext() {
            return mContext;
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

    }

}
