/*
 * Drives the home inventory screens end to end under Robolectric. A new inventory is reached from
 * the home screen and the master, then created and renamed on the detail screen. Items are added
 * on the item screen with prices, dates, locations and photos. The tests then check the detail
 * screen's grouped list and total, the master row and the emailed PDF report. The private helpers
 * pass ActivityController handles between them so that a test can pause, resume and stop screens
 * in the order a real switch between screens would. One test also writes inventory rows straight
 * into the database through the app's helper.
 */
package com.valrarel.agencyapp;

import static com.valrarel.agencyapp.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

	/**
	 * Reads the text of the view with this id; it throws ClassCastException if that view is not a
	 * TextView.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A new inventory, from the home screen, named through editName. */
	private static ActivityController<HomeInventoryDetailActivity> newInventory(String name) {
		// The master is reached through the home screen's own handler rather than built directly,
		// so it gets the intent the home screen sends.
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		home.startHomeInventoryActivity(null);
		HomeInventoryMasterActivity master = follow(home, HomeInventoryMasterActivity.class);
		master.findViewById(R.id.addInventoryButton).performClick();
		ActivityController<HomeInventoryDetailActivity> detail = open(master, HomeInventoryDetailActivity.class);
		// The inventory is renamed at once, so the master row and the report file carry this name.
		rename(detail, name);
		return detail;
	}

	private static void rename(ActivityController<HomeInventoryDetailActivity> detail, String name) {
		// The edit button opens a dialog whose content view is the EditText; the name typed there
		// is committed by the positive button.
		detail.get().findViewById(R.id.edit).performClick();
		AlertDialog rename = dialog();
		((EditText) shadowOf(rename).getView()).setText(name);
		choose(AlertDialog.BUTTON_POSITIVE);
	}

	/** Adds an item through the item screen; location "Living Room" is where new items start. */
	private static ActivityController<HomeInventoryItemActivity> addItem(ActivityController<HomeInventoryDetailActivity> detail, String name, String price) {
		detail.get().findViewById(R.id.add).performClick();
		// The detail screen is paused before the item screen opens, and close later stops the item
		// screen and resumes the detail screen. The totals asserted after close show that the
		// detail screen's figures change only after that resume.
		detail.pause();
		ActivityController<HomeInventoryItemActivity> item = open(detail.get(), HomeInventoryItemActivity.class);
		((EditText) item.get().findViewById(R.id.itemNameEditText)).setText(name);
		((EditText) item.get().findViewById(R.id.itemPriceEditText)).setText(price);
		((EditText) item.get().findViewById(R.id.itemDescriptionEditText)).setText("A " + name.toLowerCase());
		// The item screen is returned still open; what is typed here reaches the detail screen
		// only once close pauses it.
		return item;
	}

	private static void close(ActivityController<HomeInventoryItemActivity> item, ActivityController<HomeInventoryDetailActivity> detail) {
		item.pause().stop();
		detail.resume();
	}

	/** Picks a location in the item's location list; a new one is typed in first. */
	private static void moveTo(ActivityController<HomeInventoryItemActivity> item, String location, boolean typed) {
		// The item screen is paused while the location list is in front. The resume at the end
		// brings the picked location back into the item's location text, as checked for Bike.
		item.get().findViewById(R.id.itemLocationText).performClick();
		item.pause();
		HomeInventoryLocationList list = follow(item.get(), HomeInventoryLocationList.class);
		// A new location must be typed and added with button1 before it is in the list and can be
		// clicked.
		if (typed) {
			((EditText) list.findViewById(R.id.locationEditText)).setText(location);
			list.findViewById(com.valrarel.amigosfinancial.R.id.button1).performClick();
		}
		ListView locations = (ListView) list.findViewById(R.id.list);
		// Every row equal to the name is clicked; with distinct names that is a single click.
		for (int i = 0; i < locations.getAdapter().getCount(); i++) {
			if (location.equals(locations.getAdapter().getItem(i))) {
				shadowOf(locations).performItemClick(i);
			}
		}
		item.resume();
	}

	@Test
	public void inventoryItemsAreGroupedByLocationWithTheTotalAndListedInTheMaster() throws Exception {
		ActivityController<HomeInventoryDetailActivity> detail = newInventory("Summer House");
		// A freshly made inventory totals 0.00.
		assertEquals("0.00", text(detail.get(), R.id.totalValue));

		ActivityController<HomeInventoryItemActivity> lamp = addItem(detail, "Lamp", "20.5");
		// A new item has no date and shows this prompt.
		assertEquals("Tap to enter date", text(lamp.get(), R.id.itemDateText));
		lamp.get().findViewById(R.id.itemDateText).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog counts months from zero, so 4 is May.
		date.updateDate(2024, 4, 1);
		choose(DatePickerDialog.BUTTON_POSITIVE);
		lamp.get().findViewById(R.id.addPhotoButton).performClick();
		pickFromGallery(lamp, picture("lamp.png"));
		close(lamp, detail);

		ActivityController<HomeInventoryItemActivity> bike = addItem(detail, "Bike", "300");
		moveTo(bike, "Garage", true);
		assertEquals("Garage", text(bike.get(), R.id.itemLocationText));
		bike.get().findViewById(R.id.addPhotoButton).performClick();
		takeWithCamera(bike);
		close(bike, detail);

		ActivityController<HomeInventoryItemActivity> rake = addItem(detail, "Rake", "15");
		// Garage is picked without typing because Bike already added it to the location list.
		moveTo(rake, "Garage", false);
		close(rake, detail);

		ActivityController<HomeInventoryItemActivity> vase = addItem(detail, "Vase", "99");
		vase.get().findViewById(R.id.addPhotoButton).performClick();
		pickFromGallery(vase, picture("vase.png"));
		GridView photos = (GridView) vase.get().findViewById(R.id.gridView);
		// The vase's only photo is opened from the grid. It is deleted in the viewer, and the
		// viewer's result is handed back to the item screen, whose grid is then empty.
		shadowOf(photos).performItemClick(0);
		Intent view = shadowOf(vase.get()).peekNextStartedActivityForResult().intent;
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
		viewer.deleteThis(null);
		answer(vase, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(0, photos.getAdapter().getCount());
		// The vase is deleted, so its 99 is left out of the total.
		vase.get().deleteItem(null);
		close(vase, detail);

		// 20.50 for the lamp plus 300 for the bike plus 15 for the rake gives 335.50.
		assertEquals("335.50", text(detail.get(), R.id.totalValue));
		ExpandableListView groups = (ExpandableListView) detail.get().findViewById(R.id.explist);
		// Group 0 has two children and group 1 has one, so Garage (Bike, Rake) comes before Living
		// Room (Lamp).
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(1));

		// A master built fresh reads the stored inventories, so its row shows the saved name and
		// total.
		HomeInventoryMasterActivity master = Robolectric.setupActivity(HomeInventoryMasterActivity.class);
		ListView inventories = (ListView) master.findViewById(R.id.listview);
		View row = inventories.getAdapter().getView(0, null, inventories);
		assertEquals("Summer House", ((TextView) row.findViewById(R.id.inventoryName)).getText().toString());
		assertEquals("335.50", ((TextView) row.findViewById(R.id.inventoryValue)).getText().toString());
		shadowOf(inventories).performItemClick(0);
		ActivityController<HomeInventoryDetailActivity> reopened = open(master, HomeInventoryDetailActivity.class);
		assertEquals("Summer House", text(reopened.get(), R.id.inventoryName));
		// A renamed inventory keeps its new name after the screen comes back.
		rename(reopened, "Beach House");
		reopened.pause().resume();
		assertEquals("Beach House", text(reopened.get(), R.id.inventoryName));
		reopened.get().findViewById(R.id.reportButton).performClick();
		Intent email = chosen(reopened.get());
		// The space in "Beach House" becomes '+', giving Beach+House_inventory.pdf under PCS on
		// external storage.
		File pdf = new File(Environment.getExternalStorageDirectory(), "PCS/Beach+House_inventory.pdf");
		assertEquals(Uri.fromFile(pdf), email.getParcelableExtra(Intent.EXTRA_STREAM));
		// ISO-8859-1 maps each byte to one char, so the binary image streams in the PDF do not
		// spoil the text search.
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("(Beach House) Tj"));
		assertTrue(text.contains("(Total Value: 335.50) Tj"));
		assertTrue(text.contains("(Garage) Tj") && text.contains("(Living Room) Tj"));
		assertTrue(text.contains("Item Name:Bike"));
		// /Count in the PDF page tree is the page count; this report should have three pages.
		assertTrue(text.contains("/Count 3"));
		// At least one of the kept photos is embedded as an image XObject.
		assertTrue(text.contains("/Subtype /Image"));
	}

	@Test
	public void anItemOpensFromTheDetailAndItsPriceIsRoundedWhenValid() {
		ActivityController<HomeInventoryDetailActivity> detail = newInventory("Flat");
		ActivityController<HomeInventoryItemActivity> item = addItem(detail, "Chair", "12.345");
		// Rounding happens when focus leaves the price field: 12.345 becomes 12.35.
		EditText price = (EditText) item.get().findViewById(R.id.itemPriceEditText);
		// The rounded price keeps the "." that it is read back with, whatever the device's locale.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		price.requestFocus();
		item.get().findViewById(R.id.itemNameEditText).requestFocus();
		// The locale is put back before the assert, so a failing check does not leave German in
		// place for later tests.
		java.util.Locale.setDefault(java.util.Locale.US);
		assertEquals("12.35", price.getText().toString());
		// The decimal keyboard still lets "." through: it is neither rounded nor a price.
		price.setText(".");
		price.requestFocus();
		item.get().findViewById(R.id.itemNameEditText).requestFocus();
		assertEquals(".", price.getText().toString());
		close(item, detail);
		// A price of "." counts as nothing, so the total stays 0.00.
		assertEquals("0.00", text(detail.get(), R.id.totalValue));
		// The same item screen is resumed and given a valid price, and the reopened item later
		// shows 12.35.
		item.resume();
		price.setText("12.35");
		close(item, detail);

		ExpandableListView groups = (ExpandableListView) detail.get().findViewById(R.id.explist);
		// Flat position 0 is the group header, so position 1 is the first item under it, the
		// Chair.
		groups.performItemClick(null, 1, 0);
		HomeInventoryItemActivity reopened = follow(detail.get(), HomeInventoryItemActivity.class);
		assertEquals("Chair", text(reopened, R.id.itemNameEditText));
		assertEquals("12.35", text(reopened, R.id.itemPriceEditText));
	}

	@Test
	public void aLocationWithMoreThanFourItemsGetsASecondPage() throws Exception {
		ActivityController<HomeInventoryDetailActivity> detail = newInventory("Big");
		// All five boxes start in Living Room, the same location.
		for (int i = 0; i < 5; i++) {
			close(addItem(detail, "Box " + i, "1"), detail);
		}
		// Item 11 in the attic with a long description; photos of items 1 and 11 whose numbers
		// read alike side by side, and one whose file is gone, which is left out.
		android.database.sqlite.SQLiteDatabase db = new HomeInventoryDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Plain SQL allows a fixed _id of 11. The description repeats "old " 100 times, giving 400
		// characters. The inventory_id is copied from item 1, so the trunk joins the same
		// inventory.
		db.execSQL("insert into inventoryItem (_id, inventory_id, itemName, itemPurchasePrice, itemPurchaseDate, itemDescription, itemLocation) "
				+ "values (11, (select inventory_id from inventoryItem where _id = 1), 'Trunk', 0, '', ?, 'Attic')", new Object[] { new String(new char[100]).replace("\0", "old ") });
		// The photo ids cross the item ids: photo 11 belongs to item 1 and photo 1 to item 11.
		db.execSQL("insert into itemPhotos (_id, item_id, filename) values (11, 1, ?), (1, 11, ?), (2, 11, '/gone/photo.jpg')",
				new Object[] { picture("box.png").getPath(), picture("trunk.png").getPath() });
		// Pausing and resuming makes the detail screen read the rows written directly above.
		detail.pause().resume();
		detail.get().findViewById(R.id.reportButton).performClick();
		String text = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "PCS/Big_inventory.pdf").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("/Count 4"));
		// The trunk costs 0, so the total is the five boxes at 1.00 each: 5.00.
		assertTrue(text.contains("(Total Value: 5.00) Tj"));
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one counts every
		// occurrence, even one at the very end.
		assertEquals(4, text.split("/Subtype /Image", -1).length - 1);
		assertWellFormed(text);
	}

	@Test
	public void deleteInventoryAsksThenRemovesItWithItsItems() {
		ActivityController<HomeInventoryDetailActivity> detail = newInventory("Old");
		close(addItem(detail, "Sofa", "100"), detail);
		detail.get().findViewById(R.id.deleteInventoryButton).performClick();
		// The first tap is refused, so the screen stays open; the second is accepted and the
		// detail screen finishes.
		choose(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(detail.get().isFinishing());
		detail.get().findViewById(R.id.deleteInventoryButton).performClick();
		choose(AlertDialog.BUTTON_POSITIVE);
		assertTrue(detail.get().isFinishing());
		// The count covers the whole inventoryItem table, so it also shows that the sofa went with
		// its inventory.
		Cursor items = new HomeInventoryDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("select count(*) from inventoryItem", null);
		items.moveToFirst();
		assertEquals(0, items.getInt(0));
	}

	/** The context menu's item id, chosen on a long press of list row position. */
	private static MenuItem onRow(int itemId, int position) {
		// Position serves as both the row position and the row id, and no target view is given.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		// The proxy answers only getItemId and getMenuInfo; every other MenuItem method returns
		// null. Any other method that returns a primitive would therefore throw when
		// onContextItemSelected calls it.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? itemId : method.getName().equals("getMenuInfo") ? info : null);
	}

	@Test
	public void theLocationListDeletesOrKeepsANameOnALongPress() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeInventoryLocationList.class).putExtra("item_id", 1L);
		HomeInventoryLocationList list = Robolectric.buildActivity(HomeInventoryLocationList.class, intent).setup().get();
		((EditText) list.findViewById(R.id.locationEditText)).setText("Attic");
		list.findViewById(com.valrarel.amigosfinancial.R.id.button1).performClick();
		ListView locations = (ListView) list.findViewById(R.id.list);
		// The one stored location plus the typed Attic makes two rows.
		assertEquals(2, locations.getAdapter().getCount());

		// Cancel on row 1 leaves both names; Delete on the same row then removes Attic.
		list.onContextItemSelected(onRow(com.valrarel.amigosfinancial.R.id.locationCancel, 1));
		assertEquals(2, locations.getAdapter().getCount());
		list.onContextItemSelected(onRow(com.valrarel.amigosfinancial.R.id.locationDelete, 1));
		assertEquals(1, locations.getAdapter().getCount());
		// The list is kept for the next visit.
		assertEquals(1, ((ListView) Robolectric.buildActivity(HomeInventoryLocationList.class, intent).setup().get().findViewById(R.id.list)).getAdapter().getCount());
	}
}
