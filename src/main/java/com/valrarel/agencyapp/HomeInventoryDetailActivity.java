/*
 * Shows one home inventory as an expandable list of its items grouped by location, with the summed
 * purchase price, and lets the user rename or delete the inventory, add items, and email a PDF
 * report. onResume reads inventory_id from the launching intent, rebuilds the group cursor and
 * adapter, and the adapter then queries one child cursor per location. Child cursors are gathered
 * in cursorList so the next resume can close them once a replacement adapter is in place.
 * writePDFFile builds the PDF by hand: item pages and their photos are written while the item
 * cursor is walked, then the cover page, page tree and two drawable images.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Implements the child-click listener itself so that tapping an item row opens that item's editor.
 */
public class HomeInventoryDetailActivity extends CustomMenuActivity implements ExpandableListView.OnChildClickListener{

	/**
	 * Every child cursor created by the adapter since the last resume; onPause unmanages them and
	 * the next onResume closes them.
	 */
	public ArrayList<Cursor> cursorList;
	private HomeInventoryDatabaseHelper db;
	Cursor headerCursor;
	Cursor itemCursor;
    List<String> listDataHeader;
    MyExpandableListAdapter listAdapter;
    /**
     * Row id of the inventory being shown; set in onResume and used by every query, update, insert
     * and delete here, so those calls depend on onResume having run.
     */
    Long inventory_id;
    TextView inventoryName;
    public ExpandableListView list;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_inventory_detail);
		// The same helper serves the list, the item inserts, the name updates and the PDF queries.
		db = new HomeInventoryDatabaseHelper(getApplicationContext());         
        list = (ExpandableListView) findViewById(R.id.explist);
        
        cursorList = new ArrayList<Cursor>();
        
        inventoryName = (TextView)findViewById(R.id.inventoryName);
        ImageView add = (ImageView)findViewById(R.id.add);
        ImageView edit = (ImageView)findViewById(R.id.edit);
        
        // The add, edit and report controls share the styling from getButtonDrawable and
        // textColor; wiring the data is left to onResume.
        add.setBackgroundDrawable(getButtonDrawable());
        edit.setBackgroundDrawable(getButtonDrawable());	  
        
		Button reportButton = (Button)findViewById(R.id.reportButton);
		reportButton.setBackgroundDrawable(getButtonDrawable());
		reportButton.setTextColor(textColor);
        
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		// The id passed by the list is the child row's _id from the inventoryItem cursor, so the
		// item screen gets the item's primary key.
		Intent intent = new Intent(this, HomeInventoryItemActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("item_id", id);
		startActivity(intent);
		return true;
	}
	
	@Override
	public void onResume(){
	    // State is rebuilt on every resume from the intent extras, which editName keeps current,
	    // so a rename survives leaving and returning.
	    Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	        inventory_id = extras.getLong("inventory_id");
	    	if(extras.getString("inventoryName") != null)
		    	inventoryName.setText(extras.getString("inventoryName"));
	    }
	    else
	    	inventory_id = 0L;
		dLog("PCS", String.format("inventory_id = %d", inventory_id));
		
        // Total value is the SQL sum of itemPurchasePrice over this inventory's items, shown with
        // two decimals, e.g. 12.5 and 30 give "42.50".
        Cursor sumCursor = db.getReadableDatabase().rawQuery("select sum(itemPurchasePrice) inventoryValue "+
        													 " from inventoryItem where inventory_id = "+inventory_id, null);
        TextView totalText = (TextView)findViewById(R.id.totalValue);
        if (sumCursor.moveToFirst()) {
        	totalText.setText(String.format("%.2f", sumCursor.getFloat(0)));
        }
        sumCursor.close();
		
		// The previous resume's cursors are closed once the new adapter has replaced theirs.
		ArrayList<Cursor> previous = new ArrayList<Cursor>(cursorList);
		previous.add(headerCursor);
		cursorList.clear();
		// One group row per distinct location, sorted by name; _id is selected because the cursor
		// tree adapter needs that column, and column 1 is the location that getChildrenCursor
		// reads.
		headerCursor = db.getReadableDatabase().rawQuery("select _id, itemLocation from inventoryItem where inventory_id = "+
		inventory_id+" group by itemLocation order by itemLocation", null);

		
		startManagingCursor(headerCursor);		
        
		
		// Group rows bind itemLocation to the header layout; child rows bind name and price to the
		// item cell, with price passing through setViewText.
		listAdapter = new MyExpandableListAdapter(headerCursor, this, R.layout.inventory_location_header, R.layout.inventory_master_cell,
				   new String[] {"itemLocation"},
				   new int[] { R.id.locationName},
				   new String[] {"itemName", "itemPurchasePrice"},
				   new int[] { R.id.inventoryName, R.id.inventoryValue });
        list.setAdapter(listAdapter);
        list.setOnChildClickListener(this);
        // The old cursors are closed only after setAdapter, so the list never holds an adapter
        // whose cursors are already closed.
        for (Cursor c : previous) if (c != null) c.close();
        
		db.close();
		// Groups are expanded after the adapter is set, so every location's items are visible at
		// once.
		int count = listAdapter.getGroupCount();
	        
	        //expand all Groups
	    for ( int position = 0; position < count; position++ )
	         list.expandGroup(position);
		super.onResume();
		
	}
	
	/**
	 * Tree adapter whose child cursor for each location group is queried on demand, with price
	 * cells shown to two decimals.
	 */
	public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

	    public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout,
	            int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom,
	            int[] childrenTo) {
	        super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom,
	                childrenTo);
	    }

	    @Override
	    protected Cursor getChildrenCursor(Cursor groupCursor) {
	        // Given the group, we return a cursor for all the children within that group
	    	dLog("PCS", "getString(1) = "+groupCursor.getString(1));
	    	
	    	String[] fields = {"_id","itemName", "itemPurchasePrice"};
	    	// Children are filtered by this inventory and the group's location, passed as bound
	    	// arguments.
	    	String[] whereArgs = {inventory_id.toString(), String.valueOf(groupCursor.getString(1))};
	    	Cursor itemCursor = db.getReadableDatabase().query("inventoryItem", fields, "inventory_id = ? and itemLocation = ?", whereArgs, null, null, null);
	    	startManagingCursor(itemCursor);
	    	// Recording the cursor here is what lets onPause and the next onResume release it.
	    	cursorList.add(itemCursor);
	        return itemCursor;
	    }
	    
	    @Override
	    public void setViewText(TextView v, String text) {
	        switch (v.getId()) {
	            case R.id.inventoryValue:
	            	try 
	            	{
	            		v.setText(String.format("%.2f",Float.parseFloat(text)));
	            	} catch (Exception e) {
	            	}
	            	break;
	            default:
	                v.setText(text);
	        }
	    }
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		dLog("PCS", "homeinventorydetail paused");
		
		ContentValues inventoryItemValues = new ContentValues();
		
		inventoryItemValues.put("inventoryName", inventoryName.getText().toString());
		
		db.getWritableDatabase().update("inventory", inventoryItemValues, "_id = "+inventory_id, null);
		db.close();				
		// Unmanaged cursors are not handled by the activity's own lifecycle any more; the next
		// onResume closes them through the headerCursor field and cursorList.
		stopManagingCursor(headerCursor);		
		for(Cursor c: cursorList){
			stopManagingCursor(c);
			
		}
	}
	
	/**
	 * Asks for confirmation first; only the OK button reaches reallyDeleteInventory, and Cancel
	 * does nothing.
	 */
	public void deleteInventory(View v){
		
		new AlertDialog.Builder(this)
		.setTitle("Delete Inventory?")
		.setMessage("This action can't be undone!")
		.setNegativeButton("Cancel", null)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	reallyDeleteInventory();
		    }
		}).show();
	}
	
	/**
	 * Deletes the inventory row by id and closes the screen.
	 */
	public void reallyDeleteInventory(){
		
		db.getWritableDatabase().delete("inventory", "_id = "+inventory_id, null);
		finish();
	}
	
	public void editName(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(
				this);

                
        alert.setTitle("Edit Inventory Title");

		alert.setMessage("Please enter a new title below.");

		final EditText input = new EditText(
				this);
		input.setText(inventoryName.getText().toString());
		alert.setView(input);

		alert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() { //Click OK and...
            public void onClick(DialogInterface dialog, int whichButton) {

            	inventoryName.setText(input.getText().toString());
            	// Writing the new name into the intent extras keeps the next onResume from
            	// restoring the old name.
            	getIntent().putExtra("inventoryName", inventoryName.getText().toString());
            	ContentValues inventoryNameValues = new ContentValues();
        		
        		inventoryNameValues.put("inventoryName", inventoryName.getText().toString());
        		db.getWritableDatabase().update("inventory", inventoryNameValues, "_id = "+inventory_id, null);
        		db.close();
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Canceled.
            }
        });

        alert.show();
		
		
	}
	
	/**
	 * Inserts an empty item for this inventory, then opens the item editor on the new row.
	 */
	public void addItem(View v){
		
		dLog("PCS", "homeinventorydetail additem");
		ContentValues inventoryItemValues = new ContentValues();
		// New items start in "Living Room" with an empty purchase date; itemName is passed as the
		// null-column hack for the insert.
		inventoryItemValues.put("itemLocation", "Living Room");
		inventoryItemValues.put("inventory_id", inventory_id);
		inventoryItemValues.put("itemPurchaseDate", "");
		
		Long item_id = db.getWritableDatabase().insert("inventoryItem", "itemName", inventoryItemValues);
		db.close();				
		
		Intent intent = new Intent(this, HomeInventoryItemActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("item_id", item_id);
		
		startActivity(intent);

		
	}
	
    public void emailReport(View v) {
    	String filename = "inventory.pdf";
    	try {
			// URL-encoding makes the inventory name usable as a file name, e.g. "My Home" gives
			// "My+Home_inventory.pdf"; if UTF-8 is reported unsupported the default name stays.
			filename = URLEncoder.encode(inventoryName.getText().toString()+"_inventory.pdf", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	
        // The report is written to a PCS folder on external storage, created if absent.
        File myDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/PCS");
        myDirectory.mkdirs();
        
        File outputFile = new File(myDirectory, filename);
        
        try {
			// The send intent is built only when writePDFFile returns true; an IOException while
			// writing shows a toast instead.
			if(writePDFFile(outputFile)){
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Home Inventory");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"");
				emailIntent.setType("application/pdf");
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(outputFile));

				startActivityForResult(Intent.createChooser(emailIntent, "Send mail client :"), 1);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Could not write the report.", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Writes the report straight into the stream; image and page objects are written as soon as
     * they are complete, and the finally block closes the stream on any exception.
     */
    public Boolean writePDFFile(File outputFile) throws IOException {
    	
        FileOutputStream fos = new FileOutputStream(outputFile);
        try {
    	int photoIndex;
    	Cursor photoCursor;
    	// Photos are decoded at half width and half height to save memory.
    	int sampleSize = 2;
    	Bitmap bmp;
    	
    	// max() makes the query return exactly one row for the inventory id.
    	Cursor cursor = db.getReadableDatabase().rawQuery("select max(inventoryName) as inventoryName from inventory where _id = "+inventory_id, null);
    	cursor.moveToFirst();
    	String inventoryName = cursor.getString(0);
    	cursor.close();
       	// Parentheses are escaped with a backslash because the name goes inside a PDF literal
       	// string, which is delimited by parentheses.
       	inventoryName = inventoryName.replace(")", "\\)");
    	inventoryName = inventoryName.replace("(", "\\(");
    	// Centres the name on a 612-point-wide page assuming about 8.5 points per character, e.g.
    	// 10 characters give 306 - 42.5 = 263.5.
    	double centeredLocation = 612/2.0 - (inventoryName.length() * 8.5 / 2.0);
    	TextView totalText = (TextView)findViewById(R.id.totalValue);
		String totalValue = "Total Value: "+totalText.getText();
		// Integer arithmetic here: "Total Value: 123.45" is 19 characters, 19*7/2 is 66, so x is
		// 306 - 66 = 240.
		double totalCenterLocation = 612/2 - (totalValue.length() *7/2);
    	db.close();
    	
    	// Page list for the page tree; the cover page, object 3, is always first, and each item
    	// page adds its own reference.
    	String kidsPages = "3 0 R ";
    	String pdfString;

    	int numPages =1;
    	String locationRef ="";
    	int count = 0;
    	
    	int pageNumber = 0;
    	String pageStringMain = "";
		String pageStringHeader = "";
		String pageStringFooter = "";
		String pageXObjsHeader = "";
		String pageXObjs = "";
		
		String pageHeader = "%PDF-1.1\n%\ufffd\ufffd\ufffd\n\n";
		fos.write(pageHeader.getBytes());
		
		String contentString = "";
		
		// Items ordered by location so each location's items arrive together and can start their
		// own pages.
		Cursor itemCursor = db.getReadableDatabase().rawQuery("select * from inventoryItem where inventory_id = "+
		inventory_id+" order by itemLocation", null);
        while ( itemCursor.moveToNext() ) {
        	photoCursor = db.getReadableDatabase().rawQuery("select filename, _id from itemPhotos where item_id = "+itemCursor.getLong(0), null);
        	String itemLocation =  itemCursor.getString(3);
        	itemLocation = itemLocation.replace(")", "\\)");
    	 	itemLocation = itemLocation.replace("(", "\\(");
        	// a new page starts for every location and after every fifth item
        	if(!itemLocation.equals(locationRef) || count > 3 ){
        		// The previous page and its content stream are flushed only if one exists, which
        		// is false for the first item.
        		if(!locationRef.isEmpty()){
        			pageStringMain = pageStringHeader+ pageXObjs + pageStringFooter;
        			fos.write(pageStringMain.getBytes());
        			contentString+="endstream\n";
            		contentString+="endobj\n";
        			fos.write(withStreamLength(contentString).getBytes());  
        			contentString = "";
        			
        		}
        		// Item pages are objects 10, 20, 30 and so on, with content objects named by
        		// appending 1, e.g. 101 and 201.
        		pageNumber+=10;
        		numPages++;
        		count = 0;
        		pageXObjs = "";

        		locationRef = itemLocation;
        		kidsPages +=pageNumber+" 0 R ";
        		
        		
        		// The page dictionary is left open so the /XObject entries for this page's photos
        		// can be appended before the footer closes it.
        		pageStringHeader = pageNumber+" 0 obj\n"+
        	      "<<  /Type /Page\n"+
        	      "      /Parent 2 0 R\n"+
        	      "      /Resources\n"+
        	      "       << /Font\n"+
        	      "           << /F1\n"+
        	      "               << "+
        	      
        	      "\t\t\t\t\t/Type /Font\n"+
        	      "                  /Subtype /Type1\n"+
        	      "                  /BaseFont /Helvetica\n"+
        	      "               >>\n"+

        	      "\t\t\t\t/F2\n"+
        	      "\t\t\t\t<<\n"+
        	      "\t\t\t\t\t/Type /Font\n"+
        	      "\t\t\t\t\t/Subtype /Type1\n"+
        	      "\t\t\t\t\t/BaseFont /Helvetica-Bold\n"+
        	      "\t\t\t\t>>\n"+
        	      "          >>\n";
        		pageStringFooter = " >>\n"+
        				"      >>\n"+ 
        				"       /Contents "+ pageNumber+"1 0 R\n"+
        				">>\n"+
        				" endobj\n\n";
        		
        		
        		pageXObjsHeader = "\t\t\t/XObject <<";
        		pageXObjs = pageXObjsHeader;
        		// Each page's content stream opens with the location name in 24-point bold near
        		// the top.
        		contentString+= pageNumber+"1"+" 0 obj\n";
        	    contentString+="  << /Length 55 >>\n"+
        	    "stream\n";  
        	    contentString+= "\tBT\n";
        	    contentString+= "\t\t/F2 24 Tf\n";
        	    contentString+= "\t\t1 0 0 1 20 762 Tm\n";
        	    contentString+= "\t\t("+itemLocation+") Tj\n";
        	    contentString+= "\tET\n";
        	} 
        	
        	// Count is 0 to 3 on a page, so items sit at y 742, 557, 372 and 187, each 185 points
        	// apart.
        	int position = 742 - count*185;
    	 	String itemName =itemCursor.getString(4);
    	 	itemName = itemName.replace(")", "\\)");
    	 	itemName = itemName.replace("(", "\\(");
    	 	
    	 	String purchaseDate = itemCursor.getString(5);
    	 	purchaseDate = purchaseDate.replace(")", "\\)");
    	 	purchaseDate = purchaseDate.replace("(", "\\(");
    	 	
    	 	String itemPrice = itemCursor.getString(6);
    	 	itemPrice = itemPrice.replace(")", "\\)");
    	 	itemPrice = itemPrice.replace("(", "\\(");
    	 	
    	 	String itemDesc = itemCursor.getString(2);
    	 	itemDesc = itemDesc.replace(")", "\\)");
    	 	itemDesc = itemDesc.replace("(", "\\(");
    	 	
		 	
    	 	
	    	// Each item is drawn inside q and Q, opened here and closed after its photos, so the
	    	// cm translation affects only that item.
	    	contentString+= "q\n";
    	 	contentString +="1 0 0 1 20 "+position+" cm\n";
    	 	contentString +="BT\n";
    	 	contentString +="/F1 12 Tf\n";
    	 	contentString +="1 0 0 1 0 0 Tm\n";
    	 	// Column indices follow the select * order used above: 2 description, 3 location, 4
    	 	// name, 5 purchase date, 6 price.
    	 	contentString +="(Item Name:"+itemName+", Purchase Date:"+purchaseDate+", Price:"+itemPrice+") Tj\n";
    	 	contentString +="1 0 0 1 0 0 Tm\n";
    	 	// Sets 21-point leading for the ' operators that addLinebreaks emits.
    	 	contentString +="21 TL\n";
    	 	
    	 	contentString +="() Tj\n";
    	 	// The caller opens the first literal string and addLinebreaks closes it, wrapping the
    	 	// description at 90 characters over at most 4 lines.
    	 	contentString +="(" + addLinebreaks("Description: "+itemDesc,90,4)+"\nET\n";
    	 	
    	 	
    	 	// Photos of one item are placed side by side, 100 points apart, 150 points below the
    	 	// item's text.
    	 	photoIndex=0;
    	 	while(photoCursor.moveToNext()) 
    	 	{
    	 		InputStream is = null;
    	 		BitmapFactory.Options options = new BitmapFactory.Options();
  				options.inSampleSize = sampleSize;
				
				
  				dLog("PCS", "photocursor.getString(0) = "+photoCursor.getString(0));
				try{
					is = new FileInputStream(
					photoCursor.getString(0));
				} catch (Exception e){
					e.printStackTrace();
					dLog("PCS", "INPUT STREAM ERROR");
				}
				// A photo whose file is gone or unreadable is left out of the report.
				if (is == null) continue;
				bmp = BitmapFactory.decodeStream(is, null, options);
				
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					dLog("PCS", "is.close() error");
				}
				if (bmp == null) continue;
				
    	 		ByteArrayOutputStream out = new ByteArrayOutputStream();
    	 		// Re-encoded as JPEG at quality 50 so the bytes can be embedded with the DCTDecode
    	 		// filter.
    	 		bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
    	 		byte[] blob = out.toByteArray();
    	 		float scale;
    	 		// After decoding, outWidth and outHeight hold the sampled size, which matches the
    	 		// bitmap that was compressed.
    	 		int width = options.outWidth;
    	 		int height = options.outHeight;
    	 		
    	 		// fit the photo into a 100 point square
    	 		if(width > height)
    	 			scale = 100f/(width);
    	 		else
    	 			scale = 100f/(height);
    	 		
    	 		// The image object number is "1000" followed by the photo _id, which is unique. For
    	 		// photo 7 it is 10007. It also serves as the /IP resource name, so each page's
    	 		// /XObject dictionary and its Do operator must use the same string.
    	 		String photoObjHeader = "1000"+photoCursor.getLong(1);
        		pageXObjs +=String.format(" /IP%s %s 0 R ", photoObjHeader,photoObjHeader);
        	 	contentString+= "q";
        	 	// Locale.US keeps the decimal point a period, since a comma would break the PDF
        	 	// number syntax.
        	 	contentString+=String.format(Locale.US, " %f 0 0 %f ", width*scale, height*scale);
        	 	contentString+=""+(photoIndex*100)+" -150 cm /IP"+photoObjHeader+" Do\n";
        		contentString+= " Q\n";
	        	
	        	// The image object is written immediately, before the page that references it.
	        	fos.write((photoObjHeader+" 0 obj\n"+
		        	      "<<\n"+
		        	      "\t/Type /XObject\n"+
		        	      "\t/Subtype /Image\n"+
		        	      "\t/Width "+options.outWidth+"\n"+
		        	      "\t/Height "+options.outHeight+"\n"+
		        	      " \t/ColorSpace /DeviceRGB \n"+
		        	      "\n"+
		        	      "\t/BitsPerComponent 8\n"+
		        	      "\t/Length "+blob.length+"\n"+
		        	      "\t/Filter /DCTDecode \n"+
		        	      ">>\n"+
		        	      "stream\n").getBytes());
	        	 fos.write(blob);
	        	 fos.write("endstream\nendobj\n\n".getBytes());
    	 		photoIndex++;
    	 		
        	}
    	 	photoCursor.close();
    	 	
	        count++;
	        
    	 	// Closes the graphics state opened for this item.
    	 	contentString+= "Q\n";
        	}
        itemCursor.close();
        
        // Flushes the last page and its content stream after the cursor is exhausted.
        pageStringMain = pageStringHeader+ pageXObjs + pageStringFooter;
        fos.write(pageStringMain.getBytes());
        contentString+="endstream\n";
		contentString+="endobj\n";
    	
        fos.write(withStreamLength(contentString).getBytes());    
		
    	// Catalog, page tree and cover page; numPages counts the cover plus each item page,
    	// matching the entries in kidsPages.
    	pdfString = "1 0 obj\n"+
    			  "  << /Type /Catalog\n"+
    			  "     /Pages 2 0 R\n"+
    			  "  >>\n"+
    			  "endobj\n"+
    			  "\n"+
    			  "2 0 obj\n"+
    			  "  << /Type /Pages\n"+
    			  "     /Kids ["+kidsPages+"] \n"+
    			  "     /Count "+numPages+"\n"+
    			  "  >>\n"+
    			  "endobj\n"+
    			  "\n"+
    		      "3 0 obj\n"+
    		      "  <<  /Type /Page\n"+
    		      "      /Parent 2 0 R\n"+
    		      "      /Resources\n"+
    		      "       << /Font\n"+
    		      "           << /F1\n"+
    		      "               << "+
    		      
    		      "\t\t\t\t\t/Type /Font\n"+
    		      "                  /Subtype /Type1\n"+
    		      "                  /BaseFont /Helvetica\n"+
    		      "               >>\n"+
		    	  "\t\t\t\t/F2\n"+
		    	  "\t\t\t\t<<\n"+
		    	  "\t\t\t\t\t/Type /Font\n"+
		    	  "\t\t\t\t\t/Subtype /Type1\n"+
		    	  "\t\t\t\t\t/BaseFont /Helvetica-Bold\n"+
		    	  "\t\t\t\t>>\n"+
    		      "          >>\n"+
    		      "\t\t\t/XObject << /ICON 32 0 R /LOGO 33 0 R>>\n"+
    		      "       >>\n"+
    		      "      /Contents 31 0 R\n"+
    		      "  >>\n"+
    		      "endobj\n"+
    		      "\n"+
    		      "31 0 obj\n"+
    		      "  << /Length 55 >>\n"+
	    	      "stream\n";  
	    	    pdfString+= "\tBT\n";
	    	    pdfString+= "\t\t/F2 24 Tf\n";
	    	    // Cover text is drawn in bold at fixed and computed positions: title, then the
	    	    // inventory name and the total value below it.
	    	    pdfString+= "\t\t1 0 0 1 180 378 Tm\n";
	    	    pdfString+= "\t\t(Home Inventory Report) Tj\n";
	    	    pdfString+= "\t\t/F2 16 Tf\n";
	    	    pdfString+= "\t\t1 0 0 1 "+centeredLocation+" 354 Tm\n";
	    	    pdfString+= "\t\t("+inventoryName+") Tj\n";
	    	    pdfString+="/F2 13 Tf\n";
	    	    pdfString+="1 0 0 1 "+totalCenterLocation+" 330 Tm\n";
	    	    pdfString+=" ("+totalValue+") Tj\n";
	    	    pdfString+="ET\n";
	    	    pdfString+= "q\n";
	    	    // 144-point images at x 234 are centred on the page since 234 + 72 = 306; the icon
	    	    // goes near the top and the logo near the bottom.
	    	    pdfString+= "\t144 0 0 144 234 522 cm /ICON Do\n";
	    	    
        		pdfString+= "Q\n";
        		pdfString+= "q\n";
        		pdfString+= "\t144 0 0 144 234 100 cm /LOGO Do\n";
        		pdfString+= "Q\n";
        		pdfString+= "endstream\n"+
    		      "endobj\n"+
    		      "\n";
    	
    	// The catalog is object 1 and the page tree is object 2, and both are written after the
    	// item pages; writePdfEnd adds the cross-reference table and the trailer.
    	
		Resources res = getApplicationContext().getResources();  
		int resID = R.drawable.logo_report;
		BitmapFactory.Options logoOptions = new BitmapFactory.Options();
		logoOptions.inSampleSize =1;
		// Both drawables are decoded at full size and stored as quality-100 JPEG for the cover
		// page.
		bmp = BitmapFactory.decodeResource(res, resID, logoOptions);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			
			byte[] logoBlob = out.toByteArray();
			
			resID = R.drawable.inventory_report;
			BitmapFactory.Options iconOptions = new BitmapFactory.Options();
			iconOptions.inSampleSize =1;
			bmp = BitmapFactory.decodeResource(res, resID, iconOptions);
				
				out = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				byte[] iconBlob = out.toByteArray();
				
				
			
			// The cover page string passes through withStreamLength before being written, as each
			// content stream does.
			fos.write(withStreamLength(pdfString).getBytes());
			
			// Object 32 holds the icon bytes and object 33 the logo, matching /ICON 32 and /LOGO
			// 33 in the cover resources.
			String logoString = "32 0 obj\n<<\n"+
	        	      "\t/Type /XObject\n"+
	        	      "\t/Subtype /Image\n"+
	        	      "\t/Width "+iconOptions.outWidth+"\n"+
	        	      "\t/Height "+iconOptions.outHeight+"\n"+
	        	      " \t/ColorSpace /DeviceRGB \n"+
	        	      "\n"+
	        	      "\t/BitsPerComponent 8\n"+
	        	      "\t/Length "+iconBlob.length+"\n"+
	        	      "\t/Filter /DCTDecode \n"+
	        	      ">>\n"+
	        	      "stream\n";
			fos.write(logoString.getBytes());
			fos.write(iconBlob);
			fos.write("\nendstream\nendobj\n\n".getBytes());

			logoString = "33 0 obj\n<<\n"+
        	      "\t/Type /XObject\n"+
        	      "\t/Subtype /Image\n"+
        	      "\t/Width "+logoOptions.outWidth+"\n"+
        	      "\t/Height "+logoOptions.outHeight+"\n"+
        	      " \t/ColorSpace /DeviceRGB \n"+
        	      "\n"+
        	      "\t/BitsPerComponent 8\n"+
        	      "\t/Length "+logoBlob.length+"\n"+
        	      "\t/Filter /DCTDecode \n"+
        	      ">>\n"+
        	      "stream\n";
			
			
			fos.write(logoString.getBytes());
			
			fos.write(logoBlob);
			fos.write("\nendstream\nendobj\n\n".getBytes());
			// writePdfEnd is given the file and stream after all objects have been written.
			writePdfEnd(outputFile, fos);
		fos.close();
		dLog("PCS", pdfString);
		return true;
        } finally {
        	fos.close();
        }
    }
    
    public String addLinebreaks(String input,int maxLineLength,int numlines)
    {
    	StringBuilder output;
    	if(input != null){
	        StringTokenizer tok = new StringTokenizer( input, " " );
	        output = new StringBuilder(input.length());
	        int lineLen = 0;
	        int lines = 1;
	        while( tok.hasMoreTokens() )
	        {
	            String word = tok.nextToken();
	 
	            if(word.length() + lineLen > maxLineLength)
	            {
	            	output.append(") \' (     ");
	                lineLen = 0;
	                lines++;
	                if(lines > numlines)
	                {
	                	break;	                	
	                }
	            }
	            output.append(word);
	            output.append(" ");
	            lineLen += word.length() + 1;
	        }	       
	        // When the line limit was hit, the trailing space is removed; either way the string
	        // is closed.
	        if(lines > numlines){
	        	output.deleteCharAt(output.length() -1);}
	        output.append(") \'");
    	}
    	else {
    		output = new StringBuilder(") \'");
    	}
        return output.toString();
    }
}
