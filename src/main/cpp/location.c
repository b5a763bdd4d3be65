/*
 * The native library "location" behind EnhancedLocation: keeps the last GNSS fix and carries it
 * forward between fixes with the motion sensors, and runs the stop detector, a linear model read
 * from a text file, on each sample's features.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define G 9.80665
#define EARTH_RADIUS 6371000.0
#define FEATURES 27

/* TrainingModule's features, each as _x, _y, _z; the model file uses the same names. */
static const char *feature_groups[FEATURES / 3] = {
    "gyro_norm", "acc_b_norm", "g_b_norm", "acc_n_norm", "g_n_norm",
    "mag_n_norm", "mag_n_diff_norm", "acc_g_n_diff", "ornt_diff"};

static double dt = 1.0 / 20;
static int has_fix;
static double latitude, longitude, altitude, accuracy, speed, bearing, time_ms;
static int has_model, stopping;
static double bias, weights[FEATURES];
static int has_previous;
static double previous_mag[3], previous_ornt[3];

static void feature_name(int i, char name[32]) {
    snprintf(name, 32, "%s_%c", feature_groups[i / 3], 'x' + i % 3);
}

static double double_field(JNIEnv *env, jobject object, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->GetDoubleField(env, object, (*env)->GetFieldID(env, cls, name, "D"));
}

static float float_field(JNIEnv *env, jobject object, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->GetFloatField(env, object, (*env)->GetFieldID(env, cls, name, "F"));
}

static void read_vector(JNIEnv *env, jobject model, double v[3]) {
    v[0] = double_field(env, model, "x");
    v[1] = double_field(env, model, "y");
    v[2] = double_field(env, model, "z");
}

/*
 * Rotation from the device frame to east-north-up for roll, pitch and azimuth in degrees:
 * R = Rz(-azimuth) Rx(-pitch) Ry(roll), the matrix that SensorManager.getOrientation turns back
 * into these angles.
 */
static void rotation(const double ornt[3], double r[9]) {
    double sr = sin(ornt[0] * M_PI / 180), cr = cos(ornt[0] * M_PI / 180);
    double sp = sin(ornt[1] * M_PI / 180), cp = cos(ornt[1] * M_PI / 180);
    double sa = sin(ornt[2] * M_PI / 180), ca = cos(ornt[2] * M_PI / 180);
    double m[9] = {ca * cr - sa * sp * sr, sa * cp, ca * sr + sa * sp * cr,
                   -sa * cr - ca * sp * sr, ca * cp, -sa * sr + ca * sp * cr,
                   -cp * sr, -sp, cp * cr};
    memcpy(r, m, sizeof(m));
}

static void rotate(const double r[9], const double v[3], double out[3]) {
    for (int i = 0; i < 3; i++) {
        out[i] = r[3 * i] * v[0] + r[3 * i + 1] * v[1] + r[3 * i + 2] * v[2];
    }
}

/* This sample's features, in the order of feature_groups; r receives the rotation used. */
static void compute_features(JNIEnv *env, jobject gyro, jobject acc, jobject geom, jobject gravity,
                             jobject orientation, double f[FEATURES], double r[9]) {
    double acc_v[3], mag[3], grav[3], ornt[3];
    read_vector(env, gyro, f);
    read_vector(env, acc, acc_v);
    read_vector(env, geom, mag);
    read_vector(env, gravity, grav);
    read_vector(env, orientation, ornt);
    rotation(ornt, r);
    for (int i = 0; i < 3; i++) {
        f[3 + i] = acc_v[i] / G;
        f[6 + i] = grav[i] / G;
    }
    rotate(r, f + 3, f + 9);
    rotate(r, f + 6, f + 12);
    rotate(r, mag, f + 15);
    double norm = sqrt(f[15] * f[15] + f[16] * f[16] + f[17] * f[17]);
    for (int i = 0; i < 3; i++) {
        if (norm > 0) {
            f[15 + i] /= norm;
        }
        f[18 + i] = has_previous ? f[15 + i] - previous_mag[i] : 0;
        f[21 + i] = f[9 + i] - f[12 + i];
        f[24 + i] = has_previous ? ornt[i] - previous_ornt[i] : 0;
        previous_mag[i] = f[15 + i];
        previous_ornt[i] = ornt[i];
    }
    if (f[26] > 180) {
        f[26] -= 360;
    } else if (f[26] < -180) {
        f[26] += 360;
    }
    has_previous = 1;
}

JNIEXPORT void JNICALL Java_ai_garvevel_location_jni_EnhancedLocation_init(JNIEnv *env, jclass cls,
                                                                          jdouble hz) {
    dt = 1.0 / hz;
    has_fix = has_model = stopping = has_previous = 0;
    latitude = longitude = altitude = accuracy = speed = bearing = time_ms = 0;
}

