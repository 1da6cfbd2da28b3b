package com.valrarel.agencyapp;

import static com.valrarel.agencyapp.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import mapsstandin.MapServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccidentTest {

	private MapServicesServer maps;
	private AccidentDatabaseHelper db;

	@Before
	public void startMapServices() throws Exception {
		maps = new MapServicesServer(0, new File("stubs/mapsstandin/places.tsv"));
		System.setProperty("agencyapp.maps.url", maps.url());
		db = new AccidentDatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopMapServices() {
		System.clearProperty("agencyapp.maps.url");
		maps.stop();
	}

	private String query(String sql, String... args) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** A new accident, from the home screen's history list. */
	private ActivityController<AccidentReportActivity> newAccident() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startAccidentHistoryActivity(null);
		AccidentHistoryActivity history = follow(home, AccidentHistoryActivity.class);
		history.findViewById(R.id.addAccidentButton).performClick();
		return open(history, AccidentReportActivity.class);
	}

	private static String id(ActivityController<AccidentReportActivity> report) {
		return String.valueOf(report.get().getIntent().getLongExtra("accident_id", 0));
	}

	private static String status(ActivityController<AccidentReportActivity> report) {
		return ((TextView) report.get().findViewById(R.id.reportStatusText)).getText().toString();
	}

	@Test
	public void historyListsAccidentsNewestFirstAndOpensANewReport() {
		String first = id(newAccident());
		ActivityController<AccidentReportActivity> report = newAccident();
		assertEquals("0% Complete", status(report));

		AccidentHistoryActivity history = Robolectric.setupActivity(AccidentHistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Long.parseLong(id(report)), list.getAdapter().getItemId(0));
		shadowOf(list).performItemClick(1);
		assertEquals(Long.parseLong(first), startedBy(history).getLongExtra("accident_id", 0));
	}

	@Test
	public void eachSectionAddsTwentyPercentAndItsCheck() {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		String[] sections = { "update accidents set latitude = 1.5 where _id = ?", "update accidents set accidentDescription = 'x' where _id = ?",
				"update accidents set myVehicle_id = 7 where _id = ?", "update accidents set injuries = '' where _id = ?",
				"insert into persons (accident_id, personName) values (?, '')" };
		int[] icons = { R.id.imageOne, R.id.imageTwo, R.id.imageThree, R.id.imageFour, R.id.imageFive };
		for (int i = 0; i < sections.length; i++) {
			ImageView icon = (ImageView) report.get().findViewById(icons[i]);
			assertTrue(R.drawable.check_icon != shadowOf(icon.getDrawable()).getCreatedFromResId());
			db.getWritableDatabase().execSQL(sections[i], new Object[] { id });
			report.pause().resume();
			assertEquals((i + 1) * 20 + "% Complete", status(report));
			assertEquals(R.drawable.check_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// A scene photo alone also completes the description section.
		ActivityController<AccidentReportActivity> other = newAccident();
		db.getWritableDatabase().execSQL("insert into scenePhotos (accident_id, filename) values (?, 'a.jpg')", new Object[] { id(other) });
		other.pause().resume();
		assertEquals("20% Complete", status(other));
	}

	/** The device's geocoder: knows one address, found by its point or by its name. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		static Address known(String street, double latitude) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, street);
			address.setLocality("Springfield");
			address.setAdminArea("IL");
			address.setLatitude(latitude);
			address.setLongitude(-89.64);
			return address;
		}

		@Implementation
		protected java.util.List<Address> getFromLocation(double latitude, double longitude, int max) {
			return Arrays.asList(known("100 Main Street", latitude));
		}

		@Implementation
		protected java.util.List<Address> getFromLocationName(String name, int max) {
			return name.trim().isEmpty() ? Arrays.<Address>asList() : Arrays.asList(known(name.split(" Springfield")[0], 39.81));
		}
	}

	@Config(shadows = DeviceGeocoder.class)
	@Test
	public void timeAndLocationComeFromThePickersTheGpsAndTheGeocoder() {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);

		report.get().findViewById(R.id.but1).performClick();
		ActivityController<AccidentLocationActivity> location = open(report.get(), AccidentLocationActivity.class);
		location.get().findViewById(R.id.dateTextView).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2026, 2, 14);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String stamp = query("select timeStamp from accidents where _id = ?", id);
		assertEquals(((TextView) location.get().findViewById(R.id.dateTextView)).getText().toString(), stamp);
		assertTrue(stamp, stamp.contains("2026") && stamp.contains("8:30"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.8);
		fix.setLongitude(-89.64);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		settle();

		assertEquals("100 Main Street", ((EditText) location.get().findViewById(R.id.streetEditText)).getText().toString());
		assertEquals("100 Main Street", query("select streetAddress from accidents where _id = ?", id));
		assertEquals("Springfield", query("select city from accidents where _id = ?", id));
		assertEquals("IL", query("select state from accidents where _id = ?", id));
		assertEquals(39.8, Double.parseDouble(query("select latitude from accidents where _id = ?", id)), 1e-4);
		assertNotNull(query("select length(map) from accidents where _id = ?", id));
		SupportMapFragment map = (SupportMapFragment) location.get().getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		assertEquals(1, map.getMap().getMarkers().size());


		((EditText) location.get().findViewById(R.id.streetEditText)).setText("7 Elm Street");
		location.get().updateAddress(null);
		settle();
		assertEquals("7 Elm Street", query("select streetAddress from accidents where _id = ?", id));
		assertEquals(39.81, Double.parseDouble(query("select latitude from accidents where _id = ?", id)), 1e-4);

		location.pause();
		report.pause().resume();
		assertEquals("20% Complete", status(report));
	}

	/** Lets background tasks finish and their results reach the main thread. */
	static void settle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void descriptionIsSavedAndScenePhotosAreAddedViewedAndDeleted() throws Exception {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		report.get().findViewById(R.id.but2).performClick();
		ActivityController<AccidentDescriptionActivity> description = open(report.get(), AccidentDescriptionActivity.class);
		((EditText) description.get().findViewById(R.id.descriptionEditText)).setText("Hit at the light");

		description.get().findViewById(R.id.addPhotoButton).performClick();
		takeWithCamera(description);
		description.get().findViewById(R.id.addPhotoButton).performClick();
		pickFromGallery(description, picture("scene.png"));
		GridView grid = (GridView) description.get().findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Hit at the light", query("select accidentDescription from accidents where _id = ?", id));

		shadowOf(grid).performItemClick(0);
		Intent viewer = shadowOf(description.get()).peekNextStartedActivityForResult().intent;
		String shown = viewer.getStringExtra("imageUriString");
		assertTrue(new File(shown).exists());
		ActivityController<ImageViewerActivity> image = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup();
		image.get().deleteThis(null);
		answer(description, shadowOf(image.get()).getResultCode(), shadowOf(image.get()).getResultIntent());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("1", query("select count(*) from scenePhotos where accident_id = ?", id));
	}
}
