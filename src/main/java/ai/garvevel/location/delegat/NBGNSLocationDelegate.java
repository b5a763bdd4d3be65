/*
 * Drives the native fusion engine. init sets the native rate, optionally creates an Android GPS
 * source, sets up sensors and starts a thread that copies the stop-detector asset into app
 * storage; the main thread then passes that file's path to native code. start schedules a
 * main-looper tick about every 1/hz seconds. Each tick either feeds sensor readings and road data
 * to updateLocation or, in training mode, turns them into a TrainingModule for the callback. GPS
 * fixes arrive through updateGpsLocation or onLocationChange and are pushed with an empty road
 * model. Training mode means a callback is set, and init must run before start because it creates
 * nbSensor.
 */
package ai.garvevel.location.delegat;

import ai.garvevel.location.gps.AndroidGps;
import ai.garvevel.location.inter.IGps;
import ai.garvevel.location.inter.ILocationListener;
import ai.garvevel.location.inter.INBGNSLocation;
import ai.garvevel.location.inter.TrainingCallback;
import ai.garvevel.location.jni.EnhancedLocation;
import ai.garvevel.location.jni.LocationModule;
import ai.garvevel.location.jni.SensorCommonModel;
import ai.garvevel.location.jni.TrainingModule;
import ai.garvevel.location.sensor.NBSensor;
import ai.garvevel.location.util.LocationUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class NBGNSLocationDelegate implements INBGNSLocation, ILocationListener {
    private NBSensor nbSensor;
    /**
     * Only the first init takes effect; later calls with another hz or GPS choice return without
     * changing anything.
     */
    private volatile boolean inited;
    private static final double HZ = 20;
    private double hz = HZ;
    private Handler handler;
    private static final int MESSAGE_FILE = 100;
    /**
     * A non-null callback is what puts the tick loop and both GPS paths into training mode.
     */
    private TrainingCallback trainingCallback;

    private IGps gps;

    @Override
    public boolean isTraining() {
        return trainingCallback != null;
    }

    @Override
    public boolean isStatic() {
        // Answered by native stop detection, which only receives its model after the asset copy
        // has finished and the main thread has delivered the path.
        return EnhancedLocation.isStopping();
    }

    public NBGNSLocationDelegate(){

        // Runs on the main looper, so the tick runnable and the model-path message run one at a
        // time on the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_FILE) {
                    Bundle bundle = msg.getData();
                    String filePath = bundle.getString("filePath");
                    //回设停止检测模型
                    EnhancedLocation.setModelPath(filePath);
                }
            }
        };
        // One shared road object is reused by every tick, so updateRoadData values are sent on the
        // next tick.
        roadData = new SensorCommonModel();
    }

    public void init(Context context) {
        init(context, HZ);
    }

    public void init(Context context, double hz) {
        init(context,  hz, false);
    }

    public void init(Context context, double hz, boolean useLocalGps) {
        if (inited) {
            return;
        }
        inited = true;
        // The native step and the posting loop both use hz.
        this.hz = hz;
        EnhancedLocation.init(hz);
        if (useLocalGps) {
            gps = new AndroidGps();
            gps.init(context);
            gps.setLocationListener(this);
        }

        nbSensor = new NBSensor(context);
        nbSensor.initSensor(context);

        // The asset copy runs off the main thread and reports back through this handler.
        ModelLoadThread thread = new ModelLoadThread(context, handler);
        thread.start();
    }

    public void start() {
        // gps stays null unless init was called with useLocalGps true.
        if (gps != null) {
            gps.startLocation();
        }

        nbSensor.start();
        // A second start, such as startTraining while running, keeps a single tick loop.
        handler.removeCallbacks(sensorRunnable);
        // First tick after (long)(1000/hz + 1) ms: 51 ms at 20 Hz.
        handler.postDelayed(sensorRunnable, (long) (1000.0 / hz + 1));
    }

    public void stop() {
        if (gps != null) {
            gps.stopLocation();
        }

        nbSensor.stop();
        // Only the tick loop is removed; a model-path message not yet delivered still sets the model.
        handler.removeCallbacks(sensorRunnable);
    }

    @Override
    public LocationModule getGNSLocation() {
        return EnhancedLocation.getGetGNSSINS();
    }

    @Override
    public void updateGpsLocation(Location location) {
        Log.i("LoadStopDetectModel","updateGpsLocation2");
        // Fixes are ignored while training, so GPS data never reaches the fusion engine in that
        // mode.
        if (isTraining()) {
            return;
        }
        // A fresh empty SensorCommonModel takes the road slot here, so road data only reaches
        // native code on ticks.
        EnhancedLocation.updateLocation(nbSensor.getGyroscopeModel(), nbSensor.getAccelerometerModel(),
                nbSensor.getGeomagneticModel(), nbSensor.getGravityModel(), nbSensor.getOrientationModel(),
                new SensorCommonModel(), LocationUtils.locationToLocationModule(location));
    }

    private SensorCommonModel roadData;

    @Override
    public void updateRoadData(double distance, double bearing, int roadType) {
        // Stored in place as x = distance, y = bearing, z = roadType, with the int widened to
        // double.
        roadData.x = distance;
        roadData.y = bearing;
        roadData.z = roadType;
    }

    @Override
    public void startTraining(TrainingCallback callback) {
        // Set before start so the very first tick already runs in training mode.
        trainingCallback = callback;
        start();
    }

    @Override
    public void stopTraining() {
        // Stopping also halts GPS and sensors, so normal fusion must be restarted with start
        // afterwards.
        stop();
        trainingCallback = null;
    }

    @Override
    public void onLocationChange(Location location) {
        if (isTraining()) {
            return;
        }
        // Sends the GPS source's cached module, refreshed from the latest fix, rather than
        // converting the location argument.
        EnhancedLocation.updateLocation(nbSensor.getGyroscopeModel(), nbSensor.getAccelerometerModel(),
                nbSensor.getGeomagneticModel(), nbSensor.getGravityModel(), nbSensor.getOrientationModel(),
                new SensorCommonModel(), gps.getLocation());
    }

    private Runnable sensorRunnable = new Runnable() {
        @Override
        public void run() {
            if (isTraining()) {
                // In training mode the sensor snapshot goes to generateModeData instead of fusion,
                // with no road or GPS input.
                TrainingModule trainingModule = EnhancedLocation.generateModeData(nbSensor.getGyroscopeModel(), nbSensor.getAccelerometerModel(),
                        nbSensor.getGeomagneticModel(), nbSensor.getGravityModel(), nbSensor.getOrientationModel());
                trainingCallback.onDataChanged(trainingModule);
            } else {
                // A new, unfilled LocationModule takes the GPS slot on ticks; real fixes reach
                // native code only through the GPS paths.
                EnhancedLocation.updateLocation(nbSensor.getGyroscopeModel(), nbSensor.getAccelerometerModel(),
                        nbSensor.getGeomagneticModel(), nbSensor.getGravityModel(), nbSensor.getOrientationModel(),
                        roadData, new LocationModule());
            }
            // Reposts itself after (long)(1000/hz + 0.5) ms: 50 ms, about 20 Hz, at 20 Hz.
            handler.postDelayed(this, (long) (1000.0 / hz + 0.5));
        }
    };


    /**
     * An inner class, so sendMessageToMainThread can also read the outer handler field.
     */
    public class ModelLoadThread extends Thread {
        private WeakReference<Context> contextRef;
        private Handler messageHandler;

        public ModelLoadThread(Context context, Handler messageHandler) {
            // Held weakly so the copy thread does not keep the context alive.
            this.contextRef = new WeakReference<>(context);
            this.messageHandler = messageHandler;
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            /**
             * 将assets文件夹中的模型文件复制到手机存储空间
             */
            String assetFilePath = "stopDetector.txt";
            String filePath = null;
            AssetManager assetManager = context.getAssets();

            InputStream in = null;
            String modelName = "stopDetector.txt";

            try {
                in = assetManager.open(assetFilePath);
                // Written to internal files storage on each first init; FileOutputStream truncates
                // any earlier copy.
                File outFile = new File(context.getFilesDir(), modelName);
                OutputStream out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream; a 3000-byte asset, for example, is copied in
                // reads of 1024, 1024 and 952 bytes.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();

                // 文件复制成功，获取文件路径
                filePath = outFile.getAbsolutePath();
            } catch (IOException e) {
                // On failure filePath stays null, no message is sent and the native side never
                // receives a model path.
                e.printStackTrace();
            }

            if (filePath != null) {
                sendMessageToMainThread(filePath);
            }

        }

        private void sendMessageToMainThread(String filePath) {
            if (handler != null) {
                // handler and messageHandler are the same main-looper Handler passed in init, so
                // the message reaches the constructor's handleMessage.
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("filePath", filePath);
                message.setData(bundle);
                // Must match MESSAGE_FILE, or handleMessage ignores the message.
                message.what = MESSAGE_FILE;
                messageHandler.sendMessage(message);
            }
        }
    }
}
