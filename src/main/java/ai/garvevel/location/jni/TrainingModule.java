/*
 * Plain record of per-axis double features plus an integer label. It is returned by
 * generateModeData on each training tick and passed to TrainingCallback.onDataChanged. It has
 * public mutable fields and no logic.
 */
package ai.garvevel.location.jni;

public class TrainingModule {

    public double gyro_norm_x;//角速度
    public double gyro_norm_y;//角速度
    public double gyro_norm_z;//角速度

    public double acc_b_norm_x;//运动加速度
    public double acc_b_norm_y;//运动加速度
    public double acc_b_norm_z;//运动加速度

    //不带加速度
    public double g_b_norm_x;
    public double g_b_norm_y;
    public double g_b_norm_z;

    public double acc_n_norm_x;
    public double acc_n_norm_y;
    public double acc_n_norm_z;

    //不带加速度
    public double g_n_norm_x;
    public double g_n_norm_y;
    public double g_n_norm_z;

    public double mag_n_norm_x;
    public double mag_n_norm_y;
    public double mag_n_norm_z;

    public double mag_n_diff_norm_x;
    public double mag_n_diff_norm_y;
    public double mag_n_diff_norm_z;

    public double acc_g_n_diff_x;
    public double acc_g_n_diff_y;
    public double acc_g_n_diff_z;

    public double ornt_diff_x;
    public double ornt_diff_y;
    public double ornt_diff_z;

    /**
     * An int, unlike the double-valued feature fields above.
     */
    public int label;


}
