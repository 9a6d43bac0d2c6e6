/*
 * Creates one location seeker, one session and one image queue when the process's Application
 * object is built. Every screen that reaches them through the application gets the same instances,
 * so image downloads share one cache and all screens read one session. trackEvent only writes each
 * event to the log.
 */
package gr.xo.medical;

// trackEvent is a stand-in for the analytics service: it only logs the event.

import android.app.Application;
import android.util.Log;

import gr.xo.medical.utils.BestAvailableLocation;
import gr.xo.medical.utils.LoadImagesQueue;
import gr.xo.medical.utils.Session;

public class GlobalApp extends Application {
	/**
	 * Built at field initialisation, before onCreate, and final, so the getters never return null
	 * and never swap the instance.
	 */
	private final BestAvailableLocation mLocationSeek = new BestAvailableLocation();
	private final Session mSession = new Session();
	private final LoadImagesQueue mImagesQueue = new LoadImagesQueue();

	public BestAvailableLocation getLocationSeek() {
		return mLocationSeek;
	}

	public Session getSession() {
		return mSession;
	}

	public LoadImagesQueue getImagesQueue() {
		return mImagesQueue;
	}

	/**
	 * For example ("news", "open", "7") logs news/open/7 under the tag trackEvent; a null part
	 * prints as null.
	 */
	public void trackEvent(String category, String action, String label) {
		Log.i("trackEvent", category + "/" + action + "/" + label);
	}
}
