package gr.xo.medical.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import gr.xo.medical.model.SimpleLocation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class BestAvailableLocation {
   /*
    * Some constants
    */
   private static final int TWO_MINUTES = 1000 * 60 * 2;
   /**
    * 600000 ms; older last known fixes are ignored by getLocation.
    */
   private static final int OLD_LOCATION_LIMIT = 1000 * 60 * 10; // 10 minutes
   
   /*
    * Receives location updates while seeking
    */
   public interface BestAvailableLocationListener {
      /**
       * Called every time the listener gets a new best available location
       * 
       * @param location
       */
      void onLocationChanged(SimpleLocation location);
   }
   
   /*
    * Location Services
    */
   LocationManager locationManager;
   boolean gpsEnabled = false;
   boolean networkEnabled = false;
   Location lastLocation = null;
   String lastLocationAddress = null;

   BestAvailableLocationListener liveListener = null;
   
   /*
    * Context used for reverse geocoding
    */
   private Context mContext;

   /* Guards access to the last known location */
   Object mLock = new Object();

   /**
    * An accepted GPS fix stops network updates, so after the first one only GPS keeps reporting.
    */
   LocationListener locationListenerGps = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
         if (BestAvailableLocation.isBetterLocation(location, lastLocation)) {
            synchronized (mLock) {
               lastLocation = location;
               reverseGeocode(location);
               if (liveListener != null) {
                  // The listener runs while mLock is held, so it delays any getLocation call from
                  // another thread until it returns.
                  liveListener.onLocationChanged(new SimpleLocation(lastLocation));
               }
               locationManager.removeUpdates(locationListenerNetwork);
            }
         }
      }

      @Override
      public void onProviderDisabled(String provider) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }
   };

   LocationListener locationListenerNetwork = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
         if (isBetterLocation(location, lastLocation)) {
            synchronized (mLock) {
               lastLocation = location;
               reverseGeocode(location);
               if (liveListener != null) {
                  // getLocation takes mLock again; Java monitors are reentrant, so this thread
                  // does not block itself.
                  liveListener.onLocationChanged(getLocation());
               }
            }
         }
      }

      @Override
      public void onProviderDisabled(String provider) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }
   };

   public boolean isLocationServicesOn() {
      return gpsEnabled || networkEnabled;
   }
   
   public boolean isGpsOn() {
      return gpsEnabled;
   }

   /**
    * Returns false, with no updates requested, when there is no location manager or neither
    * provider is enabled. The provider flags are read again on each call. If isProviderEnabled
    * throws, the flag keeps its previous value. GPS asks for updates every 400 ms or 30 m, and
    * network every 500 ms or 100 m.
    */
   public boolean startSeeking(Context context,
         BestAvailableLocationListener changeListener) {

      liveListener = changeListener;
      mContext = context;
      if (locationManager == null) {
         locationManager = (LocationManager) context
               .getSystemService(Context.LOCATION_SERVICE);
      }

      // We are going to fail anyway if no location manager found
      if (locationManager == null) {
         return false;
      }

      try {
         gpsEnabled = locationManager
               .isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception ex) {
      }

      try {
         networkEnabled = locationManager
               .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      } catch (Exception ex) {
      }

      // Either we have gps/network true or none. 
      if (!gpsEnabled && !networkEnabled) {
         return false;
      }

      if (gpsEnabled) {
         locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
               400, 30, locationListenerGps);
      }
      if (networkEnabled) {
         locationManager.requestLocationUpdates(
               LocationManager.NETWORK_PROVIDER, 500, 100,
               locationListenerNetwork);
      }
      return true;
   }

   /**
    * Does nothing if startSeeking never got a location manager; removing listeners that were never
    * registered is allowed.
    */
   public void stopSeeking() {
      if (locationManager != null) {
         locationManager.removeUpdates(locationListenerGps);
         locationManager.removeUpdates(locationListenerNetwork);
      }
   }

   /**
    * Prefers the fix accepted by the listeners. Otherwise it uses the last known fix of each
    * enabled provider, drops any older than OLD_LOCATION_LIMIT, and returns null if none is left.
    * Before startSeeking both flags are false, so this returns null.
    */
   public SimpleLocation getLocation() {
      synchronized (mLock) {
         SimpleLocation result;
         if (lastLocation != null) {
            result = new SimpleLocation(lastLocation);
         } else {

            Location gpsLocation = null;
            Location networkLocation = null;
            if (gpsEnabled) {
               gpsLocation = locationManager
                     .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (networkEnabled) {
               networkLocation = locationManager
                     .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // if there are both values use the latest one or if one is too old
            // use the other one.
            if (gpsLocation != null
                  && (System.currentTimeMillis() - gpsLocation.getTime()) > OLD_LOCATION_LIMIT) {
               gpsLocation = null;
            }
            if (networkLocation != null
                  && (System.currentTimeMillis() - networkLocation.getTime()) > OLD_LOCATION_LIMIT) {
               networkLocation = null;
            }

            if (gpsLocation != null && networkLocation != null) {
               // we have both locations so go with the best one
               if (isBetterLocation(gpsLocation, networkLocation))
                  result = new SimpleLocation(gpsLocation);
               else
                  result = new SimpleLocation(networkLocation);
            } // we have only one location
            else if (gpsLocation != null) {
               result = new SimpleLocation(gpsLocation);
            } else if (networkLocation != null) {
               result = new SimpleLocation(networkLocation);
            } else {
               // failed to get a location from any service
               result = null;
            }
         }

         return result;
      }
   }

   private void reverseGeocode(final Location location) {
      // Cleared at once, so getLocationAddress returns null until the lookup for this fix
      // finishes, and stays null if it finds nothing or throws IOException.
      lastLocationAddress = null;
      Thread t = new Thread() {
         public void run() {
            Geocoder gc = new Geocoder(mContext, Locale.getDefault());
            try {
               // Up to 10 results are requested but only the first is used; its lines are joined
               // with a trailing space.
               List<Address> addresses = gc.getFromLocation(
                     location.getLatitude(), location.getLongitude(), 10);
               if (addresses.size() > 0) {
                  StringBuilder addressText = new StringBuilder();
                  Address address = addresses.get(0);
                  for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                     addressText.append(address.getAddressLine(i)).append(" ");
                  }
                  // Only the address of the current fix is kept; a newer fix may have come first.
                  synchronized (mLock) {
                     if (location == lastLocation)
                        lastLocationAddress = addressText.toString();
                  }
               }
            } catch (IOException e) {
               // cant get address
            }
         }
      };
      t.start();
   }
   
   public String getLocationAddress() {
      return lastLocationAddress;
   }

   /**
    * Determines whether one Location reading is better than the current
    * Location fix
    * 
    * @param location
    *           The new Location that you want to evaluate
    * @param currentBestLocation
    *           The current Location fix, to which you want to compare the new
    *           one
    * @return true if the new Location is better, based on recency and accuracy.
    */
   private static boolean isBetterLocation(Location location,
         Location currentBestLocation) {
      boolean result = false;
      if (currentBestLocation == null) {
         // A new location is always better than no location
         result = true;
      } else {
         // Check whether the new location fix is newer or older
         long timeDelta = location.getTime() - currentBestLocation.getTime();
         boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
         boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
         boolean isNewer = timeDelta > 0;

         // If it's been more than two minutes since the current location,
         // use the new location
         // because the user has likely moved
         if (isSignificantlyNewer) {
            result = true;
            // If the new location is more than two minutes older, it must be
            // worse
         } else if (isSignificantlyOlder) {
            result = false;
         } else {
            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                  .getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            // More than 200 m worse; such a fix is rejected even when newer and from the same
            // provider.
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                  currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and
            // accuracy
            if (isMoreAccurate) {
               result = true;
            } else if (isNewer && !isLessAccurate) {
               result = true;
            } else if (isNewer && !isSignificantlyLessAccurate
                  && isFromSameProvider) {
               result = true;
            }
         }
      }

      return result;
   }

   /** Checks whether two providers are the same */
   private static boolean isSameProvider(String provider1, String provider2) {
      // Two null providers count as the same.
      if (provider1 == null) {
         return provider2 == null;
      }
      return provider1.equals(provider2);
   }
}
