/*
 * Robolectric tests of the about screen's three ViewPager pages: the licence text, a contact form
 * that sends mail, and a list of apps that opens store pages. setUp builds and idles the activity
 * once per test. page selects a tab and fetches its fragment by the tag FragmentPagerAdapter gives
 * it, so each test reaches its views through page.
 */
package com.pelsafen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private Application app;
	private AboutActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private Fragment page(int position) {
		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(position);
		// Idling lets the pager attach the fragment for the new position before it is looked up by
		// tag.
		ShadowLooper.idleMainLooper();
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
	}

	@Test
	public void showsTheLicence() throws Exception {
		String eula;
		try (InputStream in = app.getAssets().open("EULA")) {
			// The \A delimiter makes next return the whole asset as one token.
			eula = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		TextView license = page(0).getView().findViewById(R.id.about_license);
		// The licence text arrives after the page is shown, so this polls up to 100 times, 20 ms
		// apart, until the view is non-empty.
		for (int i = 0; i < 100 && license.getText().length() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(eula.trim(), license.getText().toString().trim());
	}

	@Test
	public void contactSendsAMailOnlyWithAMessage() {
		Fragment contact = page(1);
		EditText message = contact.getView().findViewById(R.id.mensaje);
		contact.getView().findViewById(R.id.about_help_mail).performClick();
		// An empty message puts an error on the field and starts no activity.
		assertNotNull(message.getError());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		message.setText("Hola");
		contact.getView().findViewById(R.id.about_help_mail).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.about_problem_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hola"));
		// Besides the message, the mail body carries the app's version line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Versión: 1.0 (1)"));
	}

	@Test
	public void anAppOpensItsStorePage() {
		ListView apps = page(2).getView().findViewById(android.R.id.list);
		apps.performItemClick(null, 0, 0);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Clicking the first app opens a view intent on a store details URL.
		assertTrue(store.getDataString().contains("details?id="));
	}
}
