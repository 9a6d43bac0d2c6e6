/*
 * Tests the hospitals tab. It covers the on-duty list near a fix, the clinic search dialog, the
 * details screen opened from rows and from map balloons, the empty view, the location-off refresh
 * and a failed details load. tab() opens MainTabActivity on tab 1 and stores the hospitals
 * activity and its list in fields that every other helper reads, so each test calls tab() or
 * open() first. open() sets the fix before the tab exists and calls Device.searched() after, and
 * searchClinic and the refresh path do the same after starting a search.
 */
package gr.xo.medical.hospitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.maps.MapView;
import gr.xo.medical.DetailsActivity;
import gr.xo.medical.Device;
import gr.xo.medical.MainTabActivity;
import gr.xo.medical.R;
import gr.xo.medical.maps.MedicalItemizedOverlay;
import gr.xo.medical.model.ClinicInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HospitalsTest {
	/**
	 * Null until tab() runs.
	 */
	private HospitalsActivity hospitals;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Device.backEnd();
		// Granted before any tab opens, so the hospitals tab starts with the permission already
		// held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Opens the hospitals tab. */
	private void tab() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.getTabHost().setCurrentTab(1);
		// Looked up by the tab tag "hospitals" rather than as the current activity.
		hospitals = (HospitalsActivity) main.getLocalActivityManager().getActivity("hospitals");
		list = hospitals.findViewById(R.id.list);
	}

	/** Opens the hospitals tab at the fix and waits for its first search. */
	private void open(double lat, double lng) {
		// The fix must exist before the tab is created so that its first search has a location.
		Device.fix(lat, lng);
		tab();
		Device.searched();
	}

	/** Searches at the user's location for the clinic at that spinner position. */
	private void searchClinic(int position) {
		hospitals.findViewById(R.id.search_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner_clinic)).setSelection(position);
		dialog.findViewById(R.id.btn_my_location).performClick();
		// Pressing my location fills the where field later, so search is pressed only once the
		// field has text.
		assertTrue(Device.waitFor(() -> text(dialog.findViewById(R.id.where)).length() > 0));
		dialog.findViewById(R.id.btn_search).performClick();
		Device.searched();
	}

	/** The list row at position (0 is the pull-to-refresh header), laid out as on screen. */
	private View row(int position) {
		// The list creates its child views only during layout, so it is measured and laid out at
		// an exact 480x800 first. Only rows that fit in that height can be reached through
		// getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private Activity clickRow(int position) {
		list.performItemClick(row(position), position, position);
		return startedDetails();
	}

	private Activity startedDetails() {
		// peek waits without consuming the intent; the following get then pops it for the
		// DetailsActivity.
		assertTrue(Device.waitFor(() -> shadowOf(hospitals).peekNextStartedActivity() != null));
		return Robolectric.buildActivity(DetailsActivity.class, shadowOf(hospitals).getNextStartedActivity()).setup().get();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void hospitalsOnDutyNearTheFixListTheirClinics() {
		open(37.9838, 23.7275);
		// The count includes the pull-to-refresh header, so 4 entries mean 3 hospitals.
		assertEquals(3, list.getAdapter().getCount() - 1);
		View first = row(1);
		assertEquals("Νοσοκομείο Αγίου Παύλου", text(first.findViewById(R.id.title)));
		assertEquals("Αχαρνών 80, Αθήνα", text(first.findViewById(R.id.subtitle)));
		assertEquals("1.5 χλμ.", text(first.findViewById(R.id.distance)));
		assertTrue(text(first.findViewById(R.id.duty_text)).contains("Ορθοπαιδική"));
		// A hospital's duty text lists its on-duty clinics, so the second row's text starts with a
		// clinic name.
		assertTrue(text(row(2).findViewById(R.id.duty_text)).startsWith("Παθολογική"));
		assertEquals("Εφημερεύουν τώρα", text(hospitals.findViewById(R.id.title_text)));
		assertEquals("Όλες οι κλινικές σε εφημερία", text(hospitals.findViewById(R.id.hospital_header)));
	}

	@Test
	public void aChosenClinicListsTheHospitalsWhereItIsOnDuty() {
		open(37.9838, 23.7275);
		hospitals.findViewById(R.id.search_btn).performClick();
		Spinner clinics = ShadowDialog.getLatestDialog().findViewById(R.id.spinner_clinic);
		// The spinner holds ClinicInfo objects, 7 in all counting the all-clinics entry at 0.
		assertEquals(7, clinics.getAdapter().getCount());
		assertEquals("Οφθαλμολογική", ((ClinicInfo) clinics.getItemAtPosition(6)).name);
		// The dialog is dismissed because searchClinic opens a new one.
		ShadowDialog.getLatestDialog().dismiss();
		searchClinic(1);
		assertEquals("Κλινικές σε εφημερία: Παθολογική", text(hospitals.findViewById(R.id.hospital_header)));
		assertEquals(1, list.getAdapter().getCount() - 1);
		View row = row(1);
		assertEquals("Γενικό Νοσοκομείο Κέντρου", text(row.findViewById(R.id.title)));
		assertEquals("08:00 - 08:00", text(row.findViewById(R.id.duty_text)));
		ImageView icon = row.findViewById(R.id.closing_soon_indicator);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// getCreatedFromResId shows which drawable resource the indicator was loaded from.
		assertEquals(R.drawable.ic_duty2, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void hospitalAndClinicRowsOpenTheHospitalDetails() {
		open(37.9838, 23.7275);
		// Row 2 is the hospital with a non-empty info text; its details put that text before the
		// list of clinics on duty.
		Activity details = clickRow(2);
		assertEquals("Στοιχεία νοσοκομείου", text(details.findViewById(R.id.title_text)));
		assertEquals("2107200001", text(details.findViewById(R.id.pharmacy_phone)));
		assertEquals("http://kentro.hospital.example", text(details.findViewById(R.id.pharmacy_website)));
		assertEquals("info@kentro.hospital.example", text(details.findViewById(R.id.pharmacy_email)));
		assertTrue(text(details.findViewById(R.id.pharmacy_infoTxt)).startsWith(
				"Τμήμα επειγόντων περιστατικών στο ισόγειο.\nΚλινικές σε εφημερία:\n\nΠαθολογική\n\t08:00 - 08:00"));

		searchClinic(1);
		// After a clinic search, row 1 is a clinic row, and it still opens the details of its
		// hospital.
		details = clickRow(1);
		assertEquals("Γενικό Νοσοκομείο Κέντρου", text(details.findViewById(R.id.pharmacy_name)));
		assertEquals("08:00 - 08:00", text(details.findViewById(R.id.pharmacy_duty)));
		assertEquals("2107200001", text(details.findViewById(R.id.pharmacy_phone)));
	}

	@Test
	public void backToAllClinicsTheSpinnerKeepsTheChoiceAndRowsDropTheClinicIcon() {
		open(37.9838, 23.7275);
		searchClinic(1);
		hospitals.findViewById(R.id.search_btn).performClick();
		// Reopening the dialog keeps the last chosen clinic.
		assertEquals(1, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_clinic)).getSelectedItemPosition());
		ShadowDialog.getLatestDialog().dismiss();
		searchClinic(0);
		assertEquals("Όλες οι κλινικές σε εφημερία", text(hospitals.findViewById(R.id.hospital_header)));
		// All three hospitals are back, and none shows the clinic indicator.
		for (int i = 1; i <= 3; i++)
			assertTrue(row(i).findViewById(R.id.closing_soon_indicator).getVisibility() != View.VISIBLE);
	}

	@Test
	public void emptyInfoLeavesOnlyTheClinicsAndEachBalloonOpensItsOwnHospital() {
		open(37.9838, 23.7275);
		Activity details = clickRow(1);
		// With empty info, the text starts directly with the clinics heading, and the missing
		// website and e-mail views are GONE.
		assertTrue(text(details.findViewById(R.id.pharmacy_infoTxt)).startsWith("Κλινικές σε εφημερία:\n\n"));
		assertEquals(View.GONE, details.findViewById(R.id.pharmacy_website).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.pharmacy_email).getVisibility());

		hospitals.findViewById(R.id.switch_btn).performClick();
		MapView map = hospitals.findViewById(R.id.mapview);
		((MedicalItemizedOverlay) map.getOverlays().get(1)).selectItem(1);
		View balloon = map.findViewById(R.id.balloon_main_layout);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same instant and point make a tap on the balloon.
		balloon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("Γενικό Νοσοκομείο Κέντρου", text(startedDetails().findViewById(R.id.pharmacy_name)));
	}

	@Test
	public void refreshWithLocationOffBeforeAnySearchLooksForAFix() {
		Device.locationOff();
		tab();
		ShadowDialog.getLatestDialog().cancel();
		((ViewGroup) hospitals.findViewById(R.id.title_container)).getChildAt(2).performClick();
		Device.searched();
		assertEquals(hospitals.getString(R.string.gps_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noHospitalOnDutyShowsTheEmptyView() {
		// No hospital is on duty near this fix, so only the header is left in the adapter.
		open(38.2466, 21.7346);
		assertEquals(0, list.getAdapter().getCount() - 1);
		View empty = hospitals.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("Δεν υπάρχουν δεδομένα", text(empty));
	}

	@Test
	public void detailsThatFailToLoadToastAndOpenNothing() {
		open(37.9838, 23.7275);
		// Set after the list has loaded, so only the details request goes to this address. setUp
		// in the next test calls Device.backEnd() again.
		System.setProperty("medical.backend", "http://127.0.0.1:1");
		list.performItemClick(row(1), 1, 1);
		String failure = hospitals.getString(R.string.connection_failure);
		assertTrue(Device.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
		// A failed load must start no activity at all.
		assertNull(shadowOf(hospitals).getNextStartedActivity());
	}
}
