package com.brivoza.sensormeasureservice;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static final int black = 0x7F050021;
    public static final int ic_launcher_background = 0x7F05005E;
    public static final int purple_200 = 0x7F050271;
    public static final int purple_500 = 0x7F050272;
    public static final int purple_700 = 0x7F050273;
    public static final int teal_200 = 0x7F050280;
    public static final int teal_700 = 0x7F050281;
    public static final int white = 0x7F050284;
  }
  public static final class drawable {
    private drawable() {}
    public static final int ic_launcher_background = 0x7F07008B;
    public static final int ic_launcher_foreground = 0x7F07008C;
  }
  public static final class id {
    private id() {}
    public static final int LL_GNSS = 0x7F080005;
    public static final int LL_IMU = 0x7F080006;
    public static final int LL_PRNG = 0x7F080007;
    public static final int sb_savedata = 0x7F080162;
    public static final int tb_service = 0x7F0801B9;
    public static final int tv_ax = 0x7F0801DA;
    public static final int tv_ay = 0x7F0801DB;
    public static final int tv_az = 0x7F0801DC;
    public static final int tv_bar = 0x7F0801DD;
    public static final int tv_gnss_pacc = 0x7F0801DE;
    public static final int tv_gnss_pe = 0x7F0801DF;
    public static final int tv_gnss_pn = 0x7F0801E0;
    public static final int tv_gnss_pu = 0x7F0801E1;
    public static final int tv_gnss_vacc = 0x7F0801E2;
    public static final int tv_gnss_ve = 0x7F0801E3;
    public static final int tv_gnss_vn = 0x7F0801E4;
    public static final int tv_gnss_vu = 0x7F0801E5;
    public static final int tv_gnss_wsec = 0x7F0801E6;
    public static final int tv_mx = 0x7F0801E7;
    public static final int tv_my = 0x7F0801E8;
    public static final int tv_mz = 0x7F0801E9;
    public static final int tv_navs = 0x7F0801EA;
    public static final int tv_prng_second = 0x7F0801EB;
    public static final int tv_prng_week = 0x7F0801EC;
    public static final int tv_rngs = 0x7F0801ED;
    public static final int tv_title = 0x7F0801EE;
    public static final int tv_wx = 0x7F0801EF;
    public static final int tv_wy = 0x7F0801F0;
    public static final int tv_wz = 0x7F0801F1;
  }
  public static final class layout {
    private layout() {}
    public static final int activity_main = 0x7F0B001C;
  }
  public static final class mipmap {
    private mipmap() {}
    public static final int ic_launcher = 0x7F0D0000;
    public static final int ic_launcher_foreground = 0x7F0D0001;
    public static final int ic_launcher_round = 0x7F0D0002;
  }
  public static final class string {
    private string() {}
    public static final int app_name = 0x7F0F001C;
    public static final int sb_title = 0x7F0F0094;
  }
  public static final class style {
    private style() {}
    public static final int Theme_SensorMeasureService = 0x7F100262;
  }
}
