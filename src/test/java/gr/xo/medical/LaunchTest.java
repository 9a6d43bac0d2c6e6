/*
 * Robolectric tests that drive the launch path and the idle-time restart. The launch helper builds
 * SplashActivity, checks that its first permission request is fine location, and feeds back an
 * answer. A grant leads to a location seek and the start of MainTabActivity; a refusal finishes
 * the splash. The started helper reads the application's single queue of started-activity intents,
 * so successive calls in one test see successive starts. Each test is framed by Device.backEnd()
 * and Device.settle().
 */
package gr.xo.medical;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;
import gr.xo.medical.firstaid.FirstAidCategoriesActivity;
import gr.xo.medical.hospitals.HospitalsActivity;
import gr.xo.medical.info.InfoMainActivity;
import gr.xo.medical.pharmacies.PharmaciesActivity;
import gr.xo.medical.sos.SosPhonesActivity;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The cast assumes the application under test is a GlobalApp, which the tests need for
	 * getLocationSeek and getSession.
	 */
	private final GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Device.backEnd();
	}

	@After
	public void tearDown() {
		Device.settle();
	}

	/**
	 * setup() runs the splash through create, start and resume, so the permission request has
	 * already been made when the assertion reads it. A grant is also recorded on the application's
	 * shadow before the callback, so a later permission check by the app agrees with the answer
	 * given. For PERMISSION_DENIED nothing is granted.
	 */
	private Activity launch(int answer) {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
		if (answer == PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		splash.onRequestPermissionsResult(SplashActivity.REQUEST_LOCATION_PERMISSION, new String[] { ACCESS_FINE_LOCATION }, new int[] { answer });
		return splash;
	}

	/**
	 * Pops intents until it reaches one with an explicit component, skipping implicit ones such as
	 * a permission prompt. Returns null when the queue runs dry. Every intent it reads is
	 * consumed, so a second call cannot see the first call's result.
	 */
	private Intent started() {
		Intent i;
		// The loop condition does all the work, so the body is empty.
		while ((i = shadowOf(app).getNextStartedActivity()) != null && i.getComponent() == null)
			;
		return i;
	}

	@Test
	public void allowedLocationSeeksAndOpensTheTabs() {
		launch(PERMISSION_GRANTED);
		Device.fix(37.9838, 23.7275);
		assertNotNull(app.getLocationSeek().getLocation());
		// A one-element array lets the lambda store the intent it found, since a lambda can only
		// capture effectively final locals.
		Intent[] main = new Intent[1];
		assertTrue(Device.waitFor(() -> (main[0] = started()) != null));
		assertEquals(MainTabActivity.class.getName(), main[0].getComponent().getClassName());
		assertEquals(4, Robolectric.buildActivity(MainTabActivity.class, main[0]).setup().get().getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void refusalClosesTheAppAndAnUnknownHostGivesNoInternet() throws Exception {
		assertTrue(launch(PERMISSION_DENIED).isFinishing());

		// The grant comes first so this second splash gets past the permission step. A .invalid
		// host name can never resolve, which is how the no-internet path is reached.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		System.setProperty("medical.backend", "http://unknown-host.invalid");
		try {
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			String noInternet = splash.getString(R.string.no_internet);
			// oneTaskDone is a private field read by reflection, so renaming it breaks this test
			// without a compile error.
			assertTrue(Device.waitFor(() -> ShadowToast.showedToast(noInternet) && ReflectionHelpers.<Boolean>getField(splash, "oneTaskDone")));
			assertNull(started());
		}
		finally {
			// Runs even when an assertion fails, with the same call setUp makes.
			Device.backEnd();
		}
	}

	@Test
	public void eachTabShowsItsActivityAndTheMenuOpensSettingsAndAbout() {
		MainTabActivity main = Device.mainTab();
		TabHost tabs = main.getTabHost();
		Class<?>[] expected = { PharmaciesActivity.class, HospitalsActivity.class, FirstAidCategoriesActivity.class, SosPhonesActivity.class };
		assertEquals(4, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			Activity child = main.getLocalActivityManager().getCurrentActivity();
			assertEquals(expected[i], child.getClass());
			// Each tab's activity lives in the tab activity's LocalActivityManager, so its parent
			// must be that same MainTabActivity instance.
			assertSame(main, child.getParent());
		}
		// Menu item 0 is expected to open the settings and item 1 the info screen, so the menu's
		// item order matters here.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(0));
		assertEquals(GeneralPreferencesActivity.class.getName(), started().getComponent().getClassName());
		main.onOptionsItemSelected(menu.getItem(1));
		assertEquals(InfoMainActivity.class.getName(), started().getComponent().getClassName());

		// Built with no intent extras, the tab activity shows three tabs instead of four.
		MainTabActivity noFirstAid = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals(3, noFirstAid.getTabHost().getTabWidget().getTabCount());
	}

	private void idle(int minutes) {
		// Back-dates the session's private mTimeStamp; 60000L keeps the product in long
		// arithmetic. For example, idle(31) moves it 1,860,000 ms into the past.
		ReflectionHelpers.setField(app.getSession(), "mTimeStamp", new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	@Test
	public void aScreenResumedAfter30IdleMinutesRestartsOnTheFirstTab() {
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 2)).setup();
		// 29 idle minutes lead to no restart and 31 lead to one, so the cut-off lies in between.
		// The restart returns to tab 0 even though this screen opened on tab 2.
		idle(29);
		main.pause().resume();
		assertNull(started());
		idle(31);
		main.pause().resume();
		Intent restart = started();
		assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());
		// The default of -1 tells a missing extra apart from tab 0.
		assertEquals(0, restart.getIntExtra("tab", -1));
	}
}
