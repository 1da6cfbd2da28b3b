/*
 * Shows one image in a WebView, rotated according to its EXIF orientation. The image is either the
 * "imageUriString" extra passed by the item screen or the path stored in this activity's
 * preferences under "driversLicense". With the extra, deleteThis returns RESULT_OK with the image
 * uri to the caller; without it, deleteThis removes the stored preference. When no path is stored,
 * onResume calls the inherited photoButtonClick. onActivityResult then processes an OK result,
 * saves internalFilePath under "driversLicense" and finishes.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.IOException;

public class ImageViewerActivity extends CustomMenuActivity {

	public Uri shownImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_image_viewer);
		shownImageUri = null;

		Button  button = (Button) findViewById( R.id.but1 );
		button.setBackgroundDrawable( getButtonDrawable() );
		button.setTextColor( textColor );

	}

	@SuppressWarnings("deprecation")
	public void onResume() {
		
		dLog("PCS", "onResume ImageViewerActivity");
		Bundle extras = getIntent().getExtras();
		dLog("PCS", getPreferences(MODE_PRIVATE).getString("driversLicense", "no drivers license"));
		if(extras!=null) {
			dLog("PCS", "extras are not null?");
			shownImageUri = Uri.parse(extras.getString("imageUriString"));
			dLog("PCS", shownImageUri.toString());
	    	dLog("PCS", "49: imageViewerActivity extras = " + extras.getString("imageUriString"));
		}
		else {
			// A missing preference yields "", which sends the empty-path check below into
			// photoButtonClick.
			shownImageUri = Uri.parse(getPreferences(MODE_PRIVATE).getString("driversLicense", ""));
		}

		if(shownImageUri.toString().isEmpty()) {
			photoButtonClick(null);
		}
		else {
			
			final int rotation = getExifOrientation(shownImageUri.toString());

			// "%%" is a literal percent for String.format; "%s" takes the file path and each "%d"
			// takes the rotation, so 90 yields rotate(90deg).
			String myData = "<html<head></head><body style=\"background-color:black; height:100%%; width:100%%; margin:0; padding:0; border:0;\">" +
									"<table style=\"height:100%%; width:100%%; margin:0; padding:0; border:0;\"><tr><td style=\"vertical-align:middle; text-align:center;\">" +
									"<img alt=\"Loading...\" src=\"file://%s\" " + 
											"style=\"width:100%%; transform:rotate(%ddeg); -webkit-transform:rotate(%ddeg); -moz-transform:rotate(%ddeg);\" " + 
									"/>" +
								"</td></tr></table></body></html>";
			myData = String.format(myData, shownImageUri.toString(), rotation, rotation, rotation);
			WebView w = (WebView)findViewById(R.id.imageView1);
			w.setWebViewClient(new WebViewClient() {

			    @Override
			    public void onPageFinished(WebView view, String url) {
			        // The progress bar stays visible until the page has loaded.
			        findViewById(R.id.progressBar1).setVisibility(View.GONE);
			    }
			});
			w.getSettings().setBuiltInZoomControls(true);
			w.getSettings().setLoadWithOverviewMode(true);
			w.getSettings().setUseWideViewPort(true);
			w.loadDataWithBaseURL("", myData, "text/html", null, null);

		}
		super.onResume();

	}
	
	/**
	 * Returns 0 when the file's EXIF cannot be read, when it has no orientation tag, or for any
	 * orientation other than the three rotations, such as mirrored values.
	 */
	public static int getExifOrientation(String filepath) 
	{ 
	    int degree = 0; 
	    ExifInterface exif = null; 

	    try 
	    { 
	        exif = new ExifInterface(filepath); 
	    } 
	    catch (IOException ex) 
	    { 
	        dLog("PCS", "can't read exif");
	    } 

	    if (exif != null) 
	    { 
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1); 
	        if (orientation != -1) 
	        { 
	            // We only recognize a subset of orientation tag values. 
	            switch(orientation) 
	            { 
	                case ExifInterface.ORIENTATION_ROTATE_90: 
	                    degree = 90; 
	                    break; 

	                case ExifInterface.ORIENTATION_ROTATE_180: 
	                    degree = 180; 
	                    break; 

	                case ExifInterface.ORIENTATION_ROTATE_270: 
	                    degree = 270; 
	                    break; 

	            } 

	        } 
	    } 

	    return degree; 
	} 

	
	@Override
	public void finishThis() {
		finish();
	}
	
	public void cancelPhoto() {
		finish();
	}
	
	public void cancelThis(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
		
	}

	/**
	 * With extras, the shown uri goes back to the caller as the data of an OK result, which the
	 * item screen treats as a request to delete that photo.
	 */
	public void deleteThis(View v) {
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			Intent theIntent = new Intent();
			theIntent.setData(shownImageUri);
			setResult(Activity.RESULT_OK, theIntent);
			finish();
		}
		else {
			// commit writes synchronously before finish, so the next open without extras finds no
			// path.
			getPreferences(MODE_PRIVATE).edit().remove("driversLicense").commit();
			finish();
		}

	}

	/* (non-Javadoc)
	 * @see com.valrarel.agencyapp.CustomMenuActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
			super.onActivityResult(requestCode, resultCode, data);
	
			if (resultCode == Activity.RESULT_OK) {
				// Only request code 0 sets imageUri here; an OK result for any other request keeps
				// the inherited value before processPhoto runs.
				if(requestCode == 0) {
					if(data != null && data.getData() != null) {
						imageUri = data.getData();
					}
					else {
						imageUri = Uri.fromFile(photo);
					}
				}

				processPhoto();
				
				// The stored path is what onResume parses the next time the viewer opens without
				// extras.
				getPreferences(MODE_PRIVATE).edit().putString("driversLicense", internalFilePath).commit();
				finish();
			}
			else {
				// A cancelled capture closes the viewer instead of leaving it with nothing to
				// show.
				finish();
			}
			
		}
	
	
	}
