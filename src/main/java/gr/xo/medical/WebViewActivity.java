/*
 * Shows a titled page in a WebView, loaded either from a URL or from an HTML body string. On first
 * start the title, body, URL and active-tabs result come from the launching intent; after
 * recreation they come from saved state, and onSaveInstanceState writes the same four keys back. A
 * URL takes priority over a body, and with no title, or with neither body nor URL, the activity
 * calls finish. Each resume extends the shared session and restarts the app when that fails.
 */
package gr.xo.medical;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.utils.Utils;

/**
 * Display general webpage content
 * 
 */
public class WebViewActivity extends Activity {
	/**
	 * Falls back to an empty ActiveTabsResult when neither source supplies one, so later code can
	 * pass it on without a null check.
	 */
	private ActiveTabsResult	mActiveTabsResult;
	private String				mTitle	= null;
	private String				mBody	= null;
	private String				mUrl	= null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", mTitle);
		outState.putString("body", mBody);
		outState.putString("url", mUrl);
		outState.putSerializable("activeTabs", mActiveTabsResult);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Saved state takes precedence over the intent, so values restored after recreation win
		// over the original extras.
		if (icicle != null) {
			mTitle = icicle.getString("title");
			mBody = icicle.getString("body");
			mUrl = icicle.getString("url");
			mActiveTabsResult = (ActiveTabsResult) icicle.getSerializable("activeTabs");
		}
		else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mTitle = extras.getString("title");
				mBody = extras.getString("body");
				mUrl = extras.getString("url");
				mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
			}
		}

		if (mTitle == null || (mBody == null && mUrl == null)) {
			finish();
		}

		if (mActiveTabsResult == null) {
			mActiveTabsResult = new ActiveTabsResult();
		}

		setContentView(R.layout.activity_webviev);

		TextView mTitleText = (TextView) findViewById(R.id.title_text);
		mTitleText.setText(mTitle);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setAllowFileAccess(false);
		if (mUrl != null) {
			webview.loadUrl(mUrl);
		}
		else {
			setWebViewContent(webview, mBody);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalApp global = (GlobalApp) getApplicationContext();
		// When extend() returns false, the app is restarted through Utils.restartApp and given the
		// current active-tabs result.
		if (!global.getSession().extend()) {
			Utils.restartApp(this, 0, mActiveTabsResult);
		}
	}

	/**
	 * Update the webView content
	 * 
	 * @param webView
	 * @param bodyContent
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewContent(WebView webView, String bodyContent) {
		// A null or empty body, or the literal text "null", hides the view; the loading below
		// still goes ahead with that body wrapped in the page.
		if (bodyContent == null || bodyContent.length() == 0 || bodyContent.equals("null")) {
			webView.setVisibility(View.GONE);
		}

		webView.setBackgroundColor(Color.TRANSPARENT);
		// Scripts in the supplied body can run, and the cache is bypassed, so each load fetches
		// its resources again.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Do the loading with web format
		String mimeType = "text/html";
		String encoding = "utf-8";
		// Wraps the body in a minimal page whose meta tag declares UTF-8, matching the encoding
		// passed to the loader.
		String htmlText = "<html><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><body>" + bodyContent + "</body></html>";
		webView.loadDataWithBaseURL("file:///", htmlText, mimeType, encoding, "");
	}
}
