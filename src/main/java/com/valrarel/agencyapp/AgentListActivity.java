/*
 * Lists branches from the inherited _customizationObject as expandable groups, each with its
 * contacts' names as children. Only branches with at least one contact are kept. branchJSONS holds
 * them in group order, so a group position indexes straight into it. Tapping a contact stores that
 * contact and its branch as JSON text in "agencyAppPreferences" and opens AgentViewActivity.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentListActivity extends CustomMenuActivity implements ExpandableListView.OnChildClickListener {

	public ExpandableListView listView;
	/**
	 * Rebuilt on each resume so it stays aligned with the adapter's groups.
	 */
	ArrayList<JSONObject> branchJSONS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_list);
		
		listView = (ExpandableListView) findViewById(R.id.list);
		
	}

	@Override
	public void onResume(){
		super.onResume();
		
		branchJSONS = new ArrayList<JSONObject>();
		
		try {	
			// A JSONException anywhere, such as a branch without "contacts", ends the scan and
			// keeps only the branches added before it.
			for (int y=0; y<_customizationObject.getJSONArray("branches").length(); y++){
				if (_customizationObject.getJSONArray("branches").getJSONObject(y).getJSONArray("contacts").length() > 0){
					branchJSONS.add(_customizationObject.getJSONArray("branches").getJSONObject(y));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
		
		
		for (int i = 0; i < branchJSONS.size(); i++){
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			try {
				// The "error" label keeps a group for a nameless branch, so positions still line
				// up with branchJSONS.
				curGroupMap.put("NAME", branchJSONS.get(i).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
				curGroupMap.put("NAME", "error");
			}
			
			int branchContactSize = 0;
			try {
				branchContactSize = branchJSONS.get(i).getJSONArray("contacts").length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
				
			
			// One child map per contact, labelled "error" when the contact has no name.
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			for (int j = 0; j < branchContactSize; j++) {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				try {
					curChildMap.put("NAME", branchJSONS.get(i).getJSONArray("contacts").getJSONObject(j).getString("name"));
				} catch (JSONException e) {
					curChildMap.put("NAME", "error");
					e.printStackTrace();
				} 
			}
			childData.add(children);
		}

		// Set up our adapter
	
		ExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
				this,
				groupData,
				R.layout.inventory_location_header,
				new String[] { "NAME" },
				new int[] { R.id.locationName},
				childData,
				R.layout.inventory_master_cell,
				new String[] { "NAME" },
				new int[] { R.id.inventoryName }
				); 
		

		
		listView.setAdapter(mAdapter);
		listView.setOnChildClickListener(this);
		
		// Every group is expanded again each time the screen resumes.
		int count = mAdapter.getGroupCount();
		for (int position = 0; position < count; position++)
			listView.expandGroup(position);
		
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		try {
			

			SharedPreferences sharedPref = getSharedPreferences("agencyAppPreferences", Activity.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPref.edit();		
			// getString on the contacts array returns the chosen contact object as JSON text.
			editor.putString("agentJSON", branchJSONS.get(groupPosition).getJSONArray("contacts").getString(childPosition));
			editor.putString("branchJSON", branchJSONS.get(groupPosition).toString());

			// commit writes synchronously, so the values are stored before the next screen starts.
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The next screen opens even when a JSONException prevented the preferences from being
		// written.
		Intent intent = new Intent(AgentListActivity.this, AgentViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		
		// Returning true marks the click as handled.
		return true;
	}

	
	
}
