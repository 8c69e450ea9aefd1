/*
 * Checks MainActivity as launched through the launcher intent. Its views must exist, the screen
 * stays on, and fine location is asked for only when not already granted. The toggle must start
 * GNSSService and SensorService and disable the save switch, then stop both and enable the switch
 * again. After the stopped services are destroyed, no sensor or location listener is left, and an
 * NMEA sentence no longer changes the GNSS service's nmeadata.
 */
package com.brivoza.sensormeasureservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The main screen, and the toggle that starts and stops measuring. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void screenOpensWithItsViewsAsksForLocationAndStaysOn() {
        // Launched without the permission, so the activity has to request it.
        MainActivity activity = Phone.launch(false);
        for (TextView view : activity.tv_sensors_list) assertNotNull(view);
        for (int i = 0; i < 9; i++) assertNotNull(activity.tv_gnss_list[i]);
        assertNotNull(activity.tv_week);
        assertNotNull(activity.tv_second);
        assertNotNull(activity.tv_rngs);
        assertNotNull(activity.tv_navs);
        assertNotNull(activity.tb_service_switch);
        assertEquals(activity.getString(R.string.sb_title), activity.sb_data.getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertNotNull(MainActivity.msgHandler);
    }

    @Test
    public void locationIsNotAskedForWhenGranted() {
        assertNull(shadowOf(Phone.launch(true)).getLastRequestedPermission());
    }

    @Test
    public void toggleStartsBothServicesAndLocksSaveSwitchThenStopsThemAndFreesIt() throws Exception {
        MainActivity activity = Phone.launch(true);
        Application app = Phone.app();
        // The sensors are added before the services are created, so that SensorService finds all
        // five.
        Phone.addSensors();

        activity.tb_service_switch.performClick();
        // The save switch is locked as soon as the toggle is on, before any service exists.
        assertFalse(activity.sb_data.isEnabled());
        Map<Class<?>, Service> services = Phone.startRequestedServices();
        // The services are started in the order they were asked for, GNSS first.
        assertEquals(Arrays.asList(GNSSService.class, SensorService.class), new ArrayList<>(services.keySet()));

        activity.tb_service_switch.performClick();
        assertTrue(activity.sb_data.isEnabled());
        // They are stopped in reverse order, with SensorService first.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(GNSSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Android destroys the stopped services; then no sensor, location or NMEA listener is left.
        Phone.stopServices();
        assertTrue(Phone.sensors().getListeners().isEmpty());
        assertTrue(Phone.gnss().getLocationUpdateListeners().isEmpty());
        Phone.gnss().simulateNmeaMessage("$GNGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        Phone.idle();
        // nmeadata staying all zeros shows that the NMEA listener was removed.
        assertArrayEquals(new double[10], (double[]) Phone.field(services.get(GNSSService.class), "nmeadata"), 0);
    }
}
