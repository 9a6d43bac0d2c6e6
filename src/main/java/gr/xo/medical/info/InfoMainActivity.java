/*
 * Lists the info topics from the about_strings array. Tapping one reads the matching raw HTML
 * resource and opens WebViewActivity with that body and the topic's title. The ActiveTabsResult
 * comes from saved state or the launching intent and is saved again on recreation. It is passed to
 * the next screen, or to the app restart when the session cannot be extended on resume.
 */
package gr.xo.medical.info;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gr.xo.medical.GlobalApp;
import gr.xo.medical.R;
import gr.xo.medical.WebViewActivity;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.utils.Utils;

import java.io.InputStream;

public class InfoMainActivity extends ListActivity {

	/**
	 * These are list positions: they must follow the order of about_strings, since onListItemClick
	 * maps one position to both the HTML resource and the title.
	 */
	public static final int INFO_ABOUT 	 = 0;
	public static final int INFO_HELP 	 = 1;
	public static final int INFO_TERMS   = 2;
	public static final int INFO_CONTACT = 3;
	
	private ActiveTabsResult mActiveTabsResult;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("activeTabs", mActiveTabsResult);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The language is reapplied to both the application and the activity context, so strings
		// loaded by either follow the app's chosen language after the change.
		Utils.setAppLanguage(this.getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
		else
			mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
		// Falls back to an empty result so that saving, the next screen and restartApp never
		// receive null.
		if (mActiveTabsResult == null)
			mActiveTabsResult = new ActiveTabsResult();
		
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.info));
		String[] items = getResources().getStringArray(R.array.about_strings);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_row_about, R.id.text1, items));
	}

	@Override
    protected void onResume() {
		super.onResume();

		// check if session is expired
		GlobalApp global = (GlobalApp)getApplicationContext();
		// When extend() reports false, an analytics event is sent and the app restarts, carrying
		// the current tabs along.
		if(!global.getSession().extend()) {
			((GlobalApp)getApplicationContext()).trackEvent(
					"pharmacies",
					"search",
					"auto");
			Utils.restartApp(this, 0, mActiveTabsResult);
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int bodyResId = 0;
		switch (position) {
		case INFO_ABOUT:
			bodyResId = R.raw.html_info_about;
			break;
		case INFO_HELP:
			bodyResId = R.raw.html_help;
			break;
		case INFO_TERMS:
			bodyResId = R.raw.html_info_terms;
			break;
		case INFO_CONTACT:
			bodyResId = R.raw.html_info_contact;
			break;
		}
		// The whole HTML body is read into a string because it travels to WebViewActivity as an
		// intent extra.
		InputStream is = getResources().openRawResource(bodyResId);
		String body = Utils.convertStreamToString(is);
		// The title comes from the same array at the same position, so the tapped label and the
		// page title match.
		String title = getResources().getStringArray(R.array.about_strings)[position];
		
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("body", body);
		i.putExtra("title", title);
		i.putExtra("activeTabs", mActiveTabsResult);
		this.startActivity(i);
	}

}
