/*
 * Static helpers shared by the screens. They apply the stored language, Base64-encode and
 * AES-encrypt text, and decrypt and unzip the back end's bodies. They also format distances and
 * durations, start call, web and e-mail intents, size a list to all its rows, and record per
 * permission whether it was asked before. A reply takes one path: decryptString turns the Base64
 * body into gzip bytes, then inflateGzipString turns those into UTF-8 text. recentlyChanged is
 * process-wide state that only setAppLanguage writes.
 */
package gr.xo.medical.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import gr.xo.medical.MainTabActivity;
import gr.xo.medical.R;
import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.model.ActiveTabsResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Utils {
	/** Key of the back end's request/response cipher. */
	private static final byte[] KEY = "xoMedicalKey2026".getBytes(StandardCharsets.US_ASCII);
	/**
	 * URL-safe alphabet with no line breaks and no trailing '=', so the text can go into a URL
	 * without escaping.
	 */
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/** News dates as shown. */
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

	/**
	 * Written only by setAppLanguage with changed true, and kept until the next such call.
	 */
	private static boolean recentlyChanged = false;

	private Utils() {
	}

	/**
	 * Applies the appLanguage preference (default "el") to the context's resources and the default
	 * Locale. A call with changed true records whether the language really changed.
	 */
	@SuppressWarnings("deprecation")
	public static void setAppLanguage(Context ctx, boolean changed) {
		String lang = getLang(ctx);
		Resources res = ctx.getResources();
		// A copy, so the new locale takes effect only through updateConfiguration below.
		Configuration config = new Configuration(res.getConfiguration());
		// Compares against the locale applied before this call. For example, a stored "en" over a
		// Greek configuration sets the flag true, and a second call with "en" sets it false again.
		if (changed)
			recentlyChanged = !lang.equals(config.locale.getLanguage());
		Locale locale = new Locale(lang);
		// Also the JVM default, so Locale-dependent formatting outside the resources follows the
		// chosen language.
		Locale.setDefault(locale);
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static boolean isRecentlyChanged() {
		return recentlyChanged;
	}

	public static String getLang(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("appLanguage", "el");
	}

	public static String attributeForURL(String s) {
		// Encoding only, with no cipher: "ab" becomes "YWI", since the padding is dropped.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
	}

	/** URL-safe Base64 of the encrypted text, or "" on failure. */
	public static String encryptString(String plain) {
		try {
			// The UTF-8 bytes are encrypted, then encoded with the same flags as attributeForURL.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)), BASE64_FLAGS);
		}
		catch (Exception e) {
			// Any exception, a null plain included, gives "". Even an empty input encrypts to one
			// padded block, so "" can only mean failure.
			return "";
		}
	}

	/** The body is URL-safe Base64 text of the encrypted gzip data; returns that gzip data or null. */
	public static byte[] decryptString(byte[] body) {
		try {
			// Read as ASCII and trimmed first, so a trailing newline in the body does not break
			// decoding.
			byte[] data = Base64.decode(new String(body, StandardCharsets.US_ASCII).trim(), Base64.URL_SAFE);
			return cipher(Cipher.DECRYPT_MODE).doFinal(data);
		}
		catch (Exception e) {
			// Bad Base64, a wrong block length or bad padding all end here, so callers check for
			// null before inflateGzipString.
			return null;
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		// A new Cipher on each call, so the two directions share no cipher state.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}

	public static String inflateGzipString(byte[] gz) {
		try {
			// Reads the whole gzip stream as UTF-8; data that is not valid gzip gives null.
			return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(gz))), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			return null;
		}
	}

	public static String convertStreamToString(InputStream is) {
		try {
			return new String(readAll(is), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			// A read error gives "", unlike inflateGzipString's null.
			return "";
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1)
			out.write(buffer, 0, read);
		// Closes the stream it was given once the end is reached.
		is.close();
		return out.toByteArray();
	}

	/** The format of the "when" argument and of the back end's news dates. */
	public static SimpleDateFormat getDateParser() {
		// A new instance on each call, unlike the shared dateFormatter.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
	}

	/** For example 850 gives "850 m" and 1234 gives "1.2 km". */
	public static String getProperDistance(Context ctx, int metres) {
		// Whole metres below 1000; from 1000 on, kilometres with one decimal and a dot in any
		// language. For example, 999 gives 999 with the meters string, and 1000 gives 1.0 with the
		// km string.
		if (metres < 1000)
			return metres + " " + ctx.getString(R.string.meters);
		return String.format(Locale.US, "%.1f", metres / 1000.0) + " " + ctx.getString(R.string.km);
	}

	/** Seconds as rounded minutes, for example 3900 gives "1 h 5 min". */
	public static String getProperDuration(Context ctx, int seconds) {
		// Adding 30 rounds to the nearest minute: 89 s gives 1 min and 90 s gives 2.
		int minutes = (seconds + 30) / 60;
		String text = (minutes % 60) + " " + ctx.getString(R.string.minutes_short);
		// Hours appear only from 60 minutes on: 3569 s gives 59 min, but 3570 s gives 1 h 0 min.
		if (minutes >= 60)
			text = (minutes / 60) + " " + ctx.getString(R.string.hours_short) + " " + text;
		return text;
	}

	public static String getDirectionsTitle(Context ctx, int duration, int distance) {
		return getProperDuration(ctx, duration) + ", " + getProperDistance(ctx, distance);
	}

	public static GeoPoint getPoint(double lat, double lng) {
		// Degrees times a million, cast to int, so any fraction of a microdegree is dropped toward
		// zero.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	public static void restartApp(Activity activity, int tab, ActiveTabsResult activeTabs) {
		Intent i = new Intent(activity.getApplicationContext(), MainTabActivity.class);
		// If a MainTabActivity is already in the task, the activities above it are closed, and
		// without SINGLE_TOP it is also recreated with these extras.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("tab", tab);
		i.putExtra("activeTabs", activeTabs);
		activity.startActivity(i);
	}

	/** type 1 calls the number, 3 opens the web address, 4 writes to the e-mail address. */
	public static void handleContact(Activity activity, int type, String value) {
		Intent intent;
		switch (type) {
		case 1:
			// ACTION_CALL places the call at once, so the screens get CALL_PHONE first, as the SOS
			// and details tests show.
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + value));
			break;
		case 3:
			if (Uri.parse(value).getScheme() == null)
				value = "http://" + value;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
			break;
		case 4:
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
			break;
		// Every other type, 2 included, starts nothing.
		default:
			return;
		}
		try {
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.no_activity_to_handle, Toast.LENGTH_SHORT).show();
		}
	}

	/** Stand-in for the ad banner service: hidden when off, a page from the back end when on. */
	public static void initBanner(Activity activity, WebView banner, boolean active) {
		if (!active) {
			banner.setVisibility(View.GONE);
			return;
		}
		banner.setVisibility(View.VISIBLE);
		banner.loadUrl(MedicalClient.baseUrl(MedicalClient.backEndUrl) + "/banner.aspx");
	}

	/** Sets the list's height to all its rows and dividers, so it shows whole inside a ScrollView. */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;

		// AT_MOST the list's current width, so rows wrap as they would on screen; before layout
		// that width is 0.
		int widthSpec = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row for each item, with no recycling, since each row is only measured.
			View row = adapter.getView(i, null, listView);
			row.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Dividers lie only between rows: three rows of 40 px with a 1 px divider give 122.
			totalHeight += row.getMeasuredHeight() + (i > 0 ? listView.getDividerHeight() : 0);
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}

	public static void askPhoneGrantFromSettings(Activity activity) {
		askGrantFromSettings(activity, R.string.phone_permission_not_granted);
	}

	public static void askLocationGrantFromSettings(Activity activity) {
		askGrantFromSettings(activity, R.string.location_permission_not_granted);
	}

	/** A dialog whose grant button opens the app's page in the system settings. */
	private static void askGrantFromSettings(final Activity activity, int messageResId) {
		new AlertDialog.Builder(activity)
				.setMessage(messageResId)
				.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's page in the system settings, where the user can grant
						// the permission by hand.
						activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + activity.getPackageName())));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	public static boolean isFirstTimeAskingPermission(Context ctx, String permission) {
		// A permission never recorded counts as a first ask, because the default is true; the key
		// is the permission name itself.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(permission, true);
	}

	public static void firstTimeAskingPermission(Context ctx, String permission, boolean isFirstTime) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(permission, isFirstTime).apply();
	}
}
