/*
 * Starts SplashActivity with a launcher intent and answers the permission prompt with whatever
 * permission the prompt names. It then waits for the splash to start its next activity and builds
 * MainTabActivity from that intent. Once the first tab's list has data rows, it prints the visible
 * tab labels, the title and each visible row, and writes the window as a PNG. Native graphics mode
 * makes the drawing into the Bitmap produce real pixels.
 */
package gr.xo.medical;

import static gr.xo.medical.Device.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The host's part: starts the app as the launcher would and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device.backEnd();
		Device.fix(37.9838, 23.7275);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// The first intent the splash queues is taken to be the permission prompt, and its
		// requested names are read from the extras.
		Intent prompt = shadowOf(splash).getNextStartedActivity(); // the system's permission prompt
		String asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
		// The granted permission is the one the prompt asked for, so the test follows whatever the
		// app requests.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		splash.onRequestPermissionsResult(SplashActivity.REQUEST_LOCATION_PERMISSION,
				new String[] { asked }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent[] next = new Intent[1];
		// When the wait returns false, this throws an AssertionError with a message instead of
		// calling assertTrue.
		if (!Device.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null))
			throw new AssertionError("SplashActivity started nothing");

		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next[0]).setup().get();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) tab.findViewById(R.id.list);
		// getCount includes header views, so a count above the header count means at least one
		// data row has arrived.
		if (!Device.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()))
			throw new AssertionError("no pharmacies shown");
		View root = main.getWindow().getDecorView();

		TabWidget tabs = main.getTabWidget();
		StringBuilder labels = new StringBuilder();
		// Tabs whose indicator is not shown are left out of the printed labels.
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (tabs.getChildTabViewAt(i).isShown())
				labels.append(" [").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText()).append(']');
		System.out.println("Tabs:" + labels);
		System.out.println("Title: " + ((TextView) tab.findViewById(R.id.title_text)).getText());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.subtitle);
			// Rows without a subtitle view, such as a header, and rows not shown are skipped.
			if (name != null && row.isShown())
				System.out.println("Row: " + name.getText() + " | " + text(row, R.id.title) + " | "
						+ text(row, R.id.distance) + " | " + text(row, R.id.duty_text));
		}

		// The size comes from the decor view's layout; a zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and opening it fails if target
		// does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
