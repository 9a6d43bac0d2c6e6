/*
 * Robolectric tests of the list screens against the local test back end, which setUp starts and
 * points medical.backend at. tab opens the main tabs, switches to one tab and polls until its list
 * holds the expected rows. The tests then click rows and follow each started intent by building
 * the next activity from it. The failure cases point the property at a refusing or silent port and
 * restore it in finally. tearDown waits for the app's worker threads, so no late reply reaches the
 * next test.
 */
package gr.xo.medical;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import gr.xo.medical.firstaid.FirstAidCategoriesActivity;
import gr.xo.medical.firstaid.FirstAidListActivity;
import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.model.HealthNews;
import gr.xo.medical.sos.SosPhonesActivity;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First aid, SOS phones and health news: the lists of the back end's info service. */
@RunWith(RobolectricTestRunner.class)
public class BackEndListsTest {
	/**
	 * shadowOf(app) records the activities started through this application, in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Device.backEnd();
	}

	@After
	public void tearDown() {
		Device.settle();
	}

	private ListView tab(String tag, int rows) {
		MainTabActivity main = Device.mainTab();
		main.getTabHost().setCurrentTabByTag(tag);
		ListView list = ((ListActivity) main.getLocalActivityManager().getCurrentActivity()).getListView();
		// Rows arrive from a worker thread, so the count is polled while the main looper runs, for
		// ten seconds at most.
		assertTrue(Device.waitFor(() -> list.getCount() == rows));
		return list;
	}

	@Test
	public void firstAidCategoryShowsItsItemsWithImagesAndAnItemOpensItsPage() {
		ListView categories = tab("firstaid", 3);
		assertEquals("Εγκαύματα", categories.getItemAtPosition(2));
		// Position and id 2 open that category's items in FirstAidListActivity.
		categories.performItemClick(null, 2, 2);

		ListView items = Robolectric.buildActivity(FirstAidListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().getListView();
		ImageView photo = items.getAdapter().getView(1, null, items).findViewById(R.id.photo);
		// The row shows the default drawable until the download posts its bitmap to the main
		// looper.
		assertTrue(Device.waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_firstaid_default));
		items.performItemClick(null, 1, 1);

		Intent page = shadowOf(app).getNextStartedActivity();
		// The page address is built under the back end's base taken from the property.
		assertEquals(System.getProperty("medical.backend") + "/page/firstaid4.html", page.getStringExtra("url"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(page.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aRecycledFirstAidRowKeepsTheImageOfItsNewItem() {
		Intent bleeding = new Intent(app, FirstAidListActivity.class).putExtra("items", new MedicalClient().getFirstAids(app).get("Αιμορραγίες"));
		ListView items = Robolectric.buildActivity(FirstAidListActivity.class, bleeding).create().get().getListView();
		ImageView first = items.getAdapter().getView(0, null, items).findViewById(R.id.photo);
		// Item 0's image is downloaded and cached before its view is reused.
		assertTrue(Device.waitFor(() -> shadowOf(first.getDrawable()).getCreatedFromResId() != R.drawable.ic_firstaid_default));
		// the second item's image is still on its way when its row is reused for the first item
		View row = items.getAdapter().getView(1, null, items);
		// Row 1's view is rebound to item 0, so the cached image shows at once, and item 1's
		// pending download must not replace it later.
		items.getAdapter().getView(0, row, items);
		ImageView photo = row.findViewById(R.id.photo);
		Drawable shown = photo.getDrawable();
		// Waits for the app's threads, then runs what they posted, so a late image for item 1
		// would have landed before the assert.
		Device.settle();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, photo.getDrawable());
	}

	@Test
	public void leavingAListWhileItLoadsClosesItsWaitingDialog() throws Exception {
		// Port 0 picks a free port, and the socket never answers, so requests wait instead of
		// failing.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("medical.backend", "http://127.0.0.1:" + silent.getLocalPort());
			for (Class<? extends Activity> list : Arrays.asList(FirstAidCategoriesActivity.class, SosPhonesActivity.class)) {
				// The whole lifecycle through destroy runs while the request still waits.
				Robolectric.buildActivity(list).setup().pause().stop().destroy();
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
		}
		finally {
			Device.backEnd();
		}
	}

	@Test
	public void firstAidFromAFailingBackEndGivesConnectionFailure() throws Exception {
		// Nothing listens on port 1, so the connection is refused and the request fails quickly.
		System.setProperty("medical.backend", "http://127.0.0.1:1");
		try {
			ListActivity categories = Robolectric.buildActivity(FirstAidCategoriesActivity.class).setup().get();
			String failure = categories.getString(R.string.connection_failure);
			// The toast comes only after the worker's failure is posted back.
			assertTrue(Device.waitFor(() -> ShadowToast.showedToast(failure)));
		}
		finally {
			Device.backEnd();
		}
	}

	@Test
	public void sosTapCallsTheNumberOnlyWithThePhonePermission() {
		ListView phones = tab("sos", 4);
		// Without CALL_PHONE, the tap shows the settings dialog and starts nothing.
		phones.performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.phone_permission_not_granted), shadowOf(dialog).getMessage());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// With the permission granted, the same tap places the call.
		phones.performItemClick(null, 1, 1);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:112", call.getDataString());
	}

	@Test
	public void healthNewsComeWithTheirDateAsShown() {
		// Called straight on the test thread, with no screen involved.
		ArrayList<HealthNews> news = new MedicalClient().getHealthNews(app);
		assertEquals(2, news.size());
		HealthNews first = news.get(0);
		assertEquals("Εμβολιασμοί για τη γρίπη", first.title);
		// The back end's date comes back in dd/MM/yyyy form, and the image path is made absolute
		// under the back end's address.
		assertEquals("15/01/2026", first.date);
		assertEquals(System.getProperty("medical.backend") + "/img/news1.png", first.image);
	}
}
