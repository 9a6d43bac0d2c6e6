/*
 * Shows the route from the user's current position to a medical place on a Google Maps MapView,
 * with a list of route steps on the other side of a ViewSwitcher. onCreate reads the place and
 * position from saved state or the intent, shows a waiting dialog and reverse-geocodes the
 * position on a worker thread; its message to geocodeHandler starts the first car request. Car and
 * walking routes come from getDirections and MMM routes from getMMMDirections. Each runs on a new
 * thread that stores its result in a field and then posts SUCCESS or FAILURE to a handler. The
 * handler dismisses the dialog, draws a DirectionsOverlay, zooms, fills the DirectionsAdapter and
 * sets the title. A disabled button marks the selected transit mode or MMM route option.
 */
package gr.xo.medical;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.maps.DirectionsOverlay;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.Clinic;
import gr.xo.medical.model.Hospital;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.model.RouteNode;
import gr.xo.medical.model.SimpleLocation;
import gr.xo.medical.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity showing directions to a medical location on a map.
 */
public class DirectionsActivity extends MapActivity {
  /**
   * Mode codes for changeTransitMethod. The car and walking values are passed as the mode argument
   * of MedicalClient.getMapDirections, while the MMM value starts a separate MMM request instead.
   */
  private final int TRANSIT_CAR = 0;
  private final int TRANSIT_WALKING = 1;
  private final int TRANSIT_MMM = 2;
  
  private ListView mListView;
  /**
   * Each changeTransitMethod call replaces this with a new dialog, and the handlers dismiss
   * whichever dialog is current when a result arrives.
   */
  private ProgressDialog progressDialog;
  
  private ActiveTabsResult mActiveTabsResult;
  private MedicalInfo mMedicalInfo;
  /**
   * Written by the getDirections worker thread before it posts SUCCESS, then read on the main
   * thread by directionsHandler.
   */
  private MedicalClient.MapDirectionsResult directionsResult;
  /**
   * Written by the getMMMDirections worker thread; updateMMMResult indexes it with 0, 1 or 2 from
   * the route option buttons.
   */
  private ArrayList<MedicalClient.MMMRoute> mmmRoutes;
  
  private ImageView transitCarButton;
  private ImageView transitFootButton;
  private ImageView transitMMMButton;
  
  private TextView option1;
  private TextView option2;
  private TextView option3;
  private MapView mapView;
  String mCurAddress;
  SimpleLocation mCurLocation;
  private WebView mBanner;
  
  /**
   * False until the first onSwitchViewsClick, then flipped on every call so the toggle icon
   * matches the ViewSwitcher child shown.
   */
  private boolean isListVisible = false;

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // Stores the four values that onCreate reads back under the same keys when the activity is
    // recreated.
    outState.putSerializable("medicalInfo", mMedicalInfo);
    outState.putParcelable("curLocation", mCurLocation);
    outState.putSerializable("curAddress", mCurAddress);
    outState.putSerializable("activeTabs", mActiveTabsResult);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    
   // Reapplies the app language to both the application and activity contexts after a
   // configuration change, as onCreate does at startup.
   Utils.setAppLanguage(getApplicationContext(), false);
   Utils.setAppLanguage(this, false);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Utils.setAppLanguage(getBaseContext(), false);
    Utils.setAppLanguage(getApplicationContext(), false);
    
    // restore state
    if (savedInstanceState != null) {
      // Saved state takes precedence over the intent extras, so a recreated activity keeps the
      // values it saved.
      mActiveTabsResult = (ActiveTabsResult)savedInstanceState.getSerializable("activeTabs");
      mMedicalInfo = (MedicalInfo)savedInstanceState.getSerializable("medicalInfo");
      mCurLocation = savedInstanceState.getParcelable("curLocation");
      mCurAddress = savedInstanceState.getString("curAddress");
    } else {
      mActiveTabsResult = (ActiveTabsResult)getIntent().getSerializableExtra("activeTabs");
      mMedicalInfo = (MedicalInfo)getIntent().getSerializableExtra("medicalInfo");
      mCurLocation = getIntent().getParcelableExtra("curLocation");
      mCurAddress = getIntent().getStringExtra("curAddress");
    }
    
