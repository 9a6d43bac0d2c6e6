/*
 * Shows hospitals on duty near a location, as a pull-to-refresh list and as map markers, in one
 * activity that switches between the two. A search starts either from the device's location, which
 * is polled on a worker thread, or from a typed place that is geocoded. loadHospitals then fetches
 * results on a background thread for a chosen time offset and clinic type, and posts SUCCESS,
 * FAILURE or GPS_NOT_AVAILABLE to hospitalHandler, which updates the title, header, list and map
 * overlay on the UI thread. The map keeps the location dot at overlay index 0 and the hospitals
 * overlay at index 1. Tapping a row or a marker balloon loads that hospital's details on another
 * thread and opens DetailsActivity through selectItemHandler. Shared fields such as
 * searchLocation, searchHistory, timeIndex and clinicIndex carry state between the search dialog,
 * refreshes and these callbacks.
 */
package gr.xo.medical.hospitals;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

import gr.xo.medical.DetailsActivity;
import gr.xo.medical.GlobalApp;
import gr.xo.medical.MainTabActivity;
import gr.xo.medical.R;
import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.io.MedicalClient.GeocodingResult;
import gr.xo.medical.io.MedicalClient.HospitalsResults;
import gr.xo.medical.maps.MapTrackingDot;
import gr.xo.medical.maps.MedicalItemizedOverlay;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.ClinicInfo;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.model.Search;
import gr.xo.medical.model.SimpleLocation;
import gr.xo.medical.utils.PullToRefreshListView;
import gr.xo.medical.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends MapActivity because the layout holds a MapView. The list and the map are the two
 * children of one ViewSwitcher and are fed from the same hospitals list.
 */
public class HospitalsActivity extends MapActivity
{
    /**
     * Request code for DetailsActivity; onActivityResult matches it to skip the next re-zoom in
     * onResume.
     */
    private static final int REQUEST_CODE_DETAILS = 0;
    /**
     * Tab settings taken from the saved state or the launching intent. onCreate guarantees it is
     * non-null, and onSaveInstanceState stores it again.
     */
    private ActiveTabsResult mActiveTabsResult;

    /**
     * Current-location dot. It is added first in onCreate, so it stays at overlay index 0 and the
     * hospitals overlay sits at index 1.
     */
    private MapTrackingDot myLocationOverlay;
    /**
     * True while the list child of the ViewSwitcher is shown; starts true and flips on each switch
     * click.
     */
    private boolean isListVisible;
    private ListView mListView;
    private HospitalListAdapter mAdapter;
    private TextView mEmptyView;
    private WebView mBanner;
    private MapView mapView;
    private ProgressDialog progressDialog;
    /**
     * Latest search result. loadHospitals' worker thread writes it before posting SUCCESS, and the
     * UI thread reads it in hospitalHandler, onResume and the view switch.
     */
    private HospitalsResults mHospitalsResult;
    /**
     * Detailed record of the tapped hospital, set by selectHospital's worker thread and handed to
     * DetailsActivity.
     */
    private MedicalInfo mSelectedHospital;
    /**
     * Point the next search uses, set by the my-location button, geocoding, refresh or the GPS
     * poll. It is cleared after each successful load, so a later manual search geocodes the typed
     * text unless a location is chosen again.
     */
    private SimpleLocation searchLocation;
    private ProgressDialog searchProgressDialog;
    /**
     * True when the search box holds the device's own address; any later edit of the box clears it
     * together with searchLocation.
     */
    private boolean myLocBtnClicked;
    /**
     * Title strings indexed by timeIndex, one for each time-spinner position 0 to 6;
     * hospitalHandler builds the screen title from them.
     */
    private int[] time = {R.string.now, R.string.time1, R.string.time2, R.string.time3, R.string.time4, R.string.time5, R.string.time6};
    private TextView headerTv;
    /**
     * Keeps onResume from starting location seeking a second time right after onCreate already
     * did.
     */
    private boolean isFirstTime = true;
    /**
     * Position chosen in the time spinner; loadHospitals turns it into minutes added to the
     * current time.
     */
    private int timeIndex = 0;
    private String mSearchTimeTitle = "";
    /**
     * The last search: whether the device location was used, plus the point and the address text.
     * Refresh uses it, and the search dialog is prefilled from it.
     */
    private Search searchHistory = new Search();
    /**
     * Set when a refresh came from pulling the list, so the handlers call onRefreshComplete.
     */
    private boolean pullDownRefresh = false;
    /**
     * Clinic types read once from a raw JSON resource. loadHospitals looks up an entry only when
     * clinicIndex is above 0.
     */
    ArrayList<ClinicInfo> clinics = new ArrayList<ClinicInfo>(36);
    /**
     * Selected clinic-spinner position. 0 fetches hospitals of every clinic; any other value
     * fetches by the id of that clinics entry.
     */
    private int clinicIndex = 0;
    /**
     * Cleared when returning from DetailsActivity so the map is not re-fitted; onResume sets it
     * back to true afterwards.
     */
    private boolean needsZoom = true;
    /**
     * Index of the last tapped map marker. zoomToFit centres on it, and updateHospitalsResult
     * resets it to 0 and selects it.
     */
    private int mSelectedMapItem = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app language to the application and activity contexts after the framework
        // has applied the new configuration.
        Utils.setAppLanguage(getApplicationContext(), false);
        Utils.setAppLanguage(this, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the tab settings survive recreation; results and search state come back through the
        // new search that onCreate starts.
        outState.putSerializable("activeTabs", mActiveTabsResult);
    }

