/*
 * Drives one screen of quick device controls plus a RAM meter. syncronizeSettings reads the live
 * Bluetooth, Wi‑Fi, location, ring volume and brightness state into MySwitch holders and seek
 * bars. updateView then picks each icon from the holder state, so it must run after
 * syncronizeSettings; both run again in onResume so changes made in system screens show on return.
 * RAM figures come from ActivityManager.MemoryInfo in megabytes. They are redrawn at creation,
 * every ten seconds from a background thread posted to the UI thread, and after LoadApplications
 * asks the system to kill background processes.
 */
package com.dorterix.rammanagerlite;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    ImageView airplaneSwitch;
    ImageView bluetoothSwitch;
    Button clearRam;
    public Context context;
    ImageView locationSwitch;
    ImageView ringingModeSwitch;
    ImageView wifiSwitch;
    MySwitch mAirplaneSwitch;
    MySwitch mBleSwitch;
    MySwitch mLocationSwitch;
    MySwitch mRingingModeSwitch;
    MySwitch mWifiSwitch;
    private AudioManager audioManager;
    private ContentResolver cResolver;
    private Window window;
    SeekBar mVolume, mBrightness;
    TextView mVolumeText, mBrightText;
    LinearLayout mSilent, mLoud, mAlarm;
    Thread refreshThread;
    private NotificationManager mNotificationManager;
    /**
     * Brightness last chosen on the slider or read from settings, on the 0–255 scale and held at
     * 20 or more; changeBrightness writes this value when the user lets go of the slider.
     */
    private int brightness;
    /**
     * Starts at 1 so the percentage divisions have a nonzero divisor if the audio setup below
     * throws before the ring stream maximum is read.
     */
    int maxVolume=1;

     TextView mUsedRam;
     TextView mFreeRam;
     TextView mTotalRam;
     LinearLayout mLinRam;

    //ad
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        wifiSwitch = findViewById(R.id.ivWiFi);
        bluetoothSwitch = findViewById(R.id.ivBluetooth);
        locationSwitch = findViewById(R.id.ivLocation);
        clearRam = findViewById(R.id.clearram);

        //Ram
        mUsedRam = findViewById(R.id.usedram);
        mFreeRam = findViewById(R.id.freeram);
        mLinRam = findViewById(R.id.linram);
        mTotalRam = findViewById(R.id.totalram);
        // Total RAM is written once here; the used and free figures are refreshed by
        // updateRamStatusBar.
        mTotalRam.setText(getResources().getString(R.string.ram_size,totalRamMemorySize()));

        // Each MySwitch wraps one icon view; the enabled flag set on it in syncronizeSettings
        // decides which drawable updateView shows.
        mWifiSwitch = new MySwitch(wifiSwitch);
        mBleSwitch = new MySwitch(bluetoothSwitch);
        mAirplaneSwitch = new MySwitch(airplaneSwitch);
        mLocationSwitch = new MySwitch(locationSwitch);

        mVolume = findViewById(R.id.volume);
        mBrightness = findViewById(R.id.brightness);
        mVolumeText = findViewById(R.id.volume_rate);
        mBrightText = findViewById(R.id.bright_text);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        wifiSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnWiFiSwitch();
            }
        });
        bluetoothSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnBluetoothSwitch();
            }
        });
        locationSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnLocationSwitch();
            }
        });
        clearRam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is created on every tap, because an AsyncTask instance can be
                // executed only once.
                new LoadApplications().execute();
            }
        });


        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            mVolume.setProgress(volume);
            mVolume.setKeyProgressIncrement(1);
            maxVolume = mVolume.getMax();
            // Example: ring volume 5 of a maximum 7 gives 71.4, shown as "71 %".
            float percentage = ((float) volume / (float) maxVolume) * 100.0f;
            mVolumeText.setText((int) percentage + " %");
            mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 is not applied, so dragging to the left end leaves the ringer
                    // volume and the label at their previous values.
                    if (progress > 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                        float percentage = ((float) progress / (float) maxVolume) * 100.0f;
                        mVolumeText.setText((int) percentage + " %");
                    }
                }
            });
        } catch (Exception ex) {
        }

        //Brightness
        cResolver = getContentResolver();
        window = getWindow();
        // Uses the same 0–255 range as the system SCREEN_BRIGHTNESS setting, so slider progress is
        // stored as is.
        mBrightness.setMax(255);
        mBrightness.setKeyProgressIncrement(1);
        mBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // From Android M on, writing system settings needs the user-granted WRITE_SETTINGS
                // access; without it a dialog sends the user to the grant screen and nothing is
                // written. Before M no runtime check applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(MainActivity.this)) {
                        changeBrightness();
                    } else {
                        getWriteSettingsPermission();
                    }
                } else {
                    changeBrightness();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values up to 20 are raised to 20 so the screen cannot be set nearly black; e.g.
                // progress 10 keeps brightness 20 and shows "7 %" (20 / 255 = 7.8 %).
                if (progress <= 20) {
                    brightness = 20;
                } else {
                    brightness = progress;
                }

                float percentage = ((float) brightness / 255.0f) * 100.0f;
                mBrightText.setText((int) percentage + " %");
            }
        });

        // Must precede updateView, which reads the switch states set here.
        syncronizeSettings();

        updateView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(this);
        }

        updateRamStatusBar();

        // Sleeps ten seconds between RAM refreshes and posts each refresh with runOnUiThread,
        // because views may only be touched on the main thread. An interrupt during sleep throws
        // InterruptedException, which ends the loop; onDestroy sends that interrupt.
        refreshThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(10000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateRamStatusBar();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        refreshThread.start();


        //ad
        MobileAds.initialize(this,getString(R.string.ad_app_id));

        // The banner loads after MobileAds has been initialized with the app id.
        mAdView = findViewById(R.id.banner_AdView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }



    /**
     * Used and free megabytes become layout weights against a weight sum equal to the total, so
     * each view's width is its share of RAM; e.g. 4000 MB total with 1500 MB free gives weights
     * 2500 and 1500. Memory is queried afresh for every value, so the figures come from separate
     * readings.
     */
    private void updateRamStatusBar(){
        mFreeRam.setText(""+freeRamMemorySize());
        mUsedRam.setText(""+(totalRamMemorySize() - freeRamMemorySize()));
        mLinRam.setWeightSum(totalRamMemorySize());
        mUsedRam.setLayoutParams(new TableRow.LayoutParams(0,TableRow.LayoutParams.MATCH_PARENT,totalRamMemorySize() - freeRamMemorySize()));
        mFreeRam.setLayoutParams(new TableRow.LayoutParams(0,TableRow.LayoutParams.MATCH_PARENT,freeRamMemorySize()));
    }





    //Used to get the free memory in MB
    private long freeRamMemorySize() {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // 1048576 is 1024 × 1024, turning bytes into whole megabytes, rounded down.
        return (mi.availMem/ 1048576L);
    }

    //Used to get the total memory in MB
    private long totalRamMemorySize() {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Same conversion as freeRamMemorySize, applied to the total memory.
        return (mi.totalMem/ 1048576L);
    }


    /**
     * Runs on the LoadApplications worker thread. From Lollipop on, every installed package is
     * passed to killBackgroundProcesses; below Lollipop only packages in the running process list
     * are, and only for processes below visible importance.
     */
    public void killApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            Log.d("application_running",""+packages.size());
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ApplicationInfo packageInfo : packages) {
                activityManager.killBackgroundProcesses(packageInfo.packageName);
            }
        } else {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            killAppBellowLollipop(procInfos);
        }
    }

    private boolean isSystemPackage(ApplicationInfo pkgInfo) {
        return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }


    private void killAppBellowLollipop(List<ActivityManager.RunningAppProcessInfo> procInfos){
        ActivityManager activityManager;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A null process list means nothing is killed.
        if(procInfos != null) {
            Log.d("application_running",""+procInfos.size());
            for (int i = 0; i < procInfos.size(); i++) {
                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = procInfos.get(i);
                String[] pkgList = runningAppProcessInfo.pkgList;
                // only processes less important than visible ones are killed
                if (runningAppProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    // One process can host several packages, so each package in its list is passed
                    // on.
                    for (int j = 0; j < pkgList.length; j++){
                        activityManager.killBackgroundProcesses(pkgList[j]);
                    }
                }

            }
        }
    }


    /**
     * Background Async task to kill background processes while showing a progress dialog
     */
    private class LoadApplications extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI
         * thread around the background work.
         */
        private ProgressDialog progress = null;
        @Override
        protected Void doInBackground(Void... params) {
                killApp();
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            progress.dismiss();
            // Redraws the RAM bar right after the kill requests so the freed memory shows at once.
            updateRamStatusBar();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(MainActivity.this, null, getApplicationContext().getString(R.string.cleaning_ram));
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop so it no longer posts updates for this destroyed activity.
        refreshThread.interrupt();
    }

    @Override
    public void onResume() {
        super.onResume();
        syncronizeSettings();
        updateView();
        // The thread started in onCreate is normally still running here, so it is not started a
        // second time.
        if (!refreshThread.isAlive()) {
            refreshThread.start();
        }
    }

    /**
     * From Android M on, changing the Do Not Disturb filter needs notification policy access;
     * without it the user is sent to the grant screen and the filter stays as it was. Below M
     * nothing happens.
     */
    protected void changeInterruptionFilter(int interruptionFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mNotificationManager.isNotificationPolicyAccessGranted()) {
                mNotificationManager.setInterruptionFilter(interruptionFilter);
            } else {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            }
        }
    }

    private void changeBrightness() {
        // Stores the value system-wide, then also sets this window's own brightness as a 0–1
        // fraction so the change shows at once; e.g. 128 becomes 0.502.
        Settings.System.putInt(this.cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        WindowManager.LayoutParams layoutpars = this.window.getAttributes();
        layoutpars.screenBrightness = ((float) brightness) / 255.0f;
        this.window.setAttributes(layoutpars);
    }

    private void getWriteSettingsPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // The dialog cannot be dismissed except by OK, which opens the WRITE_SETTINGS screen for
        // this app's package.
        builder.setMessage(R.string.permission_message).setTitle(R.string.permission_title).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                i.setData(Uri.parse("package:com.dorterix.rammanagerlite"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(i);
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Used to sincronise the initial setting !
     */
    private void syncronizeSettings() {
        try {
            //SET BLE SWITCH
            BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bleAdapter != null) {
                if (bleAdapter.isEnabled()) {
                    mBleSwitch.setEnable(true);
                } else {
                    mBleSwitch.setEnable(false);
                }
            } else {
                // Without an adapter the icon view is disabled so it stops responding to taps.
                mBleSwitch.getImageView().setEnabled(false);
                Toast.makeText(this, "Your device does not support Bluetooth", Toast.LENGTH_SHORT).show();
            }
            //SET WIFI SWITCH
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                mWifiSwitch.setEnable(true);
            } else {
                mWifiSwitch.setEnable(false);
            }

            // Location counts as on only when the GPS provider is enabled.
            if (Util.canGetLocation(context)) {
                mLocationSwitch.setEnable(true);
            }else{
                mLocationSwitch.setEnable(false);
            }

            //SET Brightness Bar
            try {
                brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
                // setProgress fires onProgressChanged, which also clamps brightness and updates
                // the label; the clamp below repeats that rule for the value kept here.
                mBrightness.setProgress(brightness);
                if (brightness <= 20) {
                    brightness = 20;
                }
                float percentage = ((float) brightness / 255.0f) * 100.0f;
                mBrightText.setText((int) percentage + " %");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Re-reads the ring volume so changes made outside the app show on resume.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            mVolume.setProgress(volume);
            float percentage = ((float) volume / (float) maxVolume) * 100.0f;
            mVolumeText.setText((int) percentage + " %");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used to update view depending on values!
     */
    private void updateView() {
        try {

            // Only the three holders that syncronizeSettings fills get an icon here.
            if (mBleSwitch.isEnable()) {
                mBleSwitch.getImageView().setImageResource(R.drawable.ble_on);
            } else {
                mBleSwitch.getImageView().setImageResource(R.drawable.ble_off);
            }

            if (mWifiSwitch.isEnable()) {
                mWifiSwitch.getImageView().setImageResource(R.drawable.wifi_on);
            } else {
                mWifiSwitch.getImageView().setImageResource(R.drawable.wifi_off);
            }

            if (mLocationSwitch.isEnable()) {
                mLocationSwitch.getImageView().setImageResource(R.drawable.location_on);
            } else {
                mLocationSwitch.getImageView().setImageResource(R.drawable.location_off);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used to turn ON/OFF Bluetooth
     */
    private void turnBluetoothSwitch() {
        try {
            BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bleAdapter != null) {
                if (bleAdapter.isEnabled()) {
                    // The icon follows the requested state at once; enable and disable return
                    // before the radio has changed, so the adapter may still report the old state
                    // for a short time.
                    bleAdapter.disable();
                    bluetoothSwitch.setImageResource(R.drawable.ble_off);
                } else {
                    bleAdapter.enable();
                    bluetoothSwitch.setImageResource(R.drawable.ble_on);
                }
            } else {
                Toast.makeText(this, "Your device does not support Bluetooth", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used to turn ON/OFF WiFi
     */
    private void turnWiFiSwitch() {
        try {
            //SET WIFI SWITCH
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                // The icon follows the requested Wi‑Fi state right after the request is made.
                wifi.setWifiEnabled(false);
                wifiSwitch.setImageResource(R.drawable.wifi_off);
            } else {
                wifi.setWifiEnabled(true);
                wifiSwitch.setImageResource(R.drawable.wifi_on);
                Toast.makeText(this, context.getString(R.string.wifi_is_on), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used to open the location settings
     */
    private void turnLocationSwitch() {
        // Location is not switched here; the system location settings screen opens, and onResume
        // re-reads the state on return.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

}
