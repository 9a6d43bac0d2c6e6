// Stand-in for the Maps v1 library's MapController: moves and zooms the MapView at once.
package com.google.android.maps;

public class MapController {

	private static final int MAX_ZOOM = 21;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.requestLayout();
		mMapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setZoom(int zoomLevel) {
		mMapView.mPendingSpan = null;
		mMapView.mZoom = zoomLevel;
		mMapView.requestLayout();
		mMapView.invalidate();
	}

	// The largest zoom at which the spans fit in the view; a view not laid out yet fits them once it is.
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MAX_ZOOM;
		while (zoom > 1 && (latSpanE6 / 1E6 * Projection.pixelsPerDegree(zoom) > mMapView.getHeight()
				|| lonSpanE6 / 1E6 * Projection.pixelsPerDegree(zoom) > mMapView.getWidth())) {
			zoom--;
		}
		setZoom(zoom);
		if (mMapView.getWidth() == 0) {
			mMapView.mPendingSpan = new int[] { latSpanE6, lonSpanE6 };
		}
	}
}
