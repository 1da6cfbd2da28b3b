/*
 * Base activity that themes each screen from a company JSON profile and provides the shared
 * options menu, navigation, button backgrounds and photo handling to the activities built on it.
 * onCreate calls customizeApp, which loads the profile from external storage or from the bundled
 * default, fills the color, background and version fields, writes name and version back to
 * preferences, and then styles the action bar and menu. The drawable builders read color2, so they
 * are usable only after customizeApp has run. takePhoto records its target file in photo and
 * imageUri, which are carried across process loss through the saved-state bundle, and processPhoto
 * later reads imageUri. Static helpers read whole text streams, rewrite map URLs and finish
 * hand-built PDF files.
 */
package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMenuActivity extends FragmentActivity
{
	/**
	 * Parsed profile whose companyInfo object feeds the name, background, color, secondary color
	 * and version fields; each customizeApp call replaces it.
	 */
	protected JSONObject _customizationObject;
	public ImageLoader imageLoader;
	public String name;
	public String background;
	public String customBackground;
	public String version;
	public String color;
	public String color2;
	/**
	 * textCOL holds the secondary color text, "#"-prefixed by customizeApp, and textColor holds
	 * its parsed ARGB value.
	 */
	public String textCOL;
	public int textColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		imageLoader=new ImageLoader(getApplicationContext());
		customizeApp();
	}

	public File photo;
	public Uri imageUri;
	public String imageUriString;
	public String internalFilePath;

	@Override
	protected void onResume() 
	{
		// onRestoreInstanceState runs before onResume, so after a restore this clears photo again
		// while imageUri keeps the rebuilt Uri; only a photo set after the last resume, as
		// takePhoto does, is written out by onSaveInstanceState.
		photo = null;
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Only the path is saved, because it is enough to rebuild both photo and imageUri once the
		// process is recreated.
		if (photo != null)
		{
			outState.putString("photoFile", photo.getAbsolutePath());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey("photoFile"))
		{
			photo = new File(savedInstanceState.getString("photoFile"));
			imageUri = Uri.fromFile(photo);
			dLog("PCS", String.format("imageUri onRestoreInstanceState = %s", imageUri.toString()));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// The go* methods use FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing instance can receive
		// its new intent here; storing it makes later getIntent calls return this intent instead
		// of the first one.
		setIntent(intent);
	}

	/**
	 * The steps must stay in this order: raw hex values are read first, the "#" prefixes are added
	 * afterwards, and setupActionBar parses the prefixed color.
	 */
	public void customizeApp()
	{		
		textCOL = "";
		// The stored "Name" picks the folder on external storage; for example, Name "Agency" gives
		// <external storage>/Agency/ICD.json.
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		//Get the file
		File icd = new File(Environment.getExternalStorageDirectory().toString() +"/"+settings.getString("Name", "")+"/ICD.json");
		InputStream inputStream;
		//try to load file
		try {
			inputStream = new FileInputStream(icd.getAbsolutePath());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// if cant load defaultfile
			inputStream = getResources().openRawResource(R.raw.customizationdata);
		}
		// Try to get the icdData
		try {
			String jsonString =getStringFromInputStream(inputStream);
			// If parsing throws, the JSONException handler below loads the bundled default.
			_customizationObject = null;
			_customizationObject = new JSONObject(jsonString);
			//if there is no agency elemet load default
			if(!_customizationObject.has("companyInfo") || !_customizationObject.getJSONObject("companyInfo").has("id"))
			{
				inputStream = getResources().openRawResource(R.raw.customizationdata);
				jsonString =getStringFromInputStream(inputStream);
				_customizationObject=null;
				_customizationObject=new JSONObject(jsonString);
			}
		} catch (RuntimeException e) {
			// When reading or checking the profile throws an unchecked exception, the window
			// background is loaded from the customBackground URL instead; customBackground and
			// name still hold values from an earlier call, because they are assigned only further
			// down.
			e.printStackTrace();

			// fall back to loading the custom background from its url
			dLog("PCS", "attempting to get bitmap");
			dLog("PCS", "customBackground = " +customBackground);
			try {
				InputStream is = (InputStream) new URL(customBackground).getContent();
				Drawable d = Drawable.createFromStream(is, name);
				getWindow().setBackgroundDrawable(d);
			} catch (Exception ex) {
				ex.printStackTrace();
			}



		}
		catch (JSONException e) {
			e.printStackTrace();
			// An unreadable file falls back to the bundled default, as a missing one does
			try {
				_customizationObject = new JSONObject(getStringFromInputStream(getResources().openRawResource(R.raw.customizationdata)));
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
		//Save name
		try {
			name = _customizationObject.getJSONObject("companyInfo").getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//save the background
		try {
			// The value is stored as "drawable/<name>" so that getIdentifier below can resolve it;
			// a missing key falls back to drawable/background4.
			background = "drawable/" + _customizationObject.getJSONObject("companyInfo").getString("background");
		} catch (JSONException e) {
			e.printStackTrace();
			background = "drawable/background4";
		}
		//get the custom background url if exists
		try {
			// When the key is absent, customBackground keeps whatever value it already had.
			if(_customizationObject.getJSONObject("companyInfo").has("customBackground"))
			{
				customBackground = _customizationObject.getJSONObject("companyInfo").getString("customBackground");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The color and secondaryColor values are bare hex digits without "#"; the prefix is
			// added near the end of this method.
			color = _customizationObject.getJSONObject("companyInfo").getString("color");
		} catch (JSONException e) {
			e.printStackTrace();
			color = "0077BF";
		}

		try {

			textCOL = _customizationObject.getJSONObject("companyInfo").getString("secondaryColor");
		} catch (JSONException e) {
			e.printStackTrace();
			textCOL = "FFFFFF";
		}
		Log.d("PCS", textCOL);
		//get the version element if exists:
		try {
			if(_customizationObject.getJSONObject("companyInfo").has("version"))
			{
				version=_customizationObject.getJSONObject("companyInfo").getString("version");
			}else{
				//if the versuion elemet does not exist default to pro
				version = "Pro";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//set background image
		getWindow().setBackgroundDrawableResource(getResources().getIdentifier(background, "drawable", getPackageName()));
		// Close the input stream
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//save data to devices shared preferences
		SharedPreferences.Editor editor = settings.edit();
		// Writing the profile's name back means the next call looks for ICD.json in the folder
		// named after the loaded company; commit writes synchronously.
		editor.putString("Name", name);
		editor.putString("Version", version);
		editor.commit();

		//add alpha 75 color for selected item
		color2 = "#BF"+color;
		color = "#"+color;
		Log.d("PCS", textCOL);
		textCOL = "#"+ textCOL;
		Log.d("PCS", textCOL);
		try{
			// parseColor throws on malformed text, and textColor then keeps its previous value,
			// which is 0 before the first successful parse.
			textColor = Color.parseColor(textCOL);
		}
		catch(Exception e){

		}
		setupActionBar();

		if(version.equalsIgnoreCase("Lite")){
			// invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, so the
			// Lite rules also apply to a menu that has already been built.
			invalidateOptionsMenu();
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In Lite profiles, inventory is hidden and history is promoted to the action bar when
		// there is room; version is set by customizeApp during onCreate, which runs before any
		// menu is prepared.
		if(version.equalsIgnoreCase("Lite")){
			menu.findItem(R.id.menu_inventory).setVisible(false);
			menu.findItem(R.id.menu_history).setVisible(true);
			menu.findItem(R.id.menu_history).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// Hide the title, enable the home button and apply the company color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			// The home button is enabled, so taps arrive in onOptionsItemSelected as
			// android.R.id.home and lead to goHome.
			ActionBar actionBar = getActionBar();
			actionBar.setTitle("");
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(true);
			ColorDrawable bg = new ColorDrawable(Color.parseColor(color));
			actionBar.setBackgroundDrawable(bg);
		}
	}

	/**
	 * In its default state the button is translucent white with a 16 px radius and a 2 px black
	 * stroke, and it turns color2 when pressed or focused; StateListDrawable uses the first
	 * matching entry, so the empty state set must stay last or it would match every state.
	 */
	public StateListDrawable getButtonReverseDrawable()
	{
		GradientDrawable regPressed = new GradientDrawable();
		regPressed.setCornerRadius(16);
		regPressed.setColor(Color.parseColor("#BFFFFFFF"));
		regPressed.setStroke(2, Color.BLACK);

		GradientDrawable regFocused = new GradientDrawable();
		regFocused.setCornerRadius(16);
		regFocused.setColor(Color.parseColor(color2));
		regFocused.setStroke(2, Color.BLACK);

		StateListDrawable regButton = new StateListDrawable();
		regButton.addState(new int[]{android.R.attr.state_pressed}, regFocused);
		regButton.addState(new int[]{android.R.attr.state_focused}, regFocused);
		regButton.addState(new int[]{}, regPressed);

		return regButton;
	}

	/**
	 * This builder is the reverse of getButtonReverseDrawable: it shows color2 by default and
	 * translucent white when pressed or focused.
	 */
	public StateListDrawable getButtonDrawable()
	{
		GradientDrawable regPressed = new GradientDrawable();
		regPressed.setCornerRadius(16);
		regPressed.setColor(Color.parseColor(color2));
		regPressed.setStroke(2, Color.BLACK);

		GradientDrawable regFocused = new GradientDrawable();
		regFocused.setCornerRadius(16);
		regFocused.setColor(Color.parseColor("#BFFFFFFF"));
		regFocused.setStroke(2, Color.BLACK);

		StateListDrawable regButton = new StateListDrawable();
		regButton.addState(new int[]{android.R.attr.state_pressed}, regFocused);
		regButton.addState(new int[]{android.R.attr.state_focused}, regFocused);
		regButton.addState(new int[]{}, regPressed);

		return regButton;
	}

	/**
	 * setCornerRadii takes four x,y pairs in the order top-left, top-right, bottom-right,
	 * bottom-left, so only the top corners are rounded; stacked with middle and bottom pieces,
	 * they form one outline that is rounded at both ends. It shows color2 when pressed or focused
	 * and translucent white otherwise.
	 */
	public StateListDrawable getTopDrawable()
	{
		int newRadius = 16;
		GradientDrawable topPressed = new GradientDrawable();
		topPressed.setCornerRadii(new float[] {newRadius, newRadius, newRadius, newRadius, 0, 0, 0, 0});
		topPressed.setColor(Color.parseColor("#BFFFFFFF"));
		topPressed.setStroke(2, Color.BLACK);

		GradientDrawable topFocused = new GradientDrawable();
		topFocused.setCornerRadii(new float[] {newRadius, newRadius, newRadius, newRadius, 0, 0, 0, 0});
		topFocused.setColor(Color.parseColor(color2));
		topFocused.setStroke(2, Color.BLACK);

		StateListDrawable topTable = new StateListDrawable();
		topTable.addState(new int[]{android.R.attr.state_pressed}, topFocused);
		topTable.addState(new int[]{android.R.attr.state_focused}, topFocused);
		topTable.addState(new int[]{}, topPressed);

		return topTable;
	}

	public StateListDrawable getMiddleDrawable()
	{
		// All eight radii are zero, which gives square corners on every side.
		int newRadius = 0;
		GradientDrawable midPressed = new GradientDrawable();
		midPressed.setCornerRadii(new float[] {newRadius, newRadius, newRadius, newRadius, newRadius, newRadius, newRadius, newRadius});
		midPressed.setColor(Color.parseColor("#BFFFFFFF"));
		midPressed.setStroke(2, Color.BLACK);

		GradientDrawable midFocused = new GradientDrawable();
		midFocused.setCornerRadii(new float[] {newRadius, newRadius, newRadius, newRadius, newRadius, newRadius, newRadius, newRadius});
		midFocused.setColor(Color.parseColor(color2));
		midFocused.setStroke(2, Color.BLACK);

		StateListDrawable midTable = new StateListDrawable();
		midTable.addState(new int[]{android.R.attr.state_pressed}, midFocused);
		midTable.addState(new int[]{android.R.attr.state_focused}, midFocused);
		midTable.addState(new int[]{}, midPressed);

		return midTable;
	}

	public StateListDrawable getBottomDrawable()
	{
		int newRadius = 16;
		GradientDrawable bottomPressed = new GradientDrawable();
		// The first four values are zero and the last four are 16, which rounds only the
		// bottom-right and bottom-left corners.
		bottomPressed.setCornerRadii(new float[] {0, 0, 0, 0, newRadius, newRadius, newRadius, newRadius});
		bottomPressed.setColor(Color.parseColor("#BFFFFFFF"));
		bottomPressed.setStroke(2, Color.BLACK);

		GradientDrawable bottomFocused = new GradientDrawable();
		bottomFocused.setCornerRadii(new float[] {0, 0, 0, 0, newRadius, newRadius, newRadius, newRadius});
		bottomFocused.setColor(Color.parseColor(color2));
		bottomFocused.setStroke(2, Color.BLACK);

		StateListDrawable bottomTable = new StateListDrawable();
		bottomTable.addState(new int[]{android.R.attr.state_pressed}, bottomFocused);
		bottomTable.addState(new int[]{android.R.attr.state_focused}, bottomFocused);
		bottomTable.addState(new int[]{}, bottomPressed);

		return bottomTable;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if ( item.getItemId() == android.R.id.home )
			goHome();

		if ( item.getItemId() == R.id.menu_home )
			goHome();

		if ( item.getItemId() == R.id.menu_contact )
		{
			goContacts();
		}

		if ( item.getItemId() == R.id.menu_services )
		{
			goServices();
		}

		if ( item.getItemId() == R.id.menu_history )
		{
			goHistory();
		}

		if ( item.getItemId() == R.id.menu_inventory )
		{
			goInventory();
		}

		// The method returns true for every item, including ones not matched above, so the event
		// is always consumed here.
		return true;
	}

	private void goHome()
	{
		Intent intent = new Intent(this, MainActivity.class);
		// With this flag, an instance of the target already in the task is moved to the front
		// instead of a new one being created; every go* method uses it.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private void goContacts()
	{
		Intent intent = new Intent(this, ContactActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private void goServices()
	{
		Intent intent = new Intent(this, ServicesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private void goHistory()
	{
		Intent intent = new Intent(this, AccidentHistoryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private void goInventory()
	{
		Intent intent = new Intent(this, HomeInventoryMasterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	protected static String getStringFromInputStream(InputStream is)
	{
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try 
		{
			// readLine strips line terminators and the lines are joined with no separator, so
			// "{\"a\":" followed by "1}" becomes "{\"a\":1}"; this is harmless for JSON, where
			// line breaks are only whitespace between tokens. On an IOException, the text read so
			// far is returned, and closing the reader also closes the stream passed in.
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) 
			{
				sb.append(line);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (br != null) 
			{
				try 
				{
					br.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Google's map web services answer at the address that url names, unless the system property
	 * "agencyapp.maps.url" (scheme, host and port) points them elsewhere.
	 */
	public static String mapsUrl(String url)
	{
		String base = System.getProperty("agencyapp.maps.url");
		return base == null ? url : url.replaceFirst("^https?://maps\\.googleapis\\.com", base);
	}

	public static void dLog(String tag, String msg)
	{
	}

	/**
	 * Sets the /Length of the one content stream in these PDF objects to its bytes between
	 * "stream" and the end of line before "endstream".
	 */
	public static String withStreamLength(String objects)
	{
		// indexOf finds the first "stream\n", so start points at the first byte of the content.
		int start = objects.indexOf("stream\n") + "stream\n".length();
		// The final byte before "endstream" is the line break, so it is subtracted: for
		// "stream\nABC\nendstream" the slice "ABC\n" has 4 bytes, giving /Length 3. getBytes uses
		// the platform default charset.
		int length = objects.substring(start, objects.indexOf("endstream", start)).getBytes().length - 1;
		return objects.replaceFirst("/Length \\d+ >>", "/Length " + length + " >>");
	}

	/**
	 * Ends the PDF written so far to file through fos: the cross-reference table of each object that
	 * starts a line, then the trailer with the catalog (object 1) as its root.
	 */
	public static void writePdfEnd(File file, FileOutputStream fos) throws IOException
	{
		fos.flush();
		byte[] written = new byte[(int) file.length()];
		// The whole file is read back so that the byte offset of each object can be located.
		RandomAccessFile in = new RandomAccessFile(file, "r");
		in.readFully(written);
		in.close();
		// ISO-8859-1 maps each byte to exactly one char, so match positions equal byte offsets;
		// (?m) lets ^ match at each line start, and (?d) makes only \n count as a line end.
		Matcher object = Pattern.compile("(?md)^(\\d+) 0 obj").matcher(new String(written, "ISO-8859-1"));
		TreeMap<Integer, Integer> offsets = new TreeMap<Integer, Integer>();
		while (object.find())
		{
			// The TreeMap orders entries by object number, and a number seen twice keeps its later
			// offset.
			offsets.put(Integer.valueOf(object.group(1)), object.start());
		}
		// Entry 0 is the head of the free list with generation 65535, and each object then gets
		// its own one-entry subsection; for example, object 3 at byte 120 is written as "3 1"
		// followed by "0000000120 00000 n ".
		StringBuilder end = new StringBuilder("xref\n0 1\n0000000000 65535 f \n");
		for (Map.Entry<Integer, Integer> offset : offsets.entrySet())
		{
			end.append(offset.getKey()).append(" 1\n").append(String.format(Locale.US, "%010d 00000 n \n", offset.getValue()));
		}
		// /Size is the highest object number plus one, so objects 1 to 5 give 6; lastKey throws
		// NoSuchElementException when no "N 0 obj" line was found, so the file must contain at
		// least one object.
		end.append("trailer\n  <<  /Root 1 0 R\n      /Size ").append(offsets.lastKey() + 1).append("  >> \n");
		// The xref starts right after the bytes already in the file, so its offset equals
		// written.length; fos is left open for the caller to close.
		end.append("startxref\n").append(written.length).append("\n%%EOF");
		fos.write(end.toString().getBytes());
	}

	/**
	 * Create a File for saving an image or video 
	 */
	public File createTemporaryFile(String part, String ext) throws Exception
	{
		File tempDir = Environment.getExternalStorageDirectory();
		// mkdir creates only the last directory level; createTempFile inserts generated characters
		// between prefix and suffix, giving names like picture<digits>.jpg, and never reuses an
		// existing file.
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists())
		{
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	public void takePhoto(int requestCode)
	{
		photo = null;
		try 
		{
			photo = createTemporaryFile("picture", ".jpg");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// If file creation failed, photo is null here and no camera is started.
		if (photo == null) return;
		imageUri = Uri.fromFile(photo);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full-size image to this file, and the result
		// comes back to onActivityResult with requestCode.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);	
		startActivityForResult(intent, requestCode);
	}

	public void pickImage(int requestCode)
	{
		// The picked image's Uri arrives in the result intent passed to onActivityResult; this
		// method leaves imageUri unchanged.
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, requestCode);		
	}

	public void photoButtonClick(View v)
	{
		// The request codes, 2 for the camera and 0 for the picker, let onActivityResult tell
		// which source returned.
		new AlertDialog.Builder(this)
		.setTitle("Photo")
		.setMessage("Select Image Source")
		.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finishThis();
			}
		})
		.setPositiveButton("Take Photo", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				takePhoto(2);	
			}
		})
		.setNegativeButton("Pick Image", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				pickImage(0);
			}
		})
		.show();
	}

	public void finishThis()
	{

	}

	public boolean deleteImage;

	/**
	 * Requires imageUri to be set. The method returns the thumbnail as JPEG bytes, or an empty
	 * array when the image could not be opened or decoded, and sets internalFilePath to a
	 * full-size copy in app-private storage.
	 */
	public byte[] processPhoto()
	{
		Bitmap thumbnail;
		//get the bitmap to use as thumbnail
		dLog("PCS", "imageUri = " + imageUri.toString());

		BitmapFactory.Options options=new BitmapFactory.Options();
		// The decoder keeps one pixel in 32 along each side, so a 3264 by 2448 photo yields a
		// thumbnail of about 102 by 76.
		options.inSampleSize = 32;

		InputStream is = null;
		try
		{
			dLog("PCS", imageUri.toString());
			is = getContentResolver().openInputStream(imageUri);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// If the open failed, is is null and nothing is decoded; the thumbnail is then empty.
		thumbnail= is != null ? BitmapFactory.decodeStream(is, null, options) : null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		//save the thumbnail
		if (thumbnail != null) thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
		byte[] buffer = out.toByteArray();

		try 
		{
			if (is != null) is.close();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		//copy the full photo to internal storage
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name is a 14-digit timestamp, running from the year down to the second, so two calls
		// within the same second produce the same path and the later copy replaces the earlier
		// file.
		String internalFileName = df.format(new Date(System.currentTimeMillis()));
		internalFilePath = getFilesDir().getAbsolutePath() + "/" + internalFileName + ".jpg";
		Log.i("PCS", "internalFilePath = " + internalFilePath);

		try
		{
			OutputStream os = new FileOutputStream(internalFilePath);
			is = getContentResolver().openInputStream(imageUri);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len=is.read(buff))>0) 
			{
				os.write(buff,0,len);
			}
			is.close();
			os.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return buffer;
	}

}
