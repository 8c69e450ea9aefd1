/*
 * Runs as a started Android service that listens to the GPS location provider, NMEA sentences, raw
 * GNSS measurements and navigation messages. It forwards what they yield to the Handler published
 * as MainActivity.msgHandler. onStartCommand takes that Handler first, registers the NMEA and
 * location listeners directly, then builds the measurement and navigation callbacks before
 * registerMeasurement hands them to the LocationManager, so those callback fields must be set
 * before that call. Each callback fills a shared array or string and posts a Message whose arg1
 * names the data kind, with any payload under the Bundle key "data". onDestroy removes all four
 * registrations.
 */
package com.brivoza.sensormeasureservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.icu.text.DecimalFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Collection;
import java.util.Date;

public class GNSSService extends Service {

    /**
     * Obtained in onStartCommand; registerMeasurement, unRegisterMeasurement and onDestroy all use
     * it, so they rely on onStartCommand having run first.
     */
    private LocationManager mLocationManager;

    // var for measurement
    public GnssRawData gnssRawData;
    /**
     * The listener fields keep the exact objects that were registered, because removing and
     * unregistering in onDestroy needs those same instances.
     */
    private GnssMeasurementsEvent.Callback gnssMeasurementEventListener;
    private GnssNavigationMessage.Callback gnssNavigationMessageListener;
    private OnNmeaMessageListener nmeaMessageListener;
    private LocationListener locationListener;

    /**
     * Copied from each GnssRawData built in the measurement loop, so after an event they hold the
     * values of the final measurement in it; an event with no measurements leaves the previous
     * values in place.
     */
    private String PRNCode;
    private double APseudoRange;
    private int week;
    private int second;
    /**
     * Text forms of the latest clock and of the last measurement in the latest event, rebuilt on
     * every measurement callback.
     */
    public String str_gnssClock;
    public String str_gnssMeasurement;
    /**
     * Used together in onLocationChanged to turn Unix seconds into GPS seconds: UnixSecErr,
     * 315964800, is the number of seconds between the Unix epoch and the GPS epoch, and LeapSecond
     * is added on top as a fixed count.
     */
    public final long  LeapSecond = 17;
    public final long  UnixSecErr = 315964800;
    public GNSSService() {
    }
    /**
     * Set from MainActivity.msgHandler on each start; every callback posts through it, so it must
     * be non-null before any listener fires.
     */
    private Handler msgHandler;
    /**
     * gnssdata holds one location fix at indices 0 to 8: GPS week, seconds of week, latitude,
     * longitude, altitude, accuracy, bearing, speed and speed accuracy. nmeadata holds GGA fields
     * at 0 to 7 and VTG course and speed at 8 and 9, and msgdata is the array posted for each fix.
     * All three are reused across callbacks rather than reallocated.
     */
    private  double[] gnssdata = new double[9] ;
    private  double[] nmeadata = new double[10] ;
    private  double[] msgdata = new double[10] ;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //数据发送回MainActivity的Handler
        msgHandler = MainActivity.msgHandler;

