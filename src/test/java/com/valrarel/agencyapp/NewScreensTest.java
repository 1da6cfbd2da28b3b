/*
 * Covers screens reached outside the home flow, each built directly by Robolectric from the intent
 * it takes. These are the vehicle list and editor, the inventory location list, the witness list,
 * account settings, the image loader, the web view and the GCM receiver. Data is set up either
 * through the app's own screens, as addVehicle does, or by inserting rows with the app's database
 * helpers. Results are read back from the database, the shadow activity or the intent a screen
 * started.
 */
package com.valrarel.agencyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Adds a vehicle through the list and its editor, as a user does. */
	static void addVehicle(String year, String make, String model) {
		// Package visible so QuickClaimTest can reuse it to set up vehicles.
		VehicleListActivity list = Robolectric.setupActivity(VehicleListActivity.class);
		list.findViewById(R.id.addVehicleButton).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		// The editor is built from the intent the list's add button started, so it gets whatever
		// extras the list put there.
		ActivityController<VehicleEditorActivity> editor = Robolectric.buildActivity(VehicleEditorActivity.class, edit).setup();
		type(editor.get(), R.id.yearEditText, year);
		type(editor.get(), R.id.makeEditText, make);
		type(editor.get(), R.id.modelEditText, model);
		// The editor is torn down without a save button being pressed; the lists that read the
		// vehicle back show that this is enough to store it.
		editor.pause().stop().destroy();
	}

	@Test
	public void vehicleListKeepsVehiclesAndReturnsThePickedPositionPlusOne() {
		addVehicle("2004", "Honda", "Civic");
		addVehicle("2010", "Ford", "Focus");

		// The quickAccident extra, even empty, makes a row tap return a result and finish the list
		// instead of opening the editor.
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), VehicleListActivity.class).putExtra("quickAccident", "");
		VehicleListActivity list = Robolectric.buildActivity(VehicleListActivity.class, pick).setup().get();
		ListView listview = (ListView) list.findViewById(R.id.list);
		assertEquals(2, listview.getAdapter().getCount());
		// Rows are in the order added, as year, make and model joined by spaces.
		assertEquals("2010 Ford Focus", listview.getAdapter().getItem(1).toString().trim());
		listview.performItemClick(null, 1, 1);
		// Position 1 yields result code 2. With the one added, position 0 yields 1, so no row
		// shares RESULT_CANCELED's code of 0.
		assertEquals(2, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}

	@Test
	public void locationListSetsTheItemsLocation() {
		HomeInventoryDatabaseHelper db = new HomeInventoryDatabaseHelper(RuntimeEnvironment.getApplication());
		ContentValues item = new ContentValues();
		item.put("itemName", "Lamp");
		item.put("itemLocation", "Living Room");
		// Only a name and a location are set; insert returns the new row id, which is passed as
		// item_id.
		long itemId = db.getWritableDatabase().insert("inventoryItem", null, item);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeInventoryLocationList.class).putExtra("item_id", itemId);
		HomeInventoryLocationList list = Robolectric.buildActivity(HomeInventoryLocationList.class, intent).setup().get();
		type(list, R.id.locationEditText, "Garage");
		list.findViewById(com.valrarel.amigosfinancial.R.id.button1).performClick();
		ListView listview = (ListView) list.findViewById(R.id.list);
		// Living Room stays at position 0 and the typed Garage is appended at 1, so the click at 1
		// picks Garage.
		assertEquals("Living Room", listview.getAdapter().getItem(0));
		listview.performItemClick(null, 1, 1);

		Cursor c = db.getReadableDatabase().rawQuery("select itemLocation from inventoryItem where _id = ?", new String[] { String.valueOf(itemId) });
		c.moveToFirst();
		assertEquals("Garage", c.getString(0));
		assertTrue(list.isFinishing());
	}

	@Test
	public void witnessListAddsAPersonAndOpensTheEditorOnIt() {
		AccidentDatabaseHelper db = new AccidentDatabaseHelper(RuntimeEnvironment.getApplication());
		ContentValues accident = new ContentValues();
		accident.put("accidentDescription", "Rear-ended");
		long accidentId = db.getWritableDatabase().insert("accidents", null, accident);

		// The accident id goes in as a String extra, not a long.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccidentWitnessPoliceActivity.class).putExtra("accident_id", String.valueOf(accidentId));
		AccidentWitnessPoliceActivity list = Robolectric.buildActivity(AccidentWitnessPoliceActivity.class, intent).setup().get();
		list.findViewById(R.id.addPersonButton).performClick();

		// The add button has already inserted a persons row for this accident. The editor's
		// person_id extra is that row's _id as a string.
		Intent editor = shadowOf(list).getNextStartedActivity();
		assertEquals(AccidentWitnessEditorActivity.class.getName(), editor.getComponent().getClassName());
		Cursor c = db.getReadableDatabase().rawQuery("select _id from persons where accident_id = ?", new String[] { String.valueOf(accidentId) });
		assertTrue(c.moveToFirst());
		assertEquals(c.getString(0), editor.getStringExtra("person_id"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void accountScreenWritesTheDefaultPreferences() {
		AccountSettingsActivity account = Robolectric.setupActivity(AccountSettingsActivity.class);
		((EditTextPreference) account.findPreference("accountPolicyNo")).setText("P-123");
		assertEquals("P-123", PreferenceManager.getDefaultSharedPreferences(account).getString("accountPolicyNo", ""));
	}

	@Test
	public void imageLoaderPutsTheImageOnTheView() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "agent.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// A 400x400 PNG is loaded through a file URI with 100 as the requested size and a profile
		// placeholder drawable.
		new ImageLoader(RuntimeEnvironment.getApplication()).DisplayImage(file.toURI().toString(), view, R.drawable.profile, 100);
		App.settle();
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Scaled down from 400 to about the size asked for.
		assertTrue(shown.getWidth() > 50 && shown.getWidth() < 200);
	}

	@Test
	public void webViewLoadsTheUrl() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("urlString", "http://localhost/billpay").putExtra("title", "Bill Pay");
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// Robolectric's WebView records the last URL it was asked to load, and that record is what
		// is compared here.
		assertEquals("http://localhost/billpay", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void gcmBroadcastStartsTheIntentService() {
		// The RECEIVE action plus this category route the broadcast; idling the main looper
		// delivers it before the started service is checked.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valrarel.amigosfinancial").putExtra("alert", "Hello");
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// The alert extra reaches the service intent unchanged.
		assertEquals("Hello", service.getStringExtra("alert"));
	}
}
