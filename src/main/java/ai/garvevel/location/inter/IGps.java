/*
 * Contract for a GPS source that is initialized, started and stopped, pushes fixes to a listener
 * and returns the latest fix on request.
 */
package ai.garvevel.location.inter;

import ai.garvevel.location.jni.LocationModule;

import android.content.Context;

public interface IGps {
    void init(Context context);
    void startLocation();
    void stopLocation();
    void setLocationListener(ILocationListener listener);
    LocationModule getLocation();
}
