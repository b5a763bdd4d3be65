package ai.garvevel.location.inter;

import android.location.Location;

/**
 * Receives each fix from an IGps.
 */
public interface ILocationListener {
    /**
     * Takes the platform Location type; LocationUtils converts it to and from LocationModule.
     */
    void onLocationChange(Location location);
}
