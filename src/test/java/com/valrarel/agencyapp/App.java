package com.valrarel.agencyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user does: taps, and follows the screens that the taps start. */
final class App {

	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private App() {
	}

	/** The activity that the last tap on from started, run up to resumed. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Takes the intent off the started queue, so each started screen can be followed once;
		// with nothing queued the next line fails on null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Builds the screen from the intent the app sent, so its extras reach the new screen as
		// they would on a device.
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
		// Runs posted messages first, so a dialog shown from a posted task exists before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps item i of the latest dialog's list. */
	static void pick(int i) {
		ListView items = dialog().getListView();
		shadowOf(items).performItemClick(i);
		// Lets the work the tap posted run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks finish and their results reach the main thread. */
	static void settle() {
		// About one second in all: fifty rounds of 20 ms, with the main looper drained between
		// sleeps.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Delivers results posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the latest dialog. */
	static void choose(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void okDialog() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs ICD.json for the agency named name, as the app finds it at its next screen. */
	static void useICD(String name, String json) throws Exception {
		// Committed at once, so the next screen built reads this name.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("Name", name).commit();
		// The app looks for the agency's file in a folder named after the agency on external
		// storage.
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

	/** One branch with a name alone: no phone, email or coordinates. */
	static final String BARE_BRANCH = "{\"companyInfo\":{\"id\":\"3\",\"name\":\"Bare Agency\",\"background\":\"background3\",\"color\":\"AA3300\","
			+ "\"secondaryColor\":\"000000\",\"version\":\"Pro\"},\"branches\":[{\"name\":\"Bare\",\"latitude\":\"\",\"contacts\":[]}],\"insuranceCompanies\":[]}";

	/**
	 * Checks a PDF's structure: each object is numbered once and ends once, text objects and
	 * strings are closed, each content stream is as long as it says, and the cross-reference table
	 * points at each object.
	 */
	static void assertWellFormed(String pdf) {
		java.util.List<String> objects = new java.util.ArrayList<String>();
		// Object numbers are kept as strings; a repeated number makes the set below smaller than
		// the list.
		Matcher object = Pattern.compile("(?md)^(\\d+) 0 obj\n").matcher(pdf);
		while (object.find()) {
			objects.add(object.group(1));
		}
		assertEquals(objects.size(), new java.util.HashSet<String>(objects).size());
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
		// of "endobj" lines.
		assertEquals(objects.size(), pdf.split("endobj\n", -1).length - 1);
		Matcher stream = Pattern.compile("/Length (\\d+) >>\nstream\n").matcher(pdf);
		while (stream.find()) {
			// Takes exactly the declared length; a length past the end of the file throws here.
			String content = pdf.substring(stream.end(), stream.end() + Integer.parseInt(stream.group(1)));
			// The declared length must end right where "\nendstream" starts.
			assertTrue(pdf.startsWith("\nendstream", stream.end() + content.length()));
			assertEquals(content.split("BT\n", -1).length, content.split("ET\n", -1).length);
			// The lookbehind leaves out parentheses escaped with a backslash, so only string
			// delimiters are counted.
			assertEquals(content.split("(?<!\\\\)\\(", -1).length, content.split("(?<!\\\\)\\)", -1).length);
		}
		// Without multiline mode, $ ties the offset to the end of the file.
		Matcher end = Pattern.compile("startxref\n(\\d+)\n%%EOF$").matcher(pdf);
		assertTrue(end.find());
		int xref = Integer.parseInt(end.group(1));
		assertTrue(pdf.startsWith("xref\n", xref));
		// Each entry is its own one-object subsection, e.g. "3 1\n0000000123 00000 n \n" puts
		// object 3 at offset 123.
		Matcher entry = Pattern.compile("(\\d+) 1\n(\\d{10}) 00000 n \n").matcher(pdf.substring(xref));
		int entries = 0;
		while (entry.find()) {
			// Offsets are compared as char indices, so this holds only while the PDF text is
			// single-byte characters.
			assertTrue(pdf.startsWith(entry.group(1) + " 0 obj\n", Integer.parseInt(entry.group(2))));
			entries++;
		}
		assertEquals(objects.size(), entries);
	}

	/** Like follow, but hands back the controller, for screens that go on to other apps and back. */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** A picture on external storage, as the gallery holds it. */
	static File picture(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// The path is relative to the working directory, so tests must run from the module folder;
		// an earlier copy is overwritten.
		Files.copy(new File("src/main/res/drawable/logo_report.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** Leaves the screen for the activity it started for a result, which answers with code and data. */
	static void answer(ActivityController<? extends Activity> screen, int code, Intent data) {
		// Takes the request off the queue; the result must be delivered against this same request.
		Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// Pausing before and resuming after the result matches leaving for the other app and
		// coming back.
		screen.pause();
		// Saved photos are named by the wall clock's second, so each answer waits for a new second.
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(screen.get()).receiveResult(request, code, data);
		screen.resume();
	}

	/** In the open photo source dialog, picks the picture from the gallery. */
	static void pickFromGallery(ActivityController<? extends Activity> screen, File picture) {
		// The negative button is the gallery choice and the positive one the camera.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answer(screen, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	/** The device's media store: scanning a file keeps its file:// URI, where the camera writes. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		@Override public android.os.Bundle call(String authority, String method, String path, android.os.Bundle extras) {
			android.os.Bundle scanned = new android.os.Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * Every other operation is inert.
		 */
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** In the open photo source dialog, takes a photo: the camera writes the file it was given. */
	static void takeWithCamera(ActivityController<? extends Activity> screen) throws Exception {
		// Registered before the tap, so the app's scan reaches this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Peeked, not taken, because answer takes the same request afterwards.
		Intent camera = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(picture("camera.png").toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The camera answers with no data; the photo is only the file written to EXTRA_OUTPUT.
		answer(screen, Activity.RESULT_OK, null);
	}
}
