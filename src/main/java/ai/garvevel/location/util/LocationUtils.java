/*
 * Converts location data both ways between the native-side LocationModule and Android's Location,
 * copying the same seven fields in each direction. It also resolves the app's internal files
 * directory.
 */
package ai.garvevel.location.util;

import ai.garvevel.location.jni.LocationModule;

import android.content.Context;
import android.location.Location;

public class LocationUtils {

  public static Location locationModuleToLocation(LocationModule locationModule) {
    // Uses "gns" as the provider name; fields not copied keep Location's defaults.
    Location location = new Location("gns");
    // Calling each setter also marks that field as present on the Location, for example
    // hasAccuracy.
    location.setAccuracy(locationModule.getAccuracy());
    location.setLatitude(locationModule.getLatitude());
    location.setLongitude(locationModule.getLongitude());
    location.setTime(locationModule.getTime());
    location.setBearing(locationModule.getBearing());
    location.setAltitude(locationModule.getAltitude());
    location.setSpeed(locationModule.getSpeed());
    return location;
  }

  public static LocationModule locationToLocationModule(Location location) {
    // Reads each getter whether or not the Location reports having that value.
    LocationModule locationModule = new LocationModule();
    locationModule.setLatitude(location.getLatitude());
    locationModule.setLongitude(location.getLongitude());
    locationModule.setAltitude(location.getAltitude());
    locationModule.setAccuracy(location.getAccuracy());
    locationModule.setSpeed(location.getSpeed());
    locationModule.setBearing(location.getBearing());
    locationModule.setTime(location.getTime());
    return locationModule;
  }

  /**
   * Returns the app's files folder, where the bundled assets such as stopDetector.txt are copied.
   */
  public static String getAssetsFolderPath(Context context) {
    // The directory is app-private internal storage, returned as an absolute path without a
    // trailing separator.
    return context.getFilesDir().getAbsolutePath();
  }
}
