/*
 * Main screen that starts and stops GNSSService and SensorService from a toggle and shows their
 * readings. Readings arrive through the static MsgHandler, which picks the kind of data by
 * msg.arg1 and takes a "data" array or string from the message bundle. When saving is on, it
 * passes the data to the shared PSINSDataStore, then fills the matching text views. The save
 * switch is locked while the services run, so the store is opened on start and closed on stop
 * under the same isSave value.
 */
package com.brivoza.sensormeasureservice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Both arrays are filled in onCreate: sensor slots 0-9 are all set, GNSS slots only 0-8, so
     * tv_gnss_list[9] stays null.
     */
    public TextView[] tv_sensors_list = new TextView[10];
    public TextView[] tv_gnss_list = new TextView[10];
    public TextView tv_week,tv_second,tv_rngs,tv_navs;
    public ToggleButton tb_service_switch;
    public SwitchCompat sb_data;
    /**
     * These are matched against msg.arg1 in MsgHandler, not msg.what; a DISPMSG_NMEA message, or
     * any other arg1, passes through with no effect.
     */
    public static final int DISPMSG_SENSOR = 101;
    public static final int DISPMSG_GNSS = 102;
    public static final int DISPMSG_NMEA = 103;
    public static final int DISPMSG_PRNG = 104;
    public static final int DISPMSG_NAVI = 105;
    private static final int OPEN_SET_REQUEST_CODE = 600;
    /**
     * Mirrors sb_data and is read both on the service toggle and on every incoming message.
     */
    public boolean isSave = false;
    /**
     * Static so it can be reached through the class; each onCreate replaces it with a new handler.
     */
    public static MsgHandler msgHandler;
    /**
     * Gets this activity as its context at construction; the context is only used later, when open
     * builds file paths.
     */
    private final PSINSDataStore psinsDataStore = new PSINSDataStore(this);
    /**
     * Time of the latest GNSS fix, attached to the next IMU record and then reset to 0.
     */
    private double week = 0 , sec = 0;
    /**
     * Counts IMU messages so that only some of them are shown.
     */
    int sumimu = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_sensors_list[0] = findViewById(R.id.tv_wx);
        tv_sensors_list[1] = findViewById(R.id.tv_wy);
        tv_sensors_list[2] = findViewById(R.id.tv_wz);
        tv_sensors_list[3] = findViewById(R.id.tv_ax);
        tv_sensors_list[4] = findViewById(R.id.tv_ay);
        tv_sensors_list[5] = findViewById(R.id.tv_az);
        tv_sensors_list[6] = findViewById(R.id.tv_mx);
        tv_sensors_list[7] = findViewById(R.id.tv_my);
        tv_sensors_list[8] = findViewById(R.id.tv_mz);
        tv_sensors_list[9] = findViewById(R.id.tv_bar);

        tb_service_switch = findViewById(R.id.tb_service);
        sb_data = findViewById(R.id.sb_savedata);
        tb_service_switch.setOnClickListener(this);
        sb_data.setOnCheckedChangeListener(this);

        tv_gnss_list[0] = findViewById(R.id.tv_gnss_ve);
        tv_gnss_list[1] = findViewById(R.id.tv_gnss_vn);
        tv_gnss_list[2] = findViewById(R.id.tv_gnss_vu);
        tv_gnss_list[3] = findViewById(R.id.tv_gnss_pe);
        tv_gnss_list[4] = findViewById(R.id.tv_gnss_pn);
        tv_gnss_list[5] = findViewById(R.id.tv_gnss_pu);
        tv_gnss_list[6] = findViewById(R.id.tv_gnss_vacc);
        tv_gnss_list[7] = findViewById(R.id.tv_gnss_pacc);
        tv_gnss_list[8] = findViewById(R.id.tv_gnss_wsec);

        tv_week = findViewById(R.id.tv_prng_week);
        tv_second = findViewById(R.id.tv_prng_second);
        tv_rngs = findViewById(R.id.tv_rngs);
        tv_navs = findViewById(R.id.tv_navs);

        // Asks for fine location only when it is not yet granted, under OPEN_SET_REQUEST_CODE.
        if( ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            // パーミッション許可
            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, OPEN_SET_REQUEST_CODE );
        }

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The no-argument Handler uses the looper of the thread running onCreate, which is the
        // main thread, where the text views may be changed.
        msgHandler = new MsgHandler();
    }

    public void startService(){
        startService(new Intent(getBaseContext(), GNSSService.class));
        startService(new Intent(getBaseContext(), SensorService.class));
    }
    public void stopService(){
        stopService(new Intent(getBaseContext(), SensorService.class));
        stopService(new Intent(getBaseContext(), GNSSService.class));
    }
    /**
     * src must hold at least 10 values; %8.3f pads to width 8, so 9.80665 shows as "   9.807".
     */
    private void IMUDataDisp(float[] src){
        for(int ix = 0;ix<10;ix++){
            tv_sensors_list[ix].setText(String.format("%8.3f",src[ix]));
        }
    }
    /**
     * Shows src[0..7] in views 0-7, skips src[8], the week, and puts src[9], the second, in view
     * 8.
     */
    private void GNSSDataDisp(double[] src){
        for(int ix = 0;ix<8;ix++){
            tv_gnss_list[ix].setText(String.format("%8.3f",src[ix]));
        }
        tv_gnss_list[8].setText(String.format("%8.3f",src[9]));
    }
    /**
     * Expects src[1] to hold the satellite count, src[2] the week and src[3] the second, followed
     * by (id, value) pairs; with sv_num 2, i runs 2 and 3 and reads src[4..7].
     */
    private void PRNGDataDisp(double[] src){
        int sv_num = (int) src[1];
        StringBuilder stringBuilder = new StringBuilder();
        tv_week.setText(String.valueOf(src[2]));
        tv_second.setText(String.valueOf(src[3]));
        for(int i = 2;i<sv_num + 2;i++) stringBuilder.append(String.format("\t%4d     %.3f\n",(int)src[i*2],src[i*2+1]));
        tv_rngs.setText(stringBuilder.toString());
    }
    private void NAVIDataDisp(String str){
        tv_navs.setText(str);
    }

    /**
     * Shows the first 10 values with Double.toString, so full precision instead of the three
     * decimals of IMUDataDisp.
     */
    protected void dataUpdate(double src[]) {
        for(int ix = 0;ix<10;ix++){
            tv_sensors_list[ix].setText(Double.toString(src[ix]));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the service toggle is registered with this listener.
        switch (v.getId()){
            case R.id.tb_service:
                // When onClick runs, isChecked already holds the state the click switched to.
                if( tb_service_switch.isChecked()){
                    sb_data.setEnabled(false);
                    // The store is opened before the services start, so the first records have a
                    // stream to go to.
                    if (isSave) psinsDataStore.open();
                    startService();
                } else {
                    sb_data.setEnabled(true);
                    // Services stop before the store closes, so no record arrives after the
                    // streams end.
                    stopService();
                    if (isSave) psinsDataStore.close();
                }
                break;
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isSave = isChecked;
    }

    class MsgHandler extends Handler{
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case DISPMSG_SENSOR:
                    Bundle imuData = msg.getData();
                    sumimu++;
                    float[] msgData = imuData.getFloatArray("data");
                    // The record takes the week and second of the last GNSS message; resetting
                    // them right after means only the first IMU record after each fix carries a
                    // time, and later ones carry 0.
                    if (isSave) psinsDataStore.writebindata(msgData,week,sec);
                    week = 0; sec = 0;
                    // Only every 20th message is displayed, at sumimu 20, 40, 60 and so on.
                    if( sumimu%20 == 0 ) {
                        IMUDataDisp(msgData);
                    }
                    break;
                case DISPMSG_GNSS:
                    Bundle gnssBundle = msg.getData();
                    double[] sfd = gnssBundle.getDoubleArray("data");
                    // The GNSS array keeps week at index 8 and second at index 9, as writegnssdata
                    // also expects.
                    week = sfd[8]; sec = sfd[9];
                    if (isSave) psinsDataStore.writegnssdata(sfd);
                    GNSSDataDisp(sfd);
                    break;
                case DISPMSG_PRNG:
                    Bundle rngBundle = msg.getData();
                    double[] rngd = rngBundle.getDoubleArray("data");
                    if (isSave) psinsDataStore.writeprngdata(rngd);
                    PRNGDataDisp(rngd);
                    break;
                case DISPMSG_NAVI:
                    Bundle naviBundle = msg.getData();
                    String naviStr = naviBundle.getString("data");
                    // Navigation text is only displayed, never passed to the store.
                    NAVIDataDisp(naviStr);
                    break;
            }
        }
    }
}
