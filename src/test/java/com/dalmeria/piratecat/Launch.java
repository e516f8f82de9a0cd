package com.dalmeria.piratecat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.piratecat.service.TorrentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start command (README), outside the test suite: runs the app under Robolectric as Android
 * would. Arguments: seconds to run (default 10), screenshot PNG (default target/screenshot.png),
 * then optionally a .torrent path or a magnet URI, delivered as a VIEW intent to the activity the
 * manifest names for it; that screen is written beside the screenshot (NAME-add.png) and its OK is
 * pressed. Main starts from the launcher intent and TorrentService is created,
 * started and bound when Main asks; every second the main looper runs and the rows of the torrent
 * list are printed when they change. The tests start Main through the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Replaced on each startMain; tests read it to stop the current service.
     */
    static ServiceController<TorrentService> service;
    /**
     * Keeps counting across every start in the JVM, so each start command gets a new id.
     */
    private static int startId;

    public static void main(String[] args) {
        // JUnitCore.runClasses takes no arguments, so they travel in a system property, joined by
        // newlines and split again in run().
        System.setProperty("launch.args", String.join("\n", args));
        // Only a default: a value passed on the command line is kept.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        // The exit code is 0 only if run() passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no property the value is "", which splits to [""], so args[0] is empty and the run
        // lasts 10 seconds.
        String[] args = System.getProperty("launch.args", "").split("\n");
        int seconds = args[0].isEmpty() ? 10 : Integer.parseInt(args[0]);
        File screenshot = new File(args.length > 1 ? args[1] : "target/screenshot.png");
        Application app = RuntimeEnvironment.getApplication();

        ActivityController<Main> main = startMain();
        if (args.length > 2) {
            // The user allows the storage access AddTorrentDialog asks for.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A magnet URI is the data itself. A file goes as an absolute file URI with the
            // BitTorrent MIME type, so the same file is named whatever the working directory.
            Intent view = args[2].startsWith("magnet:")
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(args[2]))
                    : new Intent(Intent.ACTION_VIEW).setDataAndType(
                            Uri.fromFile(new File(args[2]).getAbsoluteFile()), "application/x-bittorrent");
            // The manifest must have an activity for this intent; otherwise target is null and the
            // next line throws.
            ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
            System.out.println("VIEW " + view.getData() + " -> " + target.activityInfo.name);
            view.setComponent(new ComponentName(app, target.activityInfo.name));
            Activity add = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), view).setup().get();
            runFor(Duration.ofSeconds(1));
            // "target/screenshot.png" becomes "target/screenshot-add.png", and "shot" becomes
            // "shot-add.png".
            screenshot(add, new File(screenshot.getPath().replaceFirst("(\\.png)?$", "-add.png")));
            // The user confirms the dialog.
            add.findViewById(R.id.add_torrent_dialog_ok).performClick();
        }

        String shown = null;
        // Each round sleeps a real second for the engine's threads, then advances the looper by a
        // second.
        for (int s = 0; s < seconds; s++) {
            Thread.sleep(1000);
            runFor(Duration.ofSeconds(1));
            String rows = String.join("\n", listRows(main.get()));
            // Since shown starts null, the first round always prints.
            if (!rows.equals(shown)) {
                System.out.println("[" + (s + 1) + " s] " + main.get().getTitle() + "\n" + rows);
                shown = rows;
            }
        }

        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        screenshot(main.get(), screenshot);

        // Stops as the notification's stop action does.
        app.startService(new Intent(app, TorrentService.class).setAction("com.dalmeria.piratecat.service.stop"));
        runFor(Duration.ZERO);
        // The activity is torn down only after the stop command has been delivered.
        main.pause().stop().destroy();
    }

    /** Writes the activity's window as a PNG. */
    private static void screenshot(Activity activity, File file) throws IOException {
        View window = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Under NATIVE graphics mode the drawing gives real pixels.
        window.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name a parent directory to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * The host's part of a start: the device is on Wi-Fi and charging, Main is launched, and
     * TorrentService is created, bound and sent the start commands Main gives it.
     */
    static ActivityController<Main> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reported as connected Wi-Fi, so the start is not held back for lack of Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sticky, so receivers registered later in the start still see the device plugged in at
        // 100%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100));

        // Created but not started. Its binder is registered before Main is built, so Main's
        // bindService during setup gets this instance.
        service = Robolectric.buildService(TorrentService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TorrentService.class), service.get().onBind(null));
        ActivityController<Main> main = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(app, Main.class))).setup();
        // Delivers the start commands Main sent during setup.
        runFor(Duration.ZERO);
        return main;
    }

    /** Runs the main looper for the given time, delivering the start commands sent to TorrentService. */
    static void runFor(Duration duration) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // getNextStartedService consumes every intent; those for other services are dropped.
            if (TorrentService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
        // Runs what the start commands posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts (and progress) of each row of the torrent list, one line per row. */
    static List<String> listRows(Activity activity) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.torrentListView);
        // A screen without the list gives an empty list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            describe(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void describe(View view, StringBuilder row) {
        // Hidden or gone views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each part is prefixed with " | ". A row reads " | complete.bin | 100% | Seeding ...",
        // and split(" \\| ")[1] yields the name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            row.append(" | ").append(((ProgressBar) view).getProgress()).append('%');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
