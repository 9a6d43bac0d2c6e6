// Stand-in for the Maps v1 library's Projection: linear, around the map's centre at its zoom.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the library's Mercator projection, latitude here maps to pixels at the same scale as
 * longitude.
 */
public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	static double pixelsPerDegree(int zoom) {
		return 256 * Math.pow(2, zoom) / 360;
	}

	public Point toPixels(GeoPoint in, Point out) {
		double scale = pixelsPerDegree(mMapView.getZoomLevel()) / 1E6;
		GeoPoint center = mMapView.mCenter;
		out.x = mMapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
		out.y = mMapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerDegree(mMapView.getZoomLevel()) / 1E6;
		GeoPoint center = mMapView.mCenter;
		return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - mMapView.getHeight() / 2) / scale),
				center.getLongitudeE6() + (int) Math.round((x - mMapView.getWidth() / 2) / scale));
	}
}
