/*
 * Tests of DirectionsActivity against the test back end, opened from pharmacy details through
 * DetailsTest's setUp and helpers. title clicks a transport or option button and waits until the
 * title text changes, then returns it. toast clicks and waits for one more toast. Expected titles
 * come from Utils.getDirectionsTitle and getProperDuration, so they follow the language strings.
 * The failure cases point the property at a refusing or silent port and restore it in finally.
 */
package gr.xo.medical;

import static gr.xo.medical.DetailsTest.details;
import static gr.xo.medical.DetailsTest.next;
import static gr.xo.medical.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.utils.Utils;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {
	@Before
	public void setUp() throws Exception {
		// The same back end, location seeking and GPS fix as DetailsTest.
		new DetailsTest().setUp();
	}

	/** Directions to the nearest pharmacy to a searched point, opened from its details. */
	private static Activity directions(double latitude, double longitude) {
		Activity details = details(latitude, longitude);
		details.findViewById(R.id.pharmacy_directions).performClick();
		return next(details, DirectionsActivity.class);
	}

	/** Clicks the view and waits for the title to change. */
	private static String title(Activity a, int clicked) {
		String before = text(a.getWindow().getDecorView(), R.id.title_text);
		// A zero click only waits for the first title after loading.
		if (clicked != 0)
			a.findViewById(clicked).performClick();
		// A change is required, so a click that leaves the same title times out after ten seconds
		// and fails.
		assertTrue(Device.waitFor(() -> !before.equals(text(a.getWindow().getDecorView(), R.id.title_text))));
		return text(a.getWindow().getDecorView(), R.id.title_text);
	}

	/** Clicks the view and waits for a toast. */
	private static String toast(Activity a, int clicked) {
		// The count is taken before the click, so an earlier toast with the same text cannot
		// satisfy the wait.
		int shown = ShadowToast.shownToastCount();
		a.findViewById(clicked).performClick();
		assertTrue(Device.waitFor(() -> ShadowToast.shownToastCount() > shown));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void directionsGiveCarWalkingAndPublicTransportRoutes() {
		Activity directions = directions(37.9838, 23.7275);
		// Pharmacy 101 is 55 m away: a 72 m route, 9 s by car, 51 s on foot.
		assertEquals(Utils.getDirectionsTitle(directions, 9, 72), title(directions, 0));
		// Switches to the list of route steps.
		directions.findViewById(R.id.switch_btn).performClick();
		ListView list = directions.findViewById(R.id.list);
		assertTrue(Device.waitFor(() -> list.getChildCount() == 4));
		int[] icons = { R.drawable.directions_action0, R.drawable.directions_action14 };
		for (int i = 0; i < 2; i++)
			assertEquals(icons[i], shadowOf(((ImageView) list.getChildAt(3 * i).findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
		assertEquals(Utils.getDirectionsTitle(directions, 51, 72), title(directions, R.id.transit_type_foot));

		// Three public-transport routes of 766, 812 and 875 s; the second boards at Πανεπιστήμιο.
		assertEquals(Utils.getProperDuration(directions, 766), title(directions, R.id.transit_type_mmm));
		// Shown because there are three public-transport routes.
		assertEquals(View.VISIBLE, directions.findViewById(R.id.option3).getVisibility());
		assertEquals(Utils.getProperDuration(directions, 812), title(directions, R.id.option2));
		assertEquals("Επιβιβαστείτε στο μετρό στη στάση Πανεπιστήμιο", text(list.getChildAt(1), R.id.title));
		// The chosen option's button is disabled and the other options stay enabled.
		assertTrue(!directions.findViewById(R.id.option2).isEnabled() && directions.findViewById(R.id.option1).isEnabled());
		// by car and back: the first route is chosen again and the second can be chosen
		title(directions, R.id.transit_type_car);
		title(directions, R.id.transit_type_mmm);
		assertTrue(directions.findViewById(R.id.option2).isEnabled() && !directions.findViewById(R.id.option1).isEnabled());
	}

	@Test
	public void noRouteAndNoConnectionGiveTheirToasts() throws Exception {
		// Pharmacy 201 in Thessaloniki: no walking route and no public transport from Athens.
		Activity directions = directions(40.64, 22.94);
		// Waits for the car route's title before the failing modes are tried.
		title(directions, 0);
		assertEquals(directions.getString(R.string.no_routes), toast(directions, R.id.transit_type_foot));
		assertEquals(directions.getString(R.string.no_routes), toast(directions, R.id.transit_type_mmm));
		// Port 1 refuses connections, so each request fails with the connection toast.
		System.setProperty("medical.backend", "http://127.0.0.1:1");
		try {
			assertEquals(directions.getString(R.string.connection_failure), toast(directions, R.id.transit_type_car));
			assertEquals(directions.getString(R.string.connection_failure), toast(directions, R.id.transit_type_mmm));
		}
		finally {
			Device.backEnd();
		}
	}

	@Test
	public void leavingWhileTheRouteLoadsClosesTheWaitingDialog() throws Exception {
		Activity details = details(37.9838, 23.7275);
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("medical.backend", "http://127.0.0.1:" + silent.getLocalPort());
			details.findViewById(R.id.pharmacy_directions).performClick();
			// The activity is destroyed while its request waits on the silent port.
			Robolectric.buildActivity(DirectionsActivity.class, shadowOf(details).getNextStartedActivity()).setup().pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		finally {
			Device.backEnd();
			// Waits for the request thread left waiting on the silent socket, so it ends before
			// the next test.
			Device.settle();
		}
	}

	@Test
	public void anEncryptedReplyWithStatusFalseGivesNull() {
		// Transit 2 is not a car or walking route: the back end answers status false.
		assertNull(new MedicalClient().getMapDirections(RuntimeEnvironment.getApplication(), 37.9838, 23.7275, "a", 37.9835, 23.728, "b", 2));
	}
}