    @Override
    protected boolean isRouteDisplayed()
    {
        // No driving route is drawn on this map, which MapActivity requires to be reported.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets the language on the application, activity and base contexts before the layout is
        // inflated.
        Utils.setAppLanguage(getApplicationContext(), false);
        Utils.setAppLanguage(this, false);
        Utils.setAppLanguage(getBaseContext(), false);

        // Tab settings come from saved state first, then from the launching intent; otherwise a
        // default object is used.
        if (savedInstanceState != null)
        {
            mActiveTabsResult =(ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
            }
        }

        if (mActiveTabsResult == null)
        {
            mActiveTabsResult = new ActiveTabsResult();
        }
        setContentView(R.layout.activity_hospitals);

        ((TextView)findViewById(android.R.id.empty)).setText(R.string.no_data_available);
        ((TextView)findViewById(R.id.title_text)).setText(R.string.title_hospitals);
        headerTv = (TextView)findViewById(R.id.hospital_header);
        headerTv.setText(R.string.all_clinics_on_duty);
        // One progress dialog placed at the bottom for loads. selectHospital replaces it with a
        // new one, and onStop dismisses whichever is current.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setGravity(Gravity.BOTTOM);
        progressDialog.setMessage(getString(R.string.waiting));
        isListVisible = true;

        mListView = (ListView)findViewById(R.id.list);
        // Starts with no data. The PullToRefreshListView wraps it in a HeaderViewListAdapter,
        // which is why updateHospitalsResult unwraps it and why list positions are off by one.
        mAdapter = new HospitalListAdapter(this, null);
        mListView.setAdapter(mAdapter);

        ((PullToRefreshListView)mListView).hideHeader();

        mEmptyView = (TextView)findViewById(android.R.id.empty);

        // setup click listeners for listView
        mListView.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // pos counts the refresh header, so selectHospital is told this is a list position
                // and subtracts one from it.
                selectHospital(pos, false);
            }
        });

        ((PullToRefreshListView)mListView).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            public void onRefresh()
            {
                // Passing a null view marks this refresh as pulled, so onRefreshClick sets
                // pullDownRefresh.
                onRefreshClick(null);
            }
        });

        // create the Google Maps Overlay
        mapView = (MapView)findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        // load tracking dot
        myLocationOverlay = new MapTrackingDot(this);
        mapView.getOverlays().add(myLocationOverlay);

        // setup and show banner if necessary
        mBanner = (WebView)findViewById(R.id.banner);
        // Whether the banner shows depends on the tab settings' banner flag.
        Utils.initBanner(this, mBanner, mActiveTabsResult.isBannerActive);

        // start seeking for location
        boolean locationServicesOn = ((GlobalApp)getApplicationContext()).getLocationSeek().startSeeking(getApplicationContext(), null);

        // if location services off then ask the user to set some location
        // otherwise load hospitals automatically
        if (!locationServicesOn)
        {
            // Without location services, the search dialog opens at once so the user can type a
            // place instead.
            Toast.makeText(this, R.string.loaction_services_off, Toast.LENGTH_LONG).show();
            onSearchClick(null);
        }
        else
        {
            // show a gps off warning
            boolean isGpsOn = ((GlobalApp)getApplicationContext()).getLocationSeek().isGpsOn();
            if (!isGpsOn)
            {
                Toast.makeText(this, R.string.gps_off_warning, Toast.LENGTH_SHORT).show();
            }

            // Waits for a fix on a worker thread. If none arrives, it reports through
            // hospitalHandler with code GPS_NOT_AVAILABLE.
            loadHospitals(true, false);

            ((GlobalApp)getApplicationContext()).trackEvent("hospitals", "search", "auto");
            ((GlobalApp)getApplicationContext()).trackEvent("hospitals", "view", "list");
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
          case REQUEST_CODE_DETAILS:
            // Returning from the details screen keeps the map where the user left it; onResume
            // reads this once and then rearms it.
            needsZoom = false;
            break;
        }
    }

    @Override
    protected void onResume()
    {
       super.onResume();

       // start seeking for location, if the activity was launched
       // for the first time, the call was in onCreate
       if (!isFirstTime)
       {
           boolean locationServicesOn = ((GlobalApp)getApplicationContext()).getLocationSeek().startSeeking(getApplicationContext(), null);
           if (!locationServicesOn)
           {
               Toast.makeText(this, R.string.loaction_services_off, Toast.LENGTH_LONG).show();
               // Without location services the rest of onResume is skipped, including the dot
               // update and the re-zoom, and needsZoom keeps its value.
               return;
           }

           // show a gps off warning
           boolean isGpsOn = ((GlobalApp)getApplicationContext()).getLocationSeek().isGpsOn();
           if (!isGpsOn)
           {
               Toast.makeText(this, R.string.gps_off_warning, Toast.LENGTH_SHORT).show();
           }
       }
       isFirstTime = false;

       // update tracking dot
       SimpleLocation myLocation = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
       if (myLocation != null)
       {
           myLocationOverlay.update(myLocation);
       }

       // Re-fits the map to the current results unless the user just came back from details; the
       // flag is set back to true right after.
       if (needsZoom)
       {
         if (mHospitalsResult != null && mHospitalsResult.hospitals != null)
         {
           zoomToFit(mapView, mHospitalsResult.hospitals);
         }
       }
       needsZoom = true;
    }

    @Override
    protected void onPause()
    {
       // Location seeking runs only while the activity is in front; onResume starts it again.
       super.onPause();

       // kill location gps service
       ((GlobalApp)getApplicationContext()).getLocationSeek().stopSeeking();
    }

    @Override
    protected void onStop()
    {
       // Dismissed here so no load dialog stays up once the activity is stopped.
       super.onStop();

       // dismiss global progress dialog
       progressDialog.dismiss();
    }

    // ----------------------------------------------------------------------
    // The function called when a click happens on the list/map view image
    // button
    // ----------------------------------------------------------------------

    public void onSwitchViewsClick(View v)
    {
       // Each click flips between the two ViewSwitcher children, and the button then shows the
       // icon of the view that is now hidden.
       isListVisible = !isListVisible;
       ImageButton btn = (ImageButton)v;

       // set the appropriate image button, show/hide closing soon alert
       if (isListVisible)
       {
          btn.setImageResource(R.drawable.ic_title_map);
          ((GlobalApp)getApplicationContext()).trackEvent("hospitals", "view", "list");
          // The closing-soon alert appears only over the list, and only when the last result
          // flagged it.
          if (mHospitalsResult != null && mHospitalsResult.closingSoon)
          {
            ((TextView)findViewById(R.id.closing_soon_alert)).setVisibility(View.VISIBLE);
          }
       }
       else
       {
          ((GlobalApp)getApplicationContext()).trackEvent("hospitals", "view", "map");
          ((TextView)findViewById(R.id.closing_soon_alert)).setVisibility(View.GONE);
          btn.setImageResource(R.drawable.ic_title_list);
          // Showing the map re-fits it to the current hospitals.
          if( mHospitalsResult != null )
          {
            zoomToFit(mapView, mHospitalsResult.hospitals);
          }
       }

       ((ViewSwitcher)findViewById(R.id.profileSwitcher)).showNext();
    }


    // ----------------------------------------------------------------------
    // The function executed to load hospitals from server and then update ui
    // ----------------------------------------------------------------------

    private void loadHospitals(final boolean waitForGps, boolean isRefresh)
    {
       // hide empty view
       mEmptyView.setVisibility(View.GONE);

       // keep track if this is a refresh event
       if (isRefresh)
       {
           ((GlobalApp)getApplicationContext()).trackEvent("hospitals", "search", "refresh");
       }

       // fire the progress dialog and then load the hospital results to the ui
       progressDialog.show();

       // On the GPS path, the current point and address are saved before the worker runs. The
       // point may still be null here; the worker then polls for a fix.
       if (waitForGps)
       {
           // first get current location and save it in the serach
           SimpleLocation myLoc = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
           String myLocAddress = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocationAddress();

           searchHistory.curLocationUsed = true;
           searchHistory.location = myLoc;
           searchHistory.address = myLocAddress;
       }
       else
       {
           // A manual search records only the chosen point here; the callers that geocode set the
           // address text.
           searchHistory.curLocationUsed = false;
           searchHistory.location = searchLocation;
       }

       Thread t = new Thread()
       {
           public void run()
           {
               // Polls for a fix: 500 ms at first, then up to five reads with 400 ms after each
               // miss, about 2.5 s at most. One final read then decides whether to go on.
               if (waitForGps)
               {
                   // if location is gps then sleep for few msecs to get gps coords
                   searchLocation = null;
                   try { Thread.sleep(500); } catch (InterruptedException e) {}
                   for (int i=0; i<5; i++)
                   {
                       searchLocation = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
                       if (searchLocation != null)
                           break;
                       else
                       {
                           try { Thread.sleep(400); } catch (InterruptedException e) {}
                       }
                   }

                   // if location is still not available report it and stop
                   searchLocation = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
                   if (searchLocation == null)
                   {
                       // GPS_NOT_AVAILABLE makes hospitalHandler show the no-GPS toast; nothing else
                       // changes.
                       hospitalHandler.sendEmptyMessage(MedicalClient.GPS_NOT_AVAILABLE);
                       return;
                   }
               }

               MedicalClient client = new MedicalClient();

               // calculate the correct time span
               Calendar c = Calendar.getInstance();
               int addedMinutes = 0;
               // Time spinner positions map to offsets from now: 0 to 4 give 0, 30, 60, 90 or 120
               // minutes, 5 gives 180 and 6 gives 300. For example, timeIndex 3 searches 90
               // minutes ahead.
               if (timeIndex < 5)
               {
                 addedMinutes = timeIndex * 30;
               }
               else if (timeIndex == 5)
               {
                 addedMinutes = 180;
               }
               else if (timeIndex == 6)
               {
                 addedMinutes = 300;
               }
               c.add(Calendar.MINUTE, addedMinutes);
               Date timeForSearch = c.getTime();

               // call api and get nearby hospitals
               if (clinicIndex == 0)
               {
                 mHospitalsResult = client.getHospitals(getApplicationContext(), searchLocation.latitude, searchLocation.longitude, timeForSearch);
               }
               else
               {
                 // Any other clinic index looks up that entry in clinics and sends its id with the
                 // location and time.
                 ClinicInfo ci = clinics.get(clinicIndex);
                 mHospitalsResult = client.getClinics(getApplicationContext(), searchLocation.latitude, searchLocation.longitude, timeForSearch, ci.id);
               }

               // A null result from either call is reported as FAILURE, and the handler then shows
               // the connection toast.
               if (mHospitalsResult == null)
               {
                   hospitalHandler.sendEmptyMessage(MedicalClient.FAILURE);
               }
               else
               {
                   hospitalHandler.sendEmptyMessage(MedicalClient.SUCCESS);
               }
           }
       };
       t.start();
    }


    // ----------------------------------------------------------------------
    // Function called to update ui with loaded hospitals
    // ----------------------------------------------------------------------

    public void updateHospitalsResult(int clinic)
    {
       // Nothing to show before the first successful load.
       if (mHospitalsResult == null)
       {
           return;
       }

       TextView titleTv =(TextView)findViewById(R.id.title_text);
       // hospitalHandler builds this title from the time chosen for the search.
       titleTv.setText(mSearchTimeTitle);

       // show/hide closing soon warning
       if (mHospitalsResult.closingSoon)
       {
           ((TextView)findViewById(R.id.closing_soon_alert)).setVisibility(View.VISIBLE);
       }
       else
       {
           ((TextView)findViewById(R.id.closing_soon_alert)).setVisibility(View.GONE);
       }

       // set the header according to the selected clinic
       if (clinic == 0)
       {
         headerTv.setText(R.string.all_clinics_on_duty);
       }
       else
       {
         // The clinic name comes from a string array indexed by the same clinic index, not from
         // the clinics list.
         headerTv.setText(getString(R.string.clinics_on_duty) + ": " + getResources().getStringArray(R.array.spinner_clinic_strings)[clinic]);
       }

       // update listView and refresh adapter
       HospitalListAdapter adapter = (HospitalListAdapter)((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter();
       adapter.changeData(mHospitalsResult.hospitals);

       if (pullDownRefresh)
       {
         ((PullToRefreshListView)mListView).onRefreshComplete();
       }

       // hide the balloon of the current hospitals overlay
       if (mapView.getOverlays().size() > 1)
       {
         // Index 1 holds the previous hospitals overlay. Its balloon is hidden first, then the
         // overlay is removed, which leaves only the tracking dot at index 0.
         MedicalItemizedOverlay overlay = (MedicalItemizedOverlay)mapView.getOverlays().get(1);
         overlay.hideBalloon();
       }

       // remove the previous hospitals overlay
       if (mapView.getOverlays().size() > 1)
       {
           mapView.getOverlays().remove(1);
       }

       // add the map overlays with hospitals data
       // and add them again to the mapView
       MedicalItemizedOverlay overlay = new MedicalItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_hospital), mapView, mHospitalsResult.hospitals);
       // Clicking a balloon opens details for that marker. A plain tap only records the marker, so
       // a later zoomToFit centres on it.
       overlay.setOnMapItemClickedListener(new MedicalItemizedOverlay.OnMapItemClickedListener()
       {
           @Override
           public void onMapItemClicked(int position)
           {
               // handle  when ballon is clicked
               selectHospital(position, true);
           }

           @Override
           public void onMapItemTapped(int position)
           {
               mSelectedMapItem = position;
           }
       });
       // Added after the removal, so it becomes index 1 again, where zoomToFit looks for it.
       mapView.getOverlays().add(overlay);

       // zoom to fit items, centred on the first hospital: a new result always starts with it
       // selected
       mSelectedMapItem = 0;
       zoomToFit(mapView, mHospitalsResult.hospitals);

       // update current tracking dot
       SimpleLocation myLocation = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
       if (myLocation != null)
       {
           myLocationOverlay.update(myLocation);
       }

       // refresh map to show changes
       mapView.invalidate();

       // With at least one marker, the first one is marked as selected after a new result.
       if (overlay.size() > 0)
       {
         overlay.selectItem(mSelectedMapItem);
       }
    }


    // ----------------------------------------------------------------------
    // Function called when refresh is pressed
    // ----------------------------------------------------------------------

    public void onRefreshClick(View v)
    {
        // Only the pull listener passes null; the refresh button passes its own view.
        if (v == null)
        {
          pullDownRefresh = true;
        }
        // Before any search there is no stored location, so a fresh fix is looked for.
        if (searchHistory.curLocationUsed || searchHistory.location == null)
        {
            loadHospitals(true, true);
        }
        else
        {
            // Otherwise the last manually chosen point is searched again without waiting for GPS.
            searchLocation = searchHistory.location;
            loadHospitals(false, true);
        }
    }


    // ----------------------------------------------------------------------
    // This is the function called when button is pressed
    // -------------------------------------------------------

    public void onSearchClick(View v)
    {
       // Reapplies the language before building the dialog so its strings follow it.
       Utils.setAppLanguage(getApplicationContext(), false);
       Utils.setAppLanguage(this, false);
       Utils.setAppLanguage(getBaseContext(), false);

       // show search dialog
       final Dialog dialog = new Dialog(this, R.style.NewHospitalBorderDialogTheme);
       dialog.setContentView(R.layout.dialog_search_hospital);
       dialog.setTitle(R.string.hospital_search_title);
       dialog.setCancelable(true);
       dialog.setCanceledOnTouchOutside(true);
       // Dismissing or cancelling the search dialog also removes its progress dialog.
       dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
       {
          public void onDismiss(DialogInterface dialog)
          {
             searchProgressDialog.dismiss();
          }
       });

       dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
       {
          public void onCancel(DialogInterface dialog)
          {
             searchProgressDialog.dismiss();
          }
       });

       // create search progress dialog
       myLocBtnClicked = false;
       // A new progress dialog for each opening of the search dialog; hospitalHandler also
       // dismisses it after a search.
       searchProgressDialog = new ProgressDialog(this);
       searchProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
       searchProgressDialog.setMessage(getString(R.string.waiting));

       // setup where edit text to allow user to type desired location
       final EditText whereEdt = (EditText)dialog.findViewById(R.id.where);
       // Editing the box after choosing the device location drops that choice and its point, so
       // the typed text is geocoded instead.
       whereEdt.addTextChangedListener(new TextWatcher()
       {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count)
          {
              if (myLocBtnClicked)
              {
                  myLocBtnClicked = false;
                  searchLocation = null;
              }
          }
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
          @Override
          public void afterTextChanged(Editable s) { }
      });

       // use back search as initial what we typed in where edit text the last time
       if (searchHistory != null)
       {
           // setText fires the watcher, so the flag is set only afterwards; setting it first would
           // clear it, and the point, straight away.
           if (searchHistory.curLocationUsed)
           {
               whereEdt.setText(((GlobalApp)getApplicationContext()).getLocationSeek().getLocationAddress());
               myLocBtnClicked = true;
           }
           else
           {
               // After a manual search, the box shows the saved address text.
               whereEdt.setText(searchHistory.address);
           }
       }

       // setup my location btn click event
       ImageButton whereBtn = (ImageButton)dialog.findViewById(R.id.btn_my_location);
       whereBtn.setOnClickListener(new View.OnClickListener()
       {
          // Created on the UI thread, so handleMessage runs there and can change the dialog's
          // views.
          private Handler addressHandler = new Handler() {
             public void handleMessage(Message msg) {
                // As with the prefill, the text is set before the flag so the watcher does not
                // clear the location.
                searchProgressDialog.hide();
                whereEdt.setText(msg.getData().getString("address"));
                myLocBtnClicked = true;
             }
          };

          @Override
          public void onClick(View v)
          {
              // get current location and reverse geocode it
              SimpleLocation loc = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();

              // The device point becomes the search point right away; the reverse-geocoded address
              // only fills the box.
              searchLocation = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
              if (searchLocation == null)
              {
                  Toast.makeText(HospitalsActivity.this, R.string.loaction_services_off, Toast.LENGTH_SHORT).show();
              }
              else
              {
                  // Reverse geocodes on a worker thread. The fallback label stays when the lookup
                  // throws, returns nothing or has no first address line.
                  final GeoPoint p = Utils.getPoint(loc.latitude, loc.longitude);
                  searchProgressDialog.show();

                  Thread t = new Thread()
                  {
                      public void run()
                      {
                          String addressString;
                          addressString = getString(R.string.current_location);

                          Geocoder gc = new Geocoder(HospitalsActivity.this, Locale.getDefault());
                          try
                          {
                             // Converts the GeoPoint's E6 integers back to degrees, for example
                             // 37975000 becomes 37.975. Up to 10 matches are asked for, and only
                             // the first line of the first match is used.
                             List<Address> addresses = gc.getFromLocation(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, 10);
                             if (addresses.size() > 0)
                             {
                                String addressLine = addresses.get(0).getAddressLine(0);
                                if (addressLine != null)
                                {
                                    addressString = addressLine;
                                }
                             }
                          }
                          catch (IOException e1)
                          {
                          }

                          Message msg = new Message();
                          Bundle b = new Bundle();
                          b.putString("address", addressString);
                          msg.what = 1;
                          msg.setData(b);
                          // The edit text can only be changed on the UI thread, so the address is
                          // handed to addressHandler.
                          addressHandler.sendMessage(msg);
                      }
                  };
                  t.start();
              }
          }
       });

       // when the spinner is changed the time index is updated
       // to reflect the correct time search
       final Spinner timeSpinner = (Spinner)dialog.findViewById(R.id.spinner);
       // Positions in this spinner become timeIndex, which indexes the time title array and sets
       // the minute offset in loadHospitals.
       ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_strings, android.R.layout.simple_spinner_item);
       adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
       timeSpinner.setAdapter(adapter);
       timeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
       {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
          {
             timeIndex = pos;
          }

          public void onNothingSelected(AdapterView<?> parent)
          {
          }
       });

       // The clinics list is filled once per activity instance. A JSON error stops parsing and
       // keeps the entries read so far.
       if (clinics.size() == 0)
       {
         String textStr = Utils.convertStreamToString(getResources().openRawResource(R.raw.clinics));

         try
         {
           JSONArray array = new JSONArray(textStr);
           for (int i = 0; i < array.length(); i++)
           {
             JSONObject obj = array.getJSONObject(i);
             // Each entry needs an int id and a string name.
             int id = obj.getInt("id");
             String name = obj.getString("name");

             ClinicInfo ci = new ClinicInfo(id, name);
             clinics.add(ci);
           }
         }
         catch (Exception e)
         {
         }
       }

       // set up spinner and populate with clinics
       final Spinner clinicSpinner = (Spinner)dialog.findViewById(R.id.spinner_clinic);
       ClinicsAdapter clinicSpinnerAdapter = new ClinicsAdapter(this, clinics);
       clinicSpinner.setAdapter(clinicSpinnerAdapter);
       // Restores the last chosen clinic when the dialog reopens.
       clinicSpinner.setSelection(clinicIndex);
       clinicSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
       {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
          {
             clinicIndex = pos;
          }

          public void onNothingSelected(AdapterView<?> parent)
          {
          }
       });

       // set ok button action listener
       Button searchBtn = (Button)dialog.findViewById(R.id.btn_search);
       searchBtn.setOnClickListener(new View.OnClickListener()
       {
          // Runs on the UI thread with the geocoding results. No match shows a toast, one match
          // searches at once, and several open a list to pick from.
          private Handler geocodingHandler = new Handler()
          {
             public void handleMessage(Message msg)
             {
                 final ArrayList<GeocodingResult> geocodingResults = (ArrayList<GeocodingResult>)msg.getData().getSerializable("geocodingResults");

                 if (geocodingResults.size() == 0)
                 {
                     searchProgressDialog.hide();
                     Toast.makeText(HospitalsActivity.this, R.string.address_not_found, Toast.LENGTH_SHORT).show();
                 }
                 else if (geocodingResults.size() == 1)
                 {
                     searchProgressDialog.hide();

                     // The single match becomes the point and the typed text becomes the saved
                     // address, then the dialog closes.
                     searchLocation = geocodingResults.get(0).location;

                     searchHistory.location = searchLocation;
                     searchHistory.address = whereEdt.getText().toString();

                     loadHospitals(false, false);

                     dialog.dismiss();
                 }
                 else
                 {
                     searchProgressDialog.hide();

                     // The search dialog closes before the pick list opens; its dismiss listener
                     // also clears the progress dialog.
                     dialog.dismiss();

                     final Dialog listDialog = new Dialog(HospitalsActivity.this, R.style.NewHospitalBorderDialogTheme);
                     listDialog.setTitle(getString(R.string.hospital_search_title));
                     listDialog.setCancelable(true);

                     LayoutInflater inflater = (LayoutInflater)HospitalsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                     View layout = inflater.inflate(R.layout.dialog_list, null);
                     ListView lv = (ListView)layout.findViewById(android.R.id.list);

                     // Each row shows the result's address text.
                     lv.setAdapter(new ArrayAdapter<GeocodingResult>(getApplicationContext(), android.R.layout.simple_list_item_1, geocodingResults)
                     {
                        final LayoutInflater inflater = (LayoutInflater)HospitalsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            View row;
                            if (convertView == null)
                            {
                                row = inflater.inflate(android.R.layout.simple_list_item_1, null);
                            }
                            else
                            {
                                row = convertView;
                            }

                            TextView tv = (TextView)row.findViewById(android.R.id.text1);
                            GeocodingResult res = getItem(position);
                            tv.setText(res.address);

                            return row;
                        }
                     });

                     lv.setOnItemClickListener(new OnItemClickListener()
                     {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // The picked result supplies both the point and the saved address.
                            GeocodingResult res = geocodingResults.get(position);
                            searchLocation = res.location;
                            searchHistory.address = res.address;
                            loadHospitals(false, false);
                            listDialog.dismiss();
                        }
                     });

                     listDialog.setContentView(layout);
                     listDialog.show();
                 }
             }
          };

          public void onClick(View v)
         {
             // if no data for search then show warning message
             if (whereEdt.getText().length() == 0)
             {
                 Toast.makeText(getApplicationContext(), R.string.location_not_set, Toast.LENGTH_SHORT).show();
             }
             else
             {
                 ((GlobalApp)getApplicationContext()).trackEvent("hospitals", "search", "manual");

                 // hide input method, we no longer need it :)
                 InputMethodManager inputManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                 // The keyboard is hidden only when a view in the dialog has focus, because the
                 // window token comes from that view.
                 if (dialog.getCurrentFocus() != null)
                 {
                     inputManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                 }

                 // wait for gps location if user has asked to
                 if (myLocBtnClicked)
                 {
                     // With the device location chosen, its latest fix is used, and loadHospitals
                     // is told to wait for GPS, which records this as a current-location search.
                     searchLocation = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
                 }
                 // A known point skips geocoding; otherwise the typed text is geocoded on a worker
                 // thread.
                 if (searchLocation != null)
                 {
                     loadHospitals(myLocBtnClicked, false);
                     dialog.dismiss();
                 }
                 else
                 {
                     // otherwise do a geocode and explicitly ask for hospitals
                     searchProgressDialog.show();
                     Thread t = new Thread()
                     {
                         public void run()
                         {
                             MedicalClient client = new MedicalClient();
                             ArrayList<GeocodingResult> geocodingResults = client.geocode(getApplicationContext(), whereEdt.getText().toString());

                             // A null list means the request failed and goes to hospitalHandler as
                             // FAILURE, which closes both progress dialogs. An empty list goes to
                             // geocodingHandler as no match.
                             if (geocodingResults == null)
                             {
                                 hospitalHandler.sendEmptyMessage(MedicalClient.FAILURE);
                             }
                             else
                             {
                                 Message msg = new Message();
                                 Bundle b= new Bundle();
                                 b.putSerializable("geocodingResults", geocodingResults);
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

       // set cancel button action listener
       // just dismiss the dialog

       Button cancelBtn = (Button)dialog.findViewById(R.id.btn_cancel);
       cancelBtn.setOnClickListener(new View.OnClickListener()
       {
          public void onClick(View v)
          {
             dialog.dismiss();
          }
       });

       // show dialog
       dialog.show();
    }


    // -----------------------------------------------------------------------
    // The handle that gets called when hospitals are loaded and ui is ready
    // to update
    // -----------------------------------------------------------------------

    final Handler hospitalHandler = new Handler()
    {
       // Runs on the UI thread for every outcome of loadHospitals and for geocoding failures, and
       // closes the load dialog first.
       public void handleMessage(Message msg)
       {
          progressDialog.dismiss();

          // a pull-to-refresh ends whatever the outcome, so the list can be pulled again
          if (pullDownRefresh)
          {
            ((PullToRefreshListView)mListView).onRefreshComplete();
          }

          if (searchProgressDialog != null)
          {
            searchProgressDialog.dismiss();
          }

          // The title uses the time spinner's choice at the moment the result arrives.
          mSearchTimeTitle = getString(R.string.on_duty) + " " + getString(time[timeIndex]);
          switch (msg.what)
          {
             case MedicalClient.FAILURE:
                Toast.makeText(HospitalsActivity.this, R.string.connection_failure, Toast.LENGTH_SHORT).show();
                break;

             case MedicalClient.GPS_NOT_AVAILABLE:
                Toast.makeText(HospitalsActivity.this, R.string.gps_not_available, Toast.LENGTH_SHORT).show();
                break;

             case MedicalClient.SUCCESS:
                // An unsupported city still updates the screen with whatever came back, after a
                // toast.
                if( !mHospitalsResult.citySupported )
                {
                  Toast.makeText(HospitalsActivity.this, R.string.city_not_supported, Toast.LENGTH_SHORT).show();
                }
                updateHospitalsResult(clinicIndex);
                // An empty result shows the empty view. Otherwise the list scrolls to the top and
                // the refresh header is shown.
                if( mAdapter.isEmpty() )
                {
                  mEmptyView.setVisibility(View.VISIBLE);
                }
                else
                {
                  mListView.setSelection(0);
                  mEmptyView.setVisibility(View.GONE);
                  ((PullToRefreshListView)mListView).showHeader();
                }

                // Clearing the point makes the next dialog search geocode or use GPS again, while
                // searchHistory keeps the point for refresh.
                searchLocation = null;
                break;
          }
       }
    };



    // -----------------------------------------------------------------------
    // The handle that gets called when single hospital details are loaded and
    // ui is resdy to update
    // -----------------------------------------------------------------------

    final Handler selectItemHandler = new Handler()
    {
       public void handleMessage(Message msg)
       {
          // Runs on the UI thread after selectHospital's worker finishes.
          progressDialog.dismiss();

          switch (msg.what)
          {
             case MedicalClient.FAILURE:
                Toast.makeText(HospitalsActivity.this, R.string.connection_failure, Toast.LENGTH_SHORT).show();
                break;

             case MedicalClient.SUCCESS:
                ((GlobalApp)getApplicationContext()).trackEvent("hospitals", "profile", "show");

                // Display the hospital profile when you click on it
                Intent intent = new Intent(HospitalsActivity.this, DetailsActivity.class);
                // The detailed hospital is passed under the key pharmacy.
                intent.putExtra("pharmacy", mSelectedHospital);
                // Tab settings are passed only when this activity runs inside MainTabActivity.
                if (getParent() != null)
                {
                  intent.putExtra("activeTabs", ((MainTabActivity)getParent()).getActiveTabs());
                }
                // Started for a result so onActivityResult can skip the next re-zoom.
                startActivityForResult(intent, REQUEST_CODE_DETAILS);
                break;
          }
       }
    };


    // -----------------------------------------------------------------------
    // A function used to zoom in the map view, so that all hospitals
    // fit in the map frame
    // -----------------------------------------------------------------------

    private void zoomToFit(MapView mapView, ArrayList<MedicalInfo> items)
    {
       // With no hospitals, the map is only centred on the device, and only when hosted in a
       // parent activity with a known location.
       if (items.size() == 0)
       {
          if(getParent() != null)
          {
             SimpleLocation myLocation = ((GlobalApp)getApplicationContext()).getLocationSeek().getLocation();
             if (myLocation != null)
             {
                mapView.getController().setCenter(new GeoPoint((int)(myLocation.latitude * 1E6), (int)(myLocation.longitude * 1E6)));
             }
          }
       }
       else
       {
          // Start values lie beyond any item's coordinates (latitude ±81°, longitude ±181°), so
          // the first point with usable coordinates replaces them.
          int minLatitude = 81 * 1000000;
          int maxLatitude = -81 * 1000000;
          int minLongitude = 181 * 1000000;
          int maxLongitude = -181 * 1000000;

          // Find the boundaries of the item set
          for (MedicalInfo p : items)
          {
            GeoPoint point = Utils.getPoint(p.latitude, p.longitude);
            int latitude = point.getLatitudeE6();
            int longitude = point.getLongitudeE6();

            if (latitude != 0 && longitude != 0)
            {
                if (minLatitude > latitude)
                {
                    minLatitude = latitude;
                }

                if (maxLatitude < latitude)
                {
                    maxLatitude = latitude;
                }

                if (minLongitude > longitude)
                {
                    minLongitude = longitude;
                }

                if (maxLongitude < longitude)
                {
                    maxLongitude = longitude;
                }
            }
         }

         // Spans come from the hospitals overlay at index 1, so this branch needs
         // updateHospitalsResult to have added it first.
         MedicalItemizedOverlay overlay = (MedicalItemizedOverlay)mapView.getOverlays().get(1);
         int latSpan = overlay.getLatSpanE6();
         int lngSpan = overlay.getLonSpanE6();

         // the selected item may belong to a previous, longer result list
         int selected = mSelectedMapItem < items.size() ? mSelectedMapItem : 0;
         GeoPoint point = Utils.getPoint(items.get(selected).latitude, items.get(selected).longitude);

         mapView.getController().animateTo(point);

         // Zoom to span, otherwise use a fixed zoom level
         if (latSpan == 0 && lngSpan == 0)
         {
             // Both spans are zero, as with a single marker, so a fixed close zoom is used.
             mapView.getController().setZoom(17);
         }
         else
         {
             // The span is widened by half so markers at the edges stay inside; for example, a
             // 20000 by 40000 E6 span asks for 30000 by 60000.
             mapView.getController().zoomToSpan(latSpan / 2 + latSpan, lngSpan / 2 + lngSpan);
         }
       }
    }


    /**
     * Opens details for a hospital given a list or map position.
     */
    private void selectHospital(int position, boolean isMap)
    {
       // create a new progressdialog and display it
       progressDialog = new ProgressDialog(HospitalsActivity.this);
       progressDialog.setMessage(getString(R.string.waiting));
       progressDialog.getWindow().setGravity(Gravity.BOTTOM);
       progressDialog.show();

       int pos;
       // List positions count the refresh header at 0, so they are shifted down by one. Map
       // positions already match the adapter, which holds the same hospitals list.
       if (isMap)
       {
           pos = position;
       }
       else
       {
           pos = position - 1;
       }
       // The result is clamped into the adapter's range, so a tap on the header at list position 0
       // maps to the first hospital.
       if (pos < 0)
       {
           pos = 0;
       }
       if (pos >= mAdapter.getCount())
       {
           pos = mAdapter.getCount() - 1;
       }

       // Captured as final so the worker thread can read it.
       final MedicalInfo hospital = (MedicalInfo)mAdapter.getItem(pos);


      // executes a request to load hospital details
       Thread t = new Thread()
       {
          public void run()
          {
             MedicalClient client = new MedicalClient();
             // The details fetch runs off the UI thread; its outcome goes to selectItemHandler as
             // SUCCESS or FAILURE.
             mSelectedHospital = client.getHospitalDetails(getApplicationContext(), hospital);

             if (mSelectedHospital == null)
             {
                 selectItemHandler.sendEmptyMessage(MedicalClient.FAILURE);
             }
             else
             {
                 selectItemHandler.sendEmptyMessage(MedicalClient.SUCCESS);
             }
          }
       };
       t.start();
    }
}
