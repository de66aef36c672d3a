/*
 * Builds the phone's memory figures from the host's /proc/meminfo so the screen shows real
 * numbers, then holds AsyncTask work in a paused executor that runs only when drained. After each
 * tap it drains that queue and idles the main looper, so results posted back to the UI thread land
 * before the next tap or the screenshot.
 */
package com.dorterix.rammanagerlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the phone's part for the app under Robolectric. It gives the stand-in phone
 * this machine's memory and a screen brightness, launches the manifest's launcher activity,
 * taps the views named in -Dtaps (ids, comma separated) in order, saves the screen to
 * target/screen.png and prints the RAM, volume and brightness texts. Not part of the plain test
 * run: mvn test -Dtest=Launcher -Dtaps=ivWiFi,clearram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // /proc/meminfo gives sizes in kB, so each value is multiplied by 1024 to get the bytes
        // MemoryInfo expects; a line that is missing leaves its field at 0.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] fields = line.split("\\s+");
            if (fields[0].equals("MemTotal:")) {
                memory.totalMem = Long.parseLong(fields[1]) * 1024;
            } else if (fields[0].equals("MemAvailable:")) {
                memory.availMem = Long.parseLong(fields[1]) * 1024;
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 128 of the 0–255 range gives the brightness bar and its text a mid value instead of an
        // unset one.
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 128);
        // Tasks queue here until runAll, so the order of work after each tap is set by this loop.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherActivity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherActivity, launch).setup().get();
        // With no -Dtaps the split yields one empty string, which the isEmpty check skips. An id
        // missing from the resources finds no view, and the run ends with an exception.
        for (String id : System.getProperty("taps", "").split(",")) {
            if (!id.isEmpty()) {
                activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()))
                        .performClick();
                // Background work runs first, then the idle delivers whatever those tasks posted
                // to the main thread; in the other order their results would stay queued.
                background.runAll();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view gives real pixels only because of the NATIVE graphics mode on the
        // class.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (String id : new String[] {"totalram", "usedram", "freeram", "volume_rate", "bright_text"}) {
            TextView text = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
            System.out.println(id + ": " + text.getText());
        }
    }
}
