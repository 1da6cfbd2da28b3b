/*
 * Drives the services screens through Robolectric against a local MapServicesServer loaded from
 * places.tsv. The server's address reaches the app through the agencyapp.maps.url system property.
 * Before each test a fresh server is started and the last known network location is fixed at
 * 39.80, -89.64; after each test the property is cleared and the server stopped. Tests open
 * screens by clicking rows, then check the intents started, the markers on the map fragment's
 * GoogleMap and the text of views, using helpers imported from App such as follow, startedBy and
 * settle in between.
 */
package com.valrarel.agencyapp;

import static com.valrarel.agencyapp.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;

import mapsstandin.MapServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private MapServicesServer maps;

	@Before
	public void startMapServices() throws Exception {
		// Port 0 lets the server take any free port, so the address is only known from url() after
		// construction; the relative data path depends on the test run's working directory.
		maps = new MapServicesServer(0, new File("stubs/mapsstandin/places.tsv"));
		System.setProperty("agencyapp.maps.url", maps.url());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.80);
		here.setLongitude(-89.64);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Every nearby search uses this point, so the nearest-first marker order checked in the
		// towing test is measured from 39.80, -89.64.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	@After
	public void stopMapServices() {
		System.clearProperty("agencyapp.maps.url");
		maps.stop();
	}

	private static ServicesActivity services() {
		// Each call opens a new ServicesActivity the way a user does, from MainActivity; the
		// editor test calls it a second time to read the text saved by the editor.
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startServicesActivity(null);
		return follow(home, ServicesActivity.class);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void serviceCompaniesAreAddedEditedCalledAndEmailed() {
		ServicesActivity services = services();
		assertEquals("Add Your Repair Shop", text(services, R.id.servicesRepairShopTextView));
		services.findViewById(R.id.top2).performClick();
		ActivityController<ServiceCompanyEditorActivity> editor = open(services, ServiceCompanyEditorActivity.class);
		ServiceCompanyEditorActivity e = editor.get();
		assertEquals("Repair Shop", e.getTitle().toString());

		// but1 toggles edit mode: the first click shows the edit fields and relabels the row Done,
		// the second hides them and shows the typed name.
		e.findViewById(R.id.but1).performClick();
		assertEquals(View.VISIBLE, e.findViewById(R.id.serviceCompanyNameEditText).getVisibility());
		assertEquals("Done", text(e, R.id.serviceCompanyEditTextView));
		((EditText) e.findViewById(R.id.serviceCompanyNameEditText)).setText("Ace Body Shop");
		((EditText) e.findViewById(R.id.serviceCompanyPhoneEditText)).setText("555-0500");
		((EditText) e.findViewById(R.id.serviceCompanyEmailEditText)).setText("ace@example.com");
		// Edit mode neither dials nor mails.
		e.findViewById(R.id.serviceCompanyPhoneTableRow).performClick();
		assertNull(startedBy(e));
		e.findViewById(R.id.but1).performClick();
		assertEquals(View.INVISIBLE, e.findViewById(R.id.serviceCompanyNameEditText).getVisibility());
		assertEquals("Ace Body Shop", text(e, R.id.serviceCompanyNameTextView));

		e.findViewById(R.id.serviceCompanyPhoneTableRow).performClick();
		// The expected tel URI keeps the space after the colon, so it must match what the app
		// builds character for character.
		assertEquals(Uri.parse("tel: 555-0500"), startedBy(e).getData());
		e.findViewById(R.id.serviceCompanyEmailTableRow).performClick();
		// The mail intent is read with chosen, not startedBy.
		assertEquals(Uri.parse("mailto:ace@example.com"), chosen(e).getData());
		// The next check expects a new ServicesActivity to show the company name once the editor
		// has paused.
		editor.pause();

		assertEquals("Contact Ace Body Shop", text(services(), R.id.servicesRepairShopTextView));
		services.findViewById(R.id.bot2).performClick();
		assertEquals("Roadside Assistance", startedBy(services).getStringExtra("activityTitle"));
	}

	private static GoogleMap map(ServiceMapActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static ServiceMapActivity findService(String tag) {
		ServicesActivity services = services();
		// Rows are found by tag across the whole decor view; a tag that no row carries gives null
		// and the click then throws.
		View row = services.getWindow().getDecorView().findViewWithTag(tag);
		row.performClick();
		ServiceMapActivity map = follow(services, ServiceMapActivity.class);
		// settle runs before the map is returned because callers read its markers straight away.
		settle();
		return map;
	}

	@Test
	public void towingSearchMarksNearbyWreckersNearestFirstAndOpensTheirDetails() {
		ServiceMapActivity search = findService("tow");
		assertEquals("Towing Services", search.getTitle().toString());
		java.util.List<Marker> markers = map(search).getMarkers();
		// Three entries in places.tsv are expected to match the tow search, ordered by the
		// server's distance sort.
		assertEquals(3, markers.size());
		assertEquals("Quick Tow and Wrecker", markers.get(0).getTitle());
		assertEquals("Capital Towing", markers.get(2).getTitle());

		map(search).clickInfoWindow(markers.get(0));
		Intent details = startedBy(search);
		assertEquals("ref-tow-1", details.getStringExtra("reference"));
		// The captured details intent is not run by Robolectric, so the activity is built from it
		// directly.
		ServicesCompanyDetailsActivity company = Robolectric.buildActivity(ServicesCompanyDetailsActivity.class, details).setup().get();
		settle();
		assertEquals("Quick Tow and Wrecker", text(company, R.id.companyNameView));
		assertEquals("12 Oak Street\n Springfield", text(company, R.id.addressButton));
		assertEquals("+1 217-555-0301", text(company, R.id.phoneButton));
		company.findViewById(R.id.phoneButton).performClick();
		assertEquals(Uri.parse("tel: +1 217-555-0301"), startedBy(company).getData());
		company.findViewById(R.id.addressButton).performClick();
		// Only the suffix is checked, whose coordinates come from the place's details.
		assertTrue(startedBy(company).getDataString().endsWith("daddr=39.801,-89.645"));
	}

	@Test
	public void searchesWithoutResultsOrAnswerAddNoMarkers() throws Exception {
		// With an empty data file the server answers ZERO_RESULTS; the second search below runs
		// after the server is stopped, so it gets no answer at all.
		maps.stop();
		File none = File.createTempFile("places", ".tsv");
		maps = new MapServicesServer(0, none);
		System.setProperty("agencyapp.maps.url", maps.url());
		assertEquals(0, map(findService("hotel")).getMarkers().size());
		maps.stop();
		assertEquals(0, map(findService("gas")).getMarkers().size());
		// Details that never arrive leave the phone and address buttons doing nothing.
		Intent details = new Intent(RuntimeEnvironment.getApplication(), ServicesCompanyDetailsActivity.class).putExtra("reference", "ref-tow-1");
		// The server is already stopped here, so these details never arrive.
		ServicesCompanyDetailsActivity company = Robolectric.buildActivity(ServicesCompanyDetailsActivity.class, details).setup().get();
		settle();
		company.findViewById(R.id.phoneButton).performClick();
		company.findViewById(R.id.addressButton).performClick();
		assertNull(startedBy(company));
	}

	@Test
	public void anUnknownTagStartsNothingAndOfflineSaysSo() {
		ServicesActivity services = services();
		View row = services.findViewById(R.id.top1);
		// A tag the app does not handle must start nothing when clicked.
		row.setTag("ferry");
		row.performClick();
		assertNull(startedBy(services));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both mobile and wifi info set to null, the device has no network, so the click
		// below must show a dialog instead of starting a screen.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		services.findViewById(R.id.mid1).performClick();
		assertNull(startedBy(services));
		assertEquals("Network not available", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void mapWebViewLoadsAndFetchesTheStaticMap() {
		MapWebView view = new MapWebView(RuntimeEnvironment.getApplication());
		view.loadMap(39.8, -89.64);
		String url = shadowOf(view).getLastLoadedUrl();
		// The page for the static map is requested at 300x300 with zoom 15.
		assertTrue(url, url.startsWith(maps.url() + "/maps/api/staticmap?center=39.8,-89.64&zoom=15&size=300x300"));
		Bitmap png = view.getPNG(39.8, -89.64);
		// A width of 360 matches the server's default size when a request names none, unlike the
		// 300x300 of the loaded page.
		assertEquals(360, png.getWidth());
	}
}
