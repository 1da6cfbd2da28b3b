package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Lists the device contacts and returns the chosen contact's vCard URI to the caller under
 * "vcardUri".
 */
public class ContactListActivity extends CustomMenuActivity {
	
	private ListView listView;
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		
		listView = (ListView) findViewById(R.id.contactListView);
		
		// Process contact list from device
		Cursor mCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		startManagingCursor(mCursor);
		
		String[] columnNames = mCursor.getColumnNames();
		for (int i =0; i < columnNames.length; i++) {
			Log.d("PCS",String.format("Column %d = %s", i, columnNames[i]));
		}
		
		ListAdapter adapter = new SimpleCursorAdapter(
                        this, // Context.
                        R.layout.inventory_master_cell, // Row template to use.
                        mCursor, // Pass in the cursor to bind to.
                        new String[] {ContactsContract.Contacts.DISPLAY_NAME}, // Array of cursor columns to bind to.
                        new int[] {R.id.inventoryName},
                        0); // Flags (usually none are needed).
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				pickContact(position);

			}

		});
		
		
		
	}
	
	protected void pickContact(int position) {
		// Return selected contact to parent activity
		
		Intent databackIntent = new Intent();
		// The lookup key is read from the adapter's cursor at this position, which stays current
		// when the managed cursor is requeried. A lookup key appended to CONTENT_VCARD_URI gives a
		// URI the mail app can read as a vCard attachment.
		Cursor contact = (Cursor) listView.getItemAtPosition(position);
		String uriString = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
				contact.getString(contact.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))).toString();
		
		databackIntent.putExtra("vcardUri", uriString);
		
		setResult(RESULT_OK, databackIntent);
		finish();
		
	}

}
