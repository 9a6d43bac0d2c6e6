/*
 * Shows the details of one medical place (a pharmacy, hospital or clinic) taken from saved state
 * or from the launching intent, and finishes at once if none is found. onCreate picks a layout by
 * subtype, fills each contact row and hides the rows whose value is empty, then hides the bottom
 * separator of the last shown row. Pharmacies also get an inner list adapter with optional rows
 * for hours, extra info and photos, whose clicks open other screens. The click handlers log an
 * analytics event, then open the map or directions screens or hand a value to Utils.handleContact.
 * Calling needs the CALL_PHONE permission, so the number is kept in a field for the permission
 * callback. onResume extends the app session and restarts the app if it has expired.
 */
package gr.xo.medical;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.Clinic;
import gr.xo.medical.model.Hospital;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.model.Pharmacy;
import gr.xo.medical.utils.Utils;

import java.util.ArrayList;

public class DetailsActivity extends ListActivity {

	/**
	 * Passed to requestPermissions in onPhoneClick and matched again in
	 * onRequestPermissionsResult, so both sites must use this constant.
	 */
	public static final int REQUEST_PHONE_PERMISSION = 1;

	/**
	 * The place being shown. onCreate finishes the activity when it stays null, so every later
	 * callback can read it without a null check.
	 */
	private MedicalInfo mMedicalInfo;
	/**
	 * Forwarded to the screens this one opens and used for the banner; onCreate replaces null with
	 * a default instance.
	 */
	private ActiveTabsResult mActiveTabsResult;
	private WebView mBanner;
	/**
	 * Set on each phone click so that onRequestPermissionsResult, which runs later, still knows
	 * which number to dial.
	 */
	private String phone;
	/**
	 * Limits the scroll-to-top in onWindowFocusChanged to the first time the window gains focus.
	 */
	private boolean firstTime = true;

	// ====================================================================================
	// ====================================================================================
	// FUNCTIONS
	// ====================================================================================
	// ====================================================================================

