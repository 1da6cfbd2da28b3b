/*
 * Checks the home screen under Robolectric. It starts with the agency name, the "Pro" version and
 * white text taken from the bundled customization. Each of its eight buttons, in layout order,
 * starts its own screen.
 */
package com.valrarel.agencyapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void startsThemedFromTheBundledCustomization() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Sample Insurance Agency", home.getSharedPreferences("UserInfo", 0).getString("Name", ""));
		assertEquals("Pro", home.version);
		// 0xFFFFFFFF is opaque white as an ARGB int, which Java reads as -1.
		assertEquals(0xFFFFFFFF, home.textColor);
	}

	@Test
	public void eachHomeButtonStartsItsScreen() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		// The order of this array must match the order of the buttons inside linearLayout1,
		// because the child at index i is clicked and compared with screens[i].
		Class<?>[] screens = { ContactActivity.class, ServicesActivity.class, AccidentHistoryActivity.class,
				HomeInventoryMasterActivity.class, VehicleListActivity.class, ImageViewerActivity.class,
				PrivacyActivity.class, AccountSettingsActivity.class };
		ViewGroup buttons = (ViewGroup) home.findViewById(R.id.linearLayout1);
		assertEquals(screens.length, buttons.getChildCount());
		for (int i = 0; i < screens.length; i++) {
			((Button) buttons.getChildAt(i)).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked only
			// against the screen that click started.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