    // Without the place or the starting position no route can be requested, so the activity closes
    // before inflating its layout.
    if (mMedicalInfo == null || mCurLocation == null) {
      finish();
      return;
    }
    
    // A default result keeps the banner setup at the end of onCreate from reading isBannerActive
    // on null.
    if (mActiveTabsResult == null) {
      mActiveTabsResult = new ActiveTabsResult();
    }
    
    setContentView(R.layout.activity_directions);
    
    // Hospitals and clinics get the hospital-colored title and extra bar; other MedicalInfo types
    // keep the layout's backgrounds.
    if (mMedicalInfo instanceof Hospital || mMedicalInfo instanceof Clinic) {
      LinearLayout titleContainer = (LinearLayout) findViewById(R.id.title_container);
      titleContainer.setBackgroundResource(R.drawable.title_hospital_background_gradient);

      LinearLayout extraBar = (LinearLayout) findViewById(R.id.directions_extra_bar);
      extraBar.setBackgroundResource(R.color.title_hospital_background1);
    }
    
    mapView = (MapView) findViewById(R.id.mapview);
    mapView.setBuiltInZoomControls(true);
    
    // create list view
    mListView = (ListView)findViewById(R.id.list);
    
    // create adapter for the list
    final DirectionsAdapter adapter = new DirectionsAdapter(this, null);
    // The adapter starts empty and is filled later through changeData by the route handlers.
    mListView.setAdapter(adapter);
    

    transitCarButton = (ImageView) findViewById(R.id.transit_type_car);
    // Car starts disabled because the first request, sent after geocoding, is in car mode.
    transitCarButton.setEnabled(false);
    transitFootButton = (ImageView) findViewById(R.id.transit_type_foot);
    transitMMMButton  = (ImageView) findViewById(R.id.transit_type_mmm);
    option1 = (TextView) findViewById(R.id.option1);
    option2 = (TextView) findViewById(R.id.option2);
    option3 = (TextView) findViewById(R.id.option3);
    
    if (mMedicalInfo instanceof Hospital || mMedicalInfo instanceof Clinic) {
      transitCarButton.setBackgroundResource(R.drawable.custom_state_hospital_button_selector);
      transitFootButton.setBackgroundResource(R.drawable.custom_state_hospital_button_selector);
      transitMMMButton.setBackgroundResource(R.drawable.custom_state_hospital_button_selector);
      option1.setBackgroundResource(R.drawable.custom_state_hospital_button_selector);
      option2.setBackgroundResource(R.drawable.custom_state_hospital_button_selector);
      option3.setBackgroundResource(R.drawable.custom_state_hospital_button_selector);
    }
    
    // Stays up until directionsHandler handles the first car request that follows geocoding.
    progressDialog = ProgressDialog.show(this, null, getString(R.string.waiting));
    progressDialog.getWindow().setGravity(Gravity.BOTTOM);
    
    // launch thread to geocode current address
    Thread t = new Thread() {
      public void run() {
        // reverse geocode current position
        String addressString = getString(R.string.current_location);
        Geocoder geocoder = new Geocoder(DirectionsActivity.this, Locale.getDefault());
        try {
          // The geocoding call runs on this worker thread and asks for up to 10 results, using
          // only the first address line of the first one. If the list is empty, the line is null
          // or an IOException is thrown, the localized current-location string is kept.
          List<Address> addresses = geocoder.getFromLocation(mCurLocation.latitude, mCurLocation.longitude, 10);
          if (addresses.size() > 0) {
            String res = addresses.get(0).getAddressLine(0);
            if (res != null) {
              addressString = res;
            }
          }
        } catch (IOException ex) {
        }
        
        // send message to handler
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("address", addressString);
        // What code 1 makes geocodeHandler request a car route with this address as the start
        // description.
        msg.what = 1;
        msg.setData(data);
        geocodeHandler.sendMessage(msg);
      }
    };
    t.start();
    
