/*
 * Robolectric tests that drive the accident report feature end to end. The path runs from the home
 * screen into the history list, through each report section screen, to the generated PDF, the
 * email intent and deletion. Before each test a MapServicesServer is started from the places file,
 * and its URL is published in the agencyapp.maps.url system property. A MediaStoreProvider is
 * registered, and AccidentDatabaseHelper is opened on the test application so assertions read and
 * write the same tables the screens use. Screen-to-screen steps use helpers imported from App.
 */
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
		// The property is set before any test opens a screen and is cleared again after each test.
		System.setProperty("agencyapp.maps.url", maps.url());
		db = new AccidentDatabaseHelper(RuntimeEnvironment.getApplication());
		// Registers MediaStoreProvider under the MediaStore authority so content URIs for that
		// authority resolve during the photo tests.
		Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
	}

	@After
	public void stopMapServices() {
		System.clearProperty("agencyapp.maps.url");
		// The server is stopped after each test so the next one starts its own.
		maps.stop();
	}

	private String query(String sql, String... args) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		// Gives null when there is no row; every column, numbers included, comes back through
		// getString, so assertions compare strings such as "1" or "true".
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** A new accident, from the home screen's history list. */
	private ActivityController<AccidentReportActivity> newAccident() {
		// Goes through the real screens instead of inserting a row, so the report gets the
		// accident_id extra that id() reads back.
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startAccidentHistoryActivity(null);
		AccidentHistoryActivity history = follow(home, AccidentHistoryActivity.class);
		history.findViewById(R.id.addAccidentButton).performClick();
		return open(history, AccidentReportActivity.class);
	}

	private static String id(ActivityController<AccidentReportActivity> report) {
		// Returns "0" when the extra is absent.
		return String.valueOf(report.get().getIntent().getLongExtra("accident_id", 0));
	}

	private static String status(ActivityController<AccidentReportActivity> report) {
		return ((TextView) report.get().findViewById(R.id.reportStatusText)).getText().toString();
	}

	@Test
	public void historyListsAccidentsNewestFirstAndOpensANewReport() {
		String first = id(newAccident());
		ActivityController<AccidentReportActivity> report = newAccident();
		// A new report starts with no section complete.
		assertEquals("0% Complete", status(report));

		AccidentHistoryActivity history = Robolectric.setupActivity(AccidentHistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		// Item 0 is the accident created second, so the list is newest first, and clicking item 1
		// opens the first accident.
		assertEquals(Long.parseLong(id(report)), list.getAdapter().getItemId(0));
		shadowOf(list).performItemClick(1);
		assertEquals(Long.parseLong(first), startedBy(history).getLongExtra("accident_id", 0));
	}

	@Test
	public void eachSectionAddsTwentyPercentAndItsCheck() {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		// Each statement completes one section, even with empty text such as injuries = '' or a
		// person with an empty name. After statement index i the status reads (i + 1) * 20, so
		// "60% Complete" follows the third statement.
		String[] sections = { "update accidents set latitude = 1.5 where _id = ?", "update accidents set accidentDescription = 'x' where _id = ?",
				"update accidents set myVehicle_id = 7 where _id = ?", "update accidents set injuries = '' where _id = ?",
				"insert into persons (accident_id, personName) values (?, '')" };
		int[] icons = { R.id.imageOne, R.id.imageTwo, R.id.imageThree, R.id.imageFour, R.id.imageFive };
		for (int i = 0; i < sections.length; i++) {
			ImageView icon = (ImageView) report.get().findViewById(icons[i]);
			// Confirms the icon is not yet the check before its section is filled, so the later
			// assertion shows a real change.
			assertTrue(R.drawable.check_icon != shadowOf(icon.getDrawable()).getCreatedFromResId());
			db.getWritableDatabase().execSQL(sections[i], new Object[] { id });
			// pause then resume makes the report recompute its status from the database.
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
		/**
		 * Both lookups answer with the same address shape: the given street, Springfield, IL, the
		 * given latitude and a fixed longitude.
		 */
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
			// A blank name gives no match. Otherwise the street is the text before " Springfield",
			// and the latitude is fixed at 39.81 so a name lookup can be told apart from the GPS
			// reading at 39.8.
			return name.trim().isEmpty() ? Arrays.<Address>asList() : Arrays.asList(known(name.split(" Springfield")[0], 39.81));
		}
	}

	/**
	 * The Geocoder shadow applies to this test only.
	 */
	@Config(shadows = DeviceGeocoder.class)
	@Test
	public void timeAndLocationComeFromThePickersTheGpsAndTheGeocoder() {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);

		report.get().findViewById(R.id.but1).performClick();
		ActivityController<AccidentLocationActivity> location = open(report.get(), AccidentLocationActivity.class);
		location.get().findViewById(R.id.dateTextView).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is an index counted from zero.
		date.updateDate(2026, 2, 14);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the date dialog's result run; that opens the time dialog
		// fetched next.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String stamp = query("select timeStamp from accidents where _id = ?", id);
		assertEquals(((TextView) location.get().findViewById(R.id.dateTextView)).getText().toString(), stamp);
		// The stamp is the assertion message, so a failure prints it; only the year and time are
		// checked, not the full format.
		assertTrue(stamp, stamp.contains("2026") && stamp.contains("8:30"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.8);
		fix.setLongitude(-89.64);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Delivers the GPS reading to the location screen; settle then lets the address lookup and
		// save finish.
		shadowOf(manager).simulateLocation(fix);
		settle();

		assertEquals("100 Main Street", ((EditText) location.get().findViewById(R.id.streetEditText)).getText().toString());
		assertEquals("100 Main Street", query("select streetAddress from accidents where _id = ?", id));
		assertEquals("Springfield", query("select city from accidents where _id = ?", id));
		assertEquals("IL", query("select state from accidents where _id = ?", id));
		assertEquals(39.8, Double.parseDouble(query("select latitude from accidents where _id = ?", id)), 1e-4);
		// SQLite's length(NULL) is NULL, so a non-null result means the map column was filled.
		assertNotNull(query("select length(map) from accidents where _id = ?", id));
		SupportMapFragment map = (SupportMapFragment) location.get().getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		assertEquals(1, map.getMap().getMarkers().size());


		((EditText) location.get().findViewById(R.id.streetEditText)).setText("7 Elm Street");
		// updateAddress(null) geocodes the street field as typed.
		location.get().updateAddress(null);
		settle();
		assertEquals("7 Elm Street", query("select streetAddress from accidents where _id = ?", id));
		// The latitude now comes from the name lookup (39.81), not from the GPS reading (39.8).
		assertEquals(39.81, Double.parseDouble(query("select latitude from accidents where _id = ?", id)), 1e-4);

		location.pause();
		report.pause().resume();
		// Location alone completes one of five sections.
		assertEquals("20% Complete", status(report));
	}

	@Test
	public void descriptionIsSavedAndScenePhotosAreAddedViewedAndDeleted() throws Exception {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		report.get().findViewById(R.id.but2).performClick();
		ActivityController<AccidentDescriptionActivity> description = open(report.get(), AccidentDescriptionActivity.class);
		((EditText) description.get().findViewById(R.id.descriptionEditText)).setText("Hit at the light");

		// One photo from the camera and one from the gallery; both must reach the grid.
		description.get().findViewById(R.id.addPhotoButton).performClick();
		takeWithCamera(description);
		description.get().findViewById(R.id.addPhotoButton).performClick();
		pickFromGallery(description, picture("scene.png"));
		GridView grid = (GridView) description.get().findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		// The description is in the database without an explicit pause of the description screen.
		assertEquals("Hit at the light", query("select accidentDescription from accidents where _id = ?", id));

		shadowOf(grid).performItemClick(0);
		// peek leaves the started intent in the queue.
		Intent viewer = shadowOf(description.get()).peekNextStartedActivityForResult().intent;
		String shown = viewer.getStringExtra("imageUriString");
		assertTrue(new File(shown).exists());
		ActivityController<ImageViewerActivity> image = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup();
		// deleteThis(null) is the viewer's delete; answer hands its result back to the description
		// screen, which drops the photo from both the grid and the table.
		image.get().deleteThis(null);
		answer(description, shadowOf(image.get()).getResultCode(), shadowOf(image.get()).getResultIntent());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("1", query("select count(*) from scenePhotos where accident_id = ?", id));
	}

	@Test
	public void myVehicleIsPickedFromMyVehiclesAndOthersAreEditedWithTheirPhotos() throws Exception {
		// The account name and policy number are set first; the copied vehicle row takes its
		// driver name from the account preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("accountUserName", "Jo Driver").putString("accountPolicyNo", "P-9").commit();
		// Puts one vehicle in the saved list so the picker has a row at position 0.
		NewScreensTest.addVehicle("2004", "Honda", "Civic");
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		report.get().findViewById(R.id.but3).performClick();
		ActivityController<AccidentVehiclesActivity> vehicles = open(report.get(), AccidentVehiclesActivity.class);

		// Tapping the table opens the vehicle list for a result and passes the accident id, which
		// puts that list in picking mode.
		vehicles.get().findViewById(R.id.table).performClick();
		Intent pick = shadowOf(vehicles.get()).peekNextStartedActivityForResult().intent;
		assertEquals(id, pick.getStringExtra("accident_id"));
		VehicleListActivity list = Robolectric.buildActivity(VehicleListActivity.class, pick).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
		// The list's result code is position + 1, so 1 for the first vehicle, and it is handed
		// back as the answer.
		answer(vehicles, shadowOf(list).getResultCode(), null);
		String mine = query("select myVehicle_id from accidents where _id = ?", id);
		// The picked vehicle is copied into the vehicles table as this accident's own vehicle
		// (isMyVehicle = 1), and its _id is stored in myVehicle_id.
		assertEquals("Jo Driver", query("select driverName from vehicles where _id = ? and isMyVehicle = 1 and make = 'Honda'", mine));
		// After the pick, the screen starts an activity that carries the new row's vehicle_id.
		assertEquals(mine, startedBy(vehicles.get()).getStringExtra("vehicle_id"));
		assertEquals("2004 Honda Civic", ((TextView) vehicles.get().findViewById(R.id.myVehicleText)).getText().toString());

		vehicles.get().findViewById(R.id.addVehicleButton).performClick();
		ActivityController<AccidentVehicleEditorActivity> editor = open(vehicles.get(), AccidentVehicleEditorActivity.class);
		String other = editor.get().getIntent().getStringExtra("vehicle_id");
		AccidentVehicleEditorActivity e = editor.get();
		((EditText) e.findViewById(R.id.makeEditText)).setText("Ford");
		((EditText) e.findViewById(R.id.licPlateNumberEditText)).setText("ABC 123");
		e.findViewById(R.id.platePhotoButton).performClick();
		pickFromGallery(editor, picture("plate.png"));
		e.findViewById(R.id.insurancePhotoButton).performClick();
		takeWithCamera(editor);
		e.findViewById(R.id.driverTabButton).performClick();
		// The driver tab hides the vehicle fields with INVISIBLE, not GONE, and shows the damage
		// view.
		assertEquals(View.VISIBLE, e.findViewById(R.id.damageView).getVisibility());
		assertEquals(View.INVISIBLE, e.findViewById(R.id.vehicleView).getVisibility());
		((EditText) e.findViewById(R.id.driverNameEditText)).setText("Sam Other");
		for (int i = 0; i < 2; i++) {
			e.findViewById(R.id.addPhotoButton).performClick();
			pickFromGallery(editor, picture("damage" + i + ".png"));
		}
		// Pausing the editor writes all of its fields and photo references.
		editor.pause();
		assertEquals("Sam Other", query("select driverName from vehicles where _id = ? and make = 'Ford' and plate = 'ABC 123'", other));
		assertNotNull(query("select platePhotoFilename from vehicles where _id = ?", other));
		assertNotNull(query("select insuranceCardPhotoFilename from vehicles where _id = ?", other));
		assertEquals("2", query("select count(*) from damagePhotos where vehicle_id = ?", other));
		// My own vehicle's editor hides the plate and insurance card rows.
		Intent mineIntent = new Intent(RuntimeEnvironment.getApplication(), AccidentVehicleEditorActivity.class).putExtra("vehicle_id", mine);
		// For the user's own vehicle the plate row is GONE.
		assertEquals(View.GONE, Robolectric.buildActivity(AccidentVehicleEditorActivity.class, mineIntent).setup().get().findViewById(R.id.licensePlateTableRow).getVisibility());

		// Deleting the vehicle also removes its damage photo rows.
		e.deleteVehicle(null);
		assertEquals("0", query("select count(*) from vehicles where _id = ?", other));
		assertEquals("0", query("select count(*) from damagePhotos where vehicle_id = ?", other));
	}

	@Test
	public void vehicleEditorPhotoRequestCodesAddViewAndDelete() throws Exception {
		ContentValues row = new ContentValues();
		row.put("isMyVehicle", 0);
		// A bare row with isMyVehicle = 0, so the plate and insurance rows stay visible.
		String vehicle = String.valueOf(db.getWritableDatabase().insert("vehicles", null, row));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccidentVehicleEditorActivity.class).putExtra("vehicle_id", vehicle);
		ActivityController<AccidentVehicleEditorActivity> editor = Robolectric.buildActivity(AccidentVehicleEditorActivity.class, intent).setup();
		AccidentVehicleEditorActivity e = editor.get();

		// No plate photo yet: the camera adds it under code 1 + 3, the gallery under 1.
		e.findViewById(R.id.platePhotoButton).performClick();
		choose(android.app.AlertDialog.BUTTON_POSITIVE);
		// getNext removes the camera request from the queue, so the following peek sees only the
		// gallery request.
		assertEquals(4, shadowOf(e).getNextStartedActivityForResult().requestCode);
		e.findViewById(R.id.platePhotoButton).performClick();
		choose(android.app.AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, shadowOf(e).peekNextStartedActivityForResult().requestCode);
		answer(editor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("plate.png"))));
		// Kept to compare with the viewer's imageUriString extra.
		String plate = query("select platePhotoFilename from vehicles where _id = ?", vehicle);

		// A stored photo opens in the viewer under 11; the viewer's delete clears it.
		e.findViewById(R.id.platePhotoButton).performClick();
		ShadowActivityResult viewer = new ShadowActivityResult(e);
		// The expected viewer codes are 10 more than the add codes: plate 1 becomes 11, damage 3
		// becomes 13.
		assertEquals(11, viewer.requestCode);
		assertEquals(plate, viewer.intent.getStringExtra("imageUriString"));
		viewer.deleteInViewer(editor);
		assertEquals(null, query("select platePhotoFilename from vehicles where _id = ?", vehicle));

		// A cancelled pick stores nothing.
		e.findViewById(R.id.insurancePhotoButton).performClick();
		choose(android.app.AlertDialog.BUTTON_NEGATIVE);
		// The insurance card's gallery request uses code 2.
		assertEquals(2, shadowOf(e).peekNextStartedActivityForResult().requestCode);
		answer(editor, Activity.RESULT_CANCELED, null);
		assertEquals(null, query("select insuranceCardPhotoFilename from vehicles where _id = ?", vehicle));

		// Damage photos are added once under 3 and opened from the grid under 13, a cell each, even
		// one without a thumbnail.
		db.getWritableDatabase().execSQL("insert into damagePhotos (vehicle_id, filename) values (?, '/a/gone.jpg')", new Object[] { vehicle });
		e.findViewById(R.id.addPhotoButton).performClick();
		choose(android.app.AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, shadowOf(e).peekNextStartedActivityForResult().requestCode);
		answer(editor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("dent.png"))));
		Thread.sleep(1000); // the user leaves and comes back
		// pause then resume reloads the grid from the table.
		editor.pause().resume();
		assertEquals("2", query("select count(*) from damagePhotos where vehicle_id = ?", vehicle));
		GridView grid = (GridView) e.findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		// Cell 1 is the photo added through the gallery, after the row inserted first.
		shadowOf(grid).performItemClick(1);
		viewer = new ShadowActivityResult(e);
		assertEquals(13, viewer.requestCode);
		assertEquals(query("select filename from damagePhotos where vehicle_id = ? and filename != '/a/gone.jpg'", vehicle), viewer.intent.getStringExtra("imageUriString"));
		viewer.deleteInViewer(editor);
		// Only one row remains, so group_concat gives just its filename, showing that only the
		// viewed photo was deleted.
		assertEquals("/a/gone.jpg", query("select group_concat(filename) from damagePhotos where vehicle_id = ?", vehicle));
	}

	/** The image viewer that a screen opened for a result. */
	static final class ShadowActivityResult {
		final Intent intent;
		final int requestCode;

		ShadowActivityResult(Activity screen) {
			// Idles the main looper first so a start posted by the click has happened before the
			// peek.
			shadowOf(Looper.getMainLooper()).idle();
			org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
			intent = started.intent;
			requestCode = started.requestCode;
			// Fails early when the screen started something other than the image viewer.
			assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
		}

		/** Taps the viewer's delete and hands its answer back to the screen. */
		void deleteInViewer(ActivityController<? extends Activity> screen) {
			// Built from the same intent the screen sent, so it deletes that same image.
			ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
			viewer.deleteThis(null);
			answer(screen, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		}
	}

	@Test
	public void injuriesTextShowsWithTheCheckboxAndIsSavedOnPause() {
		ActivityController<AccidentReportActivity> report = newAccident();
		report.get().findViewById(R.id.but4).performClick();
		ActivityController<AccidentInjuriesActivity> injuries = open(report.get(), AccidentInjuriesActivity.class);
		View text = injuries.get().findViewById(R.id.injuryEditText);
		// The injury text stays INVISIBLE until the checkbox is ticked.
		assertEquals(View.INVISIBLE, text.getVisibility());
		injuries.get().findViewById(R.id.injuryCheckbox).performClick();
		assertEquals(View.VISIBLE, text.getVisibility());
		((EditText) text).setText("Sore neck");
		injuries.pause();
		assertEquals("Sore neck", query("select injuries from accidents where _id = ?", id(report)));

		injuries.resume();
		injuries.get().findViewById(R.id.injuryCheckbox).performClick();
		injuries.pause();
		// Unticking saves an empty string, not null; the section test shows '' still counts the
		// injuries section as done.
		assertEquals("", query("select injuries from accidents where _id = ?", id(report)));
	}

	/**
	 * Adds one person through the list's add button and the editor; a non-null badge ticks the
	 * police checkbox, which must show the badge row.
	 */
	private void addWitness(AccidentWitnessPoliceActivity list, String name, String badge) {
		list.findViewById(R.id.addPersonButton).performClick();
		ActivityController<AccidentWitnessEditorActivity> editor = open(list, AccidentWitnessEditorActivity.class);
		AccidentWitnessEditorActivity e = editor.get();
		((EditText) e.findViewById(R.id.nameEditText)).setText(name);
		((EditText) e.findViewById(R.id.phoneEditText)).setText("555-0400");
		if (badge != null) {
			e.findViewById(R.id.policeOfficerCheckBox).performClick();
			assertEquals(View.VISIBLE, e.findViewById(R.id.badgeRow).getVisibility());
			((EditText) e.findViewById(R.id.badgeEditText)).setText(badge);
		}
		editor.pause();
	}

	@Test
	public void witnessesAndPoliceAreAddedEditedAndDeleted() {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		report.get().findViewById(R.id.but5).performClick();
		ActivityController<AccidentWitnessPoliceActivity> list = open(report.get(), AccidentWitnessPoliceActivity.class);
		addWitness(list.get(), "Ann Witness", null);
		addWitness(list.get(), "Officer Lee", "B-77");
		// pause then resume requeries the persons list.
		list.pause().resume();
		ListView persons = (ListView) list.get().findViewById(R.id.listview);
		assertEquals(2, persons.getAdapter().getCount());
		// isPolice is stored as the text "true" or "false".
		assertEquals("true", query("select isPolice from persons where personName = 'Officer Lee' and policeBadgeNumber = 'B-77' and accident_id = ?", id));
		assertEquals("false", query("select isPolice from persons where personName = 'Ann Witness' and accident_id = ?", id));

		// Row 0 is the first person added, since the list orders by _id.
		shadowOf(persons).performItemClick(0);
		AccidentWitnessEditorActivity first = follow(list.get(), AccidentWitnessEditorActivity.class);
		assertEquals("Ann Witness", ((EditText) first.findViewById(R.id.nameEditText)).getText().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.badgeRow).getVisibility());
		first.deleteWitness(null);
		assertEquals("1", query("select count(*) from persons where accident_id = ?", id));
	}

	private static String pdf(File file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the PDF's raw bytes can be searched as text.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void submitReportWritesThePdfAndMailsItToTheClaimsOffice() throws Exception {
		// The parentheses in the street address check escaping in PDF string literals: "(rear)"
		// must appear as \(rear\).
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("accountPolicyNo", "P-9").putString("accountStreetAddress", "1 Elm St (rear)").commit();
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		// new String(new char[40]).replace("\0", " and on") repeats " and on" 40 times, adding 280
		// characters so the description has to wrap over several lines.
		db.getWritableDatabase().execSQL("update accidents set latitude = 39.8, longitude = -89.64, streetAddress = '100 Main Street', city = 'Springfield', state = 'IL', "
				+ "accidentDescription = ?, injuries = 'None' where _id = ?", new Object[] { "Hit (lightly) at the light" + new String(new char[40]).replace("\0", " and on"), id });
		db.getWritableDatabase().execSQL("insert into vehicles (accident_id, vehicleYear, make, model, isMyVehicle, driverName) values (?, 2004, 'Honda', 'Civic', 0, 'Sam Other')", new Object[] { id });
		db.getWritableDatabase().execSQL("insert into persons (accident_id, personName, policeBadgeNumber) values (?, 'Officer Lee', 'B-77')", new Object[] { id });
		db.getWritableDatabase().execSQL("insert into scenePhotos (accident_id, filename) values (?, ?)", new Object[] { id, picture("scene.png").getPath() });
		String vehicle = query("select _id from vehicles where accident_id = ?", id);
		db.getWritableDatabase().execSQL("insert into damagePhotos (vehicle_id, filename) values (?, ?)", new Object[] { vehicle, picture("dent.png").getPath() });
		// A vehicle without damage photos, and a scene photo whose file is gone, are left out.
		db.getWritableDatabase().execSQL("insert into vehicles (accident_id, make, isMyVehicle) values (?, 'Kia', 0)", new Object[] { id });
		db.getWritableDatabase().execSQL("insert into scenePhotos (accident_id, filename) values (?, '/gone/scene.jpg')", new Object[] { id });
		// Resumed so the report reads the inserted rows before submitting.
		report.pause().resume();

		report.get().findViewById(R.id.submitButton).performClick();
		okDialog();
		Intent chooser = shadowOf(report.get()).peekNextStartedActivityForResult().intent;
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("claims@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		File file = new File(Environment.getExternalStorageDirectory(), "PCS/accidentreport.pdf");
		// The mail attaches the PDF written to PCS/accidentreport.pdf on external storage.
		assertEquals(Uri.fromFile(file), email.getParcelableExtra(Intent.EXTRA_STREAM));

		String text = pdf(file);
		assertTrue(text.startsWith("%PDF-1.1"));
		assertTrue(text.contains("(P-9) Tj"));
		// In PDF content the ' operator moves to the next line and shows the string, so each
		// address line ends with ") '".
		assertTrue(text, text.contains("(1 Elm St \\(rear\\)) '"));
		assertTrue(text.contains("(100 Main Street) '"));
		assertTrue(text.contains("Hit \\(lightly\\) at the light"));
		assertTrue(text.contains("2004 Honda Civic"));
		assertTrue(text.contains("Officer Lee"));
		// Three pages: the main page plus the scene photo and vehicle photo pages checked below.
		assertTrue(text.contains("/Count 3"));
		assertTrue(text.contains("(Accident Scene Photos) Tj"));
		assertTrue(text.contains("(Vehicle Photos: 2004 Honda Civic) Tj"));
		assertTrue(text.contains("1000 0 obj") && text.contains("1001 0 obj"));
		assertWellFormed(text);

		answer(report, Activity.RESULT_OK, null);
		// Answering the mail chooser marks the accident as submitted.
		assertEquals("1", query("select submitted from accidents where _id = ?", id));
	}

	@Test
	public void anAccidentWithNoPhotosHasOnePageAndSeveralOfficesArePickedFrom() throws Exception {
		// With two offices, submitting asks which office to mail, in a two-row list.
		useICD("Two Office Agency", TWO_BRANCHES);
		ActivityController<AccidentReportActivity> report = newAccident();
		report.get().findViewById(R.id.submitButton).performClick();
		okDialog();
		assertEquals(2, dialog().getListView().getAdapter().getCount());
		// Choosing item 1 sends the report to the second office.
		pick(1);
		Intent email = ((Intent) shadowOf(report.get()).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("south-claims@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = pdf(new File(Environment.getExternalStorageDirectory(), "PCS/accidentreport.pdf"));
		// Without photos the PDF is a single page.
		assertTrue(text.contains("/Count 1"));
		assertFalse(text.contains("Accident Scene Photos"));

		// Where the report file cannot be written, no email is sent.
		File written = new File(Environment.getExternalStorageDirectory(), "PCS/accidentreport.pdf");
		written.delete();
		// A directory left at the report's path makes the file write fail.
		written.mkdirs();
		ActivityController<AccidentReportActivity> blocked = newAccident();
		blocked.get().findViewById(R.id.submitButton).performClick();
		okDialog();
		pick(0);
		assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(blocked.get()).peekNextStartedActivityForResult().intent.getAction()));

		// With no office to mail, no report is written or sent.
		useICD("Bare Agency", BARE_BRANCH);
		ActivityController<AccidentReportActivity> bare = newAccident();
		// Deleted first so the existence check below reflects only this submit.
		new File(Environment.getExternalStorageDirectory(), "PCS/accidentreport.pdf").delete();
		bare.get().findViewById(R.id.submitButton).performClick();
		okDialog();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "PCS/accidentreport.pdf").exists());
	}

	@Test
	public void addLinebreaksWrapsLongTextIntoPdfLinesAndStopsAtTheLimit() {
		AccidentReportActivity report = newAccident().get();
		// Text that fits in one line comes back with only the closing ") '".
		assertEquals("one two ) '", report.addLinebreaks("one two", 80, 100));
		// Width 6 fits one four-letter word per line, so each word closes its line and the next
		// line opens with "(" and spaces.
		assertEquals("aaaa ) ' (     bbbb ) '", report.addLinebreaks("aaaa bbbb", 6, 4));
		// A limit of two lines drops the third word and later ones but still closes the last line.
		assertFalse(report.addLinebreaks("aaaa bbbb cccc dddd", 6, 2).contains("cccc"));
		assertTrue(report.addLinebreaks("aaaa bbbb cccc dddd", 6, 2).endsWith(") '"));
		// Null text gives only the closing of an empty line.
		assertEquals(") '", report.addLinebreaks(null, 80, 100));
	}

	@Test
	public void deleteAccidentRemovesItWithItsVehiclesAndPhotos() {
		ActivityController<AccidentReportActivity> report = newAccident();
		String id = id(report);
		db.getWritableDatabase().execSQL("insert into vehicles (accident_id, make) values (?, 'Ford')", new Object[] { id });
		db.getWritableDatabase().execSQL("insert into scenePhotos (accident_id, filename) values (?, 'a.jpg')", new Object[] { id });
		report.get().findViewById(R.id.deleteButton).performClick();
		// Confirming the delete finishes the screen and removes the accident together with its
		// vehicles and scene photo rows.
		okDialog();
		assertTrue(report.get().isFinishing());
		assertEquals("0", query("select count(*) from accidents where _id = ?", id));
		assertEquals("0", query("select count(*) from vehicles where accident_id = ?", id));
		assertEquals("0", query("select count(*) from scenePhotos where accident_id = ?", id));
	}
}
