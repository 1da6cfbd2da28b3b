/*
 * Exercises the vehicle list with its editor and the quick claim screen under Robolectric. Quick
 * claim opens from the contact screen. Each screen it starts for a result, such as the vehicle
 * picker, the other-vehicle screen and the image viewer, is built from the intent it started and
 * then run. Its result code and intent are then handed back with answer. Sending writes the
 * accident, its vehicles and scene photos to the accident database and builds an email. The
 * email's recipient depends on the agency customization that useICD swaps in.
 */
package com.valrarel.agencyapp;

import static com.valrarel.agencyapp.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickClaimTest {

	@Test
	public void myVehiclesAreAddedEditedAndListedAfterARestart() {
		NewScreensTest.addVehicle("2004", "Honda", "Civic");
		NewScreensTest.addVehicle("2010", "Ford", "Focus");
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startVehicleListActivity(null);
		VehicleListActivity list = follow(home, VehicleListActivity.class);
		// Without the quickAccident extra, a row tap opens the editor for that vehicle.
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
		ActivityController<VehicleEditorActivity> editor = open(list, VehicleEditorActivity.class);
		assertEquals("Honda", ((EditText) editor.get().findViewById(R.id.makeEditText)).getText().toString());
		((EditText) editor.get().findViewById(R.id.modelEditText)).setText("Accord");
		// The editor is only paused, and a freshly started list shows the edit in place, still two
		// rows.
		editor.pause();

		VehicleListActivity restarted = Robolectric.setupActivity(VehicleListActivity.class);
		ListView vehicles = (ListView) restarted.findViewById(R.id.list);
		assertEquals(2, vehicles.getAdapter().getCount());
		assertEquals("2004 Honda Accord", vehicles.getAdapter().getItem(0).toString().trim());
		assertEquals("2010 Ford Focus", vehicles.getAdapter().getItem(1).toString().trim());
	}

	private static ActivityController<QuickClaimActivity> quickClaim() {
		ContactActivity contact = Robolectric.setupActivity(ContactActivity.class);
		contact.findViewById(R.id.mid2).performClick();
		// The mid2 button on the contact screen leads to quick claim.
		return open(contact, QuickClaimActivity.class);
	}

	/** Adds or edits another vehicle through its screen; code is the button the user taps. */
	private static void otherVehicle(ActivityController<QuickClaimActivity> claim, String plate, int button) {
		// Peeking leaves the intent queued, unlike getNextStartedActivity.
		Intent request = shadowOf(claim.get()).peekNextStartedActivityForResult().intent;
		QuickOtherVehicleActivity other = Robolectric.buildActivity(QuickOtherVehicleActivity.class, request).setup().get();
		((EditText) other.findViewById(R.id.plateState)).setText("IL");
		((EditText) other.findViewById(R.id.plateNumber)).setText(plate);
		// A button value of 0 keeps the vehicle through But1; any other value deletes it through
		// deleteVehicle.
		if (button == 0) {
			other.findViewById(R.id.But1).performClick();
		} else {
			other.deleteVehicle(null);
		}
		answer(claim, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
	}

	@Test
	public void quickClaimIsSavedAndEmailedWithItsVehiclesAndPhotos() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("accountUserName", "Jo <Driver>").putString("accountCity", "Springfield").putString("accountPolicyNo", "P-9").commit();
		NewScreensTest.addVehicle("2004", "Honda", "Civic");
		NewScreensTest.addVehicle("2010", "Ford", "Focus");
		ActivityController<QuickClaimActivity> claim = quickClaim();
		QuickClaimActivity q = claim.get();
		assertEquals("Jo <Driver>", ((EditText) q.findViewById(R.id.quickClaimNameEditText)).getText().toString());
		// Only the city is set, so the parts on either side of it are blank around the ", "
		// separators.
		assertEquals(", Springfield, ", ((EditText) q.findViewById(R.id.quickClaimAddressEditText)).getText().toString());
		((EditText) q.findViewById(R.id.quickClaimAccidentDescriptionEditText)).setText("Backed into a post");

		q.findViewById(R.id.quickClaimVehicleDamageCheckbox).performClick();
		View myVehicleRow = q.findViewById(R.id.quickClaimDamageVehicleTableRow);
		// Ticking the damage box shows the row with the my-vehicle button; reset later makes it
		// INVISIBLE.
		assertEquals(View.VISIBLE, myVehicleRow.getVisibility());
		q.findViewById(R.id.quickClaimMyVehicleButton).performClick();
		Intent pick = shadowOf(q).peekNextStartedActivityForResult().intent;
		VehicleListActivity list = Robolectric.buildActivity(VehicleListActivity.class, pick).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(1);
		// Picking row 1 returns result code 2, which alone carries the choice, so no result intent
		// is passed.
		answer(claim, shadowOf(list).getResultCode(), null);
		assertEquals("2010 Ford Focus", ((Button) q.findViewById(R.id.quickClaimMyVehicleButton)).getText().toString().trim());

		q.findViewById(R.id.but3).performClick();
		otherVehicle(claim, "AAA 111", 0);
		q.findViewById(R.id.but3).performClick();
		otherVehicle(claim, "BBB 222", 0);
		ListView others = (ListView) q.findViewById(R.id.listview);
		// Row 0 is edited to AAA 999 and row 1 is deleted, leaving one row, shown as plate then
		// state.
		shadowOf(others).performItemClick(0);
		otherVehicle(claim, "AAA 999", 0);
		shadowOf(others).performItemClick(1);
		otherVehicle(claim, "BBB 222", 1);
		assertEquals(1, others.getAdapter().getCount());
		assertEquals("AAA 999 IL", others.getAdapter().getItem(0).toString());

		q.findViewById(R.id.addPhotoButton).performClick();
		pickFromGallery(claim, picture("gallery.png"));
		q.findViewById(R.id.addPhotoButton).performClick();
		takeWithCamera(claim);
		q.findViewById(R.id.addPhotoButton).performClick();
		pickFromGallery(claim, picture("extra.png"));
		GridView grid = (GridView) q.findViewById(R.id.grid);
		assertEquals(3, grid.getAdapter().getCount());
		// Three photos come from the gallery, the camera and the gallery; the third, at position
		// 2, is opened and deleted in the viewer.
		shadowOf(grid).performItemClick(2);
		Intent view = shadowOf(q).peekNextStartedActivityForResult().intent;
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
		viewer.deleteThis(null);
		answer(claim, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(2, grid.getAdapter().getCount());

		// but2 sends the claim, and okDialog answers the dialog that follows.
		q.findViewById(R.id.but2).performClick();
		okDialog();
		Intent email = chosen(q);
		assertEquals("claims@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> photos = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, photos.size());
		// Only the two remaining photos are attached, gallery.png first, in the order they were
		// added.
		assertEquals(Uri.fromFile(picture("gallery.png")), photos.get(0));
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("Jo <Driver>"));
		assertTrue(body.contains("Backed into a post"));
		assertTrue(body.contains("My vehicle was damaged: 2010 Ford Focus"));
		assertTrue(body.contains("Plate No: AAA 999, State: IL"));

		AccidentDatabaseHelper db = new AccidentDatabaseHelper(RuntimeEnvironment.getApplication());
		// The accident is found by its description. Its myVehicle_id points at the picked Ford, a
		// vehicles row with isMyVehicle = 1.
		Cursor accident = db.getReadableDatabase().rawQuery("select _id, myVehicle_id from accidents where accidentDescription = 'Backed into a post'", null);
		assertTrue(accident.moveToFirst());
		String id = accident.getString(0);
		Cursor mine = db.getReadableDatabase().rawQuery("select make from vehicles where _id = ? and isMyVehicle = 1", new String[] { accident.getString(1) });
		assertTrue(mine.moveToFirst());
		assertEquals("Ford", mine.getString(0));
		// Other vehicles link by accident_id with isMyVehicle = 0; the deleted BBB 222 left no
		// row.
		Cursor other = db.getReadableDatabase().rawQuery("select plate from vehicles where accident_id = ? and isMyVehicle = 0", new String[] { id });
		assertEquals(1, other.getCount());
		Cursor photoRows = db.getReadableDatabase().rawQuery("select count(*) from scenePhotos where accident_id = ?", new String[] { id });
		photoRows.moveToFirst();
		// Only the two kept photos are stored as scene photos; the one deleted in the viewer is
		// not.
		assertEquals(2, photoRows.getInt(0));
	}

	@Test
	public void cancelledResultsChangeNothingAndResetClearsTheForm() {
		ActivityController<QuickClaimActivity> claim = quickClaim();
		QuickClaimActivity q = claim.get();
		q.findViewById(R.id.but3).performClick();
		// Cancelled results from both the other-vehicle and the my-vehicle requests leave the list
		// empty and the button at its prompt.
		answer(claim, Activity.RESULT_CANCELED, null);
		q.findViewById(R.id.quickClaimMyVehicleButton).performClick();
		answer(claim, Activity.RESULT_CANCELED, null);
		assertEquals(0, ((ListView) q.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals("Select damaged vehicle", ((Button) q.findViewById(R.id.quickClaimMyVehicleButton)).getText().toString());

		// A damaged vehicle ticked but not chosen is sent blank.
		q.findViewById(R.id.quickClaimVehicleDamageCheckbox).performClick();
		q.findViewById(R.id.but2).performClick();
		okDialog();
		// The newline right after the label shows that nothing is written for the vehicle.
		assertTrue(chosen(q).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("My vehicle was damaged: \n"));
		q.findViewById(R.id.but1).performClick();
		assertEquals(View.INVISIBLE, q.findViewById(R.id.quickClaimDamageVehicleTableRow).getVisibility());
		assertEquals("", ((EditText) q.findViewById(R.id.quickClaimNameEditText)).getText().toString());
	}

	@Test
	public void severalOfficesWithAnEmail2ArePickedFrom() throws Exception {
		// Each of the two offices has its own claims address, so sending shows a list of two, and
		// pick(0) mails the first.
		useICD("Two Office Agency", TWO_BRANCHES);
		QuickClaimActivity q = quickClaim().get();
		q.findViewById(R.id.but2).performClick();
		okDialog();
		assertEquals(2, dialog().getListView().getAdapter().getCount());
		pick(0);
		assertEquals("north-claims@example.com", chosen(q).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// With no office to mail, nothing is written or sent.
		useICD("Bare Agency", BARE_BRANCH);
		QuickClaimActivity bare = quickClaim().get();
		bare.findViewById(R.id.but2).performClick();
		okDialog();
		assertEquals(null, startedBy(bare));
	}
}
