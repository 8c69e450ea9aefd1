/*
 * Writes logged measurements to three files in the app's external files directory, all named with
 * the same timestamp: IMU records, GNSS text lines and per-satellite records. open must run before
 * any write method, since the writers use the stream fields it sets, and close ends all three
 * streams. Every field except svidOffset is static, so all instances share one set of files and
 * streams. The binary writers emit each value as eight big-endian bytes through doubletoBytes. I/O
 * errors are only printed, and writing goes on with the next value.
 */
package com.brivoza.sensormeasureservice;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.IntStream;

public class PSINSDataStore {
    /**
     * Each constructor call overwrites this shared context; open reads it to find the files
     * directory.
     */
    private static Context context;
    private static File file_imu;
    private static File file_gnss;
    private static File file_prng;
    private static FileOutputStream fos_imu;
    private static FileOutputStream fos_gnss;
    private static FileOutputStream fos_prng;
    /**
     * filename and filepath are reused for each of the three files, so after open they hold the
     * PRNG file's name and path.
     */
    private static String filename;
    public static String filepath;
    public static boolean isCreated;
    /**
     * Base slot for each hundred of satellite ids: ids 1xx start at 0, 2xx at 31, 3xx at 59 and
     * 4xx at 94. The slot is base plus id%100, so id 205 goes to 36. Ids must be at least 100,
     * since svid/100-1 picks the base.
     */
    private int[] svidOffset = new int[]{0,31,59,94};

    public PSINSDataStore(Context context) {
        PSINSDataStore.context = context;
    }