	// Keep the shown item so it can be restored
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the intent extras read in onCreate; the "pharmacy" key holds any
		// MedicalInfo subtype, not only pharmacies.
		outState.putSerializable("activeTabs", mActiveTabsResult);
		outState.putSerializable("pharmacy", mMedicalInfo);
	}

	// Reapply the app language after a configuration change
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The language is set on both the application context and this activity, since each
		// resolves its own resources.
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the intent, so a recreated activity shows the item it had before,
		// even if the extras differ.
		if (savedInstanceState != null) {
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState
					.getSerializable("activeTabs");

			mMedicalInfo = (MedicalInfo) savedInstanceState
					.getSerializable("pharmacy");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mActiveTabsResult = (ActiveTabsResult) getIntent()
						.getSerializableExtra("activeTabs");
				mMedicalInfo = (MedicalInfo) extras
						.getSerializable("pharmacy");
			}
		}

		// With no item nothing can be drawn, so the activity finishes and returns before any
		// layout is set.
		if (mMedicalInfo == null) {
			finish();
			return;
		}

		// The default keeps the isBannerActive read and the extras passed to other screens free of
		// null.
		if (mActiveTabsResult == null)
			mActiveTabsResult = new ActiveTabsResult();

		// Hospitals and clinics use their own layout. Both layouts must contain every view id
		// looked up below, or the casts and calls fail.
		if ((mMedicalInfo instanceof Hospital) || (mMedicalInfo instanceof Clinic))
			setContentView(R.layout.activity_details_hospital);
		else
			setContentView(R.layout.activity_details);

		if (mMedicalInfo instanceof Pharmacy)
			((TextView) findViewById(R.id.title_text))
					.setText(getString(R.string.stoixeia_pharmacy));
		else
			((TextView) findViewById(R.id.title_text))
					.setText(getString(R.string.stoixeia_hospital));

		// A null or empty name hides the row instead of leaving a blank line.
		if (mMedicalInfo.name == null || mMedicalInfo.name.equalsIgnoreCase(""))
			((TextView) findViewById(R.id.pharmacy_name)).setVisibility(View.GONE);
		else
			((TextView) findViewById(R.id.pharmacy_name)).setText(mMedicalInfo.name);

		// If this is not a pharmacy on duty, the duty label keeps the visibility it has in the
		// layout.
		if ((mMedicalInfo instanceof Pharmacy) && ((Pharmacy) mMedicalInfo).onDuty) {
			((TextView) findViewById(R.id.pharmacy_duty))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.pharmacy_duty))
					.setText(((Pharmacy) mMedicalInfo).onDutyTxt);
		}
		// Clinics share the hospital header style, but only a Clinic can show a duty label here; a
		// Hospital's duty data goes into the info text further down.
		if ((mMedicalInfo instanceof Hospital) || (mMedicalInfo instanceof Clinic)) {
			((LinearLayout) findViewById(R.id.title_container))
					.setBackgroundResource(R.drawable.title_hospital_background_gradient);

			if ((mMedicalInfo instanceof Clinic) && ((Clinic) mMedicalInfo).onDuty) {
				((TextView) findViewById(R.id.pharmacy_duty))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.pharmacy_duty))
						.setText(((Clinic) mMedicalInfo).onDutyTxt);
			}
		}

		// The address separator is never made the last one, because the directions row below is
		// always visible.
		if (mMedicalInfo.address == null
				|| mMedicalInfo.address.equalsIgnoreCase("")) {
			((TextView) findViewById(R.id.pharmacy_address)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.pharmacy_address)).setText(mMedicalInfo.address);
			((ImageView) findViewById(R.id.pharmacy_address_bottom))
					.setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.pharmacy_directions)).setText(R.string.directions);
		((ImageView) findViewById(R.id.pharmacy_directions_bottom))
				.setVisibility(View.VISIBLE);
		// Last visible separator, hidden at the end unless the info text follows it
		int lastVisibleDots = R.id.pharmacy_directions_bottom;

		if (mMedicalInfo.phone == null
				|| mMedicalInfo.phone.equalsIgnoreCase("")) {
			((TextView) findViewById(R.id.pharmacy_phone)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.pharmacy_phone)).setText(mMedicalInfo.phone);
			((ImageView) findViewById(R.id.pharmacy_phone_bottom))
					.setVisibility(View.VISIBLE);
			// Each shown row moves the marker, so after the checks it names the separator of the
			// last visible row. Example: phone and email set, url empty; the marker ends at the
			// email separator, and that one is hidden.
			lastVisibleDots = R.id.pharmacy_phone_bottom;
		}

		if (mMedicalInfo.url == null
				|| mMedicalInfo.url.equalsIgnoreCase("")) {
			((TextView) findViewById(R.id.pharmacy_website)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.pharmacy_website)).setText(mMedicalInfo.url);
			((ImageView) findViewById(R.id.pharmacy_website_bottom))
					.setVisibility(View.VISIBLE);
			lastVisibleDots = R.id.pharmacy_website_bottom;
		}

		if (mMedicalInfo.email == null
				|| mMedicalInfo.email.equalsIgnoreCase("")) {
			((TextView) findViewById(R.id.pharmacy_email)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.pharmacy_email)).setText(mMedicalInfo.email);
			((ImageView) findViewById(R.id.pharmacy_email_bottom))
					.setVisibility(View.VISIBLE);
			lastVisibleDots = R.id.pharmacy_email_bottom;
		}
		// For hospitals, the clinics on duty are appended to the info text.
		if (mMedicalInfo instanceof Hospital) {
			Hospital h = (Hospital) mMedicalInfo;

			String duties = h.getClinicsDutyDescription();

			// The block is hidden only when both the info text and the clinic duties are empty.
			// Example: infoTxt "A" and duties "B" give "A\n" + clinics_on_duty + ":\n\nB". With an
			// empty infoTxt the leading newline is dropped; with no duties only infoTxt shows.
			if ((mMedicalInfo.infoTxt == null || mMedicalInfo.infoTxt
					.equalsIgnoreCase(""))
					&& (duties == null || duties.equalsIgnoreCase("")))
				((TextView) findViewById(R.id.pharmacy_infoTxt)).setVisibility(View.GONE);
			else {
				((TextView) findViewById(R.id.pharmacy_infoTxt))
						.setText((mMedicalInfo.infoTxt != null ? mMedicalInfo.infoTxt : "")
								+ ((duties == null || duties.equalsIgnoreCase("")) ? ""
										: ((mMedicalInfo.infoTxt != null && mMedicalInfo.infoTxt.length() > 0) ? "\n"
										: "") + getString(R.string.clinics_on_duty)
								+ ":\n\n" + duties));
				((TextView) findViewById(R.id.pharmacy_infoTxt)).setTextSize(14f);
				// View.NO_ID means the info text follows the last separator, so every separator
				// stays visible.
				lastVisibleDots = View.NO_ID;
			}
		} else {
			if (mMedicalInfo.infoTxt == null
					|| mMedicalInfo.infoTxt.equalsIgnoreCase(""))
				((TextView) findViewById(R.id.pharmacy_infoTxt)).setVisibility(View.GONE);
			else {
				((TextView) findViewById(R.id.pharmacy_infoTxt))
						.setText(mMedicalInfo.infoTxt);
				lastVisibleDots = View.NO_ID;
			}
		}
		// Clear last dots
		if (lastVisibleDots != View.NO_ID)
			((ImageView) findViewById(lastVisibleDots)).setVisibility(View.GONE);

		// Only pharmacies get an adapter. For other places getListAdapter stays null and
		// onWindowFocusChanged hides the list.
		if (mMedicalInfo instanceof Pharmacy) {
			DetailsAdapter adapter = new DetailsAdapter(DetailsActivity.this, (Pharmacy) mMedicalInfo);
			setListAdapter(adapter);
		}

		mBanner = (WebView) findViewById(R.id.banner);
		Utils.initBanner(this, mBanner, mActiveTabsResult.isBannerActive);
	}

	@Override
	protected void onResume() {
		super.onResume();

		GlobalApp app = ((GlobalApp) getApplicationContext());

		// If extend reports the session is no longer valid, the app is restarted and
		// mActiveTabsResult is passed along.
		boolean valid = app.getSession().extend();
		if (!valid)
			Utils.restartApp(this, 0, mActiveTabsResult);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstTime) {
			((ScrollView) findViewById(R.id.scroll_profile)).scrollTo(0, 0);
			firstTime = false;
		}

		// The list sits inside a ScrollView, so its height is recomputed from its rows on each
		// focus change. It is hidden when there is no adapter or no rows.
		Utils.setListViewHeightBasedOnChildren(getListView());
		if (getListAdapter() == null || getListAdapter().isEmpty())
			getListView().setVisibility(View.GONE);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since one permission is requested. The call uses the
		// number saved by onPhoneClick, and no analytics event is logged on this path.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == REQUEST_PHONE_PERMISSION) {
				Utils.handleContact(this, 1, phone);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The cast relies on DetailsAdapter being the only adapter set. Such an adapter exists
		// only for pharmacies, which is what the Pharmacy casts below rely on.
		DetailsAdapter adapter = ((DetailsAdapter) l.getAdapter());
		Object obj = adapter.getItem(position);

		if (obj instanceof TextIconResourcesPair) {
			TextIconResourcesPair pair = (TextIconResourcesPair) obj;
			// Hours and extra info both open the same web view screen; only the title and body
			// extras differ.
			if (pair.type == DetailsAdapter.TYPE_WORKING_HOURS || pair.type == DetailsAdapter.TYPE_EXTRA_INFO) {
				Intent intent = new Intent(DetailsActivity.this, WebViewActivity.class);

				// The else branch handles TYPE_EXTRA_INFO.
				if (pair.type == DetailsAdapter.TYPE_WORKING_HOURS) {

					// Analytics event
					if (mMedicalInfo instanceof Pharmacy)
						((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "openHours");
					else
						((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "openHours");

					intent.putExtra("title", getString(R.string.working_days_hours));
					intent.putExtra("body", ((Pharmacy) mMedicalInfo).openHours);
				} else {
					// Analytics event
					if (mMedicalInfo instanceof Pharmacy)
						((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "extraInfo");
					else
						((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "extraInfo");

					intent.putExtra("title", getString(R.string.more_info));
					intent.putExtra("body", ((Pharmacy) mMedicalInfo).extraInfo);
				}
				startActivity(intent);
			} else if (pair.type == DetailsAdapter.TYPE_PHOTOS) {
				// Analytics event
				if (mMedicalInfo instanceof Pharmacy)
					((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "photoGallery");
				else
					((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "photoGallery");

				// The gallery gets the photo list and the active tabs, so it can keep the same
				// banner and tab state.
				Intent intent = new Intent(DetailsActivity.this, PhotoGalleryActivity.class);
				intent.putExtra("photos", ((Pharmacy) mMedicalInfo).photos);
				intent.putExtra("activeTabs", mActiveTabsResult);
				startActivity(intent);
			}
		}
	}

	/**
	 * The map screen receives the item plus the current location and address, read from the app's
	 * location tracker at click time.
	 */
	public void onAddressClick(View v) {
		// Analytics event
		if (mMedicalInfo instanceof Pharmacy)
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "map");
		else
			((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "map");

		Intent intent;
		intent = new Intent(DetailsActivity.this, PointInMapActivity.class);
		intent.putExtra("medicalInfo", mMedicalInfo);
		intent.putExtra("activeTabs", mActiveTabsResult);
		intent.putExtra("curLocation", ((GlobalApp) getApplicationContext()).getLocationSeek().getLocation());
		intent.putExtra("curAddress", ((GlobalApp) getApplicationContext()).getLocationSeek().getLocationAddress());
		startActivity(intent);
	}

	/**
	 * Same extras as the map screen, sent to the directions screen.
	 */
	public void onDirectionsClick(View v) {
		// Analytics event
		if (mMedicalInfo instanceof Pharmacy)
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "directions");
		else
			((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "directions");

		Intent intent;
		intent = new Intent(DetailsActivity.this, DirectionsActivity.class);
		intent.putExtra("medicalInfo", mMedicalInfo);
		intent.putExtra("activeTabs", mActiveTabsResult);
		intent.putExtra("curLocation", ((GlobalApp) getApplicationContext()).getLocationSeek().getLocation());
		intent.putExtra("curAddress", ((GlobalApp) getApplicationContext()).getLocationSeek().getLocationAddress());
		startActivity(intent);
	}

	public void onPhoneClick(View v) {
		phone = mMedicalInfo.phone;
		// When permission is granted, the event is logged and the number dialed at once. When a
		// rationale is due, the user is sent to settings. On the first request the flag is cleared
		// and the system dialog is shown. Otherwise the click does nothing.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.CALL_PHONE)) {
				Utils.askPhoneGrantFromSettings(this);
			} else if (Utils.isFirstTimeAskingPermission(this, android.Manifest.permission.CALL_PHONE)) {
				Utils.firstTimeAskingPermission(this, android.Manifest.permission.CALL_PHONE, false);
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_PHONE_PERMISSION);

			}
		} else {
			// Analytics event
			if (mMedicalInfo instanceof Pharmacy)
				((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "phone");
			else
				((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "phone");

			Utils.handleContact(this, 1, phone);
		}
	}

	public void onWebsiteClick(View v) {
		// Analytics event
		if (mMedicalInfo instanceof Pharmacy)
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "url");
		else
			((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "url");

		// The website opens through the same Utils.handleContact helper as phone and email, with
		// its own type argument.
		Utils.handleContact(this, 3, mMedicalInfo.url);
	}

	public void onEmailClick(View v) {
		// Analytics event
		if (mMedicalInfo instanceof Pharmacy)
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies", "profile", "email");
		else
			((GlobalApp) getApplicationContext()).trackEvent("hospitals", "profile", "email");

		Utils.handleContact(this, 4, mMedicalInfo.email);
	}

	// ====================================================================================
	// ====================================================================================
	// CLASSES
	// ====================================================================================
	// ====================================================================================

	public class DetailsAdapter extends BaseAdapter {

		/**
		 * Row kinds compared in onListItemClick. A row's position is not its type, because absent
		 * rows are skipped.
		 */
		public static final int TYPE_WORKING_HOURS = 0;
		public static final int TYPE_EXTRA_INFO = 1;
		public static final int TYPE_PHOTOS = 2;

		private Pharmacy mPharmacy;
		private LayoutInflater mInflater = null;
		private ArrayList<TextIconResourcesPair> items = new ArrayList<TextIconResourcesPair>();

		/**
		 * Rows are added in a fixed order (hours, extra info, photos) and only for non-empty data,
		 * so the list holds zero to three rows.
		 */
		public DetailsAdapter(Activity activity, Pharmacy pharmacy) {
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mPharmacy = pharmacy;

			if (mPharmacy.openHours != null && mPharmacy.openHours.length() > 0)
				items.add(new TextIconResourcesPair(TYPE_WORKING_HOURS, R.string.working_days_hours, R.drawable.ic_openhours));
			if (mPharmacy.extraInfo != null && mPharmacy.extraInfo.length() > 0)
				items.add(new TextIconResourcesPair(TYPE_EXTRA_INFO, R.string.more_info, R.drawable.ic_extrainfo));
			if (mPharmacy.photos != null && mPharmacy.photos.size() > 0)
				items.add(new TextIconResourcesPair(TYPE_PHOTOS, R.string.photos, R.drawable.ic_photos));
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since rows never change after the constructor.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;

			// A recycled row already carries its holder in its tag. A new row is inflated and set
			// up once, and its holder is stored for reuse.
			if (vi != null)
				holder = (ViewHolder) vi.getTag();
			else {
				holder = new ViewHolder();
				vi = mInflater.inflate(R.layout.image_text_row, null);

				vi.setBackgroundResource(android.R.color.transparent);

				holder.icon = (ImageView) vi.findViewById(R.id.photo);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				holder.title = (TextView) vi.findViewById(R.id.title);

				vi.setTag(holder);
			}

			// Binding runs for both new and recycled rows, so a reused view always shows the
			// current item's icon and text.
			TextIconResourcesPair pair = (TextIconResourcesPair) getItem(position);

			holder.icon.setImageResource(pair.iconRes);
			holder.title.setText(pair.textRes);

			return vi;
		}
	}

	/**
	 * Holds resource ids rather than strings. getView resolves them, so the text follows the
	 * current language.
	 */
	public class TextIconResourcesPair {
		public int type;
		public int textRes;
		public int iconRes;

		public TextIconResourcesPair(int type, int textRes, int iconRes) {
			this.type = type;
			this.textRes = textRes;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Static so rows can cache it without a reference to the activity. It holds the two child
	 * views looked up once per inflated row.
	 */
	public static class ViewHolder {
		public ImageView icon;
		public TextView title;
	}

}
