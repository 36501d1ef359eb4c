/*
 * Drives the app end to end through Phone, which each test boots fresh. Tests tap views, type into
 * the limits dialog and send battery broadcasts. They then check the screen text, the saved
 * preferences, the foreground notification and the shared App.mediaPlayer. Limits are set through
 * setLimits before the broadcasts that should cross them, because which levels sound the alarm
 * depends on the limits saved first.
 */
package com.taldetec.batteryalarm.fullchargealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BatteryAlarmTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Phone and shares
     * no views, dialogs or service with another test.
     */
    private final Phone phone = new Phone();

    @Before
    public void boot() throws Exception {
        phone.boot();
    }

    /**
     * The order matters: type and the Done tap search the latest dialog, which only exists once
     * the settings tap has opened it.
     */
    private void setLimits(String upper, String lower) {
        phone.tap(R.id.setting);
        phone.type(R.id.upperLimit, upper);
        phone.type(R.id.lowerLimit, lower);
        phone.tap(R.id.DoneLevels);
    }

    private void assertSaved(int upper, int lower) {
        // Both reads default to -1, so a missing key fails the comparison instead of passing for
        // some limit.
        SharedPreferences settings = phone.app.getSharedPreferences("YOUR_PREF_NAME", Context.MODE_PRIVATE);
        assertEquals(upper, settings.getInt("UPPER_LIMIT", -1));
        assertEquals(lower, settings.getInt("LOWER_LIMIT", -1));
    }

    private void assertAlarmSounds(String notificationText) {
        // The notification text alone is not enough; a sounding alarm must also be playing and
        // looping, not just started once.
        assertEquals("Full Charge Alarm / " + notificationText, phone.notificationText());
        assertTrue(App.mediaPlayer.isPlaying());
        assertTrue(App.mediaPlayer.isLooping());
    }

    @Test
    public void startPutsTheServiceInTheForegroundWithThePreparedAlarm() {
        ShadowService service = shadowOf(phone.service);
        // The "null" body shows that at boot, before any battery broadcast, the notification has a
        // title but no text.
        assertEquals(101, service.getLastForegroundNotificationId());
        assertEquals("my_channel_01", service.getLastForegroundNotification().getChannelId());
        assertEquals("Full Charge Alarm / null", phone.notificationText());
        NotificationManager manager = phone.app.getSystemService(NotificationManager.class);
        assertEquals("Full Charge Alarm", manager.getNotificationChannel("my_channel_01").getName());
        // PREPARED means the player was set up during boot with the sound Phone.boot registered,
        // but not started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(App.mediaPlayer).getState());
    }

    @Test
    public void batteryBroadcastFillsTheScreen() {
        phone.battery("level=80,status=2,plugged=1,health=2,temperature=305,voltage=4200,technology=Li-poly");
        assertEquals("80 %", phone.text(R.id.percentage));
        assertEquals("GOOD", phone.text(R.id.health));
        // Temperature arrives in tenths of a degree: 305 gives 30.5°C, and 30.5 × 9/5 + 32 =
        // 86.9°F.
        assertEquals("30.5°C / 86.9°F", phone.text(R.id.temperature));
        assertEquals("Li-poly", phone.text(R.id.technology));
        assertEquals("AC", phone.text(R.id.charging_type));
        assertEquals("4200 mV", phone.text(R.id.voltage));
        assertEquals("CHARGING", phone.text(R.id.status));
    }

    @Test
    public void doneSavesTheLimitsAndEmptyFieldsSaveTheDefaults() {
        setLimits("90", "15");
        Dialog first = phone.dialog();
        // After Done the first dialog is dismissed but is still the latest one ShadowDialog knows,
        // so it is checked with isShowing and not for null.
        assertFalse(first.isShowing());
        assertEquals("Limits Set Sucessfully", ShadowToast.getTextOfLatestToast());
        assertSaved(90, 15);
        // The ad closed on the first tap; with none loaded now, the dialog opens directly.
        phone.tap(R.id.setting);
        // A different Dialog object shows that the second settings tap built a fresh dialog
        // instead of reopening the old one.
        assertNotSame(first, phone.dialog());
        assertTrue(phone.dialog().isShowing());
        phone.tap(R.id.DoneLevels);
        // Done with both fields left empty saves the defaults: upper 100, lower 20.
        assertSaved(100, 20);
    }

    @Test
    public void chargingAtTheUpperLimitSoundsTheLoopingAlarm() {
        setLimits("90", "15");
        // Level 89 is below the limit, so nothing sounds. Level 90 with status=5 (FULL) reaches
        // the limit but is not charging, so the alarm stays silent.
        phone.battery("level=89,status=2");
        phone.battery("level=90,status=5");
        assertFalse(App.mediaPlayer.isPlaying());
        // Only level 90 together with status=2 sounds it, so the upper check needs both the limit
        // reached and the charging status.
        phone.battery("level=90,status=2");
        assertAlarmSounds("CHARGING! ALARM ON");
    }

    @Test
    public void dischargingAtTheLowerLimitSoundsTheAlarmAndItsNotificationOpensTheApp() {
        setLimits("90", "15");
        // The lower check includes the limit itself: 16 stays silent, while 15, equal to the lower
        // limit, sounds the alarm.
        phone.battery("level=16,status=3");
        assertFalse(App.mediaPlayer.isPlaying());
        phone.battery("level=15,status=3");
        assertAlarmSounds("DISCHARGING! ALARM ON");
        Notification notification = shadowOf(phone.service).getLastForegroundNotification();
        // The notification's content intent must start an activity, and that activity must be
        // MainActivity, so tapping the alarm notification brings the screen back.
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stopAlarmPausesTheAlarmThatTheDefaultUpperLimitStarted() {
        // No limits are set here, yet level 100 while charging sounds the alarm, so the default
        // upper limit of 100 is in effect.
        phone.battery("level=100,status=2");
        assertTrue(App.mediaPlayer.isPlaying());
        phone.tap(R.id.StopAlaram);
        assertFalse(App.mediaPlayer.isPlaying());
        // A further broadcast still at 100, differing only in voltage, must not restart the alarm;
        // the stop holds while the level stays at the limit.
        phone.battery("level=100,status=2,voltage=4100");
        assertFalse(App.mediaPlayer.isPlaying());
        // Dropping to 99 and climbing back to 100 re-arms the alarm, so it sounds again.
        phone.battery("level=99,status=2");
        phone.battery("level=100,status=2");
        assertTrue(App.mediaPlayer.isPlaying());
    }

    @Test
    public void closingTheScreenUnregistersItsReceiver() {
        int registered = shadowOf(phone.app).getRegisteredReceivers().size();
        // A second MainActivity is built, set up and destroyed. The count returning to its earlier
        // value means whatever it registered in setup was unregistered on destroy.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(registered, shadowOf(phone.app).getRegisteredReceivers().size());
    }

    @Test
    public void privacyPolicyOpensItsAddress() {
        phone.tap(R.id.privacy_Policy);
        Intent opened = shadowOf(phone.app).getNextStartedActivity();
        // The tap must start an ACTION_VIEW intent that carries the policy address as its data.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://privacy-policy.example/home", opened.getDataString());
    }

    @Test
    public void healthPlugAndStatusWordsWithTheirFallBacks() {
        // Each row holds the broadcast values, then the expected health, charging type and status
        // words. The rows include the fall-backs health=7 giving UNKNOWN and plugged=4 giving NO
        // PLUGGED, like plugged=0.
        String[][] cases = {
                {"health=3,plugged=2,status=5", "OVER HEAT", "CHARGING USB", "FULL"},
                {"health=4,plugged=4,status=4", "DEAD", "NO PLUGGED", "NOT CHARGING"},
                {"health=5,plugged=0,status=3", "OVER VOLTAGE", "NO PLUGGED", "DISCHARGING"},
                {"health=6,plugged=1,status=1", "FAILURE", "AC", "UNKNOWN"},
                {"health=7,plugged=1,status=2", "UNKNOWN", "AC", "CHARGING"},
        };
        for (String[] c : cases) {
            phone.battery(c[0]);
            // The broadcast string is the assertion message, so a failure names its row.
            assertEquals(c[0], c[1], phone.text(R.id.health));
            assertEquals(c[0], c[2], phone.text(R.id.charging_type));
            assertEquals(c[0], c[3], phone.text(R.id.status));
        }
    }

    @Test
    public void percentageIsTruncated() {
        // 67 / 200 is 33.5 %, and the expected 33 shows the fraction is cut off, not rounded up to
        // 34.
        phone.battery("level=67,scale=200,status=2");
        assertEquals("33 %", phone.text(R.id.percentage));
    }

    @Test
    public void batteryNotPresentLeavesTheDetailsAsTheyWere() {
        phone.battery("level=80,health=2,voltage=4200");
        // With present=false the percentage still updates to 70, but health and voltage keep the
        // values from the previous broadcast.
        phone.battery("level=70,health=3,voltage=3000,present=false");
        assertEquals("70 %", phone.text(R.id.percentage));
        assertEquals("GOOD", phone.text(R.id.health));
        assertEquals("4200 mV", phone.text(R.id.voltage));
    }
}