    public void open() {
        // データファイル作成
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // One Date for all three names, so the three files share a timestamp.
        Date date = new Date(System.currentTimeMillis());
        filename = "PSINS_SIMU_" + sdf.format(date) + ".bin";
        filepath = context.getExternalFilesDir(null) + "//" + filename;
        file_imu = new File(filepath);
        filename = "PSINS_GNSS_" + sdf.format(date) + ".bin";
        filepath = context.getExternalFilesDir(null) + "//" + filename;
        file_gnss = new File(filepath);
        filename = "PSINS_PRNG_" + sdf.format(date) + ".bin";
        filepath = context.getExternalFilesDir(null) + "//" + filename;
        file_prng = new File(filepath);
        // Set before the files are created or opened, whatever the outcome of those steps.
        isCreated = true;
        // データ書き込み先ファイル準備
        if (!file_imu.exists()) {
            try {
                file_imu.createNewFile();
                file_gnss.createNewFile();
                file_prng.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // データ書き込み先ファイル準備
        try {
            // Opened without append, so an existing file of the same name is truncated. If one
            // constructor throws, the streams after it are not assigned in this call.
            fos_imu = new FileOutputStream(file_imu);
            fos_gnss = new FileOutputStream(file_gnss);
            fos_prng = new FileOutputStream(file_prng);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // One IOException skips closing the streams after the one that failed.
        try {
            if (fos_imu != null) {
                fos_imu.close();
            }
            if (fos_gnss != null) {
                fos_gnss.close();
            }
            if (fos_prng != null) {
                fos_prng.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats 17 values with six decimals. Each call starts its own thread, so lines from
     * successive calls may reach the file in any order.
     */
    public void writedata(final float[] wib, final float[] fsf, final float[] mag, final float[] att, final float[] qnb,float t) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String outstr = String.format("%.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f\n",
                        wib[0], wib[1], wib[2], fsf[0], fsf[1], fsf[2], mag[0], mag[1], mag[2], att[0], att[1], att[2]
                        , qnb[0], qnb[1], qnb[2], qnb[3], t);
                try {
                    fos_imu.write(outstr.getBytes());
                    fos_imu.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Writes on the caller's thread using Java's default number text: wib, fsf, mag, att[2..8],
     * qnb[0..41], att[1], then t. att[0] is not written, and att needs at least 9 values, qnb at
     * least 42.
     */
    public void writedata(final float[] wib, final float[] fsf, final float[] mag, final double[] att, final double[] qnb, final float t) {
                String outstr = wib[0] + " " +
                        wib[1] + " " +
                        wib[2] + " " +
                        fsf[0] + " " +
                        fsf[1] + " " +
                        fsf[2] + " " +
                        mag[0] + " " +
                        mag[1] + " " +
                        mag[2] + " " +
                        att[2] + " " +
                        att[3] + " " +
                        att[4] + " " +
                        att[5] + " " +
                        att[6] + " " +
                        att[7] + " " +
                        att[8] + " " +
                        qnb[0] + " " +
                        qnb[1] + " " +
                        qnb[2] + " " +
                        qnb[3] + " " +
                        qnb[4] + " " +
                        qnb[5] + " " +
                        qnb[6] + " " +
                        qnb[7] + " " +
                        qnb[8] + " " +
                        qnb[9] + " " +
                        qnb[10] + " " +
                        qnb[11] + " " +
                        qnb[12] + " " +
                        qnb[13] + " " +
                        qnb[14] + " " +
                        qnb[15] + " " +
                        qnb[16] + " " +
                        qnb[17] + " " +
                        qnb[18] + " " +
                        qnb[19] + " " +
                        qnb[20] + " " +
                        qnb[21] + " " +
                        qnb[22] + " " +
                        qnb[23] + " " +
                        qnb[24] + " " +
                        qnb[25] + " " +
                        qnb[26] + " " +
                        qnb[27] + " " +
                        qnb[28] + " " +
                        qnb[29] + " " +
                        qnb[30] + " " +
                        qnb[31] + " " +
                        qnb[32] + " " +
                        qnb[33] + " " +
                        qnb[34] + " " +
                        qnb[35] + " " +
                        qnb[36] + " " +
                        qnb[37] + " " +
                        qnb[38] + " " +
                        qnb[39] + " " +
                        qnb[40] + " " +
                        qnb[41] + " " +
                        att[1] + " " +
                        t + "\n";
                try {
                    fos_imu.write(outstr.getBytes());
                    fos_imu.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
    }

    public void writebindata(final float[] wib, final float[] fsf, final float[] mag, final double[] att, final double[] qnb, final float t) {
        // Record of 60 doubles (480 bytes): 0-8 wib, fsf, mag; 9-15 att[2..8]; 16-57 qnb[0..41];
        // 58 att[1]; 59 t, the same values as the text form of writedata.
        double[] data = new double[60];

        IntStream.range(0,3).forEach(i -> {
            data[i] = wib[i];
            data[i+3] = fsf[i];
            data[i+6] = mag[i];
        });
        System.arraycopy(att, 2, data, 9, 7);
        System.arraycopy(qnb, 0, data, 16, 42);
        data[58] = att[1];
        data[59] = t;
        byte[] ans;
        // Unlike the other binary writers, this one does not flush. A failed write loses only that
        // value, so the record may end up shorter than 480 bytes.
        for( int i = 0;i<60;i++){
            try {
                ans = doubletoBytes(data[i]);
                fos_imu.write(ans);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void writebindata(float[] imu,double imu_week,double imu_sec){
        // Record of 13 doubles (104 bytes): imu[0..10], then week and second. imu must hold at
        // least 11 values.
        double[] data = new double[13];
        byte[] ans;
        IntStream.range(0,11).forEach(i -> data[i]=imu[i]);
        data[11]=imu_week;
        data[12]=imu_sec;
        // Each of the 13 values is flushed as soon as it is written, for 104 bytes per call.
        for( int i = 0;i<13;i++){
            try {
                ans = doubletoBytes(data[i]);
                fos_imu.write(ans);
                fos_imu.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes one space-separated text line: gnss[0..7] in default double text, then week and
     * second cut to int, so 345678.9 becomes 345678. The line ends in a space before the newline.
     */
    public void writegnssdata(final double[] gnss) {
                String outstr = gnss[0] + " " +
                        gnss[1] + " " +
                        gnss[2] + " " +
                        gnss[3] + " " +
                        gnss[4] + " " +
                        gnss[5] + " " +
                        gnss[6] + " " +
                        gnss[7] + " " +
                        (int) gnss[8] + " " + // week at 8
                        (int) gnss[9] + " " + "\n"; // second at 9

                try {
                    fos_gnss.write(outstr.getBytes());
                    fos_gnss.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
    }
    /**
     * Builds a 123-double record. Slots 0-119 hold satellite values placed by id through
     * svidOffset, and satellites not in this message stay 0. Slot 120 takes rawd[0], 121 the week
     * and 122 the second. Pairs are read from rawd[4] on: with rawd[4]=312 the value rawd[5] lands
     * in slot 59+12=71. Ids of 500 or more are left out.
     */
    public void writeprngdata(final double[] rawd) {
        double[] data = new double[123];
        int sv_num = (int) rawd[1];
        data[120] = rawd[0]; data[121] = rawd[2]; data[122] = rawd[3];
        for( int i = 2;i < sv_num + 2; i++){
            int svid = (int) rawd[2 * i];
            if( svid < 500 ) data[svidOffset[svid/100-1] + svid%100] = rawd[2*i+1];
        }
        byte[] ans;
        for( int i = 0;i<123;i++){
            try {
                ans = doubletoBytes(data[i]);
                fos_prng.write(ans);
                fos_prng.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A ByteBuffer is big-endian by default, so this yields the same eight bytes as doubletoBytes.
     */
    private byte[] convertDoubleToByteArray (double value){
        ByteBuffer buffer = ByteBuffer.allocate(Double.SIZE / Byte.SIZE);
        buffer.putDouble(value);//把double值放入当中
        buffer.flip();
        return buffer.array();
    }

    /**
     * Splits the raw IEEE-754 bits into bytes, most significant first, so 1.0 becomes 3F F0
     * followed by six zero bytes. NaN bit patterns are kept as they are.
     */
    private static byte[] doubletoBytes(double d){
        byte[] bytes = new byte[8];
        long a = Double.doubleToRawLongBits(d);
        bytes[0] = (byte)((a>>56)&0xFF);
        bytes[1] = (byte)((a>>48)&0xFF);
        bytes[2] = (byte)((a>>40)&0xFF);
        bytes[3] = (byte)((a>>32)&0xFF);
        bytes[4] = (byte)((a>>24)&0xFF);
        bytes[5] = (byte)((a>>16)&0xFF);
        bytes[6] = (byte)((a>>8)&0xFF);
        bytes[7] = (byte)((a>>0)&0xFF);
        return bytes;
    }

}
