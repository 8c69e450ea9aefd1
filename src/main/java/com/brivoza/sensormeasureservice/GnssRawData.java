/*
 * Wraps one GnssMeasurement with the GnssClock of its event and derives, in the constructor, the
 * GPS week, the whole seconds into that week and the pseudorange in metres. The getters only
 * return those stored results. Carrier frequency falls back to the GPS L1 value when the
 * measurement reports none. Two label methods turn constellation and SVID into a letter plus a
 * number, one of them zero-padded.
 */
package com.brivoza.sensormeasureservice;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssStatus;

import java.util.Locale;

public class GnssRawData{
    // 光速（米/纳秒）
    private static final double c_ON_NANO = 0.299792458;
    // 标准频率
    private static final double L1Frequency = 1.57542E09;
    private static final double L2Frequency = 1.2276E09;
    // 星历周和周秒
    private static final double WEEK_NANOSECOND = 7 * 24 * 60 * 60 * 1e9;
    private static final double DAY_NANOSECOND = 86400*1.0e9;
    private static final double WEEK_SECOND = 7 * 24 * 60 * 60;
    // 卫星数据
    private final int constellationType;
    private final int prn;
    // 基准频率
    private final double carrierFrequencyHZ;
    private double pseudorange;
    private int week;
    private int second;

    private final GnssMeasurement measurement;
    private final GnssClock clock;

    // 构造方法
    public GnssRawData(GnssMeasurement measurement, GnssClock clock){

        this.measurement = measurement;
        this.clock = clock;

        // basic info
        this.prn= measurement.getSvid();
        this.constellationType = measurement.getConstellationType();
        // When the measurement reports no carrier frequency, L1Frequency is assumed.
        this.carrierFrequencyHZ = this.measurement.hasCarrierFrequencyHz() ? this.measurement.getCarrierFrequencyHz() : L1Frequency;

        // 伪距初始化，赋值为0
        this.pseudorange = 0.0d;
        // 调用方法计算伪距
        calcPseudorange();

    }


    /**
     * Zero-pads to two digits, so GPS SVID 5 gives "G05", and QZSS uses "J". getPRNCode below
     * gives "G5" and uses "Q" for QZSS, and that unpadded form is the one the service parses.
     */
    public String getPRN(){
        Locale locale = Locale.getDefault();
        switch (this.constellationType){
            case GnssStatus.CONSTELLATION_GPS: return "G" + String.format(locale, "%02d", this.prn);
            case GnssStatus.CONSTELLATION_GLONASS: return "R" + String.format(locale, "%02d", this.prn);
            case GnssStatus.CONSTELLATION_GALILEO: return "E" + String.format(locale, "%02d", this.prn);
            case GnssStatus.CONSTELLATION_QZSS: return "J" + String.format(locale, "%02d", this.prn);
            case GnssStatus.CONSTELLATION_BEIDOU: return "C" + String.format(locale, "%02d", this.prn);
            default: return "U" + String.format(locale, "%02d", this.prn);
        }
    }

    public String getPRNCode(){
        switch (this.constellationType){
            case GnssStatus.CONSTELLATION_GPS: return "G" + this.prn;
            case GnssStatus.CONSTELLATION_GLONASS: return "R" + this.prn;
            case GnssStatus.CONSTELLATION_GALILEO: return "E" + this.prn;
            case GnssStatus.CONSTELLATION_QZSS: return "Q" + this.prn;
            case GnssStatus.CONSTELLATION_BEIDOU: return "C" + this.prn;
            default: return "U" + this.prn;
        }
    }

    /**
     * Returns MHz, so L1Frequency becomes 1575.42.
     */
    public double getCarrierFrequencyHZ(){
        return this.carrierFrequencyHZ / 1e6;
    }

    public double getPseudorange() {
        return this.pseudorange;
    }
    public int getWeek() {
        return this.week;
    }
    public int getSecond() {
        return this.second;
    }

    // 伪距计算
    private void calcPseudorange(){
        // FullBiasNanos is negative, so its negation divided by the week length gives the GPS
        // week. A bias of -1.3e18 ns gives 1.3e18 / 6.048e14 ≈ 2149.47, floored to 2149. Without a
        // full bias the week is 0 and the receive time stays on the hardware clock scale.
        double tRx_GNSS_NanoSec;

        // 接收机硬件时钟
        double receiverHRTInNanos = this.clock.getTimeNanos();
        // 测量时间偏移量
        double receiverOffsetInNanos = this.measurement.getTimeOffsetNanos();
        // 总时钟偏差
        double clockBiasInNanos = this.clock.hasFullBiasNanos() ? this.clock.getFullBiasNanos() : 0.0d;
        // Receiver hardware bias. The time offset remaining in local hardware clock, beyond the integer nanoseconds in full bias, with respect to GNSS time.
        double hardwareBias = this.clock.hasBiasNanos() ? this.clock.getBiasNanos() : 0.0d;
        // 卫星发射时刻（纳秒）
        double receivedSvTimeInNanos = this.measurement.getReceivedSvTimeNanos();
        // 闰秒（秒）
        double leapSecondOffset = this.clock.hasLeapSecond() ? this.clock.getLeapSecond() : 0.0d;

        // 星历周
        int fullWeek = (int) Math.floor(-clockBiasInNanos/WEEK_NANOSECOND);

        // 接收时刻的周内时间
        tRx_GNSS_NanoSec = receiverHRTInNanos + receiverOffsetInNanos - (clockBiasInNanos + hardwareBias) - fullWeek * WEEK_NANOSECOND;

        // Week and second are fixed here, before the constellation adjustments, so they hold
        // GPS-week values for every constellation; second truncates, so 284800.9 s becomes 284800.
        this.week = fullWeek;
        this.second = (int)(tRx_GNSS_NanoSec * 1e-9);

        // After the adjustment below, pseudorange = (receive time - ReceivedSvTimeNanos) ×
        // 0.299792458 m/ns; a gap of 70,000,000 ns gives about 20,985,472 m.
        switch (this.constellationType){
            case GnssStatus.CONSTELLATION_GLONASS:
                // Leap seconds are removed to reach UTC, then three hours are added to reach
                // GLONASS time, and the result is wrapped to one day, matching a GLONASS
                // time-of-day satellite time.
                tRx_GNSS_NanoSec = (tRx_GNSS_NanoSec - leapSecondOffset*1e9+3*3600*1e9)%DAY_NANOSECOND;
                break;
            // BeiDou time runs 14 s behind GPS time, hence the shift below.
            case GnssStatus.CONSTELLATION_BEIDOU:
                // 对于北斗收到的信号这里需要减去14秒
                tRx_GNSS_NanoSec -= 14.0 * 1000.0d * 1000.0d * 1000.0d;
                break;
            case GnssStatus.CONSTELLATION_GPS:
            case GnssStatus.CONSTELLATION_GALILEO:
                break;
            // Any constellation not listed above, QZSS included, has its receive time set equal to
            // the satellite time, so the difference, and with it the pseudorange, is 0.
            default:
                // 其他星座伪距置为0
                tRx_GNSS_NanoSec = receivedSvTimeInNanos;
                break;
        }

        // 计算伪距，单位为米
        this.pseudorange = (tRx_GNSS_NanoSec - receivedSvTimeInNanos) * c_ON_NANO;

    }

}
