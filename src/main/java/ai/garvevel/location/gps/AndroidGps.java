/*
 * Adapts the platform LocationManager GPS provider to IGps. init gets the service, startLocation
 * registers this object for fixes at least 1000 ms and 2 m apart, and each fix is cached and then
 * passed to the listener. getLocation copies the latest cached fix into one reused LocationModule.
 * The start and stop calls need a coarse or fine location permission.
 */
package ai.garvevel.location.gps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import ai.garvevel.location.inter.IGps;
import ai.garvevel.location.inter.ILocationListener;
import ai.garvevel.location.jni.LocationModule;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

public class AndroidGps implements IGps, LocationListener {
    private ILocationListener locationListener;
    LocationManager locationManager;
    private Location location;
    /**
     * One instance is returned by every getLocation call, so an earlier returned reference sees
     * later fixes overwrite its fields.
     */
    private LocationModule locationModule = new LocationModule();

    @Override
    public void setLocationListener(ILocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public LocationModule getLocation() {
        // Before any fix arrives, the module is returned with whatever values it was constructed
        // with.
        if(location !=null){
            locationModule.setLatitude(location.getLatitude());
            locationModule.setLongitude(location.getLongitude());
            locationModule.setAltitude(location.getAltitude());
            locationModule.setAccuracy(location.getAccuracy());
            locationModule.setSpeed(location.getSpeed());
            locationModule.setBearing(location.getBearing());
            locationModule.setTime(location.getTime());
        }

        return locationModule;
    }

    @Override
    public void init(Context context) {
        locationManager =(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    @Override
    public void startLocation() {
        // Without an explicit looper, updates are delivered on the calling thread's looper, so
        // that thread needs one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, this);
    }

    @RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    @Override
    public void stopLocation() {
        locationManager.removeUpdates(this);

    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Cached before notifying, so a listener that calls getLocation, as the delegate does,
        // gets this same fix.
        this.location = location;
        if (locationListener == null) {
            return;
        }
        locationListener.onLocationChange(location);
    }

    /**
     * Status and provider callbacks are deliberate no-ops.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
