package com.valrarel.agencyapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user does: taps, and follows the screens that the taps start. */
final class App {

	private App() {
	}

	/** The activity that the last tap on from started, run up to resumed. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps the view with the given id on the screen and follows the screen it starts. */
	static <T extends Activity> T tap(Activity from, int viewId, Class<T> screen) {
		from.findViewById(viewId).performClick();
		return follow(from, screen);
	}

	static Intent startedBy(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The chooser's wrapped intent. */
	static Intent chosen(Activity activity) {
		Intent chooser = startedBy(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps item i of the latest dialog's list. */
	static void pick(int i) {
		ListView items = dialog().getListView();
		shadowOf(items).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void okDialog() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs ICD.json for the agency named name, as the app finds it at its next screen. */
	static void useICD(String name, String json) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("Name", name).commit();
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		FileWriter out = new FileWriter(new File(dir, "ICD.json"));
		out.write(json);
		out.close();
	}

	static final String TWO_BRANCHES = "{\"companyInfo\":{\"id\":\"2\",\"name\":\"Two Office Agency\",\"background\":\"background3\","
			+ "\"color\":\"AA3300\",\"secondaryColor\":\"000000\",\"version\":\"Pro\"},"
			+ "\"branches\":[{\"name\":\"North\",\"address1\":\"1 North Rd\",\"city\":\"Northtown\",\"state\":\"NY\",\"zip\":\"10001\","
			+ "\"phone1\":\"555-1001\",\"phone2\":\"555-1002\",\"email1\":\"north@example.com\",\"email2\":\"north-claims@example.com\","
			+ "\"latitude\":\"40.1\",\"longitude\":\"-74.1\",\"contacts\":[]},"
			+ "{\"name\":\"South\",\"address1\":\"2 South Rd\",\"city\":\"Southtown\",\"state\":\"NJ\",\"zip\":\"07001\","
			+ "\"phone1\":\"555-2001\",\"phone2\":\"555-2002\",\"email1\":\"south@example.com\",\"email2\":\"south-claims@example.com\","
			+ "\"latitude\":\"40.2\",\"longitude\":\"-74.2\",\"contacts\":[]}],"
			+ "\"insuranceCompanies\":[]}";
}
