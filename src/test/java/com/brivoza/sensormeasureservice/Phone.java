package com.brivoza.sensormeasureservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part under Robolectric: launches the app as the launcher would, starts the
 * services MainActivity asks for as Android would, and stands in for the phone's sensors and GNSS
 * receiver through Robolectric's shadow SensorManager and LocationManager.
 */
final class Phone {
    static final int[] SENSOR_TYPES = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE};

    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    private Phone() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity through the manifest's launcher intent. */
    static MainActivity launch(boolean locationGranted) {
        if (locationGranted) shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Gives the phone the five sensors SensorService asks for. */
    static void addSensors() {
        for (int type : SENSOR_TYPES) sensors().addSensor(ShadowSensor.newInstance(type));
    }

    /** Creates and starts each service whose start was asked for, as Android would. */
    static Map<Class<?>, Service> startRequestedServices() throws ClassNotFoundException {
        Map<Class<?>, Service> started = new LinkedHashMap<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent);
            running.add(service);
            started.put(type, service.create().startCommand(0, started.size() + 1).get());
        }
        return started;
    }

    /** Destroys every service started here, so that no timer of one test runs on in the next. */
    static void stopServices() {
        for (ServiceController<? extends Service> service : running) service.destroy();
        running.clear();
    }

    /**
     * Feeds one reading of each sensor (values in SENSOR_TYPES order) right after each of the next
     * ticks of SensorService's timer, then lets the main thread handle what was posted.
     */
    static void feedSensors(int ticks, float[]... readings) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            long tick = SensorService.t_stp;
            long deadline = System.currentTimeMillis() + 1000;
            while (SensorService.t_stp == tick) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("SensorService's timer has stopped");
                Thread.sleep(1);
            }
            Thread.sleep(2);
            sendSensors(readings);
            idle();
        }
    }

    static void sendSensors(float[]... readings) {
        SensorManager manager = app().getSystemService(SensorManager.class);
        for (int i = 0; i < SENSOR_TYPES.length; i++) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    manager.getDefaultSensor(SENSOR_TYPES[i]), readings[i]).build());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowSensorManager sensors() {
        return shadowOf(app().getSystemService(SensorManager.class));
    }

    static ShadowLocationManager gnss() {
        return shadowOf(app().getSystemService(LocationManager.class));
    }

    /** A GPS fix moving at 10 m/s on the given bearing, at the given time. */
    static Location gpsFix(long unixMillis, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(unixMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(48.1173);
        location.setLongitude(11.5167);
        location.setAltitude(545.4);
        location.setAccuracy(3.5f);
        location.setBearing(bearing);
        location.setSpeed(10);
        location.setSpeedAccuracyMetersPerSecond(0.5f);
        return location;
    }

    /** Reads a private field of the app's own code, where no view or file shows it. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A receiver clock at the given GPS time, with its hardware clock at 0. */
    static GnssClock clock(long gpsTimeNanos, int leapSecond) {
        GnssClock clock = new GnssClock();
        clock.setTimeNanos(0);
        clock.setFullBiasNanos(-gpsTimeNanos);
        clock.setBiasNanos(0);
        clock.setLeapSecond(leapSecond);
        return clock;
    }

    static GnssMeasurement satellite(int constellation, int svid, long receivedSvTimeNanos) {
        GnssMeasurement measurement = new GnssMeasurement();
        measurement.setConstellationType(constellation);
        measurement.setSvid(svid);
        measurement.setReceivedSvTimeNanos(receivedSvTimeNanos);
        measurement.setTimeOffsetNanos(0);
        return measurement;
    }

    static GnssMeasurementsEvent measurements(GnssClock clock, GnssMeasurement... satellites) {
        return new GnssMeasurementsEvent.Builder().setClock(clock).setMeasurements(satellites).build();
    }
}
