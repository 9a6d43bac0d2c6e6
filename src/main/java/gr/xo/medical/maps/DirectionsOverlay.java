/*
 * Draws a route as a translucent line through a list of geo points, with a start pin at the first
 * point and an end pin at the last. Tapping near either pin opens a reusable balloon at that
 * point, titled with the matching one of the two labels, and centres the map on it. The labels,
 * the pin bitmaps and the balloon offset are fixed at construction.
 */
package gr.xo.medical.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import gr.xo.medical.R;

import java.util.ArrayList;

public class DirectionsOverlay extends Overlay {
	
	private Context				mContext;
	private Paint 				mPaint;
	private ArrayList<GeoPoint> points;
	private ArrayList<String>   startEndItems;
	private Bitmap 				PIN_START  = null;
	private Bitmap 				PIN_END 	 = null;
	private final Point			PIN_CENTER = new Point(5,16);
	/**
	 * Half the side of the square hit area, in pixels, around each pin.
	 */
	private final int			MINIMUM_TAP_SIZE = 40;
	protected BalloonLayout 	balloonView;
	protected final int 		balloonViewOffset;
	
	public DirectionsOverlay(Context ctx, 
			                     ArrayList<GeoPoint> points, ArrayList<String> startEndItems, int color) {
		this.mContext     = ctx;
		this.points       = points;
		// Index 0 labels the start pin and index 1 labels the end pin in onTap.
		if (startEndItems.size() != 2)
			throw new RuntimeException("StartEndItems should only be 2 in total");
		this.startEndItems   = startEndItems;

		this.mPaint       = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(color);
		mPaint.setAntiAlias(true);
		
		PIN_START  = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin_green);
		PIN_END    = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin_red);

		// The start pin's height is used as the balloon offset for both pins.
		balloonViewOffset = PIN_START.getHeight();

	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// With fewer than two points there is no segment to draw, so neither the line nor the pins
		// appear.
		if(points.size() < 2) {
			super.draw(canvas, mapView, shadow);
		} else {
			// Stroke width grows with zoom: 5 px below 16, 8 px at 16 or 17, and 11 px from 18; at
			// zoom 17 the first test fails and the second gives 8.
			int thickness = mapView.getZoomLevel() < 16 ? 5 : mapView.getZoomLevel() < 18 ? 8 : 11;
			int alpha     = 60; // 0 : transparent, 255 : opaque

			mPaint.setStrokeWidth(thickness);
			mPaint.setAlpha(alpha);
			
	        Projection projection = mapView.getProjection();
	        Path path = new Path();	
	        
	        Point start = new Point();
	        projection.toPixels(points.get(0), start);
	        path.moveTo(start.x, start.y);
	        
	        Point end = new Point();
	        projection.toPixels(points.get(points.size()-1), end);
	        
	        for(int i = 1; i <= points.size()-1; i++){	        
	            Point to = new Point();
	            projection.toPixels(points.get(i), to);
	            path.lineTo(to.x, to.y);	            
	        }
			    
	        // draw path to canvas
	        canvas.drawPath(path, mPaint);	        
	        
			// Full opacity again so the pins are not drawn with the route's translucency.
			mPaint.setAlpha(255);

			// Offsetting by half the width and the full height puts each pin's bottom centre on
			// its route point.
			canvas.drawBitmap(PIN_START, 
					              start.x - PIN_START.getWidth()/2, 
					              start.y - PIN_START.getHeight(), 
					              mPaint);

			canvas.drawBitmap(PIN_END, 
		                       end.x - PIN_END.getWidth()/2, 
		                       end.y - PIN_END.getHeight(), 
		                       mPaint);
			
			super.draw(canvas, mapView, shadow);
		}
		
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		
		Projection projection = mapView.getProjection();
		Point tap = new Point();
		projection.toPixels(p, tap);		
		
		Point start = new Point();
		// Worked case: with start projected at (100, 200), a tap at (120, 190) gives 20 < 40 and
		// |190 - 184| = 6 < 40, so the start pin is chosen.
		projection.toPixels(points.get(0), start);
		
		Point end = new Point();
		projection.toPixels(points.get(points.size()-1), end);
		
		GeoPoint point;
		String   title;
		String   snippet;
		// A tap counts if it is within 40 px horizontally of the point and within 40 px vertically
		// of a spot 16 px above it, on the pin drawn above the point. Start is checked first, so it
		// wins if both match.
		if (Math.abs(tap.x - start.x) < MINIMUM_TAP_SIZE && 
				Math.abs(tap.y - (start.y - PIN_CENTER.y)) <  MINIMUM_TAP_SIZE) {
			// tap was more or less at start
			point   = points.get(0);
			title   = startEndItems.get(0);
			snippet = mContext.getString(R.string.directions_start);
		} else if (Math.abs(tap.x - end.x) < MINIMUM_TAP_SIZE && 
				Math.abs(tap.y - (end.y - PIN_CENTER.y)) <  MINIMUM_TAP_SIZE) {
			// tap was more or less at end
			point   = points.get(points.size()-1);
			title   = startEndItems.get(1);
			snippet = mContext.getString(R.string.directions_end);
		} else {
			// Intermediate points on the overlay should not fire any onTap event
			return true;
		}
		
		// The balloon is created on the first pin tap and added to the MapView once, and later
		// taps only move it with new layout params.
		boolean isRecycled  = true;

		if (balloonView == null) {
			balloonView  = new BalloonLayout(mapView.getContext(), balloonViewOffset);
			isRecycled   = false;
		}

		balloonView.setVisibility(View.GONE);

		// The second line is a localized start or end string from resources.
		balloonView.setData(title, snippet);

		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, 
				MapView.LayoutParams.WRAP_CONTENT,
				point, 
				MapView.LayoutParams.BOTTOM_CENTER);

		params.mode = MapView.LayoutParams.MODE_MAP;

		balloonView.setVisibility(View.VISIBLE);

		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params); 
		}

		mapView.getController().animateTo(point);

		return true;
	}
	
	/**
	 * Returns true only if a balloon existed and was visible before this call.
	 */
	public boolean hideBalloon() {
		if (balloonView != null && balloonView.getVisibility() != View.GONE) {
			balloonView.setVisibility(View.GONE);
			return true;
		}

		return false;
	}

}
