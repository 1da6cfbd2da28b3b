/*
 * Shows one privacy topic whose text and image are looked up by name from the detailTag extra.
 * onCreate binds the three views, then onResume resolves string resources named <tag>_header and
 * <tag>_detail and a drawable named <tag> and displays them.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

public class PrivacyDetailActivity extends CustomMenuActivity {

	TextView headerTextView;
	TextView detailTextView;
	ImageView headerImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_detail);
		headerTextView = (TextView)findViewById(R.id.headerTextView);
		detailTextView = (TextView)findViewById(R.id.detailTextView);
		headerImageView = (ImageView)findViewById(R.id.headerImageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String detailTag = extras.getString("detailTag");
			Log.d("PCS", detailTag);
			// getIdentifier returns 0 when no resource has that name. Example: tag sharing
			// resolves sharing_header, sharing_detail and the drawable sharing.
			int headerID = getResources().getIdentifier(detailTag+"_header", "string", getPackageName());
			int detailID = getResources().getIdentifier(detailTag+"_detail", "string", getPackageName());
            int imageID = getResources().getIdentifier(detailTag, "drawable", getPackageName());

            headerTextView.setText(headerID);
			headerImageView.setImageResource(imageID);
			detailTextView.setText(detailID);		
		}
	}

}
