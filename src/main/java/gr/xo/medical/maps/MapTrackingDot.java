/*
 * Shows one marker centred on the last location passed to update. Each update replaces the point
 * and calls populate, which makes the overlay read its item again.
 */
package gr.xo.medical.maps;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import gr.xo.medical.R;
import gr.xo.medical.model.SimpleLocation;

public class MapTrackingDot extends ItemizedOverlay<OverlayItem> {

	private GeoPoint geoPoint = null; 
	
	public MapTrackingDot(Context ctx) {
		super(boundCenter(ctx.getResources().getDrawable(
                R.drawable.ic_maps_indicator_current_position)));
	}
	
	public void update(SimpleLocation location) {
		geoPoint = SimpleLocation.geoPointFromSimpleLocation(location);
		this.populate();
	}

	@Override
	protected OverlayItem createItem(int index) {
		// Before the first update there is no point, so the single slot reported by size yields
		// null.
		return (geoPoint == null) ? null : new OverlayItem(geoPoint, "", "");
	}

	public int size() {
		return 1;
	}
	
	@Override
	protected boolean onTap(int index) {
		// nothing right now
		return super.onTap(index);
	}
}
