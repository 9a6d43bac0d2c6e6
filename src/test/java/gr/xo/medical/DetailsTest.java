/*
 * Tests of the pharmacy details screen and the screens it opens. setUp starts the back end and
 * location seeking, then gives a GPS fix at the searched point. details gets a pharmacy and its
 * details from MedicalClient on the test thread and builds DetailsActivity with the extras
 * PharmaciesActivity passes. next checks the class of the last started activity and sets it up, so
 * a test can walk from screen to screen. DirectionsTest reuses setUp, details and next.
 */
package gr.xo.medical;

import static gr.xo.medical.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import com.google.android.maps.MapView;
import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.maps.MedicalItemizedOverlay;
import gr.xo.medical.model.Pharmacy;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	@Before
	public void setUp() throws Exception {
		Device.backEnd();
		GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
		// Seeking starts before the fix, since a simulated location reaches only listeners already
		// registered.
		app.getLocationSeek().startSeeking(app, null);
		Device.fix(37.9838, 23.7275);
	}

	/** The details of the nearest pharmacy to a searched point, started as PharmaciesActivity starts them. */
	static Activity details(double latitude, double longitude) {
		GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
		MedicalClient client = new MedicalClient();
		// The first pharmacy the back end returns for the point at the current time.
		Pharmacy p = (Pharmacy) client.getPharmacies(app, latitude, longitude, new Date()).pharmacies.get(0);
		// Its full details go in the pharmacy extra, alongside the active tabs.
		Intent intent = new Intent(app, DetailsActivity.class).putExtra("pharmacy", client.getPharmacyDetails(app, p))
				.putExtra("activeTabs", client.getActiveTabs(app));
		return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
	}

	/** Sets up the activity that from started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Each call consumes the recorded intent, so two calls in a row see two different started
		// activities; with none started, getComponent fails on null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void detailsShowThePharmacyAndStartItsActions() {
		Activity details = details(37.9838, 23.7275);
		View root = details.getWindow().getDecorView();
		assertEquals("Φαρμακείο Αθηνάς", text(root, R.id.pharmacy_name));
		assertEquals("08:00 - 08:00", text(root, R.id.pharmacy_duty));
		assertEquals("Αθηνάς 50, Αθήνα", text(root, R.id.pharmacy_address));
		assertEquals("Διανυκτερεύον φαρμακείο, ανοιχτό όλο το 24ωρο.", text(root, R.id.pharmacy_infoTxt));
		ListView rows = details.findViewById(android.R.id.list);
		// Three rows: clicks at 0, 1 and 2 open the hours, the services text and the photo
		// gallery.
		assertEquals(3, rows.getAdapter().getCount());
		rows.performItemClick(null, 0, 0);
		Activity hours = next(details, WebViewActivity.class);
		assertEquals(details.getString(R.string.working_days_hours), text(hours.getWindow().getDecorView(), R.id.title_text));
		assertTrue(hours.getIntent().getStringExtra("body").contains("08:00 - 08:00"));
		rows.performItemClick(null, 1, 1);
		assertEquals("<p>Μετρήσεις πίεσης και σακχάρου.</p>", next(details, WebViewActivity.class).getIntent().getStringExtra("body"));

		details.findViewById(R.id.pharmacy_phone).performClick();
		// The phone tap only requests CALL_PHONE. Robolectric shows no permission dialog, so the
		// grant and its callback are simulated by hand.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(details.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// This result with the activity's request code is what places the call.
		details.onRequestPermissionsResult(DetailsActivity.REQUEST_PHONE_PERMISSION,
				new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = shadowOf(details).getNextStartedActivity();
		// Action and number are joined in one string, so a mismatch shows both.
		assertEquals(Intent.ACTION_CALL + " tel:2103210001", call.getAction() + " " + call.getDataString());
		details.findViewById(R.id.pharmacy_website).performClick();
		// The stored site gets the http scheme before it is started.
		assertEquals("http://athinas.pharmacy.example", shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.pharmacy_email).performClick();
		assertEquals("mailto:athinas@pharmacy.example", shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.pharmacy_directions).performClick();
		next(details, DirectionsActivity.class);
	}

	@Test
	public void pointInMapShowsTheMarkerAndOpensDirections() {
		Activity details = details(37.9838, 23.7275);
		details.findViewById(R.id.pharmacy_address).performClick();
		Activity map = next(details, PointInMapActivity.class);
		MapView mapView = map.findViewById(R.id.mapview);
		// One marker in the map's first overlay.
		assertEquals(1, ((MedicalItemizedOverlay) mapView.getOverlays().get(0)).size());
		// The balloon is the map's first child and is shown without a tap.
		View balloon = mapView.getChildAt(0);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("Αθηνάς 50, Αθήνα Φαρμακείο Αθηνάς",
				text(balloon, R.id.balloon_item_title) + " " + text(balloon, R.id.balloon_item_snippet));
		((ViewGroup) mapView.getParent()).getChildAt(2).performClick();
		next(map, DirectionsActivity.class);
	}

	@Test
	public void photoGalleryShowsThePhotosAndOneFullSize() {
		Activity details = details(37.9838, 23.7275);
		((ListView) details.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
		Activity gallery = next(details, PhotoGalleryActivity.class);
		// The title uses the plural resource for three photos.
		assertEquals(gallery.getResources().getQuantityString(R.plurals.photos, 3, 3), text(gallery.getWindow().getDecorView(), R.id.title));
		Gallery photos = gallery.findViewById(R.id.gallery);
		View first = photos.getChildAt(0);
		assertEquals("Η είσοδος (1/3)", text(first, R.id.caption) + " " + text(first, R.id.photo_ind));
		// Photos are downloaded off the main thread, so the drawable is polled.
		assertTrue(Device.waitFor(() -> ((ImageView) first.findViewById(R.id.photo)).getDrawable() != null));
		photos.performItemClick(first, 0, 0);
		ImageView full = gallery.findViewById(R.id.mainPhoto);
		// A tap shows the photo full size and hides the gallery; a tap on the full photo reverses
		// both.
		assertTrue(full.getVisibility() == View.VISIBLE && full.getDrawable() != null);
		assertEquals(View.GONE, gallery.findViewById(R.id.gallery_layout).getVisibility());
		full.performClick();
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_layout).getVisibility());
	}
}
