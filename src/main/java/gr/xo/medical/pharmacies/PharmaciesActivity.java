/*
 * Shows pharmacies open near a location, either in a pull-to-refresh list or on a map, and lets
 * the user change the place and the opening time in a search dialog. A search is made by
 * loadPharmacies, which runs on a worker thread, stores the response in mPharmaciesResult and
 * posts a MedicalClient code to searchHandler. On success, searchHandler calls
 * updatePharmaciesResult, which refills the list adapter, rebuilds the marker overlay and calls
 * zoomToFit. Tapping a row or marker calls selectPharmacy, which loads the details on another
 * thread and has selectItemHandler open DetailsActivity. The worker threads and the main thread
 * share searchLocation, mPharmaciesResult and mSelectedPharmacy, and the handler messages are what
 * order their reads and writes.
 */
package gr.xo.medical.pharmacies;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import gr.xo.medical.DetailsActivity;
import gr.xo.medical.GlobalApp;
import gr.xo.medical.MainTabActivity;
import gr.xo.medical.R;
import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.io.MedicalClient.GeocodingResult;
import gr.xo.medical.io.MedicalClient.PharmaciesResults;
import gr.xo.medical.maps.MapTrackingDot;
import gr.xo.medical.maps.MedicalItemizedOverlay;
import gr.xo.medical.maps.MedicalItemizedOverlay.OnMapItemClickedListener;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.model.Pharmacy;
import gr.xo.medical.model.Search;
import gr.xo.medical.model.SimpleLocation;
import gr.xo.medical.utils.PullToRefreshListView;
import gr.xo.medical.utils.PullToRefreshListView.OnRefreshListener;
import gr.xo.medical.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A MapActivity, so it can host the MapView. The list and the map are two children of one
 * ViewSwitcher, and isListVisible tracks which of them is shown.
 */
public class PharmaciesActivity extends MapActivity {
	private MapView mapView;
	private PharmacyListAdapter mAdapter;
	private ListView mListView;
	private ProgressDialog progressDialog, searchProgressDialog;
	private MapTrackingDot myLocationOverlay;
	private Pharmacy mSelectedPharmacy;
	private boolean isListVisible;
	/**
	 * Lets the first onResume skip the location-services check, because onCreate has just done it.
	 */
	private boolean isFirstTime = true;
	// search window vars
	private int[] time = new int[] { R.string.now, R.string.time1,
			R.string.time2, R.string.time3, R.string.time4, R.string.time5,
			R.string.time6, };
	/**
	 * Spinner position from 0 to 6. It picks both the label from time for the title and the minute
	 * offset that loadPharmacies adds to the search time.
	 */
	private int timeIndex = 0;
	/**
	 * True while the "where" field holds the current-location address. Search then uses a fresh
	 * location fix instead of geocoding the text, and any edit to the field clears the flag.
	 */
	private boolean myLocBtnClicked;
	/**
	 * Point for the next search. It is set by the dialog, by the refresh path or by the GPS
	 * polling thread, and is cleared after a successful result, so a later manual search geocodes
	 * the typed text again.
	 */
	private SimpleLocation searchLocation;
	private String mSearchTimeTitle = "";
	private TextView mEmptyView;
	private WebView mBanner;
	/**
	 * Last search made, read by onRefreshClick to repeat it and by onSearchClick to prefill the
	 * address field.
	 */
	private Search searchHistory = new Search();
	/**
	 * Set when a refresh came from the pull gesture, so that the list's refresh indicator is
	 * closed when results arrive.
	 */
	private boolean pullDownRefresh = false;
	private PharmaciesResults mPharmaciesResult;
	/**
	 * onResume refits the map to the results unless this flag was cleared by a return from the
	 * details screen.
	 */
	private boolean needsZoom = true;
	/**
	 * Index of the marker tapped last. zoomToFit centres the map on it, and each new result resets
	 * it to 0.
	 */
	private int mTappedMapItem = 0;

