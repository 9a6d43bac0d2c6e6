/*
 * Latitude/longitude pair in degrees that can be built from an Android Location, a map GeoPoint or
 * JSON, converted back to a GeoPoint, and passed through a Parcel. Every constructor starts from
 * 0,0 and keeps it when its source is null, which is why isSet treats 0,0 as unset. writeToParcel
 * and the private Parcel constructor must use the same order, latitude then longitude.
 */
package gr.xo.medical.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import org.json.JSONObject;

/**
 * A plain latitude/longitude pair that can be passed in a {@link Parcel}.
 */
public class SimpleLocation implements Parcelable {
	
	public double latitude = 0;
	public double longitude = 0;
	
	public SimpleLocation() {
		
	}

	public SimpleLocation(double latitude, double longitude) {
		this();
		
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public SimpleLocation(Location location) {
		this();
		
		if (location != null) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
		}
	}
	
	public SimpleLocation(SimpleLocation location) {
		this();
		
		if (location != null) {
			this.latitude = location.latitude;
			this.longitude = location.longitude;
		}
	}
	
	public SimpleLocation(GeoPoint geoPoint) {
		this();
		
		if (geoPoint != null) {
			// GeoPoint holds microdegrees as ints, so dividing converts them to degrees; for
			// example, 37975000 / 1e6 gives 37.975.
			this.latitude = (double) geoPoint.getLatitudeE6() / 1e6;
			this.longitude = (double) geoPoint.getLongitudeE6() / 1e6;
		}
	}

	public SimpleLocation(JSONObject json) {
		this();
		
		if (json != null) {
			// A missing or non-numeric key falls back to the current value, which is still 0 at
			// this point.
			this.latitude = json.optDouble("latitude", this.latitude);
			this.longitude = json.optDouble("longitude", this.longitude);
		}
	}
	
	/**
	 * If lat/lng are not set, then this instance isn't initialized.
	 */
	public boolean isSet() {
		// A real location exactly at 0,0 also counts as unset.
		boolean isInitialized = (latitude != 0 || longitude != 0);
		return isInitialized;
	}

	/**
	 * Compare locations. Naive comparison of lat/lng to avoid having diff
	 * results for the same location.
	 */
	public boolean isAlmostEqual(SimpleLocation locationToCompare) {
		// Both axes must differ by less than 0.0001 degrees, and a null argument throws. For
		// example, latitudes 37.97501 and 37.97509 differ by 0.00008, so they match.
		boolean isEqual = ((Math.abs(this.latitude - locationToCompare.latitude) < 0.0001) && (Math
				.abs(this.longitude - locationToCompare.longitude) < 0.0001));

		return isEqual;
	}

	/**
	 * 
	 * @return error coordinates if {@code location} is null.
	 */
	public static GeoPoint geoPointFromLocation(Location location) {
		GeoPoint geoPoint = (location != null) ? SimpleLocation.geoPointFromCoord(location.getLatitude(),
				location.getLongitude()) : SimpleLocation.geoPointFromCoord(0, 0);
		return geoPoint;
	}
	
	public static GeoPoint geoPointFromSimpleLocation(SimpleLocation location) {
		// A null location maps to 0,0, the same as in geoPointFromLocation.
		GeoPoint geoPoint = (location != null) ? SimpleLocation.geoPointFromCoord(location.latitude,
				location.longitude) : SimpleLocation.geoPointFromCoord(0, 0);
		return geoPoint;
	}

	public static GeoPoint geoPointFromCoord(double latitude, double longitude) {
		// Scales degrees to microdegrees and casts to int, which truncates toward zero; for
		// example, 23.7275639 becomes 23727563.
		GeoPoint geoPoint = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));

		return geoPoint;
	}
	
	@Override
	public int describeContents() {
		// Only two doubles are written and no file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeDouble(latitude);
		parcel.writeDouble(longitude);
	}

	/**
	 * Private constructor of {@code SimpleLocation} which reads all data from a parcel.
	 */
    private SimpleLocation(Parcel parcel) {
        this();
        
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
    }
	
    /**
     * Instantiate {@code SimpleLocation} with parcel data.
     *
     */
	public static final Parcelable.Creator<SimpleLocation> CREATOR = new Parcelable.Creator<SimpleLocation>() {

		@Override
		public SimpleLocation createFromParcel(Parcel parcel) {
			return new SimpleLocation(parcel);
		}

		@Override
		public SimpleLocation[] newArray(int length) {
			return new SimpleLocation[length];
		}

    };


}