JNIEXPORT void JNICALL Java_ai_garvevel_location_jni_EnhancedLocation_updateLocation(
        JNIEnv *env, jclass cls, jobject gyro, jobject acc, jobject geom, jobject gravity,
        jobject orientation, jobject road, jobject gps) {
    double f[FEATURES], r[9];
    compute_features(env, gyro, acc, geom, gravity, orientation, f, r);
    double sum = bias;
    for (int i = 0; i < FEATURES; i++) {
        sum += weights[i] * fabs(f[i]);
    }
    stopping = has_model && sum > 0;

    jclass gps_class = (*env)->GetObjectClass(env, gps);
    jlong time = (*env)->GetLongField(env, gps, (*env)->GetFieldID(env, gps_class, "time", "J"));
    double lat = double_field(env, gps, "latitude"), lon = double_field(env, gps, "longitude");
    if (lat != 0 || lon != 0 || time != 0) {
        latitude = lat;
        longitude = lon;
        altitude = double_field(env, gps, "altitude");
        accuracy = float_field(env, gps, "accuracy");
        speed = float_field(env, gps, "speed");
        bearing = float_field(env, gps, "bearing");
        time_ms = (double) time;
        has_fix = 1;
        return;
    }
    if (!has_fix) {
        return;
    }

    time_ms += dt * 1000;
    double road_v[3], gyro_n[3];
    read_vector(env, road, road_v);
    if (road_v[2] != 0) {
        bearing = road_v[1];
    } else {
        /* Turning counter-clockwise about the vertical lowers the bearing. */
        rotate(r, f, gyro_n);
        bearing -= gyro_n[2] * dt * 180 / M_PI;
    }
    bearing = fmod(bearing, 360);
    if (bearing < 0) {
        bearing += 360;
    }
    double theta = bearing * M_PI / 180;
    /* acc_g_n_diff is the linear acceleration in the east-north-up frame, in units of g. */
    speed += G * (f[21] * sin(theta) + f[22] * cos(theta)) * dt;
    if (speed < 0 || stopping) {
        speed = 0;
    }

    double delta = speed * dt / EARTH_RADIUS;
    double lat1 = latitude * M_PI / 180, lon1 = longitude * M_PI / 180;
    double lat2 = asin(sin(lat1) * cos(delta) + cos(lat1) * sin(delta) * cos(theta));
    double lon2 = lon1 + atan2(sin(theta) * sin(delta) * cos(lat1),
                               cos(delta) - sin(lat1) * sin(lat2));
    latitude = lat2 * 180 / M_PI;
    longitude = lon2 * 180 / M_PI;
}

JNIEXPORT jobject JNICALL Java_ai_garvevel_location_jni_EnhancedLocation_getGetGNSSINS(JNIEnv *env,
                                                                                      jclass cls) {
    jclass module_class = (*env)->FindClass(env, "ai/garvevel/location/jni/LocationModule");
    jobject module = (*env)->NewObject(env, module_class,
                                       (*env)->GetMethodID(env, module_class, "<init>", "()V"));
    (*env)->SetDoubleField(env, module, (*env)->GetFieldID(env, module_class, "latitude", "D"), latitude);
    (*env)->SetDoubleField(env, module, (*env)->GetFieldID(env, module_class, "longitude", "D"), longitude);
    (*env)->SetDoubleField(env, module, (*env)->GetFieldID(env, module_class, "altitude", "D"), altitude);
    (*env)->SetFloatField(env, module, (*env)->GetFieldID(env, module_class, "accuracy", "F"), (float) accuracy);
    (*env)->SetFloatField(env, module, (*env)->GetFieldID(env, module_class, "speed", "F"), (float) speed);
    (*env)->SetFloatField(env, module, (*env)->GetFieldID(env, module_class, "bearing", "F"), (float) bearing);
    (*env)->SetLongField(env, module, (*env)->GetFieldID(env, module_class, "time", "J"), llround(time_ms));
    return module;
}

/* Lines of "name value": "bias" and feature names. A missing or unreadable file leaves no model. */
JNIEXPORT void JNICALL Java_ai_garvevel_location_jni_EnhancedLocation_setModelPath(JNIEnv *env,
                                                                                   jclass cls,
                                                                                   jstring path) {
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_path, "r");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    has_model = 0;
    if (file == NULL) {
        return;
    }
    bias = 0;
    memset(weights, 0, sizeof(weights));
    char name[64], feature[32];
    double value;
    while (fscanf(file, "%63s %lf", name, &value) == 2) {
        if (strcmp(name, "bias") == 0) {
            bias = value;
        }
        for (int i = 0; i < FEATURES; i++) {
            feature_name(i, feature);
            if (strcmp(name, feature) == 0) {
                weights[i] = value;
            }
        }
    }
    has_model = feof(file) != 0;
    fclose(file);
}

JNIEXPORT jboolean JNICALL Java_ai_garvevel_location_jni_EnhancedLocation_isStopping(JNIEnv *env,
                                                                                    jclass cls) {
    return stopping ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_ai_garvevel_location_jni_EnhancedLocation_generateModeData(
        JNIEnv *env, jclass cls, jobject gyro, jobject acc, jobject geom, jobject gravity,
        jobject orientation) {
    double f[FEATURES], r[9];
    char name[32];
    compute_features(env, gyro, acc, geom, gravity, orientation, f, r);
    jclass module_class = (*env)->FindClass(env, "ai/garvevel/location/jni/TrainingModule");
    jobject module = (*env)->NewObject(env, module_class,
                                       (*env)->GetMethodID(env, module_class, "<init>", "()V"));
    for (int i = 0; i < FEATURES; i++) {
        feature_name(i, name);
        (*env)->SetDoubleField(env, module, (*env)->GetFieldID(env, module_class, name, "D"), f[i]);
    }
    return module;
}
