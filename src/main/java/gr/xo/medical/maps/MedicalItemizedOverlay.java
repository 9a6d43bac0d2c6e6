/*
 * Puts one balloon marker on the map for each MedicalInfo given at construction and forwards two
 * events to an optional listener: a tap on a marker, after its balloon is shown, and a tap on an
 * open balloon.
 */
package gr.xo.medical.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import gr.xo.medical.model.MedicalInfo;

import java.util.ArrayList;

public class MedicalItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<MedicalInfo> mItems = new ArrayList<MedicalInfo>();
	private OnMapItemClickedListener mOnMapItemClickedListener = null;

	public MedicalItemizedOverlay(Drawable defaultMarker, MapView mapView, 
			                          ArrayList<MedicalInfo> items) {
		super(boundCenterBottom(defaultMarker), mapView);
		mItems.addAll(items);
		// populate makes the overlay build its items through size and createItem, so it must run
		// after mItems is filled.
		populate();
	}

	@Override
	protected ExtendedOverlayItem createItem(int index) {
		MedicalInfo mi = mItems.get(index);
		// Degrees become integer microdegrees by truncation, so a latitude of 38.5 gives 38500000.
		GeoPoint p = new GeoPoint((int)(mi.latitude*1E6), (int)(mi.longitude*1E6));
		ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(p, mi);
		return overlayItem;
	}

	public int size() {
		return mItems.size();
	}
	
	@Override
	protected boolean onTap(int index) {
		// The base onTap shows the balloon first, so the listener runs with the balloon already
		// open.
		super.onTap(index);
		
		if (mOnMapItemClickedListener != null)
			mOnMapItemClickedListener.onMapItemTapped(index);
		
		return true;
	}

	@Override
	protected boolean onBalloonTap(int index) {

		if (mOnMapItemClickedListener != null)
			mOnMapItemClickedListener.onMapItemClicked(index);

		return true;
	}
	
	public void setOnMapItemClickedListener(OnMapItemClickedListener listener) {
		this.mOnMapItemClickedListener = listener;
	}

	// The creator of the MedicalItemizedOverlay already has the MedicalInfo
	// objects, so the listener only gets the index of the marker that was
	// tapped or whose balloon was clicked.
	public interface OnMapItemClickedListener {
		public void onMapItemTapped(int index);
		public void onMapItemClicked(int index);
	}
}
