/*
 * Runs the whole app under Robolectric from launch to stop and prints what a person would see. It
 * grants location, adds the five shadow sensors, turns saving on and flips the toggle, so
 * MainActivity asks for its services, which Phone then creates. It then feeds about three seconds
 * of steady sensor readings, one GPS fix, one GGA sentence and one raw-measurement event. Finally
 * it flips the toggle off and prints the shown views and the size of each session file.
 */
package com.brivoza.sensormeasureservice;

import android.app.Service;
import android.location.GnssStatus;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/**
 * The start (README): runs the app under Robolectric, its host here, as a person would use it on a
 * phone, and prints what the screen shows and the session files. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long WEEK_NANOS = 604800L * 1_000_000_000L;
    private static final long DAY_NANOS = 86400L * 1_000_000_000L;

    @Test
    public void run() throws Exception {
        MainActivity activity = Phone.launch(true);
        Phone.addSensors();
        // Saving must be on before the toggle is clicked, or no session files are opened.
        activity.sb_data.setChecked(true);
        activity.tb_service_switch.performClick();
        // The click only asks Android for the services, so they exist only after this call creates
        // them.
        Map<Class<?>, Service> services = Phone.startRequestedServices();
        System.out.println("services started: " + services.keySet());

        // About three seconds of a phone lying still: rad/s, m/s², µT, rotation vector, hPa.
        Phone.feedSensors(300, new float[]{0.01f, -0.02f, 0.03f}, new float[]{0.12f, 0.25f, 9.81f},
                new float[]{22.5f, -5.1f, -40.2f}, new float[]{0.1f, 0.2f, 0.3f, 0.927f}, new float[]{1008.6f});

        long now = System.currentTimeMillis();
        Phone.gnss().simulateLocation(Phone.gpsFix(now, 30));
        Phone.gnss().simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", now);

        // Turns Unix milliseconds into GPS nanoseconds: it subtracts the GPS epoch in Unix
        // milliseconds and adds the 18 s leap-second count that the clock below is given.
        long gpsNanos = (now - 315964800000L + 18000L) * 1_000_000L;
        long towNanos = gpsNanos % WEEK_NANOS;
        // GLONASS time of day drops the 18 leap seconds again and is 3 h ahead, wrapped at one
        // day.
        long gloNanos = (towNanos - 18_000_000_000L + 3 * 3600_000_000_000L) % DAY_NANOS;
        // Each received time sits about 70 ms before the clock's time, so each pseudorange comes
        // out near 21,000 km. BeiDou also lags GPS time by 14 s.
        Phone.gnss().simulateGnssMeasurementsEvent(Phone.measurements(Phone.clock(gpsNanos, 18),
                Phone.satellite(GnssStatus.CONSTELLATION_GPS, 5, towNanos - 70_000_000L),
                Phone.satellite(GnssStatus.CONSTELLATION_GALILEO, 11, towNanos - 76_000_000L),
                Phone.satellite(GnssStatus.CONSTELLATION_GLONASS, 7, gloNanos - 68_000_000L),
                Phone.satellite(GnssStatus.CONSTELLATION_BEIDOU, 12, towNanos - 14_000_000_000L - 72_000_000L)));
        Phone.idle();

        // The second click stops both services and closes the session files, so the sizes printed
        // below are final.
        activity.tb_service_switch.performClick();
        Phone.idle();

        print(activity, activity.tv_sensors_list);
        print(activity, activity.tv_gnss_list);
        print(activity, activity.tv_week, activity.tv_second, activity.tv_rngs, activity.tv_navs);
        for (File file : activity.getExternalFilesDir(null).listFiles()) {
            System.out.println(file.getName() + ": " + file.length() + " bytes");
        }
    }

    /**
     * Prints each view as its resource entry name and its text, and skips null entries.
     */
    private static void print(MainActivity activity, TextView... views) {
        for (TextView view : views) {
            if (view != null) {
                System.out.println(activity.getResources().getResourceEntryName(view.getId()) + ": " + view.getText());
            }
        }
    }
}
