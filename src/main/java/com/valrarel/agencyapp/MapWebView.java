/*
 * Shows a static road map centred on a coordinate with a blue marker at that point, sized to the
 * view, and can also download the same kind of map as a Bitmap. loadMap stores the coordinates,
 * installs an error client and loads a URL built from them and the current w and h. onLayout
 * copies the new bounds into w and h and calls loadMap again with the stored coordinates, so the
 * map always matches the laid-out size. getPNG does not depend on the view's state except that it
 * overwrites urlString, and it always requests 360x360.
 */
package com.valrarel.agencyapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MapWebView extends WebView {

/**
 * Last URL built by loadMap or getPNG; each call overwrites it.
 */
private String urlString;
/**
 * Requested map size in pixels; 300 until the first onLayout replaces it with the real width and
 * height.
 */
private int w = 300;
private int h = 300;

	public MapWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		
	}

	public MapWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
	}

	public MapWebView(Context context) {
		super(context);
		
		
	}

	/**
	 * Coordinates from the last loadMap call; they stay 0,0 until then, so a layout pass before
	 * loadMap requests a map centred at 0,0.
	 */
	private double _latitude = 0;
	private double _longitude = 0;
	
	public void loadMap(double latitude, double longitude){
		_latitude = latitude;
		_longitude = longitude;
        // On any load error the page is replaced with a short no-network message instead of the
        // map.
        WebViewClient myWebViewClient = new WebViewClient() {
		    @Override
		    public void onReceivedError(WebView view, int errorCode,
		            String description, String failingUrl) {
		        String myData = "<html><body>No Network Service Available" +
		        		"</body</html>";
		        loadData(myData, "text/html", null);
		    }
		};
		
		this.setWebViewClient(myWebViewClient);
		
		// The same point is used for the centre and the marker, and the size comes from w and h,
		// e.g. w=480, h=320 gives size=480x320; the URL goes through CustomMenuActivity.mapsUrl
		// before loading.
		urlString = CustomMenuActivity.mapsUrl("http://maps.googleapis.com/maps/api/staticmap?center=" + _latitude + "," + _longitude + "&zoom=15&size=" + w + "x"+ h + "&maptype=roadmap&markers=color:blue%7C"+ _latitude + "," + _longitude + "&sensor=true");
		loadUrl(urlString);
	}
	
	/**
	 * Downloads and decodes the map synchronously on the calling thread; returns null when
	 * connecting, reading or decoding fails, because every exception is only logged.
	 */
	public Bitmap getPNG(double latitude, double longitude){
		Bitmap bitmap = null;
		BufferedInputStream in = null;
		InputStream is = null;
		
		urlString = CustomMenuActivity.mapsUrl("http://maps.googleapis.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=15&size=360x360&maptype=roadmap&markers=color:blue%7C"+ latitude + "," + longitude + "&sensor=true");
		
	    try {
	    	URL url = new URL(urlString);
	    	URLConnection con = url.openConnection();
	        con.connect();
	        is = con.getInputStream();
	        in = new BufferedInputStream(is, 8192);

	    	bitmap = BitmapFactory.decodeStream(in);
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	        Log.e("PCS", "INPUT STREAM ERROR");
	    }
	    finally {
	        // The buffered wrapper and the raw stream are each closed in their own try, so a
	        // failure closing one does not skip the other.
	        if (in != null) {
	            try {
	                in.close();
	            }
	            catch(Exception e) {
	                e.printStackTrace();
	            }
	        }
	        
	        if (is != null) {
	            try {
	                is.close();
	            }
	            catch(Exception e) {
	                e.printStackTrace();
	            }
	        }	        
	    }
		
		return bitmap;
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        // Example: left 0 and right 720 give w=720.
        w = right - left;
        h = bottom - top;
    	this.setInitialScale(100);
    	
    	// changed is not checked, so every layout pass issues a new map request.
    	loadMap(_latitude, _longitude);
    }	

}
