/*
 * Java side of the native fusion library. Every method is a static native call into one shared
 * native state, so init, updates and reads from any caller affect the same engine.
 */
package ai.garvevel.location.jni;

public class EnhancedLocation {
    static {
        // Runs when the class is first initialized, and throws UnsatisfiedLinkError there if the
        // library cannot be loaded.
        System.loadLibrary("location");
    }

    public static native void location();

    public static native void init(double hz);

    public static native void updateLocation(SensorCommonModel gyro,
                                             SensorCommonModel acc,
                                             SensorCommonModel geom,
                                             SensorCommonModel gravity,
                                             SensorCommonModel orientation,
                                             SensorCommonModel road,
                                             LocationModule gps);

    /**
     * Returns the current fused output; the facade and the delegate both read it here.
     */
    public static native LocationModule getGetGNSSINS();

    /**
     * Called on the main thread once the stop-detector asset has been copied.
     */
    public static native void setModelPath(String modelPath);

    public static native boolean isStopping();

    public static native TrainingModule generateModeData(SensorCommonModel gyro,
                                                         SensorCommonModel acc,
                                                         SensorCommonModel geom,
                                                         SensorCommonModel gravity,
                                                         SensorCommonModel orientation);
}
