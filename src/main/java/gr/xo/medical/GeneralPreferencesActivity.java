package gr.xo.medical;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.Window;

import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.utils.Utils;

@SuppressWarnings("deprecation")
public class GeneralPreferencesActivity extends PreferenceActivity 
	implements OnSharedPreferenceChangeListener {
	
	private ListPreference mListPreferenceLanguage;
	private ProgressDialog progressDialog;
	private ActiveTabsResult mActiveTabsResult;
	private int mCurrentTab;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {		   
	    super.onSaveInstanceState(outState);
	    
	    outState.putInt("tab", mCurrentTab);
	    outState.putSerializable("activeTabs", mActiveTabsResult);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Saved state wins over the launching intent. Either source may lack the tabs result,
	    // which the null check below covers.
	    if (savedInstanceState != null) {
	    	mCurrentTab = savedInstanceState.getInt("tab");
	    	mActiveTabsResult = (ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
	    }
	    else {
	    	mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
	    	mCurrentTab = getIntent().getIntExtra("tab", 0);
	    }    
	    
	    if (mActiveTabsResult == null)
	    	mActiveTabsResult = new ActiveTabsResult();
		
		addPreferencesFromResource(R.xml.general_preferences);

		mListPreferenceLanguage = (ListPreference) getPreferenceScreen()
				.findPreference("appLanguage");
		mListPreferenceLanguage.setDefaultValue("el");
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onResume()
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		String valueIn = getPreferenceScreen().getSharedPreferences()
				.getString("appLanguage", "el");

		String arrayValues[] = getResources().getStringArray(
				R.array.entryvalues_preference_languages);
		String arrayEntries[] = getResources().getStringArray(
				R.array.entries_preference_languages);

		String valueOut = getEntriesForEntryValue(valueIn, arrayValues,
				arrayEntries);

		mListPreferenceLanguage.setSummary(valueOut);
		mListPreferenceLanguage.setValue(valueIn);

		// Registered here and unregistered in onPause, so changes are handled only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Check for timed out session
		GlobalApp global = (GlobalApp) getApplicationContext();
		if (!global.getSession().extend()) {
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "search", "auto");
			// An expired session restarts the app on tab 0, not on mCurrentTab.
			Utils.restartApp(this, 0, mActiveTabsResult);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onPause()
	 */
	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the tabs may still be loading: their handler then finds the dialog already closed
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * Shows the chosen entry as the summary of any ListPreference. A language change also fetches
	 * the active tabs again on a worker thread and reports back through activeTabsHandler.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		@SuppressWarnings("deprecation")
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());

			if (key.equalsIgnoreCase("appLanguage")) {
				Utils.setAppLanguage(getApplicationContext(), true);

				progressDialog = ProgressDialog.show(this, null,
						getString(R.string.waiting));

				Window window = progressDialog.getWindow();
				window.setGravity(Gravity.BOTTOM);

				Thread t = new Thread() {
					public void run() {
						MedicalClient client = new MedicalClient();

						// Runs off the main thread. The field is replaced here and read later by
						// activeTabsHandler on the main thread when it restarts the app.
						mActiveTabsResult = client.getActiveTabs(getApplicationContext());
						
						// A what of FAILURE means no internet and SUCCESS means the fetch succeeded.
						// Both values must match the cases in activeTabsHandler.
						if (!mActiveTabsResult.isInternetActive)
							activeTabsHandler.sendEmptyMessage(MedicalClient.FAILURE);
						else
							activeTabsHandler.sendEmptyMessage(MedicalClient.SUCCESS);
					}
				};
				t.start();
			}
		}
	}
	
	/**
	 * Created while the activity is constructed, so it handles messages on the main thread, where
	 * the dialog and startActivity can be used.
	 */
	final Handler activeTabsHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();

			switch (msg.what) {
				case MedicalClient.SUCCESS:
					// When a change has occurred
					if (Utils.isRecentlyChanged()) {
						// Restarts only when Utils.isRecentlyChanged() is true. Otherwise the
						// dialog is just dismissed.
						restartApp();
					}
				break;
				case MedicalClient.FAILURE:
					// When no internet is present
					mActiveTabsResult = new ActiveTabsResult();
					restartApp();
				break;
			}
		}
	};
	
	private void restartApp() {
		Intent i = new Intent(getApplicationContext(), MainTabActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// First set the tab
		i.putExtra("tab", mCurrentTab);
		// Then set the active tabs
		i.putExtra("activeTabs", mActiveTabsResult);
		startActivity(i);
	}

	/**
	 * Returns the entry at the same index as the matching value. For example, values {"a","b"}
	 * with entries {"A","B"} and "b" give "B". With "c", i runs to 2, past the entries, so "" is
	 * returned; null also gives "".
	 */
	public String getEntriesForEntryValue(String valueIn,
			String arrayValues[], String arrayEntries[]) {
		String valueOut = "";

		if (valueIn == null)
			return valueOut;

		int i = 0;
		while (i < arrayValues.length && !arrayValues[i].equals(valueIn))
			i++;

		if (i < arrayEntries.length)
			valueOut = arrayEntries[i];

		return valueOut;
	}
}
