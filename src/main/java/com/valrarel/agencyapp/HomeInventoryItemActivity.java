/*
 * Edits one inventory item row identified by the "item_id" extra, and its photos. onResume loads
 * the item's fields from inventoryItem. It then applies any photo add or delete that
 * onActivityResult recorded in imageUri and deleteImage, and rebuilds the two parallel thumbnail
 * and filename lists that the grid adapter reads. Android delivers onActivityResult before
 * onResume, which is why that handoff works. Edits are written back by saveItem on focus changes,
 * on date selection and in onPause, unless deleteItem removed the row first.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class HomeInventoryItemActivity extends CustomMenuActivity {
	
	/**
	 * Serves cells straight from the outer itemImageThumbnails list by position; getItem and
	 * getItemId return placeholders, so the click handler indexes itemImageUrls by position
	 * instead.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		
		public ImageAdapter(Context c) {
			setmContext(c);
		}

		@Override
		public int getCount() {
			// Reads the field on each call, so the new lists that onResume builds are picked up
			// once the grid is invalidated.
			return itemImageThumbnails.size();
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
			
			// Recycled cells carry their ViewHolder as the tag, so findViewById runs only when a
			// cell is first inflated.
			if(convertView==null) {
				view = new ViewHolder();
				convertView = inflator.inflate(R.layout.grid_image_cell, null);
				
				view.imageView = (ImageView)convertView.findViewById(R.id.image);
				convertView.setTag(view);
			}
			else {
				view = (ViewHolder)convertView.getTag();
			}
			
			view.imageView.setImageBitmap(itemImageThumbnails.get(position));

			return convertView;
		}

		public Context getmContext() {
			return mContext;
		}

		public void setmContext(Context mContext) {
			this.mContext = mContext;
		}
		
		public class ViewHolder {
			public ImageView  imageView;
		}
	
	}
	
	EditText itemName, itemPrice, itemDescription;
	TextView itemDate, itemLocation;
	private Cursor thisItemCursor;
	private HomeInventoryDatabaseHelper db; 
	/**
	 * Stays 0 when the activity was started without extras.
	 */
	Long item_id;
	/**
	 * Parallel to itemImageUrls: index i of both lists comes from the same itemPhotos row.
	 */
	public ArrayList<Bitmap> itemImageThumbnails;
	public ArrayList<String> itemImageUrls;
	public GridView g;
	/**
	 * Set only by onActivityResult, together with a non-null imageUri, so it is never null when
	 * onResume reads it.
	 */
	public Boolean deleteImage;
	public Boolean deleteItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = new HomeInventoryDatabaseHelper(getApplicationContext());
		setContentView(R.layout.activity_home_inventory_item);
		
		itemName = (EditText)findViewById(R.id.itemNameEditText);
		itemPrice = (EditText)findViewById(R.id.itemPriceEditText);
		itemDate = (TextView)findViewById(R.id.itemDateText);
		itemDescription = (EditText)findViewById(R.id.itemDescriptionEditText);
		itemLocation = (TextView)findViewById(R.id.itemLocationText);

		// Saves whenever focus is gained or lost, not only on blur.
		OnFocusChangeListener itemChangeListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				saveItem();
			}
		};
		
		itemName.setOnFocusChangeListener(itemChangeListener);
		itemDescription.setOnFocusChangeListener(itemChangeListener);
		itemPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On blur the price is normalised to two decimals, for example "3.5" becomes
				// "3.50" and is then saved. Unparsable text throws into the empty catch, so it is
				// neither reformatted nor saved here.
				if(!hasFocus) {
					try {
						// Locale.US keeps the "." that Float.valueOf reads back in saveItem.
						String formattedPrice = String.format(Locale.US, "%.2f", Float.valueOf(itemPrice.getText().toString()));
						itemPrice.setText(formattedPrice);
						saveItem();
					} catch (Exception e) {
						
					}
				}
			}
		});
		
		itemImageUrls = new ArrayList<String>();
		itemImageThumbnails = new ArrayList<Bitmap>();
		// A fresh activity has no pending photo, so the first onResume skips the add/delete step.
		imageUri = null;
		
		g = (GridView) findViewById(R.id.gridView);
		g.setAdapter(new ImageAdapter(this));
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		    	Log.i("PCS", itemImageUrls.get(position));
		    	
			    Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("imageUriString", itemImageUrls.get(position));
				// Request code 1 lets onActivityResult tell the viewer's delete result apart from
				// a new photo.
				startActivityForResult(intent, 1);
		    }
		});
		
		Button  addPhotoButton = (Button) findViewById(R.id.addPhotoButton);
		addPhotoButton.setBackgroundDrawable( getButtonDrawable() );
		addPhotoButton.setTextColor( textColor );
		
	}
	
	public void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			// getLong returns 0 if the extras lack "item_id".
			item_id = extras.getLong("item_id");
		}
		else {
			item_id = 0L;
		}
		
		
		itemImageUrls = new ArrayList<String>();
		itemImageThumbnails = new ArrayList<Bitmap>();
		
		String selectQuery = "select itemName, itemPurchasePrice, itemPurchaseDate, itemDescription, itemLocation " +
				"from inventoryItem where _id = " + item_id;
		Cursor itemCursor = db.getReadableDatabase().rawQuery(selectQuery, null);
		
		if (itemCursor.moveToFirst()) {
			itemName.setText(itemCursor.getString(0));
			// A stored price of 0 leaves the field's current text untouched; 12.5 would show as
			// "12.50".
			if(itemCursor.getFloat(1) != 0.00) {
				itemPrice.setText(String.format(Locale.US, "%.2f", itemCursor.getFloat(1)));
			}
			
			if(itemCursor.getString(2).isEmpty()) {
				itemDate.setText("Tap to enter date");
			}
			else {
				itemDate.setText(itemCursor.getString(2));
			}
			itemDescription.setText(itemCursor.getString(3));
			itemLocation.setText(itemCursor.getString(4));
		}
		itemCursor.close();
		
		if(imageUri != null) {
			if(deleteImage) {
				String filename = imageUri.toString();
				// The uri came back from ImageViewerActivity, which parsed the stored filename, so
				// its string matches the filename column of the row to remove.
				db.getWritableDatabase().delete("itemPhotos", "item_id = " + item_id + " and filename = ?", new String[] { filename });
				db.close();
				File deleteFile = new File(filename);
				deleteFile.delete();
			}
			else {
				// The bytes from processPhoto become the thumbnail blob that is decoded with
				// BitmapFactory below.
				byte buffer[] = processPhoto();
				
				ContentValues insertValues = new ContentValues();
				insertValues.put("item_id", item_id);
				insertValues.put("filename", internalFilePath);
				insertValues.put("thumbnail", buffer);
				db.getWritableDatabase().insert("itemPhotos", "filename", insertValues);
				db.close();
			}
		}

		String getImagesQuery = "select filename, thumbnail from itemPhotos where item_id = " + item_id;
		thisItemCursor = db.getReadableDatabase().rawQuery(getImagesQuery, null);
		
		if(thisItemCursor.getCount() != 0) {
			// A new cursor sits before the first row, so moveToNext visits every row, starting
			// with the first.
			while(thisItemCursor.moveToNext()) {
				byte[] blob = thisItemCursor.getBlob(1);
				Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length, null);
				itemImageThumbnails.add(bmp);
				itemImageUrls.add(thisItemCursor.getString(0));
			}
		}
		thisItemCursor.close();
		
		db.close();
		// Clears the pending photo so that resuming from another screen, such as the location
		// list, does not apply it again.
		imageUri = null;
		deleteImage = false;
		deleteItem = false;
		
		// Redraws the grid's cells from the rebuilt lists.
		g.invalidateViews();
		
	}
	
	/**
	 * Deletes the row and sets deleteItem, so that onPause skips saveItem, which would otherwise
	 * update a row that no longer exists.
	 */
	public void deleteItem(View v) {
		
		db.getWritableDatabase().delete("inventoryItem", "_id = " + item_id, null);
		db.close();

		deleteItem = true;
		finish();
		
	}
	
	//dateAndTime stores the date the user selects in dialog
	private Calendar dateAndTime=Calendar.getInstance();
	DatePickerDialog.OnDateSetListener dateSetListener=new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view1, int year, int monthOfYear,
			int dayOfMonth)
		{
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDate();
		}
	};
	
	/**
	 * The dialog opens at the last chosen date, or at today before any choice, because dateAndTime
	 * starts from Calendar.getInstance().
	 */
	public void chooseDate(View v) {
		Log.i("PCS", "chooseDate");
			new DatePickerDialog(this, dateSetListener,
				dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
		
	}
	
	/**
	 * Default-style date format in the device's default locale; the formatted text is what
	 * saveItem stores as itemPurchaseDate.
	 */
	private DateFormat fmtDateAndTime=DateFormat.getDateInstance();
	
	public void updateDate() {
		
		itemDate.setText(fmtDateAndTime.format(dateAndTime.getTime()));
		saveItem();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(!deleteItem) {
			saveItem();
		}
	}
	
	/**
	 * Writes every field back to row item_id; an empty or unreadable price (such as ".") is
	 * stored as 0.
	 */
	private void saveItem() {
		ContentValues updateValues = new ContentValues();
		updateValues.put("itemName", itemName.getText().toString());
		String priceString = itemPrice.getText().toString();
		float price = 0;
		try {
			price = Float.valueOf(priceString);
		} catch (NumberFormatException e) {
		}
		updateValues.put("itemPurchasePrice", price);
		updateValues.put("itemPurchaseDate", itemDate.getText().toString());
		updateValues.put("itemLocation", itemLocation.getText().toString());
		updateValues.put("itemDescription", itemDescription.getText().toString());
		// Only updates an existing row; nothing here inserts the item.
		db.getWritableDatabase().update("inventoryItem", updateValues, "_id = " + item_id, null);
		db.close();
		
	}

	/**
	 * itemLocation is only read back from the database in onResume, so a location chosen on the
	 * list screen appears when this activity resumes.
	 */
	public void showLocations(View v) {

		Intent intent = new Intent(this, HomeInventoryLocationList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("item_id", item_id);
		startActivity(intent);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Resets first, so a cancelled or failed result leaves imageUri null and onResume changes
		// no photos.
		deleteImage = false;
		imageUri = null;
		
		if (resultCode == Activity.RESULT_OK) {
			if(data != null && data.getData() != null) {
				imageUri = data.getData();
			}
			else {
				// With no uri in the result, the inherited photo file is used as the image source.
				imageUri = Uri.fromFile(photo);
			}
			if(requestCode == 1) {
				deleteImage = true;
			}
		}
		
	}
	
}
