/*
 * Shows one info section as text from a raw resource, chosen by a "section" number taken from
 * saved state or the intent extras. The title comes from about_strings when the number is in
 * range, and otherwise falls back to the generic info string. For the contact section, a phone
 * number and two email addresses found in the text become tappable tel: and mailto: links. A
 * section with no text resource closes the screen at once. The session check on resume matches the
 * one on the list screen.
 */
package gr.xo.medical.info;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import gr.xo.medical.GlobalApp;
import gr.xo.medical.R;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.utils.Utils;

import java.io.InputStream;

public class InfoTextActivity extends Activity {

	/**
	 * -1 means no section: it matches no switch case, so the screen finishes.
	 */
	private int section = -1;
	private ActiveTabsResult mActiveTabsResult;
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("activeTabs", mActiveTabsResult);
		outState.putInt("section", section);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setAppLanguage(this.getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (icicle != null) {
			// Keeps the current value, -1, when the key is absent.
			section = icicle.getInt("section", section);
			mActiveTabsResult = (ActiveTabsResult) icicle.getSerializable("activeTabs");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				section = extras.getInt("section", section);
				mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
			}
		}
		if (mActiveTabsResult == null)
			mActiveTabsResult = new ActiveTabsResult();
		
		setContentView(R.layout.info_text);
		
		String title = getString(R.string.info);
		String[] titles = getResources().getStringArray(R.array.about_strings);
        // The bounds check stops, for example, section 7 from indexing past the array; the generic
        // title is used instead.
        if (section >= 0 && section < titles.length)
            title = getResources().getStringArray(R.array.about_strings)[section];
		((TextView) findViewById(R.id.title_text)).setText(title);

		int textResId = -1;
		switch (section) {
		case InfoMainActivity.INFO_ABOUT:
			textResId = R.raw.info_about;
			break;
		case InfoMainActivity.INFO_CONTACT:
        // Help and contact share the same text resource.
        case InfoMainActivity.INFO_HELP:
			textResId = R.raw.info_contact;
			break;
		case InfoMainActivity.INFO_TERMS:
			textResId = R.raw.info_terms;
			break;
		}
		
		// Finishes before any layout work that would need text.
		if (textResId == -1) {
			finish();
			return;
		}
		
		InputStream is = getResources().openRawResource(textResId);
		String textStr = Utils.convertStreamToString(is);

		// add links to the raw resource text
		SpannableString spanText = new SpannableString(textStr);
		if (section == InfoMainActivity.INFO_CONTACT) {
			// Each link covers a fixed number of characters from the first match: 11 for the
			// number, 30 and 24 for the two addresses. For example, a match at index 40 links
			// characters 40 to 50.
			int start = textStr.indexOf("210");
			int end = start + 11;
			// end is computed before the -1 check but is only used when a match exists.
			if (start != -1)
				spanText.setSpan(new URLSpan("tel:" + textStr.substring(start, end)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = textStr.indexOf("customerservice@");
			end = start + 30;
			if (start != -1)
				spanText.setSpan(new URLSpan("mailto:" + textStr.substring(start, end)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = textStr.indexOf("webmaster@");
			end = start + 24;
			if (start != -1)
				spanText.setSpan(new URLSpan("mailto:" + textStr.substring(start, end)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(spanText);
        // Without LinkMovementMethod the URLSpans would render but not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
    protected void onResume() {
		super.onResume();

		// check if session is expired
		GlobalApp global = (GlobalApp)getApplicationContext();
		if(!global.getSession().extend()) {
			((GlobalApp)getApplicationContext()).trackEvent(
					"pharmacies",
					"search",
					"auto");
			Utils.restartApp(this, 0, mActiveTabsResult);
		}
	}

}
