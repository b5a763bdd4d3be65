/*
 * Unit tests of EnhancedLocation's static API, called directly and not through the delegate. One
 * updateLocation call takes gyroscope, accelerometer, magnetic field, gravity, rotation vector,
 * road data and a fix, and getGetGNSSINS returns the fused result. The state is static, so each
 * test calls init first to choose the rate. The tests cover what happens before the first fix, one
 * inertial step, and how setModelPath switches isStopping.
 */
package ai.garvevel.location.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnhancedLocationTest {
  private static final double G = 9.80665;

  private static SensorCommonModel vector(double x, double y, double z) {
    SensorCommonModel model = new SensorCommonModel();
    model.x = x;
    model.y = y;
    model.z = z;
    return model;
  }

  /** One sensor-only step of a device lying flat with its top at the given azimuth. */
  private static void step(SensorCommonModel gyro, SensorCommonModel acc, double azimuth) {
    // Empty road data and an empty LocationModule count as a step with no fix. Magnetic field and
    // gravity are those of a flat device.
    EnhancedLocation.updateLocation(gyro, acc, vector(0, 30, -40), vector(0, 0, G),
        vector(0, 0, azimuth), new SensorCommonModel(), new LocationModule());
  }

  @Test
  public void sensorStepsMoveNothingBeforeTheFirstFix() {
    // Rate 20 and two steps with no fix: every output field stays 0.
    EnhancedLocation.init(20);
    step(vector(0, 0, 0.3), vector(1, 2, G + 1), 30);
    step(vector(0, 0, 0.3), vector(1, 2, G + 1), 30);

    LocationModule fused = EnhancedLocation.getGetGNSSINS();
    assertEquals(0, fused.getLatitude(), 0);
    assertEquals(0, fused.getLongitude(), 0);
    assertEquals(0, fused.getSpeed(), 0);
    assertEquals(0, fused.getBearing(), 0);
    assertEquals(0, fused.getTime());
  }

  @Test
  public void inertialStepTurnsWithTheGyroAndAcceleratesInTheEarthFrame() {
    // Rate 1, so one step lasts 1 s and the time moves from 1000 to 2000.
    EnhancedLocation.init(1);
    LocationModule fix = new LocationModule();
    fix.setLatitude(10);
    fix.setLongitude(20);
    fix.setSpeed(5);
    fix.setBearing(90);
    fix.setTime(1000);
    // This call carries the fix with still readings, which puts the state at 10°, 20°, speed 5 and
    // bearing 90.
    EnhancedLocation.updateLocation(new SensorCommonModel(), vector(0, 0, G), vector(0, 30, -40),
        vector(0, 0, G), vector(0, 0, 90), new SensorCommonModel(), fix);
    // Turning counter-clockwise at 0.1 rad/s; the device's top faces east and accelerates at 1 m/s².
    step(vector(0, 0, 0.1), vector(0, 1, G), 90);

    LocationModule fused = EnhancedLocation.getGetGNSSINS();
    // 0.1 rad/s for 1 s turns the device 0.1 rad ≈ 5.73°, so the bearing becomes 90 − 5.73 ≈
    // 84.27.
    double bearing = 90 - Math.toDegrees(0.1);
    assertEquals(bearing, fused.getBearing(), 1e-4);
    // The 1 m/s² along the device's top is projected onto the new heading: cos(5.73°) ≈ 0.995, so
    // the speed is ≈ 5.995.
    assertEquals(5 + Math.cos(Math.toRadians(90 - bearing)), fused.getSpeed(), 1e-4);
    assertEquals(2000, fused.getTime());
    // The heading is slightly north of east, so longitude and latitude both grow.
    assertTrue(fused.getLongitude() > 20);
    assertTrue(fused.getLatitude() > 10);
  }

  @Test
  public void stopStateNeedsALoadedModel() throws IOException {
    EnhancedLocation.init(20);
    step(new SensorCommonModel(), vector(0, 0, G), 0);
    // No model has been set yet, so a still step does not report stopping.
    assertFalse(EnhancedLocation.isStopping());

    File model = File.createTempFile("stopDetector", ".txt");
    // With this one-line model file loaded, the same still step reports stopping.
    Files.writeString(model.toPath(), "bias 1\n");
    EnhancedLocation.setModelPath(model.getPath());
    step(new SensorCommonModel(), vector(0, 0, G), 0);
    assertTrue(EnhancedLocation.isStopping());

    // A path to a missing file takes it back to not stopping.
    EnhancedLocation.setModelPath(model.getPath() + ".missing");
    step(new SensorCommonModel(), vector(0, 0, G), 0);
    assertFalse(EnhancedLocation.isStopping());
  }
}
