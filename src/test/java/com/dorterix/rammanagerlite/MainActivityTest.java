/*
 * Starts MainActivity on a simulated phone whose memory, brightness and AsyncTask executor setUp
 * fixes for every test. Each test then changes the system state through shadows, drives the screen
 * by clicks and seek bar calls, and checks icons by their drawable resource id, texts, dialogs and
 * started intents. Background work stays queued in the paused executor until a test drains it and
 * idles the main looper.
 */
package com.dorterix.rammanagerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * 1024 × 1024 bytes.
     */
    private static final long MB = 1048576L;

    /**
     * JUnit makes a new instance for each test, so these services belong to that test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Set by start(); resume() needs start to have run first.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // The odd extra bytes check that each figure drops its partial megabyte. Total 3072 MB + 5
        // bytes floors to 3072 and free 1200 MB + 1048575 bytes floors to 1200. The test expects
        // used to be 3072 − 1200 = 1872, not the 1871 a subtraction in bytes would floor to.
        setMemory(3072 * MB + 5, 1200 * MB + MB - 1);
        // 128 / 255 = 50.2 %, which the start test expects as "50 %".
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 128);
        // AsyncTasks wait in this queue until a test calls background.runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = total;
        memory.availMem = available;
        shadowOf(activityManager).setMemoryInfo(memory);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so onResume has already
        // read the system once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void resume() {
        // A pause and resume replays onResume, the step the tests use to make the activity read
        // the system again.
        controller.pause().resume();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MySwitch mySwitch) {
        // The resource id the drawable was loaded from lets a test compare icons without comparing
        // bitmaps.
        return shadowOf(mySwitch.getImageView().getDrawable()).getCreatedFromResId();
    }

    private static float weight(TextView view) {
        // Works only while the view's parent is a LinearLayout; other layout params would fail the
        // cast.
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called directly,
        // as if a finger had lifted.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void startShowsTheScreenWithTheSystemState() {
        MainActivity activity = start();

        // The expected icons are the simulated phone's state at start: Wi-Fi on, Bluetooth off,
        // location on.
        assertEquals(R.drawable.wifi_on, icon(activity.mWifiSwitch));
        assertEquals(R.drawable.ble_off, icon(activity.mBleSwitch));
        assertEquals(R.drawable.location_on, icon(activity.mLocationSwitch));
        assertEquals("0 %", text(activity, R.id.volume_rate));
        assertEquals("50 %", text(activity, R.id.bright_text));
        assertEquals(128, activity.mBrightness.getProgress());
        assertEquals("Clear RAM", text(activity, R.id.clearram));
        assertNotNull(activity.findViewById(R.id.banner_AdView));
    }

    @Test
    public void ramFiguresAreWholeMegabytesWeightedInTheBar() throws InterruptedException {
        MainActivity activity = start();

        assertEquals(app.getString(R.string.ram_size, 3072L), text(activity, R.id.totalram));
        assertEquals("1872", text(activity, R.id.usedram));
        assertEquals("1200", text(activity, R.id.freeram));
        // The weight sum is the total in MB and the children weigh used and free, so 1872 + 1200 =
        // 3072 fills the bar.
        assertEquals(3072f, activity.mLinRam.getWeightSum(), 0f);
        assertEquals(1872f, weight(activity.mUsedRam), 0f);
        assertEquals(1200f, weight(activity.mFreeRam), 0f);

        // Destroying the activity must end the refresh thread; join waits up to 2 seconds before
        // the check.
        controller.pause().stop().destroy();
        activity.refreshThread.join(2000);
        assertFalse(activity.refreshThread.isAlive());
    }

    @Test
    public void clearRamKillsInstalledPackagesBehindADialogThenRefreshes() {
        // An extra installed package gives the clean something other than the app itself to kill.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        MainActivity activity = start();

        activity.clearRam.performClick();
        // The executor is paused, so the dialog can be checked while the work is still queued.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.cleaning_ram), shadowOf(dialog).getMessage());

        // The new figures are set before the queue is drained, so the refresh after cleaning reads
        // them: 3072 − 2000 = 1072 used.
        setMemory(3072 * MB, 2000 * MB);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow records the package last passed to killBackgroundProcesses.
        assertEquals("org.example.other", shadowOf(activityManager).getBackgroundPackage());
        assertFalse(dialog.isShowing());
        assertEquals("1072", text(activity, R.id.usedram));
        assertEquals("2000", text(activity, R.id.freeram));
    }

    @Test
    public void wifiIconTurnsWifiOffAndOn() {
        MainActivity activity = start();

        activity.wifiSwitch.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.wifi_off, icon(activity.mWifiSwitch));

        activity.wifiSwitch.performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.wifi_on, icon(activity.mWifiSwitch));
        // Only turning Wi-Fi on is checked for a toast.
        assertEquals(app.getString(R.string.wifi_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothIconTurnsTheAdapterOnAndOff() {
        MainActivity activity = start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        activity.bluetoothSwitch.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(R.drawable.ble_on, icon(activity.mBleSwitch));

        activity.bluetoothSwitch.performClick();
        assertFalse(adapter.isEnabled());
        assertEquals(R.drawable.ble_off, icon(activity.mBleSwitch));
    }

    @Test
    public void withoutBluetoothTheSwitchIsDisabledAndATapOnlyTellsSo() {
        // With Bluetooth unsupported, the default adapter is gone, and the activity must cope at
        // start and on a tap.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = start();

        assertFalse(activity.bluetoothSwitch.isEnabled());
        assertEquals("Your device does not support Bluetooth", ShadowToast.getTextOfLatestToast());
        // Clearing the toast from start proves that the tap shows a new one.
        ShadowToast.reset();
        activity.bluetoothSwitch.performClick();
        assertEquals("Your device does not support Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationIconOpensSettingsAndShowsGpsOnResume() {
        MainActivity activity = start();

        // Location is not toggled here; the tap only opens the location settings screen.
        activity.locationSwitch.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS change shows on the icon only after a resume.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        resume();
        assertEquals(R.drawable.location_off, icon(activity.mLocationSwitch));
    }

    @Test
    public void volumeBarSetsTheRingVolumeAndIgnoresZero() {
        MainActivity activity = start();

        // setProgress fires the change listener at once, so the ring volume follows without a
        // release. The resume test shows 7 as 100 %, so 3 / 7 = 42.9 % floors to "42 %".
        activity.mVolume.setProgress(3);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("42 %", text(activity, R.id.volume_rate));

        // Zero is skipped, so the ring volume and its text keep the last value.
        activity.mVolume.setProgress(0);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("42 %", text(activity, R.id.volume_rate));
    }

    @Test
    public void brightnessBarWritesTheFlooredValueOnRelease() {
        MainActivity activity = start();

        // While the bar moves, only the text changes and the setting stays at 128. The expected
        // written value 20 matches the text: 20 / 255 = 7.8 %, floored to "7 %".
        activity.mBrightness.setProgress(10);
        assertEquals("7 %", text(activity, R.id.bright_text));
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));

        release(activity.mBrightness, 10);
        assertEquals(20, Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
        // The window takes the same value scaled to 0–1.
        assertEquals(20f / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);
    }

    @Test
    public void brightnessWithoutWritePermissionAsksForIt() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings app op leaves the app without leave to change system
        // settings, so a release must ask instead of writing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = start();

        release(activity.mBrightness, 200);
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_message), shadowOf(dialog).getMessage());

        // The positive button opens this package's write-settings screen and dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", intent.getAction());
        assertEquals("package:com.dorterix.rammanagerlite", intent.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resumeReadsTheSystemAgain() {
        MainActivity activity = start();
        // These changes come after start, so only the resume below can show them; 7 is the ring
        // maximum and 255 the brightness maximum, both "100 %".
        wifi.setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().enable();
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 255);

        resume();
        assertEquals(R.drawable.wifi_off, icon(activity.mWifiSwitch));
        assertEquals(R.drawable.ble_on, icon(activity.mBleSwitch));
        assertEquals("100 %", text(activity, R.id.volume_rate));
        assertEquals("100 %", text(activity, R.id.bright_text));
    }

    @Test
    public void interruptionFilterIsSetOnlyWithPolicyAccess() {
        MainActivity activity = start();
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without policy access the call only opens the access settings, and the filter stays ALL.
        activity.changeInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());

        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        // Once access is granted the filter is set directly, and no settings screen is started.
        activity.changeInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.getCurrentInterruptionFilter());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bannerLoadsAnAdAfterInitialisingWithTheAppId() {
        MainActivity activity = start();

        // The SDK must receive the app id from resources before the banner gets its request.
        assertEquals(app.getString(R.string.ad_app_id), MobileAds.getApplicationId());
        assertNotNull(((AdView) activity.findViewById(R.id.banner_AdView)).getLoadedRequest());
    }
}
