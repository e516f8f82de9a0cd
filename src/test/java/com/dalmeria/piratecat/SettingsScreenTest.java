/*
 * Drives Main through Robolectric: each test opens the settings screen from Main's menu, changes
 * one preference and checks its effect. The setup turns DHT off through a system property and
 * stores a port the OS just reported free as min_port. It then launches Main, clicks the settings
 * menu item and runs pending work, so the SettingsFragment is in the container before the test
 * looks it up. After each test the service reached through Launch is stopped.
 */
package com.dalmeria.piratecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.dalmeria.piratecat.fragment.SettingsFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen opened from Main's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private ActivityController<Main> main;
    private SettingsFragment settings;

    @Before
    public void openSettings() throws Exception {
        System.setProperty("cattorrent.without.dht", "true");
        // Binding port 0 makes the OS pick a free port. The socket closes when the try block ends,
        // so the port is free again once stored. commit() writes synchronously, so the value is
        // saved before Main starts.
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("min_port", probe.getLocalPort()).commit();
        }
        main = Launch.startMain();
        shadowOf(main.get()).clickMenuItem(R.id.menu_item_settings);
        // The menu click's fragment transaction has to run before findFragmentById can return the
        // SettingsFragment.
        Launch.runFor(Duration.ZERO);
        settings = (SettingsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void stopService() {
        Launch.service.get().stop();
    }

    @Test
    public void downloadLimitIsStoredAndSentToTheService() {
        settings.findPreference("download_limit").performClick();
        // Runs posted main-thread work so the dialog opened by the click exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_picker_preference_value)).setText("200");
        // Clicking OK saves 200. Idling then lets the change reach the code that starts the
        // service with updateSpeedLimits, which getNextStartedService captures.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.dalmeria.piratecat.service.updateSpeedLimits", sent.getAction());
        // -1 as the default makes a missing extra fail instead of matching.
        assertEquals(200, sent.getIntExtra("download_limit", -1));
        assertEquals(200, PreferenceManager.getDefaultSharedPreferences(main.get()).getInt("download_limit", 0));
    }

    @Test
    public void themeChangeRecreatesMainInTheDarkTheme() {
        ((ListPreference) settings.findPreference("app_style")).setValue("dark");
        // Idling lets Main react to the new style. isFinishing shows that Main restarts itself
        // rather than only restyling in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());

        // The restart intent is replayed into a fresh Main. isLightTheme resolving to 0, which is
        // false, shows the dark theme took effect.
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        Main recreated = Robolectric.buildActivity(Main.class, restart).setup().get();
        TypedValue light = new TypedValue();
        recreated.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }
}
