/*
 * Checks the session files that the toggle opens when saving is on, and the PSINSDataStore record
 * writers. The first test posts GNSS, sensor and pseudorange messages straight to MainActivity's
 * handler, as the services would, and reads back the binary IMU file, the text GNSS file and the
 * binary PRNG file. The second test drives a store directly and compares the binary and text
 * record layouts value by value. The helpers sessionFile and doubles are also used by the other
 * test classes.
 */
package com.brivoza.sensormeasureservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** The session files that the toggle opens, and the record writers. */
@RunWith(RobolectricTestRunner.class)
public class PSINSDataStoreTest {

    /**
     * Builds a message with the display code in arg1 and the values in the bundle, then queues it
     * on the main thread.
     */
    private static void post(int code, Bundle data) {
        Message message = MainActivity.msgHandler.obtainMessage();
        message.arg1 = code;
        message.setData(data);
        MainActivity.msgHandler.sendMessage(message);
    }

    private static Bundle data(float[] values) {
        Bundle bundle = new Bundle();
        bundle.putFloatArray("data", values);
        return bundle;
    }

    private static Bundle data(double[] values) {
        Bundle bundle = new Bundle();
        bundle.putDoubleArray("data", values);
        return bundle;
    }

    /** The session file whose name starts with prefix, in the app's external files directory. */
    static File sessionFile(String prefix) {
        // Returns the first match, so it expects exactly one file per prefix, and it fails with an
        // index error when there is none.
        return Phone.app().getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith(prefix))[0];
    }

    /** count big-endian doubles from the given byte offset. */
    static double[] doubles(byte[] bytes, int from, int count) {
        double[] values = new double[count];
        // ByteBuffer reads big-endian by default. It throws if fewer than count·8 bytes follow
        // from.
        ByteBuffer.wrap(bytes, from, count * 8).asDoubleBuffer().get(values);
        return values;
    }

    @Test
    public void savingSessionOpensThreeFilesThatTheHandlerFillsUntilToggleOff() throws Exception {
        MainActivity activity = Phone.launch(true);
        File dir = activity.getExternalFilesDir(null);
        activity.tb_service_switch.performClick();
        activity.tb_service_switch.performClick();
        // Toggling with saving off leaves the directory empty.
        assertEquals(0, dir.list().length);

        activity.sb_data.setChecked(true);
        activity.tb_service_switch.performClick();
        String[] names = dir.list();
        Arrays.sort(names);
        // After sorting, the GNSS file comes first. The rest of its name is the stamp shared by
        // all three files: 8 digits, an underscore, 6 digits and .bin.
        String stamp = names[0].substring("PSINS_GNSS_".length());
        assertTrue(stamp, stamp.matches("\\d{8}_\\d{6}\\.bin"));
        assertArrayEquals(new String[]{"PSINS_GNSS_" + stamp, "PSINS_PRNG_" + stamp, "PSINS_SIMU_" + stamp}, names);

        float[] imu = {1, 2, 3, 4, 5, 6, 7, 8, 9, 1000, 2.5f};
        post(MainActivity.DISPMSG_GNSS, data(new double[]{1, 2, 0, 48.5, 11.5, 545.4, 0.5, 3.5, 2449, 3600.8}));
        post(MainActivity.DISPMSG_SENSOR, data(imu));
        post(MainActivity.DISPMSG_SENSOR, data(imu));
        post(MainActivity.DISPMSG_PRNG, data(new double[]{7, 1, 2449, 3600, 105, 2.0e7}));
        Phone.idle();

        byte[] imuFile = Files.readAllBytes(new File(dir, "PSINS_SIMU_" + stamp).toPath());
        // Each IMU record is 13 doubles, 104 bytes, and there is one record per sensor message.
        assertEquals(2 * 104, imuFile.length);
        // The first record takes the week and the second of the last GNSS message, with 3600.8
        // kept whole.
        assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 1000, 2.5, 2449, 3600.8}, doubles(imuFile, 0, 13), 0);
        // The second record has 0 for both, so the GNSS time is used by one record only.
        assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 1000, 2.5, 0, 0}, doubles(imuFile, 104, 13), 0);
        // In the text file the second is cut to the integer 3600.
        assertEquals("1.0 2.0 0.0 48.5 11.5 545.4 0.5 3.5 2449 3600 \n",
                new String(Files.readAllBytes(new File(dir, "PSINS_GNSS_" + stamp).toPath())));
        byte[] prngFile = Files.readAllBytes(new File(dir, "PSINS_PRNG_" + stamp).toPath());
        assertEquals(123 * 8, prngFile.length);
        // The pseudorange posted with code 105 lands at double 5 of the 123.
        assertEquals(2.0e7, doubles(prngFile, 5 * 8, 1)[0], 0);

        activity.tb_service_switch.performClick();
        Object store = Phone.field(activity, "psinsDataStore");
        // Toggling off closes the IMU stream.
        assertFalse(((FileOutputStream) Phone.field(store, "fos_imu")).getChannel().isOpen());
    }

    @Test
    public void recordWritersGiveTheValuesInTheOrderTheirCodeLists() throws Exception {
        PSINSDataStore store = new PSINSDataStore(Phone.app());
        store.open();
        File imu = sessionFile("PSINS_SIMU_");
        float[] wib = {1, 2, 3}, fsf = {4, 5, 6}, mag = {7, 8, 9};
        double[] att = new double[9];
        double[] qnb = new double[42];
        for (int i = 0; i < att.length; i++) att[i] = 10 + i;
        for (int i = 0; i < qnb.length; i++) qnb[i] = 100 + i;

        // The binary record has 60 doubles: the 9 sensor values, att[2..8], all 42 qnb values,
        // then att[1] and the last argument.
        store.writebindata(wib, fsf, mag, att, qnb, 0.5f);
        double[] expected = new double[60];
        for (int i = 0; i < 9; i++) expected[i] = i + 1;
        System.arraycopy(att, 2, expected, 9, 7);
        System.arraycopy(qnb, 0, expected, 16, 42);
        expected[58] = att[1];
        expected[59] = 0.5;
        assertArrayEquals(expected, doubles(Files.readAllBytes(imu.toPath()), 0, 60), 0);

        // The text form writes the same values in the same order, in Java's default number format.
        store.writedata(wib, fsf, mag, att, qnb, 0.5f);
        StringBuilder line = new StringBuilder("1.0 2.0 3.0 4.0 5.0 6.0 7.0 8.0 9.0");
        for (int i = 2; i <= 8; i++) line.append(' ').append(att[i]);
        for (int i = 0; i <= 41; i++) line.append(' ').append(qnb[i]);
        line.append(" 11.0 0.5\n");
        // This form writes on a thread of its own.
        store.writedata(wib, fsf, mag, new float[]{0.25f, 0.5f, 0.75f}, new float[]{1, 0, 0, 0}, 0.5f);
        long deadline = System.currentTimeMillis() + 5000;
        String text = "";
        while (text.split("\n").length < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            byte[] bytes = Files.readAllBytes(imu.toPath());
            // Skips the 480 bytes, 60 doubles, of the binary record at the start of the file and
            // polls for up to 5 s until two text lines exist.
            text = new String(bytes, 480, bytes.length - 480);
        }
        store.close();
        // The float-array form prints six decimals: 9 sensor values, 3 angles, 4 quaternion values
        // and the last argument.
        assertEquals(line + "1.000000 2.000000 3.000000 4.000000 5.000000 6.000000 7.000000 8.000000 9.000000"
                + " 0.250000 0.500000 0.750000 1.000000 0.000000 0.000000 0.000000 0.500000\n", text);
    }
}
