// Stand-in for the Maps v1 library's MapView (overlays, children at their points, taps; no tiles).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	int[] mPendingSpan;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The body is empty in this stub, so no zoom controls appear, unlike Maps v1, which shows its
	 * built-in zoom controls when this is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mPendingSpan != null) {
			mController.zoomToSpan(mPendingSpan[0], mPendingSpan[1]);
		}
	}

	// Children are placed with their bottom centre on their point (BOTTOM_CENTER, the only alignment).
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				mProjection.toPixels(((LayoutParams) child.getLayoutParams()).point, p);
				int left = p.x - child.getMeasuredWidth() / 2;
				child.layout(left, p.y - child.getMeasuredHeight(), left + child.getMeasuredWidth(), p.y);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	// A touch released is a tap, offered to the overlays from the top one down.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
			for (int i = overlays.length - 1; i >= 0; i--) {
				if (overlays[i].onTap(p, this)) {
					break;
				}
			}
			invalidate();
		}
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_MAP;
		public GeoPoint point;

		/**
		 * The alignment argument is ignored here, so every child is placed bottom-centre; Maps v1
		 * keeps the alignment and places the child by it.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
