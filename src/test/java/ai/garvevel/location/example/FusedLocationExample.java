/*
 * Drives the NBGNSLocation singleton as an app would. It registers five shadow sensors, grants
 * location permission, calls init, waits, then starts and gives one GPS fix plus road data. For
 * six simulated seconds it feeds sensor readings, advances the main looper one second and prints
 * the fused location with the stop state. It ends with one second of training output, then
 * stopTraining and stop.
 */
package ai.garvevel.location.example;

import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.location.NBGNSLocation;
import ai.garvevel.location.util.LocationUtils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The library's example: plays an app that uses NBGNSLocation. Robolectric stands in for the
 * device: its sensor manager delivers the readings and its main looper moves time. Run with
 * {@code mvn -q test -Dtest=FusedLocationExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FusedLocationExample {
  /**
   * Same order as the rows of MOVING and STILL, which feed pairs by index.
   */
  private static final int[] TYPES = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER,
      Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY, Sensor.TYPE_ROTATION_VECTOR};
  private static final float G = 9.80665f;
  // Gyroscope, accelerometer, magnetic field, gravity and rotation vector of a flat phone facing
  // north: first in a driving car, then lying still.
  private static final float[][] MOVING = {{0.2f, 0, 0}, {0, 0, G + 0.5f}, {0, 30, -40}, {0, 0, G}, {0, 0, 0}};
  private static final float[][] STILL = {{0, 0, 0}, {0, 0, G}, {0, 30, -40}, {0, 0, G}, {0, 0, 0}};

  private SensorManager sensorManager;

  @Test
  public void run() throws InterruptedException {
    Application context = RuntimeEnvironment.getApplication();
    // Fine-location permission lets the facade receive platform location updates, as it would in
    // an app.
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    for (int type : TYPES) {
      shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
    }

    NBGNSLocation location = NBGNSLocation.getInstance();
    location.init(context);
    // A fixed wait rather than polling the looper. The model-ready message is handled only once
    // the main looper is idled in the loop below.
    Thread.sleep(200); // the stop-detector model is copied from the assets in the background
    location.start();

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.2304);
    fix.setLongitude(121.4737);
    fix.setAccuracy(5);
    fix.setSpeed(12);
    fix.setBearing(88);
    fix.setTime(System.currentTimeMillis());
    // One fix and one set of road data (distance 150, bearing 90, type 1) go in before the loop.
    // Every later second relies on the ticks carrying them forward.
    location.updateGpsLocation(fix);
    location.updateRoadData(150, 90, 1);

    for (int second = 1; second <= 6; second++) {
      // Seconds 1 to 3 feed MOVING and seconds 4 to 6 feed STILL. Each reading set is sent once,
      // then idleFor runs that second's ticks.
      feed(second <= 3 ? MOVING : STILL);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // Converts to a Location only so the printout can use its getters.
      Location fused = LocationUtils.locationModuleToLocation(location.getGNSLocation());
      System.out.printf("%ds: lat %.6f lon %.6f speed %.1f m/s bearing %.0f isStatic %b%n", second,
          fused.getLatitude(), fused.getLongitude(), fused.getSpeed(), fused.getBearing(),
          location.isStatic());
    }

    // The lambda serves as the TrainingCallback and prints four features for each tick in the
    // second that follows.
    location.startTraining(module -> System.out.printf(
        "training: acc_b_norm_z %.3f g_n_norm_z %.3f mag_n_norm_y %.3f gyro_norm_x %.3f%n",
        module.acc_b_norm_z, module.g_n_norm_z, module.mag_n_norm_y, module.gyro_norm_x));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // stopTraining comes before stop, so the training callback is switched off first.
    location.stopTraining();
    location.stop();
  }

  /**
   * One event per sensor, in TYPES order, each stamped with the current nanoTime.
   */
  private void feed(float[][] readings) {
    for (int i = 0; i < TYPES.length; i++) {
      Sensor sensor = sensorManager.getDefaultSensor(TYPES[i]);
      shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(sensor).setValues(readings[i]).setTimestamp(System.nanoTime()).build(), sensor);
    }
  }
}