    // load banner
    mBanner = (WebView) findViewById(R.id.banner);
    Utils.initBanner(this, mBanner, mActiveTabsResult.isBannerActive);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // set default title
    TextView titleText = ((TextView) findViewById(R.id.title_text));
    // Resets the title on every resume; a later route result replaces it with its duration and
    // distance.
    titleText.setText(R.string.directions_title);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // a route still loading finds its waiting dialog closed, not leaked with this window
    if (progressDialog != null)
      progressDialog.dismiss();
  }
  
  /**
   * Updates title with the given duration and distance.
   */
  private void updateTitle(int duration, int distance) {
    // Builds the car or walking title from the duration and distance in the route result.
    String title = Utils.getDirectionsTitle(getApplicationContext(), duration, distance);
    TextView titleText = ((TextView) findViewById(R.id.title_text));
    titleText.setText(title);
  }
  
  private void updateMMMTitle(int duration) {
    // MMM routes carry only a duration, so the title shows just that.
    String title = Utils.getProperDuration(this, duration);
    TextView titleText = ((TextView) findViewById(R.id.title_text));
    titleText.setText(title);
  }
  
  /**
   * Built as a field initializer on the main thread, so handleMessage runs there and may touch
   * views. Code 1 comes from the geocoding thread.
   */
  final Handler geocodeHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1: // plot the route
          Bundle data = msg.getData();
          getDirections(data.getString("address"), TRANSIT_CAR);
          break;
          
        case -1: // connection error
          Toast.makeText(DirectionsActivity.this, R.string.connection_failure, Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };
  
  /**
   * Directions thread handler.
   */
  final Handler directionsHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Utils.setAppLanguage(getBaseContext(), false);
      Utils.setAppLanguage(getApplicationContext(), false);
      
      // dismiss waiting dialog
      progressDialog.dismiss();
      
      switch (msg.what) {
        // plot the route
        case MedicalClient.SUCCESS: {
          // An empty route only shows a toast and leaves the map and list as they were.
          if (directionsResult.points.size() == 0) {
            Toast.makeText(DirectionsActivity.this, R.string.no_routes, Toast.LENGTH_SHORT).show();
          } else {
            // Clearing first keeps this route's overlay as the only one, at index 0, which
            // changeTransitMethod relies on.
            mapView.getOverlays().clear();
            
            // hide route options
            setupOptions(0);
            
            // start and end marker descriptions; first node describes the start address
            ArrayList<String> startEndItems = new ArrayList<String>();
            startEndItems.add(mCurAddress);
            startEndItems.add(mMedicalInfo.address);
            // Changing the first node's description makes the first list row read as "Start: "
            // followed by the current address.
            directionsResult.nodes.get(0).description = getString(R.string.start) + ": " + mCurAddress;
            
            // The overlay gets the route points and the start and end marker texts, in that order.
            DirectionsOverlay directionsOverlay = new DirectionsOverlay(DirectionsActivity.this, directionsResult.points, startEndItems, 255);
            mapView.getOverlays().add(directionsOverlay);
            mapView.invalidate();
            zoomToFit(mapView, directionsResult.points);
            
            // set item data
            DirectionsAdapter adapter = (DirectionsAdapter)mListView.getAdapter();
            adapter.changeData(directionsResult.nodes);
            
            updateTitle(directionsResult.duration, directionsResult.distance);
          }
        }
        break;
        
        case MedicalClient.FAILURE: // connection error
          Toast.makeText(DirectionsActivity.this, R.string.connection_failure, Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };
  
  /**
   * MMM thread handler.
   */
  final Handler mmmDirectionsHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Utils.setAppLanguage(getBaseContext(), false);
      Utils.setAppLanguage(getApplicationContext(), false);
      
      // dismiss waiting dialog
      progressDialog.dismiss();
      
      switch (msg.what) {
        // plot the route
        case MedicalClient.SUCCESS: {
          if (mmmRoutes.size() == 0) {
            Toast.makeText(DirectionsActivity.this, R.string.no_routes, Toast.LENGTH_SHORT).show();
          } else {
            // Shows one option button per route for one to three routes; any other count falls to
            // the default branch and hides all three.
            setupOptions(mmmRoutes.size());
            
            // select first route; a route chosen in an earlier result is released
            unSelectOptionalRoutes();
            // Disabling option1 marks the first route as chosen, matching the updateMMMResult(0)
            // call that follows.
            option1.setEnabled(false);
            updateMMMResult(0);
          }
        }
        break;
        
        case MedicalClient.FAILURE: // connection error
          Toast.makeText(DirectionsActivity.this, R.string.connection_failure, Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };
  
  /**
   * Draws the MMM route at index sel as a polyline from the current position through every node to
   * the place, then shows the route's nodes in the list and its duration in the title.
   */
  private void updateMMMResult(int sel) {
    mapView.getOverlays().clear();
    MedicalClient.MMMRoute rt = mmmRoutes.get(sel);
    ArrayList<RouteNode> nodes = rt.nodes;
    
    // extract plot points from data
    ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
    // Degrees become integer microdegrees, for example 37.9838 * 1E6 = 37983800; the int cast
    // truncates toward zero.
    points.add(new GeoPoint((int)(mCurLocation.latitude * 1E6), (int)(mCurLocation.longitude * 1E6)));
    for (int i = 0; i < nodes.size(); ++i) {
      RouteNode node = nodes.get(i);
      points.add(new GeoPoint((int)(node.latitude * 1E6), (int)(node.longitude * 1E6)));
    }
    points.add(new GeoPoint((int)(mMedicalInfo.latitude * 1E6), (int)(mMedicalInfo.longitude * 1E6)));
    
    // start and end marker descriptions
    ArrayList<String> startEndItems = new ArrayList<String>();
    startEndItems.add(mCurAddress);
    startEndItems.add(mMedicalInfo.address);
    
    DirectionsOverlay directionsOverlay = new DirectionsOverlay(DirectionsActivity.this, points, startEndItems, 255);
    mapView.getOverlays().add(directionsOverlay);
    mapView.invalidate();
    zoomToFit(mapView, points);
    
    // set item data
    DirectionsAdapter adapter = (DirectionsAdapter)mListView.getAdapter();
    adapter.changeData(nodes);
    
    updateMMMTitle(rt.duration);
  }
  
  /**
   * Gets car or walking directions in a background thread.
   */
  private void getDirections(final String startDescription, final int mode) {
    Thread t = new Thread() {
      public void run() {
        // Applies the app language on this thread too, before the client builds the directions.
        Utils.setAppLanguage(getApplicationContext(), false);
        MedicalClient mc = new MedicalClient();
        // The start description is the geocoded address on the first call and the literal
        // "directions" on later mode changes. A null result is reported as FAILURE; anything else
        // is SUCCESS, and the handler reads the stored field.
        directionsResult = mc.getMapDirections(getApplicationContext(), mCurLocation.latitude, mCurLocation.longitude, startDescription,
          mMedicalInfo.latitude, mMedicalInfo.longitude, mMedicalInfo.address, mode);
        if (directionsResult == null) {
          directionsHandler.sendEmptyMessage(MedicalClient.FAILURE);
        } else {
          directionsHandler.sendEmptyMessage(MedicalClient.SUCCESS);
        }
      }
    };
    t.start();
  }
  
  /**
   * Gets MMM routes in a background thread.
   */
  private void getMMMDirections() {
    Thread t = new Thread() {
      public void run() {
        MedicalClient mc = new MedicalClient();
        // A null list means FAILURE; an empty list is still SUCCESS and is handled as "no routes"
        // by mmmDirectionsHandler.
        mmmRoutes = mc.getMMMDirections(getApplicationContext(), mCurLocation.latitude, mCurLocation.longitude,
          mMedicalInfo.latitude, mMedicalInfo.longitude);
        if (mmmRoutes == null) {
          mmmDirectionsHandler.sendEmptyMessage(MedicalClient.FAILURE);
        } else {
          mmmDirectionsHandler.sendEmptyMessage(MedicalClient.SUCCESS);
        }
      }
    };
    t.start();
  }
  
  /**
   * Cases 1 to 3 only make buttons visible; only the default branch hides them.
   */
  private void setupOptions(int total) {
    switch (total) {
      case 1:
        option1.setVisibility(View.VISIBLE);
        break;
        
      case 2:
        option1.setVisibility(View.VISIBLE);
        option2.setVisibility(View.VISIBLE);
        break;
        
      case 3:
        option1.setVisibility(View.VISIBLE);
        option2.setVisibility(View.VISIBLE);
        option3.setVisibility(View.VISIBLE);
        break;
        
      default:
        option1.setVisibility(View.GONE);
        option2.setVisibility(View.GONE);
        option3.setVisibility(View.GONE);
    }
  }
  
  private void unSelectOptionalRoutes() {
    // All three are re-enabled so the caller can then disable just the chosen one.
    option1.setEnabled(true);
    option2.setEnabled(true);
    option3.setEnabled(true);
  }
  
  /**
   * Zooms to fit all locations.
   */
  private void zoomToFit(MapView mapView, ArrayList<GeoPoint> points) {
    // These start values lie beyond any point's microdegrees (latitude ±81000000, longitude
    // ±181000000), so the first counted point replaces them.
    int minLat = 81000000;
    int maxLat = -81000000;
    int minLng =  181000000;
    int maxLng =  -181000000;
    for (GeoPoint p : points) {
      int lat = p.getLatitudeE6();
      int lng = p.getLongitudeE6();
      // A point whose latitude or longitude is exactly zero is left out of the bounds.
      if (lat != 0 && lng != 0) {
        if(minLat > lat) minLat = lat;
        if(maxLat < lat) maxLat = lat;

        if(minLng > lng) minLng = lng;
        if(maxLng < lng) maxLng = lng;
      }
    }

    // Spans in microdegrees from the bounds gathered above.
    int latSpan = maxLat - minLat;
    int lngSpan = maxLng - minLng;
    // Centers on the midpoint of the bounds; for example, latitudes 37900000 and 38000000 give
    // 37950000.
    mapView.getController().animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLng + minLng) / 2));
    if (latSpan == 0 && lngSpan == 0) {
      // A single point, or points at one spot, give no span, so a fixed close zoom of 17 is used
      // instead.
      mapView.getController().setZoom(17);
    } else {
      // Asks for 1.5 times each span so the route has a margin; for example, a latSpan of 100000
      // requests 150000.
      mapView.getController().zoomToSpan(latSpan / 2 + latSpan, lngSpan / 2 + lngSpan);
    }
  }
  
  public void onSwitchViewsClick(View v) {
    // The flag and the icon change together with showNext, so they stay in step as long as only
    // this method switches the ViewSwitcher.
    isListVisible = !isListVisible;
    ImageButton btn = (ImageButton) v;
    if (isListVisible) {
      btn.setImageResource(R.drawable.ic_title_map);
    } else {
      btn.setImageResource(R.drawable.ic_title_list);
    }
    ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.profileSwitcher);
    vs.showNext();
  }
  
 public void onTransitCarClick(View v) {
    // Each transit button passes its mode constant to changeTransitMethod.
    changeTransitMethod(TRANSIT_CAR);
  }

  public void onTransitFootClick(View v) {
    changeTransitMethod(TRANSIT_WALKING);
  }
  
  public void onTransitMMMClick(View v) {
    changeTransitMethod(TRANSIT_MMM);
  }
  
  private void changeTransitMethod(int mode) {
    // Any overlay at index 0 is the DirectionsOverlay drawn by a handler, because the handlers
    // clear the overlays before adding one; its balloon is hidden before the new route loads.
    if (mapView.getOverlays().size() > 0) {
      DirectionsOverlay overlay = (DirectionsOverlay) mapView.getOverlays().get(0);
      overlay.hideBalloon();
    }

    // The selected mode's button is disabled and the other two are enabled.
    switch (mode) {
      case TRANSIT_CAR:
        transitCarButton.setEnabled(false);
        transitFootButton.setEnabled(true);
        transitMMMButton.setEnabled(true);
        break;
        
      case TRANSIT_WALKING:
        transitCarButton.setEnabled(true);
        transitFootButton.setEnabled(false);
        transitMMMButton.setEnabled(true);
        break;
        
      case TRANSIT_MMM:
        transitCarButton.setEnabled(true);
        transitFootButton.setEnabled(true);
        transitMMMButton.setEnabled(false);
        break;
    }
    
    // Replaces the dialog field, so the handler that receives the new result dismisses this
    // dialog.
    progressDialog = ProgressDialog.show(this, null, getString(R.string.waiting));
    progressDialog.getWindow().setGravity(Gravity.BOTTOM);

    if (mode == TRANSIT_CAR || mode == TRANSIT_WALKING) {
      // Car and walking go through getDirections with the fixed start description "directions";
      // any other mode requests MMM routes.
      getDirections("directions", mode);
    } else {
      getMMMDirections();
    }
  }
  
  public void onRoute1Click(View v) {
    // Each route button re-enables all options, disables itself and shows route index 0, 1 or 2,
    // which must exist in mmmRoutes.
    unSelectOptionalRoutes();
    v.setEnabled(false);
    updateMMMResult(0);
  }
  
  public void onRoute2Click(View v) {
    unSelectOptionalRoutes();
    v.setEnabled(false);
    updateMMMResult(1);
  }
  
  public void onRoute3Click(View v) {
    unSelectOptionalRoutes();
    v.setEnabled(false);
    updateMMMResult(2);
  }
  
  @Override
  protected boolean isRouteDisplayed() {
    // MapActivity requires this; true reports that the map shows route information.
    return true;
  }
  
  /**
   * List adapter for route nodes.
   */
  public class DirectionsAdapter extends BaseAdapter {
    public static final int TYPE_WORKING_HOURS = 0;
    public static final  int TYPE_EXTRA_INFO = 1;
    public static final  int TYPE_PHOTOS = 2;
    
    private LayoutInflater mInflater = null;
    private ArrayList<RouteNode> items;
    
    /**
     * Constructor.
     * @param activity owning activity
     * @param _items route nodes
     */
    public DirectionsAdapter(Activity activity, ArrayList<RouteNode> _items) {
      mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A null list is replaced with an empty one, so getCount returns 0 before the first route
      // arrives.
      if (_items != null) {
        items = _items;
      } else {
        items = new ArrayList<RouteNode>();
      }
    }
    
    /**
     * Notifies list for a dataset change.
     * @param _items new items
     */
    public void changeData(ArrayList<RouteNode> _items) {
      // The new list is kept by reference, not copied, and notifyDataSetChanged then makes the
      // ListView redraw from it.
      if (items != null) {
        items = _items;
      }
      
      notifyDataSetChanged();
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
      // The position doubles as the item id, since nodes have no id of their own.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View vi = convertView;
      ViewHolder holder;
      
      // A recycled row already carries its holder in its tag, so the findViewById lookups below
      // run only for newly inflated rows.
      if (vi != null) {
        holder = (ViewHolder)vi.getTag();
      } else {
        // create holder and variables
        holder = new ViewHolder();
        
        // create item view
        vi = mInflater.inflate(R.layout.list_row_directions, null);
        // Transparent background so the row shows what is behind the list.
        vi.setBackgroundResource(android.R.color.transparent);
        holder.icon = (ImageView)vi.findViewById(R.id.photo);
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        holder.title = (TextView)vi.findViewById(R.id.title);
        vi.setTag(holder);
      }
      
      RouteNode node = (RouteNode)getItem(position);
      // Icon and text are set on every call, including for recycled rows, so no row keeps a
      // previous node's content.
      holder.icon.setImageResource(node.getImageResource());
      holder.title.setText(node.description);
      return vi;
    }
  }

  // the view holder
  public static class ViewHolder {
    public ImageView icon;
    public TextView title;
  }
}
