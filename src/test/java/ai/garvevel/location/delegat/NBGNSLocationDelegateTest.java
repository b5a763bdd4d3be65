/*
 * Robolectric tests of NBGNSLocationDelegate and the NBGNSLocation facade. setUp registers five
 * shadow sensors. feed pushes one reading into each sensor, awaitModel waits for the background
 * model load, and runFor advances the paused main looper so the delegate's scheduled ticks run.
 * Most tests keep the same order: init, awaitModel, start, feed, give a fix, runFor, then read
 * getGNSLocation and end with stop. Between them the tests cover passing a fix through, moving it
 * forward, setting the bearing from road data, stop detection, training callbacks and platform
 * fixes.
 */
package ai.garvevel.location.delegat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.location.NBGNSLocation;
import ai.garvevel.location.jni.LocationModule;
import ai.garvevel.location.jni.TrainingModule;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class NBGNSLocationDelegateTest {
  /**
   * The order must match the rows of STILL and MOVING, because feed indexes both with the same i.
   */
  private static final int[] TYPES = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER,
      Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY, Sensor.TYPE_ROTATION_VECTOR};
  /**
   * Standard gravity in m/s², used so that a flat device's accelerometer and gravity readings
   * measure exactly 1 g.
   */
  private static final float G = 9.80665f;
  // A flat device facing north: gyro, accelerometer, magnetic field, gravity, rotation vector.
  private static final float[][] STILL = {{0, 0, 0}, {0, 0, G}, {0, 30, -40}, {0, 0, G}, {0, 0, 0}};
  // A driving vehicle's vibration: a roll rate and vertical shaking, nothing along the road.
  private static final float[][] MOVING = {{0.2f, 0, 0}, {0, 0, G + 0.5f}, {0, 30, -40}, {0, 0, G}, {0, 0, 0}};

  private Application app;
  private SensorManager sensorManager;
  /**
   * JUnit creates a new test instance for each test method, so each test gets a fresh delegate.
   */
  private final NBGNSLocationDelegate delegate = new NBGNSLocationDelegate();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // Registers a shadow sensor of each type so that getDefaultSensor returns it in feed and the
    // delegate has sensors to listen to.
    for (int type : TYPES) {
      shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
    }
  }

  /** Waits for ModelLoadThread's message, then lets the main looper set the model. */
  private static void awaitModel() throws InterruptedException {
    // Polls every 10 ms, for at most 500 tries (5 s), while the main looper has nothing queued,
    // then runs whatever arrived. After the timeout it idles anyway.
    for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void feed(float[][] readings) {
    for (int i = 0; i < TYPES.length; i++) {
      Sensor sensor = sensorManager.getDefaultSensor(TYPES[i]);
      // Sends one event per sensor with the current nanoTime, so one feed call gives every sensor
      // a single fresh reading.
      shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(sensor).setValues(readings[i]).setTimestamp(System.nanoTime()).build(), sensor);
    }
  }

  private static void runFor(long millis) {
    // idleFor moves the main looper's clock ahead and runs each delayed message that falls due,
    // which is how the delegate's ticks happen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Altitude 20, accuracy 5 and the fixed time stay the same for every fix, so tests can compare
   * them exactly.
   */
  private static Location fix(double latitude, double longitude, float speed, float bearing) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAltitude(20);
    location.setAccuracy(5);
    location.setSpeed(speed);
    location.setBearing(bearing);
    location.setTime(1700000000000L);
    return location;
  }

  @Test
  public void givenFixComesBackFromTheFacade() throws InterruptedException {
    NBGNSLocation location = NBGNSLocation.getInstance();
    location.init(app);
    awaitModel();
    // start() is never called here: the fix comes back straight away with all seven fields
    // unchanged.
    location.updateGpsLocation(fix(31.2, 121.5, 3, 45));

    LocationModule fused = location.getGNSLocation();
    assertEquals(31.2, fused.getLatitude(), 0);
    assertEquals(121.5, fused.getLongitude(), 0);
    assertEquals(20, fused.getAltitude(), 0);
    assertEquals(5, fused.getAccuracy(), 0);
    assertEquals(3, fused.getSpeed(), 0);
    assertEquals(45, fused.getBearing(), 0);
    assertEquals(1700000000000L, fused.getTime());
  }

  @Test
  public void ticksCarryTheFixAlongItsBearingAtTheChosenRate() throws InterruptedException {
    // Rate 10, so 1000 ms of ticks should move the fix 1 s ahead: time 1700000000000 + 1000, and
    // 10 m/s × 1 s = 10 m east.
    delegate.init(app, 10);
    awaitModel();
    delegate.start();
    feed(MOVING);
    runFor(50);
    delegate.updateGpsLocation(fix(0, 0, 10, 90));
    runFor(1000);

    LocationModule fused = delegate.getGNSLocation();
    assertFalse(delegate.isStatic());
    assertEquals(1700000001000L, fused.getTime());
    assertEquals(10, fused.getSpeed(), 1e-3);
    // 10 m east along the equator: 10 / 6371000 rad of longitude.
    assertEquals(Math.toDegrees(10 / 6371000.0), fused.getLongitude(), 1e-7);
    assertEquals(0, fused.getLatitude(), 1e-9);
    delegate.stop();
  }

  @Test
  public void roadDataSetsTheBearing() throws InterruptedException {
    delegate.init(app);
    awaitModel();
    delegate.start();
    feed(MOVING);
    delegate.updateGpsLocation(fix(31.2, 121.5, 10, 45));
    // Distance 25, bearing 120, road type 1. After 200 ms the fused bearing is the road's 120, not
    // the fix's 45.
    delegate.updateRoadData(25, 120, 1);
    runFor(200);

    assertEquals(120, delegate.getGNSLocation().getBearing(), 1e-3);
    delegate.stop();
  }

  @Test
  public void shippedModelTellsStillFromMoving() throws InterruptedException {
    delegate.init(app);
    awaitModel();
    delegate.start();
    // STILL readings make isStatic true and bring the speed to 0, even though the fix reports 10
    // m/s.
    feed(STILL);
    delegate.updateGpsLocation(fix(31.2, 121.5, 10, 45));
    runFor(200);
    assertTrue(delegate.isStatic());
    assertEquals(0, delegate.getGNSLocation().getSpeed(), 0);

    // Same delegate with vibration again: the stop state goes back to moving.
    feed(MOVING);
    runFor(200);
    assertFalse(delegate.isStatic());
    delegate.stop();
  }

  @Test
  public void trainingHandsFeaturesEachTickAndIgnoresFixes() throws InterruptedException {
    delegate.init(app);
    awaitModel();
    List<TrainingModule> modules = new ArrayList<>();
    delegate.start();
    // modules::add serves as the TrainingCallback and collects one TrainingModule per tick.
    delegate.startTraining(modules::add);
    feed(STILL);
    delegate.updateGpsLocation(fix(31.2, 121.5, 10, 45));
    runFor(1000);

    assertTrue(delegate.isTraining());
    assertEquals(19, modules.size());
    TrainingModule module = modules.get(0);
    // Normalised readings: the accelerometer's (0, 0, G) gives z = 1, and the magnetic field (0,
    // 30, -40), of length 50, gives y = 30 / 50 = 0.6 and z = -40 / 50 = -0.8.
    assertEquals(1, module.acc_b_norm_z, 1e-6);
    assertEquals(1, module.g_n_norm_z, 1e-6);
    assertEquals(0.6, module.mag_n_norm_y, 1e-6);
    assertEquals(-0.8, module.mag_n_norm_z, 1e-6);
    assertEquals(0, module.label);
    // Latitude stays 0: the fix given while training runs does not reach the fused result.
    assertEquals(0, delegate.getGNSLocation().getLatitude(), 0);

    delegate.stopTraining();
    runFor(1000);
    assertFalse(delegate.isTraining());
    // The count is unchanged after another second, so no callbacks come once stopTraining is
    // called.
    assertEquals(19, modules.size());
  }

  @Test
  public void platformFixReachesTheFusedResult() throws InterruptedException {
    // Permission is granted and the third init argument is true, so a fix simulated on the
    // platform LocationManager reaches the fused result without any updateGpsLocation call.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    delegate.init(app, 20, true);
    awaitModel();
    delegate.start();
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locationManager).simulateLocation(fix(48.85, 2.35, 4, 180));
    shadowOf(Looper.getMainLooper()).idle();

    LocationModule fused = delegate.getGNSLocation();
    assertEquals(48.85, fused.getLatitude(), 0);
    assertEquals(2.35, fused.getLongitude(), 0);
    assertEquals(180, fused.getBearing(), 0);
    delegate.stop();
  }
}
