/*
 * Checks GNSSService as fed through the shadow LocationManager, and checks GnssRawData's week,
 * second, pseudorange, PRN and frequency rules directly. The service tests turn saving on, toggle,
 * and feed fixes, NMEA sentences, raw measurement events and one navigation message. They then
 * read what MainActivity shows, the session files and private service fields. The @After method
 * destroys the started services so that their timers stop before the next test.
 */
package com.brivoza.sensormeasureservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.time.Duration;

/** GNSSService fed through the shadow LocationManager, and the GnssRawData rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class GNSSServiceTest {
    private static final long SECOND = 1_000_000_000L;
    /** GPS week 2449, second 3600. */
    private static final long GPS_NANOS = (2449L * 604800L + 3600L) * SECOND;
    /**
     * Light travel in metres per nanosecond, so a pseudorange is travel time times this. For
     * example, 70,000,000 ns gives 20,985,472.06 m.
     */
    private static final double METERS_PER_NANO = 0.299792458;

    private MainActivity activity;
    private GNSSService service;

    /**
     * Saving is switched on before the click so that the session files exist. The services are
     * created only after the click has asked for them.
     */
    private void startWithSaving() throws Exception {
        activity = Phone.launch(true);
        activity.sb_data.setChecked(true);
        activity.tb_service_switch.performClick();
        service = (GNSSService) Phone.startRequestedServices().get(GNSSService.class);
    }

    /**
     * Trimmed so the checks ignore whitespace around the shown number.
     */
    private String shownGnss(int index) {
        return activity.tv_gnss_list[index].getText().toString().trim();
    }

    @After
    public void stopServices() {
        Phone.stopServices();
    }

    @Test
    public void locationIsShownAndSavedWithGpsWeekAndSecond() throws Exception {
        startWithSaving();
        // Unix time of GPS week 2449, second 3600, as the service counts it (17 leap seconds).
        long unixMillis = (2449L * 604800L + 3600L + 315964800L - 17L) * 1000L;
        Phone.gnss().simulateLocation(Phone.gpsFix(unixMillis, 90));
        Phone.idle();
        // With speed 10 m/s and bearing 90°, the first two views show -10·sin 90° and 10·cos 90°.
        assertEquals("-10.000", shownGnss(0));
        assertEquals("0.000", shownGnss(1));
        // Moves the main looper's clock one second on between the two fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.gnss().simulateLocation(Phone.gpsFix(unixMillis + 1000, 30));
        Phone.idle();

        String[] shown = new String[9];
        for (int i = 0; i < 9; i++) shown[i] = shownGnss(i);
        // With bearing 30° the views show -10·sin 30° = -5.000 and 10·cos 30° = 8.660. They then
        // show latitude, longitude, altitude, speed accuracy, accuracy and the GPS second 3601.
        assertArrayEquals(new String[]{"-5.000", "8.660", "0.000", "48.117", "11.517", "545.400",
                "0.500", "3.500", "3601.000"}, shown);
        String[] lines = new String(Files.readAllBytes(PSINSDataStoreTest.sessionFile("PSINS_GNSS_").toPath())).split("\n");
        // One text line is written per fix.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" 48.1173 11.5167 545.4 0.5 3.5 2449 3600 "));
        assertTrue(lines[1], lines[1].endsWith(" 2449 3601 "));
    }

    @Test
    public void ggaAndVtgSentencesAreParsed() throws Exception {
        startWithSaving();
        Phone.gnss().simulateNmeaMessage("$GPVTG,054.7,T,034.4,M,005.5,N,010.8,K*48", 0);
        Phone.idle();
        // Each GGA with a time posts message 103, before a fix too; one without a time is skipped.
        Phone.gnss().simulateNmeaMessage("$GNGGA,123518,,,,,0,00,99.99,,,,,,*4E", 0);
        // Running only one task delivers the sentence to the service while its posted message is
        // still queued for the check.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(MainActivity.msgHandler.hasMessages(0));
        Phone.idle();
        Phone.gnss().simulateNmeaMessage("$GNGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(MainActivity.msgHandler.hasMessages(0));
        Phone.idle();
        Phone.gnss().simulateNmeaMessage("$GPGGA,,,,,,0,00,,,M,,M,,*66", 0);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(MainActivity.msgHandler.hasMessages(0));
        // The fixless GGA at 123519 overwrote the one at 123518, and the time-less one left the
        // values unchanged. The VTG true course 54.7 sits in slot 8.
        assertArrayEquals(new double[]{123519, 4807.038, 1131.0, 1, 8, 0.9, 545.4, 46.9, 54.7, 3.0},
                (double[]) Phone.field(service, "nmeadata"), 1e-9);
    }

    @Test
    public void rawMeasurementsAreShownAndSavedAtTheirSvidSlots() throws Exception {
        startWithSaving();
        long tow = 3600L * SECOND;
        // At second 3600 of the week, GLONASS time of day is 3600 - 18 + 10800 = 14382 s.
        long glonassDay = tow - 18 * SECOND + 3 * 3600 * SECOND;
        Phone.gnss().simulateGnssMeasurementsEvent(Phone.measurements(Phone.clock(GPS_NANOS, 18),
                Phone.satellite(GnssStatus.CONSTELLATION_GPS, 5, tow - 70_000_000L),
                Phone.satellite(GnssStatus.CONSTELLATION_GLONASS, 7, glonassDay - 68_000_000L),
                Phone.satellite(GnssStatus.CONSTELLATION_BEIDOU, 12, tow - 14 * SECOND - 72_000_000L),
                Phone.satellite(GnssStatus.CONSTELLATION_GALILEO, 11, tow - 76_000_000L),
                Phone.satellite(GnssStatus.CONSTELLATION_QZSS, 193, tow - 75_000_000L)));
        Phone.idle();

        assertEquals("2449.0", activity.tv_week.getText().toString());
        assertEquals("3600.0", activity.tv_second.getText().toString());
        // One line per satellite in the order given, with codes 105, 207, 312, 411 and 693. QZSS
        // is shown with a pseudorange of 0.
        assertEquals(String.format("\t%4d     %.3f\n\t%4d     %.3f\n\t%4d     %.3f\n\t%4d     %.3f\n\t%4d     %.3f\n",
                105, 70_000_000L * METERS_PER_NANO, 207, 68_000_000L * METERS_PER_NANO,
                312, 72_000_000L * METERS_PER_NANO, 411, 76_000_000L * METERS_PER_NANO, 693, 0.0),
                activity.tv_rngs.getText().toString());

        double[] record = PSINSDataStoreTest.doubles(
                Files.readAllBytes(PSINSDataStoreTest.sessionFile("PSINS_PRNG_").toPath()), 0, 123);
        double[] expected = new double[123];
        // Each constellation writes at its own offset plus svid: GPS at 0, GLONASS at 31, BeiDou
        // at 59 and Galileo at 94. GLONASS 7 therefore lands at index 38. QZSS has no slot, so
        // every other value stays 0.
        expected[5] = 70_000_000L * METERS_PER_NANO;
        expected[31 + 7] = 68_000_000L * METERS_PER_NANO;
        expected[59 + 12] = 72_000_000L * METERS_PER_NANO;
        expected[94 + 11] = 76_000_000L * METERS_PER_NANO;
        // The record ends with the week and the second.
        expected[121] = 2449;
        expected[122] = 3600;
        assertArrayEquals(expected, record, 1e-6);
    }

    @Test
    public void navigationMessageTextIsShown() throws Exception {
        startWithSaving();
        GnssNavigationMessage message = new GnssNavigationMessage();
        message.setType(GnssNavigationMessage.TYPE_GPS_L1CA);
        message.setSvid(5);
        message.setData(new byte[]{1, 2, 3});
        // Robolectric has no feed for navigation messages: deliver it to the service's callback.
        ((GnssNavigationMessage.Callback) Phone.field(service, "gnssNavigationMessageListener"))
                .onGnssNavigationMessageReceived(message);
        Phone.idle();
        // The view shows the message's own toString.
        assertEquals(message.toString(), activity.tv_navs.getText().toString());
    }

    @Test
    public void pseudorangeWeekAndSecondByConstellation() {
        // The clock is half a second into second 3600, and getSecond still gives 3600.
        GnssClock clock = Phone.clock(GPS_NANOS + 500_000_000L, 18);
        long tow = 3600L * SECOND + 500_000_000L;
        GnssRawData gps = new GnssRawData(Phone.satellite(GnssStatus.CONSTELLATION_GPS, 5, tow - 70_000_000L), clock);
        assertEquals(2449, gps.getWeek());
        assertEquals(3600, gps.getSecond());
        assertEquals(70_000_000L * METERS_PER_NANO, gps.getPseudorange(), 1e-6);
        // GLONASS counts time of day at UTC+3, without leap seconds; at 23:00 UTC it wraps.
        long dayOfWeek = 86400L * SECOND;
        // This clock is at week 2449, second 82818, which is 23:00 UTC on day 0. At UTC+3 that is
        // 02:00, so GLONASS time of day is 7200 s.
        GnssClock lateClock = Phone.clock(GPS_NANOS - 3600L * SECOND + dayOfWeek - 3600L * SECOND + 18 * SECOND, 18);
        assertEquals(70_000_000L * METERS_PER_NANO, new GnssRawData(Phone.satellite(
                GnssStatus.CONSTELLATION_GLONASS, 7, 7200L * SECOND - 70_000_000L), lateClock).getPseudorange(), 1e-6);
        assertEquals(70_000_000L * METERS_PER_NANO, new GnssRawData(Phone.satellite(
                GnssStatus.CONSTELLATION_BEIDOU, 12, tow - 14 * SECOND - 70_000_000L), clock).getPseudorange(), 1e-6);
        // QZSS gets no pseudorange, yet its week and second are still set.
        GnssRawData qzss = new GnssRawData(Phone.satellite(GnssStatus.CONSTELLATION_QZSS, 193, tow - 70_000_000L), clock);
        assertEquals(0, qzss.getPseudorange(), 0);
        assertEquals(3600, qzss.getSecond());
    }

    @Test
    public void prnStringsCarrierFrequencyAndTimeOfDay() {
        GnssClock clock = Phone.clock(GPS_NANOS, 18);
        GnssRawData gps = new GnssRawData(Phone.satellite(GnssStatus.CONSTELLATION_GPS, 5, 0), clock);
        GnssRawData qzss = new GnssRawData(Phone.satellite(GnssStatus.CONSTELLATION_QZSS, 193, 0), clock);
        assertEquals("G05", gps.getPRN());
        assertEquals("G5", gps.getPRNCode());
        assertEquals("J193", qzss.getPRN());
        assertEquals("Q193", qzss.getPRNCode());
        // Without a frequency set, the measurement reports 1575.42 MHz.
        assertEquals(1575.42, gps.getCarrierFrequencyHZ(), 1e-9);
        GnssMeasurement l5 = Phone.satellite(GnssStatus.CONSTELLATION_GALILEO, 11, 0);
        l5.setCarrierFrequencyHz(1.17645E9f);
        assertEquals(1176.45, new GnssRawData(l5, clock).getCarrierFrequencyHZ(), 1e-3);
        // 3,723,000 ms is 1 h 2 min 3 s, which gives "010203".
        assertEquals("010203", GNSSService.UTCtoCST(3723000));
    }
}
