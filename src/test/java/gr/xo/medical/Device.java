package gr.xo.medical;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import backend.BackEnd;
import gr.xo.medical.io.MedicalClient;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests need from the device: the back-end stand-in, a location fix, time to pass. */
public final class Device {
	private static BackEnd backEnd;

	private Device() {
	}

	/** Starts the back-end stand-in once and points the app at it. */
	public static void backEnd() throws Exception {
		if (backEnd == null)
			backEnd = BackEnd.start();
		System.setProperty("medical.backend", backEnd.url());
	}

	/** Gives the GPS a fix, as the device would, a second after the last (listeners ask for 400 ms apart). */
	public static void fix(double latitude, double longitude) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Application app = RuntimeEnvironment.getApplication();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the device's location services (GPS and network) off. */
	public static void locationOff() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/** MainTabActivity as SplashActivity opens it, with the back end's active tabs. */
	public static MainTabActivity mainTab() {
		Intent i = new Intent().putExtra("activeTabs", new MedicalClient().getActiveTabs(RuntimeEnvironment.getApplication()));
		return Robolectric.buildActivity(MainTabActivity.class, i).setup().get();
	}

	/** Waits for the app's worker threads to end, so that no late message of theirs reaches the next test. */
	public static void settle() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("gr.xo.medical.")));
	}

	/** Waits for the search's progress dialog (the latest dialog) to close. */
	public static void searched() {
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** The text of view id inside v. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
