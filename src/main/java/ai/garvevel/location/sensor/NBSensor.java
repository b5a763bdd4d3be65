/*
 * Collects raw readings from five Android motion and position sensors and keeps the latest values
 * in SensorCommonModel holders that callers read through getters. The constructor gets the
 * SensorManager, initSensor looks up each sensor, and start registers one anonymous listener per
 * sensor, so initSensor must run before start. Each listener overwrites its own model's x, y, z on
 * every event, on the thread that SensorManager delivers callbacks to. The orientation listener
 * turns a rotation vector into azimuth, pitch and roll in degrees, and stop detaches all five
 * listeners.
 */
package ai.garvevel.location.sensor;

import ai.garvevel.location.jni.SensorCommonModel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class NBSensor {
  //陀螺仪 Gyroscope sensors ：
  //陀螺仪（内部名称：TYPE_GYROSCOPE) 和加速器（内部名称：TYPE_ ACCELEROMETER)

  private SensorManager sensorManager;      // 传感器管理器
  private Sensor gyroscope;                 // 陀螺仪
  private Sensor accelerometer;             // 加速计
  private Sensor geomagnetic;               // 地磁场传感器
  private Sensor gravity;                   // 重力
  private Sensor orientation;               // 方向传感器
  /**
   * Each model is created once and then overwritten in place, so a reference held by a caller
   * keeps showing the newest reading.
   */
  private SensorCommonModel gyroscopeModel;
  private SensorCommonModel accelerometerModel;
  private SensorCommonModel geomagneticModel;
  private SensorCommonModel gravityModel;
  private SensorCommonModel orientationModel;
  /**
   * Set to true by a listener on its first matching event; stop does not set them back to false.
   */
  private boolean isGyroscopeModelSuccess = false;       // 陀螺仪 模型 是否成功
  private boolean isAccelerometerModelSuccess = false;   // 加速计 模型 是否成功
  private boolean isGeomagneticModelSuccess = false;     // 地磁传感器 模型 是否成功
  private boolean isGravityModelSuccess = false;         // 重力 模型 是否成功
  private static final float NS2S = 1.0f / 1000000000.0f;//纳秒到秒的转换单位
  private float[] deltaRotationVector = new float[4];
  private float timestamp;//上一次记录的时间戳

  /**
   * The models are built here rather than in initSensor, so the getters never return null, even
   * before any reading arrives.
   */
  public NBSensor(Context context) {
    gyroscopeModel = new SensorCommonModel();
    accelerometerModel = new SensorCommonModel();
    geomagneticModel = new SensorCommonModel();
    gravityModel = new SensorCommonModel();
    orientationModel = new SensorCommonModel();

    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  }

  /**
   * getDefaultSensor returns null for a sensor type the device lacks, so any of these fields may
   * stay null.
   */
  public void initSensor(Context context) {
    gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    geomagnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
  }

  /**
   * The rotation-vector listener uses SENSOR_DELAY_UI, a faster rate than the normal delay used
   * for the other four.
   */
  public void start() {
    sensorManager.registerListener(gyroscopeSensorEventListener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL); //陀螺仪 模型
    sensorManager.registerListener(accelerometerSensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);//加速计 模型
    sensorManager.registerListener(geomagneticSensorEventListener, geomagnetic, SensorManager.SENSOR_DELAY_NORMAL);     //地磁传感器 模型
    sensorManager.registerListener(gravitySensorEventListener, gravity, SensorManager.SENSOR_DELAY_NORMAL);             //重力 模型
    sensorManager.registerListener(orientationSensorEventListener, orientation, SensorManager.SENSOR_DELAY_UI);
  }

  /**
   * Unregistering by listener alone removes that listener from every sensor it was registered for.
   */
  public void stop() {
    sensorManager.unregisterListener(gyroscopeSensorEventListener);
    sensorManager.unregisterListener(accelerometerSensorEventListener);
    sensorManager.unregisterListener(geomagneticSensorEventListener);
    sensorManager.unregisterListener(gravitySensorEventListener);
    sensorManager.unregisterListener(orientationSensorEventListener);
  }

  // 陀螺仪 模型
  private SensorEventListener gyroscopeSensorEventListener = new SensorEventListener() {

    //API手册：记录关于每次更新的传感器的信息。
    public void onSensorChanged(SensorEvent event) {
      // Gyroscope values are angular speeds in rad/s around the device's x, y and z axes.
      if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
        //根据官方说明，从x轴的正方向开始逆时针旋转为正
        gyroscopeModel.x = event.values[0];
        gyroscopeModel.y = event.values[1];
        gyroscopeModel.z = event.values[2];
        isGyroscopeModelSuccess = true;
      }
    }

    //API手册：精度改变。
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
  };

  // 加速计 模型
  private SensorEventListener accelerometerSensorEventListener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent event) {
      // Unlike the other listeners, this one has no sensor type check, so it copies whatever event
      // reaches it; the values are in m/s² and include gravity.
      accelerometerModel.x = event.values[0];
      accelerometerModel.y = event.values[1];
      accelerometerModel.z = event.values[2];
      isAccelerometerModelSuccess = true;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
  };

  // 地磁传感器 模型
  private SensorEventListener geomagneticSensorEventListener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent event) {
      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        // Field strength in microtesla on each device axis.
        geomagneticModel.x = event.values[0];
        geomagneticModel.y = event.values[1];
        geomagneticModel.z = event.values[2];
        isGeomagneticModelSuccess = true;
      }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
  };

  // 重力 模型
  private SensorEventListener gravitySensorEventListener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent event) {
      if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
        // The gravity-only part of acceleration in m/s², with a magnitude near 9.8 when the device
        // is at rest.
        gravityModel.x = event.values[0];
        gravityModel.y = event.values[1];
        gravityModel.z = event.values[2];
        isGravityModelSuccess = true;
      }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
  };

  // 方向传感器 模型
  private SensorEventListener orientationSensorEventListener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent event) {
      if (event.sensor == null) {
        return;
      }
      // The 3×3 rotation matrix is built from the rotation-vector components in event.values.
      float[] matrixR = new float[9];
      SensorManager.getRotationMatrixFromVector(matrixR, event.values);
      float[] angles = new float[3];
      // getOrientation fills angles with azimuth, pitch and roll, in that order and in radians.
      SensorManager.getOrientation(matrixR, angles);

      // For example, an azimuth of π/2 rad becomes 90°.
      float azimuth = (float) Math.toDegrees(angles[0]);
      float pitch = (float) Math.toDegrees(angles[1]);
      float roll = (float) Math.toDegrees(angles[2]);

      // The stored order is the reverse of getOrientation's: roll goes to x and azimuth to z.
      orientationModel.x = roll;
      orientationModel.y = pitch;
      orientationModel.z = azimuth;

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
  };

  /**
   * Returns the shared live model rather than a snapshot, so the next event can change its values
   * while a caller is reading them.
   */
  public SensorCommonModel getAccelerometerModel() {
    return accelerometerModel;
  }

  public SensorCommonModel getGeomagneticModel() {
    return geomagneticModel;
  }

  public SensorCommonModel getGravityModel() {
    return gravityModel;
  }

  public SensorCommonModel getGyroscopeModel() {
    return gyroscopeModel;
  }

  public SensorCommonModel getOrientationModel() {
    return orientationModel;
  }


  float[] gravityValue = new float[3];

}
