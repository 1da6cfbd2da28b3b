/*
 * Lists the insurance companies from the inherited customization object, sorted by name, and opens
 * the detail screen for the one tapped. The list is rebuilt on every resume. A tap stores the
 * chosen company's JSON in preferences, where the detail screen reads it on its own resume.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class BillPayListActivity extends CustomMenuActivity {

	ArrayList<String> list;
	ArrayList<JSONObject> billpayJSONS;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_pay_list);
	}
	
	public void onResume()
	{
		super.onResume();
	    // New lists are made on each resume, so repeated resumes do not duplicate rows and changes
	    // in the customization data appear.
	    list = new ArrayList<String>();
	    billpayJSONS = new ArrayList<JSONObject>();
	    try {
			for(int y = 0; y < _customizationObject.getJSONArray("insuranceCompanies").length(); y++)
			{
				billpayJSONS.add( _customizationObject.getJSONArray("insuranceCompanies").getJSONObject(y));
			}
			Collections.sort(billpayJSONS,  new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject j1, JSONObject j2) {
					String s1 = j1.optString("name");
					String s2 = j2.optString("name");
					return s1.compareToIgnoreCase(s2);
				}
			});
			for(int z = 0; z < billpayJSONS.size(); z++)
			{
				// The display strings are built after sorting, so a row's position matches the
				// same index in billpayJSONS; a record without a name shows as an empty row.
				list.add(billpayJSONS.get(z).optString("name"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    if(list != null)
	    {
		    ArrayAdapter<String> arrayAdapter = 
		    		new ArrayAdapter<String>(this, R.layout.large_text_list_item, android.R.id.text1, list);
		    ListView listview = (ListView)findViewById(R.id.listview);
		    listview.setAdapter(arrayAdapter);
		    
        	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		@Override
        		public void onItemClick(AdapterView<?> parent, View v, int position,
        				long id) {
        		    Intent intent = new Intent(getApplicationContext(), BillPayViewActivity.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            		// The tap position indexes billpayJSONS directly. commit() writes
            		// synchronously, so the record is stored before the detail activity resumes
            		// and reads it.
            		SharedPreferences.Editor editor = getSharedPreferences("agencyAppPreferences", MODE_PRIVATE).edit();
					editor.putString("billPayJSON", billpayJSONS.get(position).toString() );
					editor.commit();
            		startActivity(intent);

        		}
        		
        	});
	    }
	    
	}
}
