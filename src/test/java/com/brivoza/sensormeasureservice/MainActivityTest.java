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
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 and 2: the main screen, and the toggle that starts and stops measuring. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brivoza.sensormeasureservice");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        return controller.setup().get();
    }

    @Test
    public void screenOpensWithItsViewsAsksForLocationAndStaysOn() {
        MainActivity activity = launch();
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
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void toggleStartsBothServicesAndLocksSaveSwitchThenStopsAndFreesIt() {
        MainActivity activity = launch();
        Application app = RuntimeEnvironment.getApplication();

        activity.tb_service_switch.performClick();
        assertFalse(activity.sb_data.isEnabled());
        assertEquals(GNSSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.tb_service_switch.performClick();
        assertTrue(activity.sb_data.isEnabled());
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
