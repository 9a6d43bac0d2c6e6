/*
 * Shows one balloon above a tapped marker and passes taps on the balloon to subclasses through
 * onBalloonTap. The balloon is built on the first tap and added to the MapView once, and later
 * taps reuse it and only move it. Each tap first hides the balloons of the other
 * BalloonItemizedOverlay instances on the same map.
 */
package gr.xo.medical.maps;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import gr.xo.medical.R;

import java.util.List;

public abstract class BalloonItemizedOverlay<Item> extends ItemizedOverlay<OverlayItem> {

	protected final MapView mapView;
	protected BalloonLayout balloonView;
	protected View clickRegion;
	/**
	 * Marker height in pixels, used as the balloon's bottom padding so the balloon sits above the
	 * marker instead of covering it.
	 */
	protected final int balloonViewOffset;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		balloonViewOffset = defaultMarker.getIntrinsicHeight();
	}

	/**
	 * Called on ACTION_UP over the balloon with the tapped item's index, and its result becomes
	 * the touch listener's return value.
	 */
	protected boolean onBalloonTap(int index) {
		return true;
	}

	@Override
	protected boolean onTap(int index) {

		boolean isRecycled  = true;
		final int thisIndex = index;
		GeoPoint point      = createItem(index).getPoint();

		if (balloonView == null) {
			balloonView  = new BalloonLayout(mapView.getContext(), balloonViewOffset);
			clickRegion  = balloonView.findViewById(R.id.balloon_main_layout);
			isRecycled   = false;
		}

		balloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mapView.getOverlays();
		if (mapOverlays.size() > 1) {
			for (Overlay overlay : mapOverlays) {
				if (overlay != this) {
					if (overlay instanceof BalloonItemizedOverlay<?>) 
						((BalloonItemizedOverlay<?>)overlay).hideBalloon();
				}
			}
		}

		OverlayItem item = createItem(index);
		// Only an ExtendedOverlayItem carries MedicalInfo; for other items the balloon keeps
		// whatever text it showed last.
		if (item instanceof ExtendedOverlayItem) {
			ExtendedOverlayItem balloonItem = (ExtendedOverlayItem)item;
			balloonView.setData(balloonItem.medicalInfo.address, balloonItem.medicalInfo.name);
		}

		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, 
				MapView.LayoutParams.WRAP_CONTENT,
				point, 
				MapView.LayoutParams.BOTTOM_CENTER);

		// MODE_MAP ties the balloon to the geographic point, so it moves with the map when panned.
		params.mode = MapView.LayoutParams.MODE_MAP;

		clickRegion.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				View mainLayout =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
				Drawable d = mainLayout.getBackground();

				// Returning true on ACTION_DOWN keeps the later ACTION_UP coming to this listener,
				// and the pressed state shows feedback until the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					if (d.setState(states)) d.invalidateSelf(); 
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int newStates[] = {};
					if (d.setState(newStates)) d.invalidateSelf();

					return onBalloonTap(thisIndex);
				}
				return false;
			}
		});

		balloonView.setVisibility(View.VISIBLE);

		// A reused balloon is already a child of the MapView and cannot be added again, so only
		// its position is replaced.
		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params); 
		}

		mapView.getController().animateTo(point);

		return true;
	}

	public boolean hideBalloon() {
		if (balloonView != null && balloonView.getVisibility() != View.GONE) {
			balloonView.setVisibility(View.GONE);
			return true;
		}

		return false;
	}

	/**
	 * Goes through the overridable onTap, so a subclass's extra tap handling also runs when an
	 * item is selected from code.
	 */
	public void selectItem(int index) {
		onTap(index);
	}
}
