/*
 * Lists all inventories, newest first, with each one's name and summed item price, and rebuilds
 * the list on every resume. Tapping a row, or creating a new inventory, looks up that inventory's
 * name and opens HomeInventoryDetailActivity with its id and name.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class HomeInventoryMasterActivity extends CustomMenuActivity {

	private HomeInventoryDatabaseHelper db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_inventory_master);
		
		db = new HomeInventoryDatabaseHelper(getApplicationContext());
		
		Button  addInventoryButton = (Button) findViewById(R.id.addInventoryButton);
		addInventoryButton.setBackgroundDrawable( getButtonDrawable() );
		addInventoryButton.setTextColor( textColor );
	}

	@Override
	public void onResume() {
		
		// The left join keeps inventories with no items, whose sum is null and shows as empty
		// text. A null name is read as '' so that it also shows as untitled.
		String selectQuery = "select i._id, case ifnull(inventoryName, '') when '' then 'untitled' when null then 'untitled' " +
				"else inventoryName end as inventoryName, sum(itemPurchasePrice) as inventoryValue " +
				" from inventory i left join inventoryItem ii on i._id = ii.inventory_id group by i._id order by i._id desc;";
	   	Cursor inventoryCursor = db.getReadableDatabase().rawQuery(selectQuery, null);
    	
	   	// CursorAdapter needs an "_id" column; i._id supplies it, and that value is the id passed
	   	// to the click listener.
	   	SimpleCursorAdapter adapter = new MySimpleCursorAdapter(
	   			this, R.layout.inventory_master_cell, 
	   			inventoryCursor, 
	   			new String[] {"inventoryName", "inventoryValue"}, 
	   			new int[] {R.id.inventoryName, R.id.inventoryValue});
	   	
	   	final ListView listview = (ListView) findViewById(R.id.listview);
	   	// The adapter set on the previous resume is fetched before being replaced, so that its
	   	// cursor can be closed.
	   	SimpleCursorAdapter previous = (SimpleCursorAdapter) listview.getAdapter();
	   	listview.setAdapter(adapter);
	   	// the previous resume's cursor is no longer shown
	   	if (previous != null) previous.getCursor().close();
	   	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	   	        launchInventoryDetail(id);
	   	    }
	   	});
	   	
	   	db.close();
	   	// super.onResume runs after the list is rebuilt rather than before it.
	   	super.onResume();
	}
	
	public void newInventory(View v) {

		// Inserting null values with "inventoryName" as the null column hack adds a row whose name
		// is null and returns its new row id.
		long newInventory = db.getWritableDatabase().insert("inventory", "inventoryName", null);
		launchInventoryDetail(newInventory);

	}
	
	private void launchInventoryDetail(long id) {
		
	   	String nameQuery = "select inventoryName from inventory where _id = " + id;
	   	Cursor nameCursor = db.getReadableDatabase().rawQuery(nameQuery, null);
	   	nameCursor.moveToFirst();
	   	// For a freshly inserted inventory this name is null.
	   	String inventoryName = nameCursor.getString(0);
	   	nameCursor.close();
	   	
	   	Intent intent = new Intent(this, HomeInventoryDetailActivity.class);
	   	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	   	intent.putExtra("inventory_id", id);
	   	intent.putExtra("inventoryName", inventoryName);
	   	startActivity(intent);
		
	}
	
	public class MySimpleCursorAdapter extends SimpleCursorAdapter
	{
	    public MySimpleCursorAdapter(
	    		Context context, int layout, Cursor c, 
	    		String[] from, int[] to)
	    {
	        super(context, layout, c, from, to);
	    }

	    @Override
	    public void setViewText(TextView v, String text)
	    {
	        // Only the value cell is reformatted, for example "1234.5" becomes "1234.50"; the
	        // empty text of an inventory without items is left as is. The default locale is used
	        // here, so the decimal separator may differ from the item screen.
	        if (v.getId() == R.id.inventoryValue && !text.isEmpty()) {
	        	try {
	        		v.setText(String.format("%.2f", Float.parseFloat(text)));
	        	}
	        	catch (Exception e) {
		        	v.setText(text);
	        		e.printStackTrace();
	        	}
	        }
	        else {
	        	v.setText(text);
	        }
	    }
	}

}