	/**
	 * Runs on the main thread and receives the search workers' results. FAILURE means a network
	 * or geocoding failure, GPS_NOT_AVAILABLE means no location fix, and SUCCESS means
	 * mPharmaciesResult is ready. The loading dialog is dismissed whatever the outcome.
	 */
	final Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// a pull-to-refresh ends whatever the outcome, so the list can be pulled again
			if (pullDownRefresh) {
				((PullToRefreshListView) mListView).onRefreshComplete();
			}
			// The title is built here but applied only in updatePharmaciesResult, so it changes
			// only when a search succeeds.
			mSearchTimeTitle = getString(R.string.open) + " "
					+ getString(time[timeIndex]);

			switch (msg.what) {
			case MedicalClient.FAILURE:
				// searchProgressDialog exists only after the search dialog has been opened. It is
				// shown while the geocoding thread runs, and that thread also reports its failures
				// through this handler.
				if (searchProgressDialog != null) {
					searchProgressDialog.dismiss();
				}
				Toast.makeText(PharmaciesActivity.this,
						R.string.connection_failure, Toast.LENGTH_SHORT)
						.show();
				break;
			case MedicalClient.GPS_NOT_AVAILABLE:
				Toast.makeText(PharmaciesActivity.this,
						R.string.gps_not_available, Toast.LENGTH_SHORT).show();
				break;
			case MedicalClient.SUCCESS:
				// An unsupported city only produces a notice, and whatever list came back is still
				// shown.
				if (!mPharmaciesResult.citySupported) {
					Toast.makeText(PharmaciesActivity.this,
							R.string.city_not_supported, Toast.LENGTH_SHORT)
							.show();
				}

				updatePharmaciesResult();

				// The empty-list text is set only after a successful search. loadPharmacies hides
				// it whenever a new search starts.
				if (mAdapter.isEmpty()) {
					mEmptyView.setVisibility(View.VISIBLE);
				} else {
					mListView.setSelection(0);
					mEmptyView.setVisibility(View.GONE);
				}
				// Clearing the point makes a later manual search geocode the typed address instead
				// of reusing this point.
				searchLocation = null;
				break;
			}
		}
	};

	/**
	 * Receives the details worker's result. SUCCESS means mSelectedPharmacy has been loaded and the
	 * details screen can open.
	 */
	final Handler selectItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the dialog that selectPharmacy created, because that method replaces the
			// progressDialog field on each selection.
			progressDialog.dismiss();

			switch (msg.what) {
			case MedicalClient.FAILURE:
				Toast.makeText(PharmaciesActivity.this,
						R.string.connection_failure, Toast.LENGTH_SHORT)
						.show();
				break;
			case MedicalClient.SUCCESS:
				((GlobalApp) getApplicationContext()).trackEvent("pharmacies",
						"profile", "show");

				Intent intent = new Intent(PharmaciesActivity.this,
						DetailsActivity.class);
				// Passes the details loaded by the worker thread, not the summary row that was
				// tapped.
				intent.putExtra("pharmacy", mSelectedPharmacy);
				// There is a parent only when the activity is hosted inside the tab activity, and
				// the cast assumes that host is a MainTabActivity.
				if (getParent() != null) {
					intent.putExtra("activeTabs",
							((MainTabActivity) getParent()).getActiveTabs());
				}
				// When the details screen returns, onActivityResult sees this request code and
				// stops the next onResume from re-zooming the map.
				startActivityForResult(intent, REQUEST_CODE_DETAILS);
				break;
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated activity restore the tab and banner settings without relying on the
		// launching intent.
		outState.putSerializable("activeTabs", mActiveTabsResult);
	}

	private ActiveTabsResult mActiveTabsResult;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);

		// Saved state takes priority over the launch intent. An empty ActiveTabsResult is the
		// fallback, so reading isBannerActive below cannot hit a null object.
		if (savedInstanceState != null) {
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState
					.getSerializable("activeTabs");
		} else {
			mActiveTabsResult = (ActiveTabsResult) getIntent()
					.getSerializableExtra("activeTabs");
		}
		if (mActiveTabsResult == null) {
			mActiveTabsResult = new ActiveTabsResult();
		}

		setContentView(R.layout.activity_pharmacies);

		// set texts in UI
		TextView emptyList = (TextView) findViewById(android.R.id.empty);
		emptyList.setText(R.string.no_pharmacies_available);
		((TextView) findViewById(R.id.title_text))
				.setText(R.string.title_pharmacies);

		// progress dialog for getting data and loading
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.waiting));
		progressDialog.getWindow().setGravity(Gravity.BOTTOM);

		isListVisible = true;

		// setup list adapter
		mListView = (ListView) findViewById(R.id.list);
		// Starts with no data. updatePharmaciesResult supplies the rows through changeData.
		mAdapter = new PharmacyListAdapter(this, null);
		mListView.setAdapter(mAdapter);
		mEmptyView = (TextView) findViewById(android.R.id.empty);

		// setup list selection callback
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The position counts the pull-to-refresh header row, which is why selectPharmacy
				// is told this is not a map tap and subtracts one.
				selectPharmacy(pos, false);
			}
		});

		((PullToRefreshListView) mListView)
				.setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A null view tells onRefreshClick that the pull gesture caused the
						// refresh.
						onRefreshClick(null);
					}
				});

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		// The tracking dot is the first overlay added. It sits at index 0, so
		// updatePharmaciesResult expects the pharmacy overlay at index 1.
		myLocationOverlay = new MapTrackingDot(this);
		mapView.getOverlays().add(myLocationOverlay);
		mBanner = (WebView) findViewById(R.id.banner);
		Utils.initBanner(this, mBanner, mActiveTabsResult.isBannerActive);

		// If location seeking cannot start, no automatic search is possible, so the manual search
		// dialog opens instead.
		if (!((GlobalApp) getApplicationContext()).getLocationSeek()
				.startSeeking(getApplicationContext(), null)) {
			// in case of location services off, enable the search pharmacy
			// window
			Toast.makeText(this, R.string.loaction_services_off,
					Toast.LENGTH_LONG).show();
			onSearchClick(null);
		} else {
			boolean isGpsOn = ((GlobalApp) getApplicationContext())
					.getLocationSeek().isGpsOn();
			if (!isGpsOn) {
				Toast.makeText(this, R.string.gps_off_warning,
						Toast.LENGTH_SHORT).show();
			}
			// waitForGps is true here, so the worker polls for a fix before asking the server.
			loadPharmacies(true, false);
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies",
					"search", "auto");
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies",
					"view", "list");

		}
	}

	private static final int REQUEST_CODE_DETAILS = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_DETAILS:
			// Keeps the map framing the user had before opening the details. onResume reads this
			// flag once and then sets it back.
			needsZoom = false;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes must restart seeking, because onPause stops it.
		if (!isFirstTime) {

			if (!((GlobalApp) getApplicationContext()).getLocationSeek()
					.startSeeking(getApplicationContext(), null)) {
				Toast.makeText(this, R.string.loaction_services_off,
						Toast.LENGTH_LONG).show();
				// Returning here skips the dot update and the re-zoom, and it also leaves
				// needsZoom unchanged.
				return;
			} else {
				boolean isGpsOn = ((GlobalApp) getApplicationContext())
						.getLocationSeek().isGpsOn();
				if (!isGpsOn) {
					Toast.makeText(this, R.string.gps_off_warning,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			isFirstTime = false;
		}

		SimpleLocation myLocation = ((GlobalApp) getApplicationContext())
				.getLocationSeek().getLocation();
		if (myLocation != null) {
			myLocationOverlay.update(myLocation);
		}

		if (needsZoom && mPharmaciesResult != null
				&& mPharmaciesResult.pharmacies != null) {
			zoomToFit(mapView, mPharmaciesResult.pharmacies);
		}
		// Resetting the flag means only the resume right after the details screen skips the zoom.
		needsZoom = true; // reset
	}

	@Override
	protected void onPause() {
		super.onPause();
		((GlobalApp) getApplicationContext()).getLocationSeek()
				.stopSeeking();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the loading dialog when the activity leaves the screen, because a worker may
		// still be running.
		progressDialog.dismiss();
	}

	public void onSwitchViewsClick(View v) {

		// The flag and the switcher each flip once per click, so they stay in step as long as the
		// switcher has exactly these two children.
		isListVisible = !isListVisible;
		ImageButton btn = (ImageButton) v;

		if (isListVisible) {
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies",
					"view", "list");
			btn.setImageResource(R.drawable.ic_title_map);
			if (mPharmaciesResult != null) {
				// The closing-soon ribbon appears only in the list view, and only when the current
				// result sets closingSoon.
				if (mPharmaciesResult.closingSoon) {
					((TextView) findViewById(R.id.closing_soon_alert))
							.setVisibility(View.VISIBLE);
				}
			}
		} else {
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies",
					"view", "map");
			// hide the closing soon ribbon
			((TextView) findViewById(R.id.closing_soon_alert))
					.setVisibility(View.GONE);
			btn.setImageResource(R.drawable.ic_title_list);
			if (mPharmaciesResult != null) {
				// Refits the map each time it is shown, centring on the last tapped marker.
				zoomToFit(mapView, mPharmaciesResult.pharmacies);
			}
		}
		((ViewSwitcher) findViewById(R.id.profileSwitcher)).showNext();
	}

	/**
	 * Starts a search on a worker thread. With waitForGps it polls for a location fix; without it,
	 * the caller must already have set searchLocation. The search is recorded in searchHistory
	 * before the thread starts, so a refresh can repeat it even if it fails.
	 */
	private void loadPharmacies(final boolean waitForGps, boolean isRefresh) {
		mEmptyView.setVisibility(View.GONE);

		if (isRefresh) {
			((GlobalApp) getApplicationContext()).trackEvent("pharmacies",
					"search", "refresh");
		}
		progressDialog.show();
		if (waitForGps == true) {
			SimpleLocation myLoc = ((GlobalApp) getApplicationContext())
					.getLocationSeek().getLocation();
			String myLocAddress = ((GlobalApp) getApplicationContext())
					.getLocationSeek().getLocationAddress();
			// The current-location case stores the address that location seeking reports at call
			// time.
			searchHistory.curLocationUsed = true;
			searchHistory.location = myLoc;
			searchHistory.address = myLocAddress;
		} else {
			// In the manual case the address is not touched here, so callers set
			// searchHistory.address themselves.
			searchHistory.curLocationUsed = false;
			searchHistory.location = searchLocation;
		}
		Thread t = new Thread() {
			@Override
			public void run() {
				if (waitForGps) {
					searchLocation = null;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					// Polls for a fix up to five times, 400 ms apart, after the first 500 ms wait,
					// so a search waits at most about 2.5 s (500 + 5 × 400) before giving up with
					// GPS_NOT_AVAILABLE.
					for (int i = 0; i < 5; i++) {
						searchLocation = ((GlobalApp) getApplicationContext())
								.getLocationSeek().getLocation();
						if (searchLocation != null) {
							break;
						} else {
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
							}
						}
					}

					// Reads the fix once more after the loop, so a fix that arrives during the
					// last sleep still counts.
					searchLocation = ((GlobalApp) getApplicationContext())
							.getLocationSeek().getLocation();
					if (searchLocation == null) {
						searchHandler.sendEmptyMessage(MedicalClient.GPS_NOT_AVAILABLE);
						return;
					}
				}

				MedicalClient client = new MedicalClient();
				Calendar c = Calendar.getInstance();
				int addedMinutes = 0;
				// Worked offsets for each position: 0 gives 0 minutes, 1 gives 30, 2 gives 60, 3
				// gives 90, 4 gives 120, 5 gives 180 and 6 gives 300. Position 3 therefore
				// searches 90 minutes from now.
				if (timeIndex < 5) {
					addedMinutes = timeIndex * 30;
				} else {
					if (timeIndex == 5) {
						addedMinutes = 180;
					} else if (timeIndex == 6) {
						addedMinutes = 300;
					}
				}
				c.add(Calendar.MINUTE, addedMinutes);
				Date timeForSearch = c.getTime();

				// The field is written on this worker thread and read by searchHandler only after
				// the message below is posted.
				mPharmaciesResult = client.getPharmacies(
						getApplicationContext(), searchLocation.latitude,
						searchLocation.longitude, timeForSearch);

				// A null response is reported as a connection failure.
				if (mPharmaciesResult == null) {
					searchHandler.sendEmptyMessage(MedicalClient.FAILURE);
				} else {
					searchHandler.sendEmptyMessage(MedicalClient.SUCCESS);
				}
			}
		};
		t.start();
	}

	/**
	 * Applies mPharmaciesResult to the title, the ribbon, the list and the map. It does nothing
	 * while no result exists.
	 */
	public void updatePharmaciesResult() {

		if (mPharmaciesResult != null) {
			((TextView) findViewById(R.id.title_text))
					.setText(mSearchTimeTitle);
			if (mPharmaciesResult.closingSoon) {
				((TextView) findViewById(R.id.closing_soon_alert))
						.setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.closing_soon_alert))
						.setVisibility(View.GONE);
			}

			// The pull-to-refresh list wraps the adapter with a header, so the real adapter has to
			// be unwrapped before its data can be replaced.
			PharmacyListAdapter adapter = (PharmacyListAdapter) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
			adapter.changeData(mPharmaciesResult.pharmacies);

			if (pullDownRefresh) {
				((PullToRefreshListView) mListView).onRefreshComplete();
			}

			// remove any existing overlays and balloons
			if (mapView.getOverlays().size() > 1) {
				// Closes the old overlay's balloon before the overlay is removed, so the balloon
				// does not stay on the map.
				Overlay overlay = mapView.getOverlays().get(1);
				if (overlay instanceof MedicalItemizedOverlay) {
					((MedicalItemizedOverlay) overlay).hideBalloon();
				}
			}
			// Iterates over a copy, because removing from the list being iterated would break the
			// loop.
			for (Overlay overlay : new ArrayList<Overlay>(mapView.getOverlays())) {
				if (overlay instanceof MedicalItemizedOverlay) {
					mapView.getOverlays().remove(overlay);
				}
			}

			MedicalItemizedOverlay overlay = new MedicalItemizedOverlay(
					getResources().getDrawable(R.drawable.ic_map_pharmacy),
					mapView, mPharmaciesResult.pharmacies);
			overlay.setOnMapItemClickedListener(new OnMapItemClickedListener() {
				@Override
				public void onMapItemClicked(int position) {
					// Map positions have no header row, so isMap is true and no offset is applied.
					selectPharmacy(position, true);
				}

				@Override
				public void onMapItemTapped(int position) {
					// remember last item tapped
					mTappedMapItem = position;
				}
			});
			mapView.getOverlays().add(overlay);

			// Reset before zoomToFit runs, so the first pharmacy of the new result gets the focus.
			mTappedMapItem = 0;
			// Must run after the new overlay has been added, because zoomToFit reads the spans
			// from that overlay.
			zoomToFit(mapView, mPharmaciesResult.pharmacies);

			SimpleLocation myLocation = ((GlobalApp) getApplicationContext())
					.getLocationSeek().getLocation();
			if (myLocation != null) {
				myLocationOverlay.update(myLocation);
			}
			mapView.invalidate();

			// Selects the first marker, which matches the index zoomToFit has just centred on.
			if (overlay.size() > 0) {
				overlay.selectItem(0);
			}
		}
	}

	/**
	 * Repeats the last search. A null view means the pull gesture called it rather than a button.
	 */
	public void onRefreshClick(View v) {
		if (v == null) {
			// pull down refresh
			pullDownRefresh = true;
		}
		// Refresh repeats the last search: a fresh GPS fix if the current location was used or
		// no search has run yet, otherwise the stored location.
		if (searchHistory.curLocationUsed || searchHistory.location == null) {
			loadPharmacies(true, true);
		} else {
			searchLocation = searchHistory.location;
			loadPharmacies(false, true);
		}
	}

	public void onSearchClick(View v) {

		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);
		// A fresh dialog and a fresh searchProgressDialog are made on every call. The dismiss and
		// cancel listeners below rely on searchProgressDialog having been created before the
		// dialog is shown.
		final Dialog dialog = new Dialog(this, R.style.NewBorderDialogTheme);
		dialog.setContentView(R.layout.dialog_search_pharmacy);
		dialog.setTitle(R.string.pharmacy_search_title);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				searchProgressDialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				searchProgressDialog.dismiss();
			}
		});

		myLocBtnClicked = false;
		searchProgressDialog = new ProgressDialog(this);
		searchProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
		searchProgressDialog.setMessage(getString(R.string.waiting));

		// editing the address discards the current location
		final EditText whereEdt = (EditText) dialog.findViewById(R.id.where);
		whereEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (myLocBtnClicked) {
					myLocBtnClicked = false;
					searchLocation = null;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// searchHistory is set when the field is declared, so the prefill step always runs.
		if (searchHistory != null) {
			if (searchHistory.curLocationUsed) {
				// The address is set before the flag is raised. The TextWatcher fired by setText
				// therefore sees the flag still false and does not clear it.
				whereEdt.setText(((GlobalApp) getApplicationContext())
						.getLocationSeek().getLocationAddress());
				myLocBtnClicked = true;
			} else {
				whereEdt.setText(searchHistory.address);
			}
		}

		ImageButton whereBtn = (ImageButton) dialog
				.findViewById(R.id.btn_my_location);
		whereBtn.setOnClickListener(new OnClickListener() {
			private Handler addressHandler = new Handler() {
				@Override
				public void handleMessage(Message m) {
					// hide() keeps the progress dialog for later use. The address is written
					// before myLocBtnClicked is set, for the same TextWatcher reason as the
					// prefill above.
					searchProgressDialog.hide();
					whereEdt.setText(m.getData().getString("address"));
					myLocBtnClicked = true;
				}
			};

			@Override
			public void onClick(View v) {
				SimpleLocation loc = ((GlobalApp) getApplicationContext())
						.getLocationSeek().getLocation();

				searchLocation = ((GlobalApp) getApplicationContext())
						.getLocationSeek().getLocation();
				// A missing fix leaves searchLocation null, so Search will geocode whatever text
				// the field holds.
				if (searchLocation == null) {
					Toast.makeText(PharmaciesActivity.this,
							R.string.loaction_services_off, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The point holds microdegrees and is divided back into degrees for the
					// geocoder: 37.975 becomes 37975000 and then 37.975 again.
					final GeoPoint p = Utils.getPoint(loc.latitude, loc.longitude);
					searchProgressDialog.show();
					Thread t = new Thread() {
						@Override
						public void run() {
							// The current-location label is the fallback when no address line is
							// found or the lookup throws.
							String addressString = getString(R.string.current_location);
							Geocoder gc = new Geocoder(PharmaciesActivity.this,
									Locale.getDefault());

							try {
								// Asks for up to 10 matches but uses only the first line of the
								// first one.
								List<Address> addresses = gc.getFromLocation(
										p.getLatitudeE6() / 1E6,
										p.getLongitudeE6() / 1E6, 10);
								if (addresses.size() > 0) {
									String addressLine = addresses.get(0)
											.getAddressLine(0);
									if (addressLine != null) {
										addressString = addressLine;
									}
								}
							} catch (IOException e) {
							}

							Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("address", addressString);
							msg.what = 1;
							msg.setData(b);
							addressHandler.sendMessage(msg);
						}
					};
					t.start();
				}
			}
		});

		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.spinner_strings,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// The chosen time takes effect at once, even if the dialog is later cancelled.
				timeIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		Button searchBtn = (Button) dialog.findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new OnClickListener() {
			private Handler geocodingHandler = new Handler() {
				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(Message m) {
					final ArrayList<GeocodingResult> geocodingResults = (ArrayList<GeocodingResult>) m
							.getData().getSerializable("geocodingResults");
					// No match keeps the dialog open so the user can correct the address. A single
					// match searches at once, and several matches open a list to choose from.
					if (geocodingResults.size() == 0) {
						searchProgressDialog.hide();
						Toast.makeText(PharmaciesActivity.this,
								R.string.address_not_found, Toast.LENGTH_SHORT)
								.show();
					} else if (geocodingResults.size() == 1) {
						searchProgressDialog.hide();
						// The typed text becomes the stored address, and loadPharmacies records
						// the point again when it starts.
						searchLocation = geocodingResults.get(0).location;
						searchHistory.location = searchLocation;
						searchHistory.address = whereEdt.getText().toString();

						loadPharmacies(false, false);
						dialog.dismiss();
					} else {
						searchProgressDialog.hide();
						dialog.dismiss();

						final Dialog listDialog = new Dialog(
								PharmaciesActivity.this,
								R.style.NewBorderDialogTheme);
						listDialog
								.setTitle(getString(R.string.pharmacy_search_title));
						listDialog.setCancelable(true);

						LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = li.inflate(R.layout.dialog_list, null);
						ListView lv = (ListView) layout
								.findViewById(android.R.id.list);
						// getView is overridden so each row shows the match's address field.
						lv.setAdapter(new ArrayAdapter<GeocodingResult>(
								getApplicationContext(),
								android.R.layout.simple_list_item_1,
								geocodingResults) {

							final LayoutInflater inflater = (LayoutInflater) PharmaciesActivity.this
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							@Override
							public View getView(int position, View convertView,
									ViewGroup parent) {
								View row;

								// Reuses a recycled row when the list offers one, and inflates a
								// new row otherwise.
								if (null == convertView) {
									row = inflater
											.inflate(
													android.R.layout.simple_list_item_1,
													null);
								} else {
									row = convertView;
								}

								TextView tv = (TextView) row
										.findViewById(android.R.id.text1);
								GeocodingResult res = getItem(position);
								tv.setText(res.address);

								return row;
							}
						});
						lv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								GeocodingResult res = geocodingResults
										.get(position);
								searchLocation = res.location;
								// Stores the geocoder's own address for the chosen match. The
								// point reaches searchHistory through loadPharmacies.
								searchHistory.address = res.address;

								loadPharmacies(false, false);
								listDialog.dismiss();
							}
						});

						listDialog.setContentView(layout);
						listDialog.show();
					}
				}
			};

			@Override
			public void onClick(View v) {
				// An empty field is rejected before any lookup is made.
				if (whereEdt.getText().length() == 0) {
					Toast
							.makeText(getApplicationContext(),
									R.string.location_not_set,
									Toast.LENGTH_SHORT).show();
				} else {
					((GlobalApp) getApplicationContext()).trackEvent(
							"pharmacies", "search", "manual");
					InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (dialog.getCurrentFocus() != null) {
						inputManager.hideSoftInputFromWindow(dialog
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}

					// In current-location mode, the latest fix replaces any point that was picked
					// earlier.
					if (myLocBtnClicked) {
						searchLocation = ((GlobalApp) getApplicationContext())
								.getLocationSeek().getLocation();
					}

					if (searchLocation != null) {
						// Passing myLocBtnClicked as waitForGps makes a current-location search
						// poll again and be recorded as curLocationUsed, so a later refresh uses a
						// new fix.
						loadPharmacies(myLocBtnClicked, false);
						dialog.dismiss();
					} else {
						searchProgressDialog.show();
						Thread t = new Thread() {
							@Override
							public void run() {
								MedicalClient client = new MedicalClient();
								ArrayList<GeocodingResult> geocodingResults = client
										.geocode(getApplicationContext(),
												whereEdt.getText().toString());

								if (geocodingResults == null) {
									// A geocoding failure goes to searchHandler, which closes both
									// dialogs and shows the connection error.
									searchHandler.sendEmptyMessage(MedicalClient.FAILURE);
								} else {
									Message msg = new Message();
									Bundle b = new Bundle();
									b.putSerializable("geocodingResults",
											geocodingResults);
									msg.setData(b);
									geocodingHandler.sendMessage(msg);
								}
							}
						};
						t.start();
					}
				}
			}
		});

		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Required by MapActivity. False reports that the map displays no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Frames the map on a result. An empty result centres on the user only when the activity has a
	 * parent. Otherwise the map animates to the tapped or first item and zooms to the marker
	 * overlay's span.
	 */
	private void zoomToFit(MapView mapView, ArrayList<MedicalInfo> items) {
		if (items.size() == 0) {
			if (getParent() != null) {
				SimpleLocation myLocation = ((GlobalApp) getApplicationContext())
						.getLocationSeek().getLocation();
				if (myLocation != null) {
					// Degrees become microdegrees: a latitude of 37.9 becomes 37900000.
					mapView.getController().setCenter(
							new GeoPoint((int) (myLocation.latitude * 1E6),
									(int) (myLocation.longitude * 1E6)));
				}
			}
		} else {
			int minLatitude = (int) (81f * 1E6);
			int maxLatitude = (int) (-81f * 1E6);
			int minLongitude = (int) (181f * 1E6);
			int maxLongitude = (int) (-181f * 1E6);

			for (MedicalInfo p : items) {
				GeoPoint point = Utils.getPoint(p.latitude, p.longitude);

				int latitude = point.getLatitudeE6();
				int longitude = point.getLongitudeE6();
				if (latitude == 0 || longitude == 0) {
					continue;
				}

				if (minLatitude > latitude) {
					minLatitude = latitude;
				}
				if (maxLatitude < latitude) {
					maxLatitude = latitude;
				}
				if (minLongitude > longitude) {
					minLongitude = longitude;
				}
				if (maxLongitude < longitude) {
					maxLongitude = longitude;
				}
			}

			// If there are several item overlays, the last one in the list is used.
			MedicalItemizedOverlay overlay = null;
			for (Overlay anOverlay : mapView.getOverlays()) {
				if (anOverlay instanceof MedicalItemizedOverlay) {
					overlay = (MedicalItemizedOverlay) anOverlay;
				}
			}

			if (overlay != null) {
				int mLatSpanE6 = overlay.getLatSpanE6();
				int mLonSpanE6 = overlay.getLonSpanE6();	
				// the tapped item may belong to an earlier, longer result
				int index = mTappedMapItem < items.size() ? mTappedMapItem : 0;
				GeoPoint point = Utils.getPoint(items.get(index).latitude,items.get(index).longitude);
				mapView.getController().animateTo(point);
				
				// Both spans are zero when there are no separate points to frame, so a fixed
				// street-level zoom of 17 is used.
				if (mLatSpanE6 == 0 && mLonSpanE6 == 0) {
					mapView.getController().setZoom(17);
				} else {
					// Pads each span by half for a margin. A latitude span of 20001 becomes 20001
					// / 2 + 20001 = 10000 + 20001 = 30001, because the division is integer.
					mapView.getController().zoomToSpan(mLatSpanE6 / 2 + mLatSpanE6,
							mLonSpanE6 / 2 + mLonSpanE6);
				}
			}
		}
	}
	

	/**
	 * Time of the last tap, used to ignore taps closer than 300 ms apart.
	 */
	private long lastTime = 0;

	private void selectPharmacy(int position, boolean isMap) {
		// The timestamp is updated even for an ignored tap. With taps at 0, 200 and 400 ms, only
		// the first runs, because each later tap is 200 ms after the one before it.
		if ((System.currentTimeMillis() - lastTime) < 300) {
			Log.e("", "too fast");
			lastTime = System.currentTimeMillis();
		} else {
			lastTime = System.currentTimeMillis();
			// A new dialog replaces the field, so selectItemHandler dismisses this one rather than
			// the dialog made in onCreate.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.getWindow().setGravity(Gravity.BOTTOM);
			progressDialog.show();

			// List positions include the header row and map positions do not. The result is
			// clamped into the adapter's range, so tapping the header (position 0) gives -1, which
			// becomes 0.
			int pos = isMap ? position : position - 1;
			final Pharmacy pharmacy;
			if (pos < 0) {
				pos = 0;
			}
			if (pos >= mAdapter.getCount()) {
				pos = mAdapter.getCount() - 1;
			}
			pharmacy = (Pharmacy) mAdapter.getItem(pos);
			Thread t = new Thread() {
				@Override
				public void run() {
					MedicalClient client = new MedicalClient();
					// Written on the worker thread and read by selectItemHandler only after
					// SUCCESS is posted.
					mSelectedPharmacy = client.getPharmacyDetails(
							getApplicationContext(), pharmacy);

					if (mSelectedPharmacy == null) {
						selectItemHandler.sendEmptyMessage(MedicalClient.FAILURE);
					} else {
						selectItemHandler.sendEmptyMessage(MedicalClient.SUCCESS);
					}
				}
			};
			t.start();
		}
	}
}
