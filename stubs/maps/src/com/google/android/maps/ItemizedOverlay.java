// Stand-in for the Maps v1 library's ItemizedOverlay: one marker per item.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	// Filled by populate(); an item may be null (nothing to show yet).
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() / 2,
				d.getIntrinsicWidth() - d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() - d.getIntrinsicHeight() / 2);
		return d;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(),
				d.getIntrinsicWidth() - d.getIntrinsicWidth() / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public int getLatSpanE6() {
		return span(true);
	}

	public int getLonSpanE6() {
		return span(false);
	}

	private int span(boolean latitude) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : mItems) {
			if (item != null) {
				int v = latitude ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6();
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return max < min ? 0 : max - min;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Ignores the shadow argument and each item's own marker, and always draws the default marker;
	 * the Maps v1 ItemizedOverlay draws a shadow pass when shadow is true and uses an item's
	 * marker when it has one.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : mItems) {
			if (item != null) {
				mapView.getProjection().toPixels(item.getPoint(), p);
				canvas.save();
				canvas.translate(p.x, p.y);
				mDefaultMarker.draw(canvas);
				canvas.restore();
			}
		}
	}

	// The tap goes to the nearest item whose marker covers it.
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, new Point());
		Point at = new Point();
		int hit = -1;
		long nearest = Long.MAX_VALUE;
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i) != null) {
				mapView.getProjection().toPixels(mItems.get(i).getPoint(), at);
				int dx = tap.x - at.x;
				int dy = tap.y - at.y;
				long distance = (long) dx * dx + (long) dy * dy;
				if (mDefaultMarker.getBounds().contains(dx, dy) && distance < nearest) {
					nearest = distance;
					hit = i;
				}
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
