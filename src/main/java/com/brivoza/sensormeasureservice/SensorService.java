/*
 * Runs as a started service that collects raw gyroscope, accelerometer, magnetometer,
 * rotation-vector and pressure readings and forwards ten-millisecond averages to the activity's
 * handler. The sensor listener only sums readings into accumulators and counts samples in CNT. A
 * Timer task reads those shared accumulators on its own thread, turns them into averages, rejects
 * acceleration spikes, low-pass filters the vectors and packs one float array. Arrays are posted
 * as message 101 only once INSCNT reaches CPNAVRDY, so the first updates after start are never
 * sent.
 */
package com.brivoza.sensormeasureservice;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class SensorService extends Service {
    public SensorManager sensorManager;
    public Sensor sensor_acc;
    public Sensor sensor_gyro;
    public Sensor sensor_mag;
    public Sensor sensor_att;
    public Sensor sensor_pre;

    public static SensorEventListener sensorEventListener;

    private Handler msgHandler;
    private static Timer naviTimer;
    /**
     * t0_stp is the start time in milliseconds, t_stp the elapsed milliseconds and t the same
     * interval in seconds, all rewritten on every timer tick.
     */
    public static long t0_stp = 0;
    public static long t_stp = 0;
    public static float t = 0;
    private static int navState;

    private static int batchCount;

    private float [] wib = {0, 0, 0};
    private float [] avg_wib = new float [3];
    private float [] fsf = {0, 0, 0};
    private float [] avg_fsf = new float [3];
    private float [] mag = {0, 0, 0};
    private float [] avg_mag = new float [3];
    private float pre = 0, avg_pre = 0, presAlt = 0;
    private float [] qnb = {0, 0, 0, 0};
    private float [] att = new float [3];
    private float [] fsf0 = new float [3];
    private double [] avgPressureHistory = new double [43];

    /**
     * Sample counts since the last average, indexed gyroscope, accelerometer, magnetometer,
     * pressure, matching the accumulators wib, fsf, mag and pre.
     */
    private int CNT[] = {0, 0, 0, 0};

    private LPFilter lpFilterW, lpFilterF, lpFilterM;
    /**
     * Set when a tick has produced fresh averages and cleared once they are filtered and packed,
     * so a tick without new samples sends nothing.
     */
    private boolean IMUUPDATE = false;

    private TimerTask IMUdataTask;
    private float [] data;

    private final int IDLESTATE = 400;
    private final int ALIGNSTATE = 100;
    private final int CPNAVRDY = 200;
    private final int CPNAVSTATE = 201;
    /**
     * Counts completed updates; it is compared with ALIGNSTATE for the reference-seeding window
     * and with CPNAVRDY to start sending.
     */
    private int INSCNT = 0;

    private final float PI = 3.1415927F;
    private final float DEG = 0.017453292F;
    private final float SEC = 4.848137e-6F;
    private final float MG = 0.0098F;

    public SensorService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);

        sensor_gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensor_acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensor_mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor_att = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        sensor_pre = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        lpFilterW = new LPFilter();
        lpFilterF = new LPFilter();
        lpFilterM = new LPFilter();

        data = new float [10 + 1];

        // MainActivity.msgHandler must already be set when the service starts, because
        // sendData2Main calls methods on it directly.
        msgHandler = MainActivity.msgHandler;

        naviTimer = new Timer();

        sensorEventListener = new SensorEventListener() {
             @Override
             public void onSensorChanged(SensorEvent event) {
                 synchronized (CNT) {
                     switch (event.sensor.getType()) {
                         case Sensor.TYPE_GYROSCOPE:
                              wib[0] += event.values[0];
                              wib[1] += event.values[1];
                              wib[2] += event.values[2];
                              CNT[0] += 1;

                              break;
                         case Sensor.TYPE_ACCELEROMETER:
                              fsf[0] += event.values[0];
                              fsf[1] += event.values[1];
                              fsf[2] += event.values[2];
                              CNT[1] += 1;

                              break;
                         case Sensor.TYPE_MAGNETIC_FIELD:
                              mag[0] += event.values[0];
                              mag[1] += event.values[1];
                              mag[2] += event.values[2];
                              CNT[2] += 1;

                              break;
                         case Sensor.TYPE_ROTATION_VECTOR:
                              // Reorders the rotation vector so qnb holds the scalar part first,
                              // followed by the x, y and z parts.
                              qnb[0] = event.values[3];
                              qnb[1] = event.values[0];
                              qnb[2] = event.values[1];
                              qnb[3] = event.values[2];

                              break;
                         case Sensor.TYPE_PRESSURE:
                              pre += event.values[0];
                              CNT[3] += 1;

                              break;
                     }
                 }
             }

             @Override
             public void onAccuracyChanged(Sensor sensor, int accuracy) {
             }
        };

        // SENSOR_DELAY_FASTEST lets several readings arrive between ten-millisecond ticks, and the
        // timer task averages them.
        sensorManager.registerListener(sensorEventListener, sensor_gyro, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(sensorEventListener, sensor_acc, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(sensorEventListener, sensor_mag, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(sensorEventListener, sensor_att, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(sensorEventListener, sensor_pre, SensorManager.SENSOR_DELAY_FASTEST);

        IMUdataTask = new TimerTask() {
             @Override
             public void run() {
                 t_stp = System.currentTimeMillis();
                 t_stp -= t0_stp;
                 t = t_stp / 1000.0f;

                 int i;

                 // Averages only when gyroscope, accelerometer and magnetometer all have samples;
                 // pressure is optional, and avg_pre keeps its last value when none arrived.
                 synchronized (CNT) {
                     if (CNT[0]!=0 && CNT[1]!=0 && CNT[2]!=0) {
                         for (i=0; i<3; i++) {
                             // Dividing by DEG turns the rad/s gyroscope mean into degrees per second,
                             // e.g. a mean of 0.0349 rad/s becomes about 2.0.
                             avg_wib[i] = wib[i] / CNT[0] / DEG;
                             wib[i] = 0;
                             avg_fsf[i] = fsf[i] / CNT[1];
                             fsf[i] = 0;
                             avg_mag[i] = mag[i] / CNT[2];
                             mag[i] = 0;
                         }

                         // Altitude uses the standard-atmosphere formula, so an average of exactly
                         // 1013.25 hPa gives presAlt 0 and lower pressure gives a positive height.
                         if (CNT[3] != 0) {
                             avg_pre = pre / CNT[3];
                             pre = 0;

                             //Calculation of Altitude from Pressure
                             presAlt = (float) ((1- Math.pow(avg_pre/1013.25,0.1902587519025))*44300);
                         }

                         CNT[0] = 0;
                         CNT[1] = 0;
                         CNT[2] = 0;
                         CNT[3] = 0;
                         IMUUPDATE = true;
                     }
                 }

                 if (IMUUPDATE) {
                     // While any reference component is still zero and INSCNT is at most
                     // ALIGNSTATE, the current average becomes the reference without any check.
                     if ((fsf0[0] == 0 || fsf0[1] == 0 || fsf0[2] == 0) && INSCNT <= ALIGNSTATE) {
                         fsf0 = avg_fsf;
                     } else {
                         for (i=0; i<3; i++) {
                             // Spike rejection: a component more than 2 away from its reference is
                             // replaced by the reference, otherwise the reference follows it; with
                             // reference 9.8 a reading of 12.1 becomes 9.8, while 11.5 is kept and
                             // becomes the new reference.
                             if (Math.abs(fsf0[i] - avg_fsf[i]) > 2) {
                                 avg_fsf[i] = fsf0[i];
                             } else {
                                 fsf0[i] = avg_fsf[i];
                             }
                         }
                     }

                     // Each vector has its own filter so the three streams keep separate state.
                     avg_wib = lpFilterW.update(avg_wib);
                     avg_fsf = lpFilterF.update(avg_fsf);
                     avg_mag = lpFilterM.update(avg_mag);

                     // Layout of data: 0–2 angular rate, 3–5 acceleration, 6–8 magnetic field, 9
                     // average pressure, 10 seconds since start.
                     System.arraycopy(avg_wib, 0, data, 0, 3);
                     System.arraycopy(avg_fsf, 0, data, 3, 3);
                     System.arraycopy(avg_mag, 0, data, 6, 3);
                     data[9] = avg_pre;
                     data[10] = t;

                     INSCNT += 1;
                     IMUUPDATE = false;

                     // With one update per ten-millisecond tick, sending starts on the 200th
                     // update, about two seconds after start.
                     if (INSCNT>=CPNAVRDY) {
                         batchCount += 1;
                         // A copy is posted, so the next tick cannot overwrite what the handler reads.
                         sendData2Main(msgHandler, MainActivity.DISPMSG_SENSOR, data.clone());
                     }
                 }
             }
        };

        // Set just before scheduling, so t counts from the first tick.
        t0_stp = System.currentTimeMillis();
        // Starts the task at once and repeats it every 10 ms on the Timer's own thread.
        naviTimer.schedule(IMUdataTask, 0, 10);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the array under key "data" in a Bundle and uses arg1 as the message code the receiving
     * handler switches on.
     */
    private void sendData2Main(Handler handler, int arg, float[] data){
        Message m = handler.obtainMessage();
        m.arg1 = arg;

        Bundle b = new Bundle();
        b.putFloatArray("data", data);
        m.setData(b);

        handler.sendMessage(m);
    }

    @Override
    public void onDestroy() {
        // Cancels the repeating task and its timer, and unregisters the sensor listener.
        IMUdataTask.cancel();
        naviTimer.cancel();
        sensorManager.unregisterListener(sensorEventListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
