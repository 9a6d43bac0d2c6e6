/*
 * Shows one medical place on a Google map and lets the user go on to directions to it. onCreate
 * reads the place, the user's location, address and tab state from the saved bundle, or from the
 * launching intent on first start. It then builds a one-item marker overlay. onResume centres and
 * zooms on the place, and onDirectionsClick forwards the same four values to DirectionsActivity
 * under the same keys.
 */
package gr.xo.medical;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import gr.xo.medical.maps.MedicalItemizedOverlay;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.Clinic;
import gr.xo.medical.model.Hospital;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.model.Pharmacy;
import gr.xo.medical.model.SimpleLocation;
import gr.xo.medical.utils.Utils;

import java.util.ArrayList;

/**
 * An activity that presents on a map the {@code MedicalInfo} passed to it through the intent.
 *
 */
public class PointInMapActivity extends MapActivity {
	/**
	 * The place shown on the map; onCreate calls finish() when it is null.
	 */
	private MedicalInfo mMedicalInfo;
	private MapView mapView;
	
	
	/**
	 * The user's location, carried through only so it can be handed to the directions screen.
	 */
	SimpleLocation mCurLocation;
	private String mCurAddress;
	/**
	 * Tab state passed through unchanged; onCreate replaces null with a new default object.
	 */
	private ActiveTabsResult mActiveTabsResult;
	
	
	/**
	 * Saves the current instance of the activity
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
		// These keys match those read back in onCreate and those used in the launching intent.
		outState.putSerializable("medicalInfo", mMedicalInfo);
		outState.putParcelable("curLocation", mCurLocation);
		outState.putSerializable("curAddress", mCurAddress);		
		outState.putSerializable("activeTabs", mActiveTabsResult);		
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app language to both the application context and the activity after a
		// configuration change.
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setAppLanguage(getBaseContext(), false);
		Utils.setAppLanguage(getApplicationContext(), false);
		
		// A saved bundle exists only on recreation, so it takes precedence over the intent, which
		// still holds the original extras.
		if (savedInstanceState != null) {
			mActiveTabsResult = (ActiveTabsResult)savedInstanceState.getSerializable("activeTabs"); 
			mMedicalInfo = (MedicalInfo)savedInstanceState.getSerializable("medicalInfo");
			mCurLocation = (SimpleLocation) savedInstanceState.getParcelable("curLocation");
			mCurAddress = savedInstanceState.getString("curAddress");
		}
		else {		
			mActiveTabsResult  = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
			mMedicalInfo = (MedicalInfo) getIntent().getSerializableExtra("medicalInfo");
			mCurLocation = (SimpleLocation) getIntent().getParcelableExtra("curLocation");
			mCurAddress = getIntent().getStringExtra("curAddress");
		}
		
		if (this.mMedicalInfo == null || this.mCurLocation == null){
			finish();
		}		
		
		//if activeTabs not passed from the caller activity, then create an object
		if (this.mActiveTabsResult == null){
			mActiveTabsResult = new ActiveTabsResult();
		}
		
		
		setContentView(R.layout.activity_map);
		
		//set the title text
		TextView title = (TextView)findViewById(R.id.title_text);
		title.setText(R.string.map);
		
		// Hospitals and clinics get a different title-bar background; every other type keeps the
		// default.
		if (mMedicalInfo instanceof Hospital || mMedicalInfo instanceof Clinic) {
			final LinearLayout layout = (LinearLayout) findViewById(R.id.title_container);
			layout.setBackgroundResource(R.drawable.title_hospital_background_gradient);
		}		
			

		
		mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        ArrayList<MedicalInfo> medicalInfos = new ArrayList<MedicalInfo>();
        medicalInfos.add(mMedicalInfo);
        
        Drawable marker;
        // Only pharmacies get the pharmacy icon; every other MedicalInfo subtype uses the hospital
        // icon.
        if (mMedicalInfo instanceof Pharmacy){
        	marker=getResources().getDrawable(R.drawable.ic_map_pharmacy);
        }else{
        	marker=getResources().getDrawable(R.drawable.ic_map_hospital);
        }
        // The overlay holds just this one place, so index 0 is always that place.
        MedicalItemizedOverlay medicalItemizedOverlay = new MedicalItemizedOverlay(marker, mapView, medicalInfos );
        // Both tap and click callbacks are empty, because there is no other item to switch to.
        medicalItemizedOverlay.setOnMapItemClickedListener(new MedicalItemizedOverlay.OnMapItemClickedListener() {
			
        	//nothing happens
			@Override
			public void onMapItemTapped(int itemIndex) {				
			}
			
			//nothing happens
			@Override
			public void onMapItemClicked(int itemIndex) {		
			}
		});
        mapView.getOverlays().add(medicalItemizedOverlay);
        // Marks the single item as selected as soon as the map opens.
        medicalItemizedOverlay.selectItem(0);
	}
	
	/**
     * Centers the map on the medical info and zooms in.
     */
    @Override
    protected void onResume() {
    	super.onResume();    	
    	MapController mapController = mapView.getController();
    	// GeoPoint takes integer microdegrees, so latitude 37.975 becomes 37975000; the cast drops
    	// any fraction beyond six decimal places.
    	mapController.setCenter(new GeoPoint((int)(mMedicalInfo.latitude*1E6), (int)(mMedicalInfo.longitude*1E6)));
    	// Re-centred on every resume, so any pan or zoom the user made is reset when they return.
    	mapController.setZoom(19);
    }
    
    public void onDirectionsClick(View v){

    	// Uses the same extra keys this activity reads, so the directions screen gets the same
    	// place, location, address and tab state.
    	Intent intent = new Intent(this, DirectionsActivity.class);
    	intent.putExtra("medicalInfo", mMedicalInfo);
    	intent.putExtra("curLocation", mCurLocation);
		intent.putExtra("activeTabs", mActiveTabsResult);
		intent.putExtra("curAddress", mCurAddress);
    	startActivity(intent);
    }
}
