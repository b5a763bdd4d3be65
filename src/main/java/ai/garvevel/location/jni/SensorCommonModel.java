package ai.garvevel.location.jni;

/**
 * One sensor reading, or the road data (x = distance, y = bearing, z = road type). The native
 * library reads these fields by name.
 */
public class SensorCommonModel {
    /**
     * Public fields named x, y and z, because native code reads them directly.
     */
    public double x;
    public double y;
    public double z;
}
