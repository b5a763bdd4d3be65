/*
 * Gives the app one process-wide location service and passes its calls to a single
 * NBGNSLocationDelegate, so every caller shares the same sensor tick loop, GPS source and native
 * fusion state. Call one of the init overloads first, then start. Use updateGpsLocation when local
 * GPS is off, and start/stopTraining to switch the tick loop between fusion and feature
 * collection. getGNSLocation reads the native result directly rather than through the delegate.
 */
package ai.garvevel.location;

import ai.garvevel.location.delegat.NBGNSLocationDelegate;
import ai.garvevel.location.inter.INBGNSLocation;
import ai.garvevel.location.inter.TrainingCallback;
import ai.garvevel.location.jni.EnhancedLocation;
import ai.garvevel.location.jni.LocationModule;

import android.content.Context;
import android.location.Location;

public class NBGNSLocation implements INBGNSLocation {

    /**
     * Created once along with the singleton; its constructor binds a Handler to the main looper,
     * so creating it does not depend on the calling thread having a looper.
     */
    private NBGNSLocationDelegate delegate = new NBGNSLocationDelegate();

    private NBGNSLocation() {
    }
    /**
     * Holder idiom: INSTANCE is built the first time the holder class is initialized, and the JVM
     * creates it exactly once even when threads race.
     */
    static public NBGNSLocation getInstance() {
        return NBGNSLocationInstance.INSTANCE;
    }

    private static class NBGNSLocationInstance {
        private static  NBGNSLocation INSTANCE = new NBGNSLocation();
    }

    /**
     * 初始化采样率默认为20hz，本地不提供gps数据，需要第三方接口进行数据更新。
     * @param context
     */
    public void init(Context context) {
        delegate.init(context);
    }

    public void init(Context context, double hz) {
        // Same as the three-argument form with local GPS off, so fixes must come through
        // updateGpsLocation.
        delegate.init(context, hz, false);
    }

    public void init(Context context, double hz, boolean useLocalGps) {
        delegate.init(context, hz, useLocalGps);
    }

    /**
     * 启动融合定位服务
     */
    @Override
    public void start() {
        delegate.start();
    }


    /**
     * 停止融合定位服务
     */
    @Override
    public void stop() {
        delegate.stop();
    }

    /**
     * 获取融合定位单次输出结果
     */
    @Override
    public LocationModule getGNSLocation() {
        // Same native call the delegate makes, so both paths return the same fused result.
        return EnhancedLocation.getGetGNSSINS();
    }


    /**
     * 如果不用本地gps信号，用户可通过此接口设置gps定位，在onLocationChanged中调用
     * @param location
     */
    @Override
    public void updateGpsLocation(Location location) {
        // Null fixes are dropped here because the delegate's own updateGpsLocation does not check
        // for null before converting.
        if (location == null) {
            return;
        }
        delegate.updateGpsLocation(location);
    }


    /**
     * 更新路网信息
     * @param distance 路口距离
     * @param bearing 路口朝向
     * @param roadType 路网类型
     */
    @Override
    public void updateRoadData(double distance, double bearing, int roadType) {
        delegate.updateRoadData(distance, bearing, roadType);
    }


    /**
     * 开启采集数据，用于检测模型
     * @param trainingCallback
     */

    @Override
    public void startTraining(TrainingCallback trainingCallback) {
        delegate.startTraining(trainingCallback);
    }

    /**
     * 停止采集数据
     */
    @Override
    public void stopTraining() {
        delegate.stopTraining();
    }

    @Override
    public boolean isTraining() {
        return delegate.isTraining();
    }

    @Override
    public boolean isStatic() {
        return  delegate.isStatic();
    }

}
