/*
 * Shows the splash screen while it obtains location permission, starts location seeking and
 * fetches which tabs are active, then opens the main tab screen. Once permission is held, two
 * tasks run side by side: a 1.5-second timer and a background download of the active-tabs result.
 * Both end in the same block guarded by mLock. The first to arrive only sets oneTaskDone, and the
 * second opens MainTabActivity with the downloaded result, so the splash lasts at least 1.5
 * seconds and never leaves before a successful download. A failed download never counts as done,
 * so the splash stays up with a no-internet message.
 */
package gr.xo.medical;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	/**
	 * Request code passed to requestPermissions and checked again in onRequestPermissionsResult;
	 * any other code, or a denial, closes the screen.
	 */
	public static final int		REQUEST_LOCATION_PERMISSION	= 1;
	/**
	 * Written by the download thread before it posts SUCCESS, then read by loadMainTabActivity
	 * when it starts the main screen.
	 */
	private ActiveTabsResult	mActiveTabsResult;
	/**
	 * Guards oneTaskDone so the Timer thread and the main-thread handler cannot both read it as
	 * false, or both as true.
	 */
	private Object				mLock						= new Object();
	/**
	 * False until the first of the two tasks (timer or successful download) finishes; the second
	 * one then sees true and moves on. Example: the download succeeds at 0.8 s and sets it; the
	 * timer fires at 1.5 s and opens the main screen.
	 */
	private boolean				oneTaskDone					= false;

	/**
	 * Bound to the thread that created the activity, so the toast and the location call run on the
	 * UI thread; it only receives the outcome of the download.
	 */
	final Handler				handler						= new Handler() {
																@Override
																public void handleMessage(Message msg) {
																	switch (msg.what) {
																		// Failure stops location seeking and leaves the
																		// splash open, because this task never advances
																		// oneTaskDone.
																		case MedicalClient.FAILURE:
																			((GlobalApp) getApplicationContext()).getLocationSeek().stopSeeking();
																			Toast.makeText(SplashActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
																			break;
																		case MedicalClient.SUCCESS:
																			synchronized (mLock) {
																				if (oneTaskDone) {
																					loadMainTabActivity();
																				}
																				else {
																					oneTaskDone = true;
																				}
																			}
																			break;
																	}
																};
															};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Goes on only when the first result is a grant and the code matches; an empty result
		// array, as when the request is interrupted, is treated as a denial and closes the splash.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_LOCATION_PERMISSION) {
			locationPermissionGranted();
		}
		else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Utils.setAppLanguage(getApplicationContext(), false);

		// Check if we have permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The user has denied the permission before, so ask to enable it from the app's settings
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.askLocationGrantFromSettings(this);
			}
			else {
				// Check if we have already request the permission or is the first time to ask
				if (Utils.isFirstTimeAskingPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

					Utils.firstTimeAskingPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, false);
					// Request permission
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSION);
				}
				else {
					// No permission for location
					finish();
				}
			}
		}
		else {
			locationPermissionGranted();
		}
	}

	/**
	 * Reached only once location permission is held; starts location seeking, sends start-up
	 * events, then launches the timer and the download that race to open the main screen.
	 */
	private void locationPermissionGranted() {
		((GlobalApp) getApplicationContext()).getLocationSeek().startSeeking(getApplicationContext(), null);

		// This single call is responsible for tracking the version number of our application.
		try {
			// The version name becomes the launch event's label; if the package lookup fails, that
			// event is simply not sent.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((GlobalApp) getApplicationContext()).trackEvent("startUp", "launch", pInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		((GlobalApp) getApplicationContext()).trackEvent("foo", "foo", "foo");
		((GlobalApp) getApplicationContext()).trackEvent("koo", "koo", "koo");

		// The task runs once, after 1500 ms, on the Timer's own thread, so loadMainTabActivity may
		// be called from that thread when the download finished first.
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (mLock) {
					if (oneTaskDone) {
						loadMainTabActivity();
					}
					else {
						oneTaskDone = true;
					}
				}
			}
		};
		timer.schedule(timerTask, 1500);

		// The network call runs off the main thread; its outcome goes to handler, which decides on
		// the main thread whether this was the second task to finish.
		Thread thread = new Thread() {
			@Override
			public void run() {
				MedicalClient client = new MedicalClient();
				mActiveTabsResult = client.getActiveTabs(getApplicationContext());
				// Only isInternetActive decides the outcome, and the result is read without a null
				// check, so this relies on getActiveTabs returning an object.
				if (!mActiveTabsResult.isInternetActive) {
					handler.sendEmptyMessage(MedicalClient.FAILURE);
				}
				else {
					handler.sendEmptyMessage(MedicalClient.SUCCESS);
				}
			}
		};
		thread.start();
	}

	/**
	 * Passes the result under the "activeTabs" extra, the key the other screens read, and finishes
	 * the splash so Back does not return to it.
	 */
	private void loadMainTabActivity() {
		Intent i = new Intent(SplashActivity.this, MainTabActivity.class);
		i.putExtra("activeTabs", mActiveTabsResult);
		startActivity(i);

		finish();
	}

}
