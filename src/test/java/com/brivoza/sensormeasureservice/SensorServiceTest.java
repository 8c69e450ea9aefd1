/*
 * Follows the IMU stream from the shadow sensors through SensorService to the main screen and the
 * binary session file. Readings are sent either right after each tick of the service's own timer,
 * or, with that task cancelled, one hand-run tick per reading. This makes the 200-update start,
 * the spike rejection and the pressure altitude checkable step by step. One test checks LPFilter
 * alone when its returned array is reused as the next input.
 */
package com.brivoza.sensormeasureservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TimerTask;

/** The IMU stream from the shadow sensors through SensorService to the screen and file. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    /**
     * Radians per degree. The gyroscope is shown and saved in degrees per second, so 0.01 rad/s
     * becomes 0.573.
     */
    private static final float DEG = 0.017453292F;
    private static final float[] GYRO = {0.01f, -0.02f, 0.03f};
    private static final float[] MAG = {22.5f, -5.1f, -40.2f};
    private static final float[] ROTATION = {0.1f, 0.2f, 0.3f, 0.927f};

    private MainActivity activity;
    private Map<Class<?>, Service> services;

    private void startWithSaving() throws Exception {
        activity = Phone.launch(true);
        Phone.addSensors();
        activity.sb_data.setChecked(true);
        activity.tb_service_switch.performClick();
        services = Phone.startRequestedServices();
    }

    private double[] lastImuRecord() throws Exception {
        byte[] bytes = Files.readAllBytes(PSINSDataStoreTest.sessionFile("PSINS_SIMU_").toPath());
        // The file holds one 104-byte record for each record MainActivity counted.
        assertEquals(activity.sumimu * 104, bytes.length);
        return PSINSDataStoreTest.doubles(bytes, bytes.length - 104, 13);
    }

    @After
    public void stopServices() {
        Phone.stopServices();
    }

    @Test
    public void steadyReadingsAreAveragedFilteredShownAndSaved() throws Exception {
        startWithSaving();
        float[] acc = {0.12f, 0.25f, 9.81f};
        Phone.feedSensors(260, GYRO, acc, MAG, ROTATION, new float[]{1008.6f});

        // Records begin only at the 200th update, so 260 ticks leave a few dozen at most.
        assertTrue(activity.sumimu >= 20);
        String[] shown = new String[10];
        for (int i = 0; i < 10; i++) shown[i] = activity.tv_sensors_list[i].getText().toString().trim();
        assertArrayEquals(new String[]{"0.573", "-1.146", "1.719", "0.120", "0.250", "9.810",
                "22.500", "-5.100", "-40.200", "1008.600"}, shown);
        double[] record = lastImuRecord();
        assertEquals(GYRO[2] / DEG, record[2], 1e-3);
        assertEquals(9.81, record[5], 1e-3);
        assertEquals(1008.6, record[9], 1e-3);
        // No GNSS message was posted, so the week and the second stay 0.
        assertEquals(0, record[11], 0);
        assertEquals(0, record[12], 0);
    }

    @Test
    public void sendsFromThe200thUpdateRejectsAccelerationSpikesAndComputesPressureAltitude() throws Exception {
        startWithSaving();
        SensorService service = (SensorService) services.get(SensorService.class);
        // Cancels the service's timer task; it is then run by hand, one tick after each reading.
        TimerTask tick = (TimerTask) Phone.field(service, "IMUdataTask");
        tick.cancel();
        for (int update = 1; update <= 200; update++) {
            Phone.sendSensors(GYRO, new float[]{0.5f, 0.5f, 9.8f}, MAG, ROTATION, new float[]{1013.25f});
            tick.run();
            Phone.idle();
            // Nothing is sent for the first 199 updates. The 200th gives the first record.
            assertEquals(update < 200 ? 0 : 1, activity.sumimu);
        }
        // At 1013.25 hPa the pressure altitude is 0.
        assertEquals(0f, (float) Phone.field(service, "presAlt"), 1e-3f);

        Phone.sendSensors(GYRO, new float[]{0.5f, 0.5f, 12.5f}, MAG, ROTATION, new float[]{900f});
        tick.run();
        Phone.idle();
        // The jump to 12.5 m/s² is rejected, so the saved value stays 9.8.
        assertEquals(9.8, lastImuRecord()[5], 1e-4);
        // Dropping to 900 hPa raises the altitude past 900 m.
        assertTrue((float) Phone.field(service, "presAlt") > 900f);

        Phone.sendSensors(GYRO, new float[]{0.5f, 0.5f, 11.5f}, MAG, ROTATION, new float[]{900f});
        tick.run();
        Phone.idle();
        // The smaller step to 11.5 is accepted and pulls the filtered value above 9.84.
        assertTrue(lastImuRecord()[5] > 9.84);
    }

    @Test
    public void lowPassFilterKeepsItsHistoryWhenSensorServiceReusesTheReturnedArray() {
        // One filter is fed the array it returned last, and the other is fed fresh arrays. Both
        // must give the same output at each step.
        LPFilter asSensorService = new LPFilter();
        LPFilter freshArrays = new LPFilter();
        float[] avg = new float[3];
        for (int k = 0; k < 60; k++) {
            float value = k < 30 ? 9.8f : 5.0f;
            // SensorService writes each tick's averages into the array the filter returned last.
            Arrays.fill(avg, value);
            avg = asSensorService.update(avg);
            assertArrayEquals(freshArrays.update(new float[]{value, value, value}), avg, 0f);
            // After 30 steady readings the output holds at 9.8.
            if (k == 29) assertEquals(9.8f, avg[0], 1e-2f);
        }
        // After 30 readings at 5.0 the output has settled to within 0.01 of it.
        assertEquals(5.0f, avg[2], 1e-2f);
    }
}
