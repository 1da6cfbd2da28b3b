package com.valrarel.agencyapp;

import static com.valrarel.agencyapp.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * TWO_BRANCHES with its quoted "Pro" version replaced by "Lite"; any other "Pro" text is left
	 * alone.
	 */
	private static final String LITE = TWO_BRANCHES.replace("\"Pro\"", "\"Lite\"");

	private static Menu optionsMenu(Activity activity) {
		// Pending main-looper work runs first, so the menu reflects the latest visibility changes.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	/** The colour the action bar is painted with. */
	private static int actionBarColor(Activity activity) throws Exception {
		// Reads a framework-private view id and field by reflection; a renamed id or field, or a
		// background that is not a ColorDrawable, breaks this helper.
		View bar = activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android"));
		java.lang.reflect.Field background = bar.getClass().getDeclaredField("mBackground");
		background.setAccessible(true);
		return ((ColorDrawable) background.get(bar)).getColor();
	}

	@Test
	public void icdJsonSetsColoursBackgroundAndLiteMenu() throws Exception {
		useICD("Two Office Agency", LITE);
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Two Office Agency", home.name);
		assertEquals(0xFFAA3300, actionBarColor(home));
		assertEquals(R.drawable.background3, shadowOf(home.getWindow().getDecorView().getBackground()).getCreatedFromResId());
		Button contact = (Button) ((android.view.ViewGroup) home.findViewById(R.id.linearLayout1)).getChildAt(0);
		assertEquals(0xFF000000, contact.getCurrentTextColor());
		Menu menu = optionsMenu(home);
		// Lite hides the inventory item and the HIRL layout but keeps history.
		assertFalse(menu.findItem(R.id.menu_inventory).isVisible());
		assertTrue(menu.findItem(R.id.menu_history).isVisible());
		assertEquals(View.GONE, home.findViewById(R.id.HIRL).getVisibility());
	}

	@Test
	public void anIcdJsonWithoutAnIdFallsBackToTheBundledData() throws Exception {
		// The replace must find exactly "id":"2", in TWO_BRANCHES; if it does not, the id stays
		// and the name assertion fails.
		useICD("No Id Agency", LITE.replace("\"id\":\"2\",", "").replace("Two Office Agency", "No Id Agency"));
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Sample Insurance Agency", home.name);
		assertEquals("Pro", home.version);
		assertEquals(0xFF0077BF, actionBarColor(home));
		assertTrue(optionsMenu(home).findItem(R.id.menu_inventory).isVisible());
		// So does a file that is not JSON, or one without companyInfo.
		for (String icd : new String[] { "{\"companyInfo\":", "{\"branches\":[]}" }) {
			useICD("Broken Agency", icd);
			assertEquals("Sample Insurance Agency", Robolectric.setupActivity(MainActivity.class).name);
		}
	}

	@Test
	public void theOptionsMenuAndActionBarHomeReachEveryArea() {
		ServicesActivity screen = Robolectric.setupActivity(ServicesActivity.class);
		optionsMenu(screen);
		// Parallel arrays: items[i] must open screens[i]; android.R.id.home is the action bar's
		// home button.
		int[] items = { R.id.menu_home, R.id.menu_contact, R.id.menu_services, R.id.menu_history, R.id.menu_inventory, android.R.id.home };
		Class<?>[] screens = { MainActivity.class, ContactActivity.class, ServicesActivity.class, AccidentHistoryActivity.class,
				HomeInventoryMasterActivity.class, MainActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(screen).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), startedBy(screen).getComponent().getClassName());
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void accountValuesTypedOnTheAccountScreenPrefillThePolicyRequest() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		AccountSettingsActivity account = tap(home, R.id.editAccountButton, AccountSettingsActivity.class);
		ListView rows = account.getListView();
		// Row 0 must be the accountUserName preference; reordering the preferences breaks this
		// click.
		shadowOf(rows).performItemClick(0);
		EditTextPreference name = (EditTextPreference) account.findPreference("accountUserName");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		name.getEditText().setText("Jane Customer");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending work so the stored value is in place before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Jane Customer", PreferenceManager.getDefaultSharedPreferences(account).getString("accountUserName", ""));

		ContactActivity contact = Robolectric.setupActivity(ContactActivity.class);
		PolicyRequestActivity form = tap(contact, R.id.top3, PolicyRequestActivity.class);
		assertEquals("Jane Customer", ((TextView) form.findViewById(R.id.policyNameEditText)).getText().toString());
	}

	/**
	 * Each call opens a new viewer from a new MainActivity, so it reflects only what is stored.
	 */
	private static ActivityController<ImageViewerActivity> idCard() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startIDCardActivity(null);
		return open(home, ImageViewerActivity.class);
	}

	@Test
	public void theIdCardIsAskedForStoredShownAndDeleted() throws Exception {
		ActivityController<ImageViewerActivity> card = idCard();
		// With no stored card, the viewer first asks where the picture comes from.
		assertEquals("Select Image Source", shadowOf(dialog()).getMessage().toString());
		pickFromGallery(card, picture("license.png"));
		assertTrue(card.get().isFinishing());

		ActivityController<ImageViewerActivity> again = idCard();
		WebView shown = (WebView) again.get().findViewById(R.id.imageView1);
		String page = shadowOf(shown).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("src=\"file://" + RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath()));

		// One more dialog after deletion means the source prompt is back, so the card is gone.
		int dialogs = ShadowDialog.getShownDialogs().size();
		again.get().deleteThis(null);
		idCard();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

		// A picked picture that cannot be opened is kept without a thumbnail.
		ActivityController<ImageViewerActivity> unreadable = idCard();
		pickFromGallery(unreadable, new File(Environment.getExternalStorageDirectory(), "gone.png"));
		assertTrue(unreadable.get().isFinishing());
		// Where no file can be made for the camera, it is not started.
		new File(Environment.getExternalStorageDirectory(), ".temp").delete();
		// A plain file named .temp is made after any earlier one is removed, and nothing can be
		// created inside a file.
		new File(Environment.getExternalStorageDirectory(), ".temp").createNewFile();
		ActivityController<ImageViewerActivity> full = idCard();
		// The positive button is the choice that would start the camera.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent last = shadowOf(full.get()).peekNextStartedActivity();
		// Passes when nothing was started or something other than image capture was.
		assertFalse(last != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(last.getAction()));
	}

	@Test
	public void eachPrivacyTopicOpensItsHeaderTextAndPicture() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startPrivacyActivity(null);
		PrivacyActivity privacy = follow(home, PrivacyActivity.class);
		// Each tag privacy_<topic> needs strings <tag>_header and <tag>_detail and a drawable
		// named <tag>; a missing one gives id 0 and fails.
		String[] topics = { "id", "location", "search", "trash", "share", "head", "ask", "shield", "gavel" };
		for (String topic : topics) {
			String tag = "privacy_" + topic;
			privacy.getWindow().getDecorView().findViewWithTag(tag).performClick();
			PrivacyDetailActivity detail = follow(privacy, PrivacyDetailActivity.class);
			android.content.res.Resources res = detail.getResources();
			String pkg = detail.getPackageName();
			assertEquals(res.getString(res.getIdentifier(tag + "_header", "string", pkg)), ((TextView) detail.findViewById(R.id.headerTextView)).getText().toString());
			assertEquals(res.getString(res.getIdentifier(tag + "_detail", "string", pkg)), ((TextView) detail.findViewById(R.id.detailTextView)).getText().toString());
			assertEquals(res.getIdentifier(tag, "drawable", pkg), shadowOf(((ImageView) detail.findViewById(R.id.headerImageView)).getDrawable()).getCreatedFromResId());
		}
	}

	/** A push message broadcast as GCM delivers it; returns the notification that it posts. */
	private static Notification push(String type, String alert, String action, String argument) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valrarel.amigosfinancial")
				.putExtra("message_type", type).putExtra("alert", alert).putExtra("action", action).putExtra("argument", argument).putExtra("emailSubject", alert);
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		// The service the broadcast started is created here, and onHandleIntent runs on this
		// thread rather than on a worker.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each push is read back by the same NOTIFICATION_ID, so the latest replaces the previous.
		return shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	private static Intent tapped(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void pushMessagesPostNotificationsThatDialViewOrEmail() {
		Notification call = push("gcm", "Storm warning", "Call", "555-0100");
		assertEquals("Storm warning", call.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Agency App", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Intent.ACTION_DIAL, tapped(call).getAction());
		assertEquals(Uri.parse("tel: 555-0100"), tapped(call).getData());

		Notification view = push("gcm", "New rates", "View", "http://localhost/rates");
		assertEquals(Uri.parse("http://localhost/rates"), tapped(view).getData());

		// The two email pushes share action and data; PendingIntents that differ only in extras
		// match as one, so a stale subject would show.
		Notification email = push("gcm", "Write to us", "Email", "office@example.com");
		assertEquals(Intent.ACTION_SENDTO, tapped(email).getAction());
		assertEquals(Uri.parse("mailto:office@example.com"), tapped(email).getData());
		// A second email push to the same address opens with its own subject.
		assertEquals("Rates changed", tapped(push("gcm", "Rates changed", "Email", "office@example.com")).getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void errorsDeletionsAndPlainMessagesAreNotedWithoutAnAction() {
		// Error and deletion notices need no alert; their text is a fixed prefix followed by
		// details.
		assertTrue(push("send_error", null, null, null).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Send error: "));
		assertTrue(push("deleted_messages", null, null, null).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Deleted messages on server: "));
		Notification plain = push("gcm", "Office closed Monday", null, null);
		assertEquals("Office closed Monday", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// No action means the notification opens nothing.
		assertNull(plain.contentIntent);
	}
}
