/*
 * Privacy menu screen; loadDetail opens PrivacyDetailActivity for the tapped view, passing its tag
 * as detailTag, which names the resources that screen shows.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class PrivacyActivity extends CustomMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void loadDetail(View v){
		Intent intent = new Intent(this, PrivacyDetailActivity.class);
		// The tapped view needs a tag set, and the tag's string form becomes the resource name
		// prefix.
		intent.putExtra("detailTag", v.getTag().toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
}
