/*
 * Checks that the about screen, once created and shown through setupActivity, displays the app
 * name 湘潭交通 and the text 版本 1.0.
 */
package com.syvezo.common;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.syvezo.common.activity.AboutUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

	@Test
	public void showsAppNameAndVersion() {
		AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
		assertEquals("湘潭交通", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
		// The version label is compared as whole text, prefix included, so any change to its
		// format fails this test.
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}
}
