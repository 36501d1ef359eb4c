/*
 * Hosts the app under Robolectric the way a phone would and offers a small set of actions on it,
 * used both by the tests and by a command-line run. boot must come first: it creates the
 * application, starts the service the application asked for, and launches the launcher activity,
 * keeping all three in fields the other methods use. battery and tap act on the running app and
 * then drain the main looper, so receivers and click handlers finish before anything is read.
 * start replays steps from system properties, printing the screen after each step, and can save a
 * screenshot.
 */
package com.taldetec.batteryalarm.fullchargealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's host in place of a phone, and its start:
 * mvn -q test -Dtest=Phone -Dsteps="..." [-Dpng=FILE]. The tests boot the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /**
     * These ids are printed in this order, each under its resource entry name.
     */
    static final int[] SCREEN = {R.id.percentage, R.id.status, R.id.health, R.id.temperature,
            R.id.technology, R.id.charging_type, R.id.voltage};

    /**
     * Set by boot; every other method assumes boot has already run.
     */
    Application app;
    Service service;
    Activity activity;

    /** As a phone starts the app: App from the manifest, the service it asks for, the launcher activity. */
    @Before
    public void boot() throws Exception {
        // The host knows the app's sound before App.onCreate asks for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + R.class.getPackage().getName() + "/" + R.raw.a1), new ShadowMediaPlayer.MediaInfo());
        // With lazy application loading, the App is created on this first access.
        app = RuntimeEnvironment.getApplication();
        // This takes the service intent the application sent while starting up. If none was sent,
        // started is null and boot fails.
        Intent started = shadowOf(app).getNextStartedService();
        // The service class is read from the intent rather than named, so boot follows whatever
        // service the app requests. startCommand(0, 1) delivers it with no flags and start id 1.
        service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                .asSubclass(Service.class), started).create().startCommand(0, 1).get();
        // The launcher activity likewise comes from the manifest's launch intent; setup runs it
        // through create, start, resume and becoming visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Drains whatever startup posted to the main looper, so the first screen is settled before
        // anyone reads it.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends ACTION_BATTERY_CHANGED from "key=value,..." over these defaults, as the system would. */
    void battery(String values) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Defaults come first and the caller's pairs after, so a repeated key is put again and
        // overwrites: "level=80" turns level=50 into 80 while scale stays 100.
        String all = "level=50,scale=100,status=3,plugged=0,health=2,temperature=250,voltage=4000,"
                + "technology=Li-ion,present=true," + values;
        for (String pair : all.split(",")) {
            // The split limit of 2 keeps any later '=' inside the value. A pair without '=' leaves
            // kv[1] missing and throws, and a non-number for an int key throws
            // NumberFormatException.
            String[] kv = pair.split("=", 2);
            // technology goes in as a String and present as a boolean; every other key becomes an
            // int extra.
            if (kv[0].equals("technology")) intent.putExtra(kv[0], kv[1]);
            else if (kv[0].equals("present")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], Integer.parseInt(kv[1]));
        }
        // The broadcast is sticky, so the intent is also kept for receivers registered later. idle
        // then lets registered receivers handle it before the caller checks the screen.
        app.sendStickyBroadcast(intent);
        idle();
    }

    void tap(int id) {
        (id == R.id.DoneLevels ? dialog().findViewById(id) : activity.findViewById(id)).performClick();
        idle();
    }

    Dialog dialog() {
        // Returns the latest dialog ever shown, which may already be dismissed, or null if none
        // was shown; callers therefore check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types into a field of the latest dialog and, unlike tap, does not idle the looper
     * afterwards.
     */
    void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String notificationText() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Returns null when there is no foreground notification. Otherwise it joins title and text
        // with " / ", and a missing part prints as "null".
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void start() throws Exception {
        print("start");
        // Steps are separated by whitespace. An unset or blank property splits to one empty
        // string, which is skipped.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            // The name ends at the first ':' or '=' and the rest is kept whole:
            // battery:level=80,status=2 gives battery and level=80,status=2. Steps that take a
            // value throw when it is missing.
            String[] kv = step.split("[:=]", 2);
            switch (kv[0]) {
                case "battery": battery(kv[1]); break;
                case "settings": tap(R.id.setting); break;
                case "upper": type(R.id.upperLimit, kv[1]); break;
                case "lower": type(R.id.lowerLimit, kv[1]); break;
                case "done": tap(R.id.DoneLevels); break;
                case "stop": tap(R.id.StopAlaram); break;
                case "privacy": tap(R.id.privacy_Policy); break;
                // An unknown step stops the run instead of being skipped.
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            print(step);
        }
        String png = System.getProperty("png");
        // A screenshot is taken only when -Dpng is given, and only after all steps have run.
        if (png != null) screenshot(png);
    }

    void print(String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        for (int id : SCREEN) {
            out.append(activity.getResources().getResourceEntryName(id)).append(": ").append(text(id)).append('\n');
        }
        Dialog dialog = dialog();
        out.append("limits dialog: ").append(dialog != null && dialog.isShowing() ? "open" : "closed")
                .append("\ntoast: ").append(ShadowToast.getTextOfLatestToast())
                .append("\nnotification: ").append(notificationText())
                .append("\nalarm: ").append(App.mediaPlayer.isPlaying() ? "playing" : "silent")
                .append(App.mediaPlayer.isLooping() ? ", looping" : "");
        // Uses peek, not get, so printing leaves the started-activity queue intact for later steps
        // and checks.
        Intent opened = shadowOf(app).peekNextStartedActivity();
        out.append("\nopened: ").append(opened == null ? null : opened.getDataString())
                .append("\nsaved limits: ").append(app.getSharedPreferences("YOUR_PREF_NAME", Context.MODE_PRIVATE).getAll());
        System.out.println(out);
    }

    /** Draws the screen, and the limits dialog over it while open, into a PNG. */
    void screenshot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is centred vertically over the screen: with a 1000 px screen and a 400 px
            // dialog, it is drawn 300 px down, with its left edge at 0.
            canvas.translate(0, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }
}