        /*
         * 获取本机LocationManager
         *
         */
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
//          add NMEA callback
            mLocationManager.addNmeaListener(nmeaMessageListener = new OnNmeaMessageListener() {
                // Called with each raw NMEA sentence; only VTG and GGA sentences change any state,
                // and all other sentence types are ignored.
                @Override
                public void onNmeaMessage(String s, long l) {
                    // The first six characters, such as "$GPVTG" or "$GNGGA", select the sentence
                    // type, and both the GP and GN talker prefixes are accepted.
                    String NmeaTag = s.substring(0, 6);
                    if (NmeaTag.equals("$GPVTG") || NmeaTag.equals("$GNVTG")){
                        // A VTG sentence updates only nmeadata[8] and [9] and posts no message.
                        String[] data_vtg = s.split(",");
                        // VTG field 7 is speed in km/h, divided by 3.6 to get m/s (36 km/h gives
                        // 10 m/s). Field 1, the true course, is stored as read, or 0 when empty.
                        if(data_vtg[7].length()>0){
                            double true_course = data_vtg[1].length()>0 ?Double.parseDouble(data_vtg[1]) : 0.00;
                            nmeadata[8] = true_course;
                            nmeadata[9] = Double.parseDouble(data_vtg[7])/3.6;
                        }
                    }else if(NmeaTag.equals("$GPGGA") || NmeaTag.equals("$GNGGA")){
                        String[] data_gga =  s.split(",");
                        // Parsing starts only when the GGA time field is filled. Other fields are
                        // stored as 0 when empty, as they are before a fix. Latitude and longitude
                        // stay in NMEA ddmm.mmmm form, and the hemisphere fields 3 and 5 are not
                        // stored.
                        if(data_gga[1].length()>0){
                            // In the standard GGA layout, field 1 is UTC time, 2 latitude, 4
                            // longitude, 6 fix quality, 7 satellites used, 8 HDOP, 9 altitude and
                            // 11 geoid separation; they land in nmeadata[0] to [7] in that order.
                            nmeadata[0] = Double.parseDouble(data_gga[1]);
                            nmeadata[1] = data_gga[2].length()>0 ? Double.parseDouble(data_gga[2]) : 0.00;
                            nmeadata[2] = data_gga[4].length()>0 ? Double.parseDouble(data_gga[4]) : 0.00;
                            nmeadata[3] = data_gga[6].length()>0 ? Double.parseDouble(data_gga[6]) : 0.00;
                            nmeadata[4] = data_gga[7].length()>0 ? Double.parseDouble(data_gga[7]) : 0.00;
                            nmeadata[5] = data_gga[8].length()>0 ? Double.parseDouble(data_gga[8]) : 0.00;
                            nmeadata[6] = data_gga[9].length()>0 ? Double.parseDouble(data_gga[9]) : 0.00;
                            nmeadata[7] = data_gga[11].length()>0 ? Double.parseDouble(data_gga[11]) : 0.00;
                            // This message carries only arg1 = DISPMSG_NMEA and no Bundle, so the
                            // parsed values stay in nmeadata.
                            Message message=msgHandler.obtainMessage();
                            message.arg1=MainActivity.DISPMSG_NMEA;
                            msgHandler.sendMessage(message);
                        }
                    }
                }
            });
//          add listener
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener = new LocationListener() {
                // Fixes come from the GPS provider at a requested interval of 1000 ms with a
                // minimum distance of 0, so no distance filter holds any of them back.
                @Override
                public void onLocationChanged(Location location) {
                    // Milliseconds since the Unix epoch become whole seconds, are shifted to the
                    // GPS epoch and then have LeapSecond added, which gives GPS seconds.
                    long unixTime =  location.getTime()/1000 - UnixSecErr + LeapSecond;
                    // The cast binds to unixTime before the division, so this is integer division
                    // by the 604800 seconds in a week and gives the whole GPS week. For unixTime
                    // 1300000000 it gives 2149, and the next line leaves 1300000000 - 2149*604800
                    // = 284800 seconds into that week.
                    gnssdata[0] = (int) unixTime / 604800;
                    gnssdata[1] = unixTime % 604800.0;  // 周内秒
                    gnssdata[2] = location.getLatitude(); // 纬度  度°
                    gnssdata[3] = location.getLongitude();  // 经度  度°
                    gnssdata[4] = location.getAltitude(); //海拔高度 米m
                    gnssdata[5] = location.getAccuracy(); // 定位精度 米m
                    gnssdata[6] = location.getBearing();  // 航向角  度°
                    gnssdata[7] = location.getSpeed(); // 地面速度  m/s
                    gnssdata[8] = location.getSpeedAccuracyMetersPerSecond(); //速度精度
                    // Ground speed is split by the negated bearing. With bearing 90 and speed 10
                    // m/s, sin(-90°) puts -10 at [0] and cos(-90°) puts 0 at [1]; bearing 0 gives
                    // 0 and 10.
                    msgdata[0] = gnssdata[7]*Math.sin(-Math.toRadians(gnssdata[6]));
                    msgdata[1] = gnssdata[7]*Math.cos(-Math.toRadians(gnssdata[6]));
                    // The rest of msgdata is fixed by position: [2] is always 0, [3] to [5] hold
                    // latitude, longitude and altitude, [6] speed accuracy, [7] horizontal
                    // accuracy, and [8] and [9] GPS week and seconds of week.
                    msgdata[2] = 0.00;
                    msgdata[3] = gnssdata[2]; // 纬度  度°
                    msgdata[4] = gnssdata[3];  // 经度  度°
                    msgdata[5] = gnssdata[4]; //海拔高度 米m
                    msgdata[6] = gnssdata[8];
                    msgdata[7] = gnssdata[5]; // 定位精度 米m
                    msgdata[8] = gnssdata[0];
                    msgdata[9] = gnssdata[1];
                    sendData2Main(msgHandler,MainActivity.DISPMSG_GNSS,msgdata);
                    Log.d("State","GNSS:"+(int) gnssdata[0] +" "+ (int) gnssdata[1]+" "+gnssdata[2]+" "+gnssdata[3]+" "+gnssdata[4]);
                }
            });

        // Built here but registered only later by registerMeasurement, together with the
        // navigation callback.
        gnssMeasurementEventListener = new GnssMeasurementsEvent.Callback() {
            @Override
            public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
                super.onGnssMeasurementsReceived(event);
                StringBuilder rs_str = new StringBuilder("GNSS Measurement Data:\n");

                GnssClock gnssClock = event.getClock();
                Collection<GnssMeasurement> gnssMeasurements = event.getMeasurements();

                long timeNanos=gnssClock.getTimeNanos();
                int measNum=gnssMeasurements.size();
                // The posted array has 2*measNum+4 slots. Slot [0] is the receiver clock in
                // nanoseconds, [1] the measurement count and [2] and [3] week and second, followed
                // by one pair per measurement from index 4. With 3 measurements it has 10 slots,
                // with pairs at 4-5, 6-7 and 8-9.
                double[] gnssData=new double[2*measNum+4];
                str_gnssClock = GnssClockToString(gnssClock);
                gnssData[0]=timeNanos;
                gnssData[1]= measNum;
                int n=2; // 循环变量，卫星数据从下标4开始存放
                for (GnssMeasurement m: gnssMeasurements){
                    str_gnssMeasurement = GnssMeasurementToString(m);
                    // Each measurement gets its own GnssRawData, whose constructor computes
                    // pseudorange, week and second from this measurement and the event's shared
                    // clock.
                    gnssRawData = new GnssRawData(m,gnssClock);
                    APseudoRange = gnssRawData.getPseudorange();
                    PRNCode = gnssRawData.getPRNCode();
                    week = gnssRawData.getWeek();
                    second = gnssRawData.getSecond();

                    //存入数组 str.substring( 1 )表示截取从第几位开始的Str
                    gnssData[2*n] = Double.parseDouble((PRNCode.substring(1)));
                    // The number after the letter in getPRNCode, such as 12 in "G12", is stored
                    // with a constellation offset: 100 for G, 200 for R, 300 for C, 400 for E, and
                    // 500 for any other letter, including Q and U. So "G12" is stored as 112.
                    String PRN= PRNCode.substring(0,1);
                    switch (PRN){
                        case "G": gnssData[2*n] += 100; break;
                        case "R": gnssData[2*n] += 200; break;
                        case "E": gnssData[2*n] += 400; break;
                        case "C": gnssData[2*n] += 300; break;
                        default: gnssData[2*n] += 500; break;
                    }
                    // Pseudorange in metres from GnssRawData; it is 0 for constellations that
                    // class does not handle.
                    gnssData[2*n +1] = APseudoRange;
                    rs_str.append(String.format("%4d   %6d   %s   %.3f\n",week,second, PRNCode,APseudoRange));
                    n++;
                }
                // Week and second are written after the loop from the fields, so they come from
                // the last measurement, or from an earlier event when this one has no
                // measurements.
                gnssData[2]=week;
                gnssData[3]=second;
                sendData2Main(msgHandler,MainActivity.DISPMSG_PRNG,gnssData);
                Log.d("State","PRNG:"+week +" "+ second+" "+APseudoRange);
            }
        };

        // Each navigation message is forwarded as its toString text under DISPMSG_NAVI; none of
        // its fields are parsed here.
        gnssNavigationMessageListener = new GnssNavigationMessage.Callback() {
            @Override
            public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
                super.onGnssNavigationMessageReceived(event);
                String navigationData = event.toString();
                sendData2Main(msgHandler,MainActivity.DISPMSG_NAVI,navigationData);
            }
        };

        // This call must follow the two assignments above, because it registers whatever the
        // callback fields hold at this point.
        registerMeasurement();

        return super.onStartCommand(intent, flags, startId);
    }

    // message 发送
    private void sendData2Main(Handler handler, int arg1,float[] data){
        // The three overloads differ only in the Bundle type: each puts its payload under the key
        // "data" and sets arg1 to the data kind. The receiver therefore has to know from arg1
        // whether to read a float array, a double array or a string.
        Message message=handler.obtainMessage();
        message.arg1=arg1;
        Bundle bundle=new Bundle();
        bundle.putFloatArray("data",data);
        message.setData(bundle);
        handler.sendMessage(message);
    }
    private void sendData2Main(Handler handler, int arg1,double[] data){
        Message message=handler.obtainMessage();
        message.arg1=arg1;
        Bundle bundle=new Bundle();
        bundle.putDoubleArray("data",data);
        message.setData(bundle);
        handler.sendMessage(message);
    }
    private void sendData2Main(Handler handler, int arg1,String data){
        Message message=handler.obtainMessage();
        message.arg1=arg1;
        Bundle bundle=new Bundle();
        bundle.putString("data",data);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /*
     *  GNSSClock 部分
     */

    private  String GnssClockToString(GnssClock gnssClock){
        // Lists the clock fields as "label = value" lines. Optional fields appear only when their
        // has method reports them, while TimeNanos and the discontinuity count are always printed.
        // Bias uncertainty and the two drift values use the three-decimal pattern #0.000, so
        // 1.23456 prints as 1.235.
        StringBuilder mStringBuilder = new StringBuilder("GNSS时钟:\n");
        DecimalFormat format = new DecimalFormat("#0.000");
        if (gnssClock.hasLeapSecond()){
            mStringBuilder.append(String.format("   %-4s = %s\n","闰秒（LeapSecond）",gnssClock.getLeapSecond()));
        }
        mStringBuilder.append(String.format("   %-4s = %s\n","硬件时钟（TimeNanos）",gnssClock.getTimeNanos()));
        if (gnssClock.hasTimeUncertaintyNanos()){
            mStringBuilder.append(String.format("   %-4s = %s\n","时钟误差估计（TimeUncertaintyNanos）",gnssClock.getTimeUncertaintyNanos()));
        }
        if (gnssClock.hasFullBiasNanos()){
            mStringBuilder.append(String.format("   %-4s = %s\n","总时钟偏差（FullBiasNanos）",gnssClock.getFullBiasNanos()));
        }
        if (gnssClock.hasBiasNanos()){
            mStringBuilder.append(String.format("   %-4s = %s\n","亚偏差（BiasNanos）",gnssClock.getBiasNanos()));
        }
        if (gnssClock.hasBiasUncertaintyNanos()){
            mStringBuilder.append(String.format("   %-4s = %s\n","时钟偏差估计（BiasUncertaintyNanos）",format.format(gnssClock.getBiasUncertaintyNanos())));
        }
        if (gnssClock.hasDriftNanosPerSecond()){
            mStringBuilder.append(String.format("   %-4s = %s\n","时钟漂移（DriftNanosPerSecond）",format.format(gnssClock.getDriftNanosPerSecond())));
        }
        if (gnssClock.hasDriftUncertaintyNanosPerSecond()){
            mStringBuilder.append(String.format("   %-4s = %s\n","时钟漂移估计（DriftUncertaintyNanosPerSecond）",format.format(gnssClock.getDriftUncertaintyNanosPerSecond())));
        }
        mStringBuilder.append(String.format("   %-4s = %s\n","中断计数（HardwareClockDiscontinuityCount）",gnssClock.getHardwareClockDiscontinuityCount()));
        return mStringBuilder.toString();
    }

    /*
     *  GNSSMeasure 部分
     */

    private String GnssMeasurementToString(GnssMeasurement measurement){
        // SVID, constellation, time offset, state, multipath indicator and pseudorange rate with
        // its uncertainty are always listed, with the rates to three decimals; the other fields
        // appear only when the measurement reports them.
        StringBuilder mStringBuilder= new StringBuilder("GNSS测量结果:\n");
        DecimalFormat format = new DecimalFormat("#0.000");
        DecimalFormat format1 = new DecimalFormat("#0.000E00");

        mStringBuilder.append(String.format("   %-4s = %s\n","卫星ID",measurement.getSvid()));
        mStringBuilder.append(String.format("   %-4s = %s\n","卫星类型",measurement.getConstellationType()));
        mStringBuilder.append(String.format("   %-4s = %s\n","测量时间偏移量",measurement.getTimeOffsetNanos()));
        mStringBuilder.append(String.format("   %-4s = %s\n","同步状态",measurement.getState()));
        mStringBuilder.append(String.format("   %-4s = %s\n","伪距速率",format.format(measurement.getPseudorangeRateMetersPerSecond())));
        mStringBuilder.append(String.format("   %-4s = %s\n","伪距速率不确定度",format.format(measurement.getPseudorangeRateUncertaintyMetersPerSecond())));
        // An ADR state of zero means the accumulated delta range is unknown or invalid, so the
        // three ADR lines are skipped; the uncertainty uses the scientific pattern #0.000E00.
        if (measurement.getAccumulatedDeltaRangeState()!= 0x0){
            mStringBuilder.append(String.format("   %-4s = %s\n","累积增量范围状态",measurement.getAccumulatedDeltaRangeState()));
            mStringBuilder.append(String.format("   %-4s = %s\n","累积增量范围",format.format(measurement.getAccumulatedDeltaRangeMeters())));
            mStringBuilder.append(String.format("   %-4s = %s\n","累积增量范围不确定度",format1.format(measurement.getAccumulatedDeltaRangeUncertaintyMeters())));
        }
        if (measurement.hasCarrierFrequencyHz()){
            mStringBuilder.append(String.format("   %-4s = %s\n","信号载波频率",measurement.getCarrierFrequencyHz()));
        }
        if (measurement.hasCarrierCycles()){
            mStringBuilder.append(String.format("   %-4s = %s\n","载波周期数", measurement.getCarrierCycles()));
        }
        if (measurement.hasCarrierPhase()){
            mStringBuilder.append(String.format("   %-4s = %s\n","RF相位",measurement.getCarrierPhase()));
        }
        if (measurement.hasCarrierPhaseUncertainty()){
            mStringBuilder.append(String.format("   %-4s = %s\n","RF相位不确定度",measurement.getCarrierPhaseUncertainty()));
        }
        mStringBuilder.append(String.format("   %-4s = %s\n","多路经效应指示器",measurement.getMultipathIndicator()));
        if (measurement.hasSnrInDb()){
            mStringBuilder.append(String.format("   %-4s = %s\n","信噪比",measurement.getSnrInDb()));
        }
        if (measurement.hasAutomaticGainControlLevelDb()){
            mStringBuilder.append(String.format("   %-4s = %s\n","自动增益控制级别",measurement.getAutomaticGainControlLevelDb()));
        }
        if (measurement.hasCarrierFrequencyHz()){
            mStringBuilder.append(String.format("   %-4s = %s\n","载波频率",measurement.getCarrierFrequencyHz()));
        }
        return mStringBuilder.toString();
    }

    public void registerMeasurement() {
        // Both registrations are always attempted, and the log shows true only when both returned
        // true.
        boolean res = mLocationManager.registerGnssMeasurementsCallback(gnssMeasurementEventListener);
        boolean res1 = mLocationManager.registerGnssNavigationMessageCallback(gnssNavigationMessageListener);
        String reg = Boolean.toString(res1&res);
        Log.d("RegInfo", reg);
    }
    public void unRegisterMeasurement() {
        // Takes the same callback instances that registerMeasurement registered.
        mLocationManager.unregisterGnssMeasurementsCallback(gnssMeasurementEventListener);
        mLocationManager.unregisterGnssNavigationMessageCallback(gnssNavigationMessageListener);
    }
    /**
     * Formats epoch milliseconds as six-digit HHmmss with the zone fixed at GMT+00; for example,
     * 3661000 ms gives "010101".
     */
    public static String UTCtoCST(long utcTime){
        SimpleDateFormat format = new SimpleDateFormat("HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        return format.format(new Date(utcTime));
    }

    /*
    ***   Service Binding
    */
    @Override
    public IBinder onBind(Intent intent) {
        // Any bind request gets UnsupportedOperationException, so the service works only as a
        // started service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // The location and NMEA listeners are removed here, with the measurement and navigation
        // callbacks.
        mLocationManager.removeUpdates(locationListener);
        mLocationManager.removeNmeaListener(nmeaMessageListener);
        unRegisterMeasurement();
        super.onDestroy();
    }
}
