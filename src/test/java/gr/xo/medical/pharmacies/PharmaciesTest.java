/*
 * Tests the pharmacies tab. It covers the near-me list and its closing-time icons at a chosen
 * local time, the search dialog's address and time, map markers and balloons, pull-to-refresh,
 * location off, failure messages and each geocoding outcome. clock() moves the default time zone
 * so that the app sees the wanted local time, and tearDown puts the captured zone back. open()
 * builds MainTabActivity as the splash would and takes its current tab as p, which every helper
 * then reads. Device.searched() follows every action that starts a search or a details load.
 */
package gr.xo.medical.pharmacies;

import static gr.xo.medical.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import gr.xo.medical.DetailsActivity;
import gr.xo.medical.Device;
import gr.xo.medical.MainTabActivity;
import gr.xo.medical.R;
import gr.xo.medical.maps.MedicalItemizedOverlay;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.Pharmacy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PharmaciesTest {
	/**
	 * The fix most tests use.
	 */
	private static final double LAT = 37.9838, LNG = 23.7275;
	/**
	 * JUnit makes a new instance for each test, so this captures the zone before that test's clock
	 * call.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Activity main;
	private PharmaciesActivity p;

	@Before
	public void setUp() throws Exception {
		Device.backEnd();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Sets the device's zone so that it is hour:minute there now (any day). */
	private static void clock(int hour, int minute) {
		// Minutes since UTC midnight are the current millis / 60000 mod 1440, and the offset is
		// the wanted minute minus that, taken mod 1440. For example, at UTC 20:00 (1200),
		// clock(22, 40) gives 160, so GMT+02:40. At UTC 23:00, the same call gives floorMod(-20) =
		// 1420, so GMT+23:40, which keeps the sign positive.
		int off = Math.floorMod(hour * 60 + minute - (int) (System.currentTimeMillis() / 60000 % 1440), 1440);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT+%02d:%02d", off / 60, off % 60)));
	}

	/** Opens the pharmacies tab as SplashActivity opens MainTabActivity. */
	private void open() {
		// An empty ActiveTabsResult is passed in the "activeTabs" extra.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("activeTabs", new ActiveTabsResult());
		main = Robolectric.buildActivity(MainTabActivity.class, i).setup().get();
		// Tab 0 is current on creation, so the current activity is the pharmacies tab.
		p = (PharmaciesActivity) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the pharmacies tab and lets its search end. */
	private void tab() {
		open();
		Device.searched();
	}

	private int rows() {
		// Minus 1 for the pull-to-refresh header.
		return ((ListView) p.findViewById(R.id.list)).getAdapter().getCount() - 1;
	}

	private View row(int i) {
		ListView list = p.findViewById(R.id.list);
		// The view is made straight from the adapter, shifted past the header, so any row is
		// reachable without layout. For example, row(0) is adapter position 1.
		return list.getAdapter().getView(i + 1, null, list);
	}

	private String title() {
		return ((TextView) p.findViewById(R.id.title_text)).getText().toString();
	}

	private static int icon(View row) {
		ImageView v = row.findViewById(R.id.closing_soon_indicator);
		// Returns 0 when the indicator is hidden; otherwise it returns the drawable resource it
		// was loaded from.
		return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
	}

	private static String toast() {
		// Null when no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * Down, move and up share one timestamp, and idling the main looper runs the work they post.
	 * With y equal to toY, the gesture is a tap.
	 */
	private static void drag(View v, float x, float y, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void refresh() {
		ArrayList<View> found = new ArrayList<>();
		// The refresh view is found by its content description, so get(0) throws if none matches.
		p.findViewById(R.id.title_container).findViewsWithText(found, p.getString(R.string.refresh), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		Device.searched();
	}

	/** Opens the search dialog, types the address, picks the time and presses search. */
	private Dialog search(String where, int time) {
		p.findViewById(R.id.search_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.where)).setText(where);
		((Spinner) d.findViewById(R.id.spinner)).setSelection(time);
		// Runs queued main-looper work so that the spinner choice is processed before search is
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		d.findViewById(R.id.btn_search).performClick();
		return d;
	}

	private Pharmacy detailsOpened() {
		Device.searched();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), i.getComponent().getClassName());
		// The details intent must carry the Pharmacy as a Serializable "pharmacy" extra.
		return (Pharmacy) i.getSerializableExtra("pharmacy");
	}

	@Test
	public void nearMeListsOpenPharmaciesNearestFirst() {
		// At 22:40 the first row shows ic_duty, the second-to-last shows ic_alert, and the
		// closing-soon banner is visible.
		clock(22, 40);
		Device.fix(LAT, LNG);
		tab();
		assertEquals(p.getString(R.string.open) + " " + p.getString(R.string.now), title());
		View first = row(0);
		assertEquals("Αθηνάς 50, Αθήνα", text(first, R.id.title));
		assertEquals("Φαρμακείο Αθηνάς", text(first, R.id.subtitle));
		assertEquals("55 μ.", text(first, R.id.distance));
		assertEquals("08:00 - 08:00", text(first, R.id.duty_text));
		assertEquals(R.drawable.ic_duty, icon(first));
		assertEquals("Φαρμακείο Πατησίων", text(row(rows() - 2), R.id.subtitle));
		assertEquals(R.drawable.ic_alert, icon(row(rows() - 2)));
		assertEquals("Φαρμακείο Κολωνακίου", text(row(rows() - 1), R.id.subtitle));
		assertEquals(View.VISIBLE, p.findViewById(R.id.closing_soon_alert).getVisibility());
		ListView list = p.findViewById(R.id.list);
		// Position 1 is the first data row, because position 0 is the header.
		list.performItemClick(null, 1, 1);
		assertEquals("Φαρμακείο Αθηνάς", detailsOpened().name);
	}

	@Test
	public void searchDialogSearchesTheAddressAtTheChosenTime() {
		// At 19:40 the banner is hidden. Time index 5 names its own time in the title instead of
		// "now".
		clock(19, 40);
		Device.fix(LAT, LNG);
		tab();
		assertEquals(View.GONE, p.findViewById(R.id.closing_soon_alert).getVisibility());
		p.findViewById(R.id.search_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_my_location).performClick();
		EditText where = d.findViewById(R.id.where);
		// my location writes the current_location text into the where field instead of an address.
		assertTrue(Device.waitFor(() -> where.getText().toString().equals(p.getString(R.string.current_location))));
		d.dismiss();
		search("Σύνταγμα", 5);
		Device.searched();
		assertEquals(p.getString(R.string.open) + " " + p.getString(R.string.time5), title());
		assertEquals("Φαρμακείο Κολωνακίου", text(row(0), R.id.subtitle));
		assertEquals(View.VISIBLE, p.findViewById(R.id.closing_soon_alert).getVisibility());
	}

	@Test
	public void mapShowsMarkersWhoseBalloonOpensTheDetails() {
		clock(22, 40);
		Device.fix(LAT, LNG);
		tab();
		MapView map = p.findViewById(R.id.mapview);
		p.findViewById(R.id.switch_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isShown());
		assertEquals(rows(), ((MedicalItemizedOverlay) map.getOverlays().get(1)).size());
		// GeoPoint takes microdegrees, so 37977200 is 37.9772. The tap lands 5 px above the
		// projected point.
		Point at = map.getProjection().toPixels(new GeoPoint(37977200, 23741000), new Point());
		drag(map, at.x, at.y - 5, at.y - 5);
		// After the tap, the balloon is the map's first child.
		View balloon = map.getChildAt(0);
		assertEquals("Σκουφά 10, Αθήνα", text(balloon, R.id.balloon_item_title));
		// A tap 20 px inside the balloon's corner opens the marked pharmacy.
		drag(map, balloon.getLeft() + 20, balloon.getTop() + 20, balloon.getTop() + 20);
		assertEquals("Φαρμακείο Κολωνακίου", detailsOpened().name);
	}

	@Test
	public void refreshRepeatsTheLastSearch() {
		// pulling is done by touch, and in touch mode the list shows its header at the top
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Device.fix(LAT, LNG);
		tab();
		// The refresh after moving the fix finds nothing, which shows that refresh follows the
		// current fix.
		Device.fix(38.2466, 21.7346);
		refresh();
		assertEquals(View.VISIBLE, p.findViewById(android.R.id.empty).getVisibility());
		search("Σύνταγμα", 0);
		Device.searched();
		ListView list = p.findViewById(R.id.list);
		// Pulling down 395 px from the top repeats the address search, which finds rows even
		// though the current fix has none. The header label then returns to pull-to-refresh.
		drag(list, 10, 5, 400);
		Device.searched();
		assertTrue(rows() > 0);
		assertEquals(p.getString(R.string.ptr_pull_to_refresh), text(list, R.id.text));
		// the tracking dot and this search's markers: each search replaces the markers of the last
		assertEquals(2, ((MapView) p.findViewById(R.id.mapview)).getOverlays().size());
	}

	@Test
	public void refreshWithLocationOffBeforeAnySearchLooksForAFix() {
		Device.locationOff();
		open();
		// The dialog shown on opening with location off is cancelled before the refresh.
		ShadowDialog.getLatestDialog().cancel();
		refresh();
		assertEquals(p.getString(R.string.gps_not_available), toast());
	}

	@Test
	public void failedSearchesSayWhyAndNoneOpenShowsTheEmptyView() throws Exception {
		// With no fix set, the first search fails with gps_not_available.
		tab();
		assertEquals(p.getString(R.string.gps_not_available), toast());
		// A fix outside the supported cities gives city_not_supported.
		Device.fix(35.0, 25.0);
		refresh();
		assertEquals(p.getString(R.string.city_not_supported), toast());
		// Binding port 0 and closing it leaves a port number that, for the test, has no listener.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("medical.backend", "http://127.0.0.1:" + closed.getLocalPort());
		Device.fix(LAT, LNG);
		refresh();
		assertEquals(p.getString(R.string.connection_failure), toast());
		Device.backEnd();
		// After the reset, a null latest toast shows that this last search showed none.
		ShadowToast.reset();
		Device.fix(38.2466, 21.7346);
		refresh();
		assertEquals(null, toast());
		assertEquals(View.VISIBLE, p.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void searchDialogAnswersEachGeocodingOutcome() {
		Device.fix(LAT, LNG);
		tab();
		// An empty address is refused with location_not_set, and the dialog stays open, so it is
		// dismissed by hand.
		Dialog d = search("", 0);
		assertEquals(p.getString(R.string.location_not_set), toast());
		d.dismiss();
		search("zzz", 0);
		Device.searched();
		assertEquals(p.getString(R.string.address_not_found), toast());
		Dialog s = search("Πλατεία", 0);
		// An address with several matches closes the search dialog and shows a list of 2 places;
		// picking index 1 searches there.
		assertTrue(Device.waitFor(() -> !s.isShowing()));
		ListView places = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		assertEquals(2, places.getCount());
		places.performItemClick(null, 1, 1);
		Device.searched();
		assertEquals("Φαρμακείο Αριστοτέλους", text(row(0), R.id.subtitle));
	}
}
