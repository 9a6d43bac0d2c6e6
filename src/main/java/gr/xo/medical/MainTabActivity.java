/*
 * Hosts the main screen as a TabHost with pharmacy, hospital, optional first aid and SOS phone
 * tabs, each started as its own activity. An ActiveTabsResult and a tab index come from saved
 * state or from the launching intent, falling back to an empty result and index 0. The same result
 * object is placed in every tab's intent and in the intents for preferences and info. The stored
 * app language is reapplied on creation, configuration change, focus change and before the options
 * menu opens, and onResume restarts the app on tab 0 when the session can no longer be extended.
 */
package gr.xo.medical;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import gr.xo.medical.firstaid.FirstAidCategoriesActivity;
import gr.xo.medical.hospitals.HospitalsActivity;
import gr.xo.medical.info.InfoMainActivity;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.pharmacies.PharmaciesActivity;
import gr.xo.medical.sos.SosPhonesActivity;
import gr.xo.medical.utils.Utils;

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements OnTabChangeListener {
	
	/**
	 * Decides whether the first aid tab exists and is forwarded to every activity started from
	 * here; it is not null once onCreate has run.
	 */
	private ActiveTabsResult mActiveTabsResult;
	/**
	 * Position of the tab to open at creation, not a tag: with the first aid tab present index 2
	 * is first aid, without it index 2 is SOS.
	 */
	private int mCurrentTab;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {		   
		super.onSaveInstanceState(outState);
	    
		outState.putSerializable("activeTabs", mActiveTabsResult);
		// Saves the tab the user is on now rather than mCurrentTab, so a recreated activity
		// reopens the tab last shown instead of the one it was launched with.
		outState.putInt("tab", getTabHost().getCurrentTab());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The false argument matches every call in this class, while GeneralPreferencesActivity
		// passes true when the user picks a new language.
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);
	}
	
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A saved bundle takes precedence, so after recreation the launch extras are ignored.
		if (savedInstanceState != null) {    
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
			mCurrentTab = savedInstanceState.getInt("tab");
		}
		else {			
			mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
			mCurrentTab = getIntent().getIntExtra("tab", 0);
		}
		
		// Either source can lack the extra; an empty result keeps the isFirstAidActive read and
		// the extras passed to each tab from hitting null.
		if (mActiveTabsResult == null)
			mActiveTabsResult = new ActiveTabsResult();
		
		// Runs before setContentView and the getString calls below, so any locale it sets is in
		// place when the layout and tab labels are resolved.
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);

		setContentView(R.layout.activity_main_tab);
	
		TabWidget tabWidget = getTabHost().getTabWidget();
		tabWidget.setDividerDrawable(R.drawable.tab_divider);
		
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab
		
		getTabHost().setOnTabChangedListener(this);

		// Initialize a TabSpec for each tab and add it to the tabhost
		
		// Pharmacies
		intent = new Intent().setClass(this, PharmaciesActivity.class);
		// Each tab's intent carries the same ActiveTabsResult under the key activeTabs, the key
		// every activity in this document reads it back from.
		intent.putExtra("activeTabs", mActiveTabsResult);
		spec = tabHost.newTabSpec("pharmacies")
				.setIndicator(createIndicatorView(getString(R.string.title_pharmacies), res.getDrawable(R.drawable.ic_tab_pharmacy)))
				.setContent(intent);
		tabHost.addTab(spec);

		// Hospitals
		intent = new Intent().setClass(this, HospitalsActivity.class);
		intent.putExtra("activeTabs", mActiveTabsResult);
		spec = tabHost.newTabSpec("hospitals")
				.setIndicator(createIndicatorView(getString(R.string.title_hospitals), res.getDrawable(R.drawable.ic_tab_hospital)))
				.setContent(intent);
		tabHost.addTab(spec);

		// First aid guide
		if (mActiveTabsResult.isFirstAidActive) {
			// Added only when the result reports first aid as active; skipping it moves the SOS
			// tab from index 3 to index 2.
			intent = new Intent().setClass(this, FirstAidCategoriesActivity.class);
			intent.putExtra("activeTabs", mActiveTabsResult);
			String tabText = getString(R.string.title_first_aid);
			spec = tabHost.newTabSpec("firstaid")
					.setIndicator(createIndicatorView(tabText, res.getDrawable(R.drawable.ic_tab_firstaid))).setContent(intent);
			tabHost.addTab(spec);

		}

		// SOS phones
		intent = new Intent().setClass(this, SosPhonesActivity.class);
		intent.putExtra("activeTabs", mActiveTabsResult);
		spec = tabHost.newTabSpec("sos").setIndicator(createIndicatorView(getString(R.string.title_sos_phones),
				res.getDrawable(R.drawable.ic_tab_sos))).setContent(intent);
		tabHost.addTab(spec);
		
		// Selects the restored or requested tab by position, after all tabs exist.
		tabHost.setCurrentTab(mCurrentTab);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Check for timed out session
		GlobalApp global = (GlobalApp) getApplicationContext();
		if (!global.getSession().extend()) {
			// Restarts on tab 0 with the current result, dropping the tab the user was on.
			Utils.restartApp(this, 0, mActiveTabsResult);
		}
	}

	public void onTabChanged(String tabId) {
		// Matches the tags given to newTabSpec above; the pharmacy and hospital tabs fire no event
		// here.
		if (tabId.equalsIgnoreCase("firstaid")) {
			((GlobalApp) getApplicationContext()).trackEvent("firstAid", "show", "show");
		}
		else if (tabId.equalsIgnoreCase("sos")) {
			((GlobalApp) getApplicationContext()).trackEvent("sosPhones", "show", "show");
		}
	}
	
	private View createIndicatorView(CharSequence mLabel, Drawable mIcon) {
	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // The TabWidget is passed so the inflated root gets layout params for that parent;
	    // attachToRoot is false because the TabHost places the indicator when the tab is added.
	    View tabIndicator = inflater.inflate(R.layout.tab_indicator, 
	                                   (TabWidget) findViewById(android.R.id.tabs), 
	                                   false);
	    
	    TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
	    tv.setText(mLabel);
	    
	    ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
	    iconView.setImageDrawable(mIcon);
	    
	    return tabIndicator;
	}
	
	public ActiveTabsResult getActiveTabs() {
		return mActiveTabsResult;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 1 and 2 are the cases onOptionsItemSelected switches on; changing one means
		// changing its case too.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.about).setIcon(R.drawable.ic_menu_info_details);

		return true;
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so the stored language is applied again to all
		// three contexts first.
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			// Preferences
			case (1) :
				Intent intent = new Intent(this, GeneralPreferencesActivity.class);
				// The preferences screen hands this index back, with the same or a refetched
				// result, when it restarts this activity after a language change.
				intent.putExtra("tab", getTabHost().getCurrentTab());
				intent.putExtra("activeTabs", mActiveTabsResult);
				startActivity(intent);
			break;

			// Info
			case (2) :
				Intent i = new Intent(this, InfoMainActivity.class);
				i.putExtra("activeTabs", mActiveTabsResult);
				startActivity(i);
				break;
		}
		
		// Returns true for every item, including ids this class did not add.
		return true;
	}
}
