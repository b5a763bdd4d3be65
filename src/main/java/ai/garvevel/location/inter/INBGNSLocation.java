/*
 * Public contract of the fused location service: start and stop it, read the fused result, push
 * GPS fixes and road data, switch feature-collection training on or off, and ask whether the
 * device is stationary.
 */
package ai.garvevel.location.inter;

import ai.garvevel.location.jni.LocationModule;

import android.location.Location;

public interface INBGNSLocation {
    void start();
    void stop();
    LocationModule getGNSLocation();
    void updateGpsLocation(Location location);
    void updateRoadData(double distance, double bearing, int roadType);
    void startTraining(TrainingCallback callback);

    void stopTraining();
    boolean isTraining();

    boolean isStatic();


}
