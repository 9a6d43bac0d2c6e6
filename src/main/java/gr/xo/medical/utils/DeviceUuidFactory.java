package gr.xo.medical.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class DeviceUuidFactory {
	private static final String PREF_DEVICE_ID = "device_id";
	private final UUID mUuid;

	/**
	 * The first call on an install picks a random UUID and keeps it in the preferences.
	 */
	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString(PREF_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_DEVICE_ID, id).commit();
		}
		mUuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return mUuid;
	}
}
