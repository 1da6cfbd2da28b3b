package com.valrarel.agencyapp;

import static com.valrarel.agencyapp.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/**
	 * Builds the home screen, starts the contact screen with a null view, and checks that the
	 * started intent names ContactActivity. Each call builds a new screen, so it picks up whatever
	 * useICD installed just before.
	 */
	private static ContactActivity contactFromHome() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startContactActivity(null);
		return follow(home, ContactActivity.class);
	}

	/**
	 * Throws ClassCastException if the id belongs to a view that is not a Button.
	 */
	private static Button button(android.app.Activity a, int id) {
		return (Button) a.findViewById(id);
	}

	@Test
	public void rowsFollowTheData() throws Exception {
		ContactActivity bundled = contactFromHome();
		assertNotNull(bundled.findViewById(R.id.agentTableRow));
		assertNotNull(bundled.findViewById(R.id.billPayRow));

		// TWO_BRANCHES has no contacts and no insurance companies, so neither the agent row nor
		// the bill-pay row is built.
		useICD("Two Office Agency", TWO_BRANCHES);
		ContactActivity noContacts = contactFromHome();
		assertNull(noContacts.findViewById(R.id.agentTableRow));
		assertNull(noContacts.findViewById(R.id.billPayRow));

		// Here one insurance company exists, but the version is "Lite", and the bill-pay row is
		// still left out.
		useICD("Lite Agency", TWO_BRANCHES.replace("Two Office Agency", "Lite Agency").replace("\"Pro\"", "\"Lite\"")
				.replace("\"insuranceCompanies\":[]", "\"insuranceCompanies\":[{\"name\":\"X\"}]"));
		assertNull(contactFromHome().findViewById(R.id.billPayRow));
	}

	@Test
	public void contactAgencyShowsTheBranchAndCallsEmailsAndMapsIt() {
		// With only one office, tapping top1 opens the agency screen directly, without a picker.
		AgencyViewActivity agency = tap(contactFromHome(), R.id.top1, AgencyViewActivity.class);
		assertEquals("555-0100", button(agency, R.id.callButton).getText().toString());

		button(agency, R.id.callButton).performClick();
		// The expected URIs keep a space after "tel:". Uri equality compares the whole string, so
		// "tel:555-0100" would not match.
		assertEquals(Uri.parse("tel: 555-0100"), startedBy(agency).getData());
		button(agency, R.id.callClaimsButton).performClick();
		assertEquals(Uri.parse("tel: 555-0101"), startedBy(agency).getData());
		button(agency, R.id.emailButton).performClick();
		// Email goes through a chooser, so chosen unwraps the inner intent before its mailto data
		// is checked.
		assertEquals(Uri.parse("mailto:office@example.com"), chosen(agency).getData());
		button(agency, R.id.emailClaimsButton).performClick();
		assertEquals(Uri.parse("mailto:claims@example.com"), chosen(agency).getData());
		button(agency, R.id.directionsButton).performClick();
		Intent map = startedBy(agency);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Only the end of the maps URI is checked: the daddr destination, written as
		// latitude,longitude.
		assertTrue(map.getDataString().endsWith("daddr=39.799,-89.644"));
	}

	@Test
	public void severalBranchesArePickedFrom() throws Exception {
		useICD("Two Office Agency", TWO_BRANCHES);
		ContactActivity contact = contactFromHome();
		contact.findViewById(R.id.top1).performClick();
		// With two branches, top1 opens a list dialog, and item 1 is South, whose phone1 is
		// 555-2001.
		pick(1);
		AgencyViewActivity agency = follow(contact, AgencyViewActivity.class);
		assertEquals("555-2001", button(agency, R.id.callButton).getText().toString());

		// top2 dials straight from the contact screen. Picking item 0 (North) gives its phone2,
		// 555-1002.
		contact.findViewById(R.id.top2).performClick();
		pick(0);
		assertEquals(Uri.parse("tel: 555-1002"), startedBy(contact).getData());
	}

	/** North without phone1 or latitude, then South. */
	private static final String PARTIAL_BRANCHES = TWO_BRANCHES.replace("Two Office Agency", "Partial Agency")
			.replace("\"phone1\":\"555-1001\",", "").replace("\"latitude\":\"40.1\",", "");

	@Test
	public void officePickersListTheBranchesThatHaveWhatTheyNeed() throws Exception {
		useICD("Partial Agency", PARTIAL_BRANCHES);
		ContactActivity contact = contactFromHome();
		contact.findViewById(R.id.top1).performClick();
		pick(0);
		// open keeps the controller so the same agency screen can later be paused and resumed.
		// North has no phone1, so its call button is GONE.
		ActivityController<AgencyViewActivity> agency = open(contact, AgencyViewActivity.class);
		assertEquals(android.view.View.GONE, agency.get().findViewById(R.id.callButton).getVisibility());
		// Another office chosen brings the same screen back with its own buttons.
		contact.findViewById(R.id.top1).performClick();
		pick(1);
		// The intent started by the second pick is never followed; the check runs on the paused
		// and resumed first screen.
		agency.pause().resume();
		assertEquals(android.view.View.VISIBLE, agency.get().findViewById(R.id.callButton).getVisibility());
		assertEquals("555-2001", button(agency.get(), R.id.callButton).getText().toString());

		contact.mapAgency(null);
		// North has no latitude, so the map picker lists South alone. Item 0 is therefore South,
		// at 40.2,-74.2.
		assertEquals(1, dialog().getListView().getAdapter().getCount());
		pick(0);
		assertTrue(startedBy(contact).getDataString().endsWith("daddr=40.2,-74.2"));
		contact.callAgency(null);
		// Item 1 gives South's phone2, 555-2002. North still has its phone2, so it is not removed
		// from this picker.
		pick(1);
		assertEquals(Uri.parse("tel: 555-2002"), startedBy(contact).getData());
	}

	@Test
	public void aBranchWithoutPhoneEmailOrCoordinatesOpensNothing() throws Exception {
		useICD("Bare Agency", BARE_BRANCH);
		ContactActivity contact = contactFromHome();
		contact.mapAgency(null);
		// tap and follow already took the intents that open the form screens off the queue. The
		// null checks below therefore show that the map and send taps started nothing.
		PolicyRequestActivity policy = tap(contact, R.id.top3, PolicyRequestActivity.class);
		policy.findViewById(R.id.but2).performClick();
		// Sending first shows a dialog, and okDialog confirms it before any office lookup.
		okDialog();
		CertificateRequestActivity certificate = tap(contact, R.id.mid4, CertificateRequestActivity.class);
		certificate.findViewById(R.id.but2).performClick();
		okDialog();
		assertNull(startedBy(contact));
		assertNull(startedBy(policy));
		assertNull(startedBy(certificate));

		android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("agencyAppPreferences", 0);
		// Saved agent and bill-pay entries hold a name and nothing else, so the phone handlers
		// have no number to dial.
		prefs.edit().putString("agentJSON", "{\"name\":\"Pat\"}").putString("billPayJSON", "{\"name\":\"Example Mutual\"}").commit();
		AgentViewActivity agent = Robolectric.setupActivity(AgentViewActivity.class);
		agent.callAgent(null);
		assertNull(startedBy(agent));
		BillPayViewActivity company = Robolectric.setupActivity(BillPayViewActivity.class);
		company.claimsPhone(null);
		company.billPayPhone(null);
		assertNull(startedBy(company));
	}

	@Test
	public void callClaimDialsTheBranchsPhone2() {
		ContactActivity contact = contactFromHome();
		contact.findViewById(R.id.top2).performClick();
		Intent dial = startedBy(contact);
		// The number is put in the dialer with ACTION_DIAL rather than called, and this office's
		// claims number is phone2, 555-0101.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel: 555-0101"), dial.getData());
	}

	@Test
	public void agentListLeadsToTheAgentsCardAndActions() {
		AgentListActivity list = tap(contactFromHome(), R.id.agentTableRow, AgentListActivity.class);
		ExpandableListView branches = (ExpandableListView) list.findViewById(R.id.list);
		// Clicks flat position 1 of the expandable list, which opens the agent card for Pat Agent.
		branches.performItemClick(null, 1, 0);
		AgentViewActivity agent = follow(list, AgentViewActivity.class);

		assertEquals("Pat Agent", ((TextView) agent.findViewById(R.id.agentNameView)).getText().toString());
		// The extension appears as " Ext. 12" on the button, while the tel URI below joins it with
		// ";".
		assertEquals("555-0110 Ext. 12", button(agent, R.id.callAgentButton).getText().toString());
		// The photo's URL cannot be reached here, so the profile drawable stays.
		assertEquals(R.drawable.profile, shadowOf(((ImageView) agent.findViewById(R.id.agentPhotoView)).getDrawable()).getCreatedFromResId());

		button(agent, R.id.callAgentButton).performClick();
		assertEquals(Uri.parse("tel: 555-0110;12"), startedBy(agent).getData());
		button(agent, R.id.emailAgentButton).performClick();
		// The email button first shows a dialog, and the chooser starts only after its positive
		// button is tapped.
		okDialog();
		assertEquals(Uri.parse("mailto:pat@example.com"), chosen(agent).getData());
		button(agent, R.id.switchAgentButton).performClick();
		follow(agent, AgentListActivity.class);

		// With an agent chosen, the contact row names the agent and opens the card.
		ContactActivity contact = contactFromHome();
		// The saved agent changes the contact row's label, and the row now opens the card instead
		// of the list.
		assertEquals("Contact Pat Agent", ((TextView) contact.findViewById(R.id.contactAgentText)).getText().toString());
		tap(contact, R.id.agentTableRow, AgentViewActivity.class);
	}

	@Test
	public void policyRequestEmailsTheCheckedItemsEncoded() {
		// The default preferences supply the name field, so a name with angle brackets tests how
		// the form handles markup characters.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("accountUserName", "Jo <Smith>").commit();
		PolicyRequestActivity form = tap(contactFromHome(), R.id.top3, PolicyRequestActivity.class);
		assertEquals("Jo <Smith>", ((TextView) form.findViewById(R.id.policyNameEditText)).getText().toString());
		form.findViewById(R.id.policyAutoIDCardCheckbox).performClick();
		form.findViewById(R.id.policyContactByEmailCheckbox).performClick();

		form.findViewById(R.id.but2).performClick();
		okDialog();
		Intent email = chosen(form);
		assertEquals(Uri.parse("mailto:office@example.com"), email.getData());
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The email body contains the name exactly as typed, brackets included.
		assertTrue(body.contains("Jo <Smith>"));
		assertTrue(body.contains("Auto Insurance ID Card"));
		assertTrue(body.contains("E-mail"));

		// but1 resets the form, which leaves the checked box unchecked.
		form.findViewById(R.id.but1).performClick();
		assertTrue(!((android.widget.CheckBox) form.findViewById(R.id.policyAutoIDCardCheckbox)).isChecked());
	}

	@Test
	public void aBranchWithoutEmail1IsLeftOutOfTheOfficePicker() throws Exception {
		// North's email1 is empty, and East is added with only a name and an email1. The office
		// picker should list South and East, in that order.
		useICD("Three Office Agency", TWO_BRANCHES.replace("Two Office Agency", "Three Office Agency").replace("\"email1\":\"north@example.com\"", "\"email1\":\"\"")
				.replace("\"contacts\":[]}]", "\"contacts\":[]},{\"name\":\"East\",\"email1\":\"east@example.com\",\"contacts\":[]}]"));
		PolicyRequestActivity form = tap(contactFromHome(), R.id.top3, PolicyRequestActivity.class);
		form.findViewById(R.id.but2).performClick();
		okDialog();
		ListView offices = dialog().getListView();
		assertEquals(2, offices.getAdapter().getCount());
		assertEquals("South", offices.getAdapter().getItem(0));
		pick(1);
		assertEquals(Uri.parse("mailto:east@example.com"), chosen(form).getData());
	}

	@Test
	public void certificateRequestEmailsItsForm() {
		CertificateRequestActivity form = tap(contactFromHome(), R.id.mid4, CertificateRequestActivity.class);
		((TextView) form.findViewById(R.id.companyNameEditText)).setText("Landlord & Co");
		// Checkbox8 and Checkbox11 add "Loss Payee" and "Umbrella" to the body, which the asserts
		// below look for.
		form.findViewById(R.id.Checkbox8).performClick();
		form.findViewById(R.id.Checkbox11).performClick();
		form.findViewById(R.id.but2).performClick();
		okDialog();
		Intent email = chosen(form);
		assertEquals(Uri.parse("mailto:office@example.com"), email.getData());
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body is passed as the failure message, so a failed assert prints the whole email.
		assertTrue(body, body.contains("Landlord & Co"));
		assertTrue(body.contains("Loss Payee"));
		assertTrue(body.contains("Umbrella"));
	}

	@Test
	public void billPayListOpensTheCompanysPhonesAndLinks() {
		BillPayListActivity list = tap(contactFromHome(), R.id.billPayRow, BillPayListActivity.class);
		ListView companies = (ListView) list.findViewById(R.id.listview);
		assertEquals("Example Mutual", companies.getAdapter().getItem(0));
		shadowOf(companies).performItemClick(0);
		BillPayViewActivity company = follow(list, BillPayViewActivity.class);

		button(company, R.id.claimsPhone).performClick();
		assertEquals(Uri.parse("tel: 555-0200"), startedBy(company).getData());
		button(company, R.id.billPayPhone).performClick();
		assertEquals(Uri.parse("tel: 555-0201"), startedBy(company).getData());
		button(company, R.id.claimsLink).performClick();
		// The claims link is not followed here; the test only reads the urlString extra it passes
		// on.
		assertEquals("http://localhost/claims", startedBy(company).getStringExtra("urlString"));
		button(company, R.id.billPayLink).performClick();
		WebViewActivity web = follow(company, WebViewActivity.class);
		// The bill-pay link is followed, and WebViewActivity loads the URL from that extra into
		// its WebView.
		assertEquals("http://localhost/billpay", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	/** The device's contacts: one person. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Returns the same single row, Sam Friend with lookup key sam-key, for every query,
		 * whatever the URI, projection, selection or sort.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY });
			c.addRow(new Object[] { 1, "Sam Friend", "sam-key" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void referAFriendEmailsThePickedContactsVCard() {
		// The provider must be registered before the contact screen queries contacts under
		// ContactsContract.AUTHORITY.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContactActivity contact = contactFromHome();
		contact.findViewById(R.id.bot3).performClick();
		// bot3 starts the picker for a result. The test builds ContactListActivity from that
		// intent, clicks row 0, and sends the list's result code and intent back to the contact
		// screen.
		Intent pickIntent = shadowOf(contact).getNextStartedActivityForResult().intent;
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, pickIntent).setup().get();
		shadowOf((ListView) list.findViewById(R.id.contactListView)).performItemClick(0);
		shadowOf(contact).receiveResult(pickIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		Intent email = chosen(contact);
		assertEquals("office@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The email goes to the office address, and its attachment is the vCard URI built from the
		// picked lookup key.
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "sam-key"), email.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void assistanceCentresTheMapAndLeadsToNextSteps() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(41.5);
		here.setLongitude(-87.5);
		// The assistance map centres on this last known network location, so its camera latitude
		// must be 41.5, within 1e-9.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		AssistanceActivity assistance = tap(contactFromHome(), R.id.bot2, AssistanceActivity.class);
		SupportMapFragment map = (SupportMapFragment) assistance.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		assertEquals(41.5, map.getMap().getCameraPosition().target.latitude, 1e-9);

		assistance.findViewById(R.id.call911Button).performClick();
		// The 911 button uses the same "tel: " form, with a space, as the office numbers.
		assertEquals(Uri.parse("tel: 911"), startedBy(assistance).getData());

		NextStepsActivity next = tap(assistance, R.id.nextStepsButton, NextStepsActivity.class);
		next.findViewById(R.id.callAgencyButton).performClick();
		// The next-steps screen calls the default office's phone1, 555-0100.
		assertEquals(Uri.parse("tel: 555-0100"), startedBy(next).getData());
		tap(next, R.id.createAccidentReportButton, AccidentHistoryActivity.class);
	}
}
