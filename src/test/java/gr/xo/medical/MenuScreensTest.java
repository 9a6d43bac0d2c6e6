/*
 * Tests the screens behind the options menu. Picking English in the language preference must
 * restart MainTabActivity on the same tab with English labels. Leaving the settings while the tabs
 * load must close the waiting dialog. Each About item must start a page whose title and HTML body
 * reach WebViewActivity, and the contact text must carry its phone and e-mail links. Started
 * activities are read from the application's or activity's shadow queue and then built from those
 * intents, and Device.settle() runs after every test.
 */
package gr.xo.medical;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;
import gr.xo.medical.info.InfoMainActivity;
import gr.xo.medical.info.InfoTextActivity;
import gr.xo.medical.model.ActiveTabsResult;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The options menu's screens: settings and info. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Device.settle();
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is absent.
	 */
	private static CharSequence text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText();
	}

	private static CharSequence firstTabLabel(MainTabActivity main) {
		// The label is the title view inside the indicator of tab 0, not the tab host's own text.
		return ((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(R.id.title)).getText();
	}

	@Test
	public void choosingEnglishSwitchesTheTextsAndRestartsOnTheSameTab() throws Exception {
		Device.backEnd();
		ActiveTabsResult tabs = new ActiveTabsResult();
		// Only the first-aid flag is set, so that tab 2 exists for the test to select.
		tabs.isFirstAidActive = true;
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("activeTabs", tabs)).setup().get();
		assertEquals("Φαρμακεία", firstTabLabel(main));
		main.getTabHost().setCurrentTab(2);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(0));

		// The settings screen is built from the intent the menu item queued on the application, so
		// nothing else may be started in between.
		GeneralPreferencesActivity settings = Robolectric.buildActivity(GeneralPreferencesActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListPreference language = (ListPreference) settings.findPreference("appLanguage");
		assertEquals("Ελληνικά", language.getSummary());
		// Setting the value is what triggers the restart that the next wait observes.
		language.setValue("en");

		Intent[] restart = new Intent[1];
		assertTrue(Device.waitFor(() -> (restart[0] = shadowOf(app).getNextStartedActivity()) != null));
		// The restart's tab result must have isBannerActive set, a flag the test's own
		// ActiveTabsResult never set.
		assertTrue(((ActiveTabsResult) restart[0].getSerializableExtra("activeTabs")).isBannerActive);
		MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class, restart[0]).setup().get();
		assertEquals(2, again.getTabHost().getCurrentTab());
		assertEquals("Pharmacies", firstTabLabel(again));
	}

	@Test
	public void leavingTheSettingsWhileTheTabsLoadClosesTheWaitingDialog() throws Exception {
		// Port 0 binds a free port. The socket never accepts or answers, so a request to it gets
		// no reply while the try block runs. Try-with-resources closes it afterwards.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("medical.backend", "http://127.0.0.1:" + silent.getLocalPort());
			ActivityController<GeneralPreferencesActivity> settings = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup();
			((ListPreference) settings.get().findPreference("appLanguage")).setValue("en");
			settings.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		finally {
			// Runs even when the assertion fails.
			Device.backEnd();
		}
	}

	@Test
	public void aboutShowsEachSectionFromItsHtml() {
		ListActivity about = Robolectric.buildActivity(InfoMainActivity.class).setup().get();
		String[] titles = about.getResources().getStringArray(R.array.about_strings);
		// The expected first headings of the four HTML bodies, in list order.
		String[] headings = { "Ιατρικός Οδηγός", "Βοήθεια", "Όροι χρήσης", "Επικοινωνία" };
		assertEquals(4, about.getListView().getCount());
		Intent page = null;
		for (int i = 0; i < 4; i++) {
			// The null view is accepted; only the position and the id, both i, are passed to the
			// list's click handling.
			about.getListView().performItemClick(null, i, i);
			page = shadowOf(about).getNextStartedActivity();
			assertEquals(titles[i], page.getStringExtra("title"));
			assertTrue(page.getStringExtra("body").startsWith("<h3>" + headings[i]));
		}
		// The loop leaves page set to the last item's intent, index 3, which is why the title is
		// checked against titles[3].
		Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(titles[3], text(web, R.id.title_text));
		// contains rather than equals lets the activity wrap the body in further markup.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains(page.getStringExtra("body")));
	}

	@Test
	public void theContactTextLinksItsPhoneAndEmails() {
		Intent i = new Intent(app, InfoTextActivity.class).putExtra("section", InfoMainActivity.INFO_CONTACT);
		Activity contact = Robolectric.buildActivity(InfoTextActivity.class, i).setup().get();
		assertEquals(contact.getResources().getStringArray(R.array.about_strings)[3], text(contact, R.id.title_text));
		Spanned body = (Spanned) text(contact, R.id.text);
		assertTrue(body.toString().startsWith("Τηλέφωνο: 210 1234567"));
		// The URLSpans must come in this order: the phone number first, then the two e-mail
		// addresses.
		assertArrayEquals(new String[] { "tel:210 1234567", "mailto:customerservice@clinic.example", "mailto:webmaster@clinic.example" },
				Arrays.stream(body.getSpans(0, body.length(), URLSpan.class)).map(URLSpan::getURL).toArray());
	}
}
