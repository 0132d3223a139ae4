/*
 * Drives MainActivity under Robolectric by posting sticky ACTION_BATTERY_CHANGED broadcasts and
 * then running the main looper, so the activity's receiver sees each battery state before its
 * labels, image, notification 0 and sound players are read. All helpers share one Application.
 * battery() may come before start(), because a sticky broadcast reaches a receiver that registers
 * later. CmmModule.IsOp is static and is set back to 0 before each test, so shown times include
 * the unoptimized 20 minutes unless a test runs Optimize. Other tests follow the notification tap,
 * the crash handler chain, the saved settings and the static plug check.
 */
package com.valtazo.rame.speedcharger;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void notOptimized() {
        CmmModule.IsOp = 0;
    }

    /**
     * Posts the state with level, scale, status and plugged extras, then idles at once, so
     * receivers already registered have run before the caller checks anything.
     */
    private void battery(int level, int scale, int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", scale).putExtra("status", status).putExtra("plugged", plugged));
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        // Runs the main-looper tasks that fall due within the given time and advances
        // Robolectric's clock; Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, and the idle then runs what
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    private Notification notification() {
        // Looks up notification id 0, the one the activity posts; the lookup gives null once that
        // id is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static int image(MainActivity activity) {
        // The image is identified by the resource id its drawable was created from.
        return shadowOf(activity.img.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsBatteryState() {
        battery(45, 50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        MainActivity activity = start();
        // A level of 45 on a scale of 50 is shown as 90%.
        assertEquals("Current Battery Percent: 90%", activity.lblCompletion.getText().toString());
        assertEquals("Charging State: Yes", activity.lblChargingState.getText().toString());
        assertEquals(View.VISIBLE, activity.btnOptimize.getVisibility());
        // 90 is at or above 80, the point where battery6 starts in
        // batteryImageFollowsLevelThresholds.
        assertEquals(R.drawable.battery6, image(activity));
        assertEquals("Remaining Time!", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Current Battery Percent: 90%", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Same level but unplugged: the receiver that is already registered updates the labels and
        // hides Optimize.
        battery(45, 50, BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Charging State: No", activity.lblChargingState.getText().toString());
        assertEquals("Not Charging", activity.lblRemainTime.getText().toString());
        assertEquals(View.INVISIBLE, activity.btnOptimize.getVisibility());
    }

    @Test
    public void estimatesRemainingTimeWhileCharging() throws Exception {
        battery(60, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        MainActivity activity = start();
        // At 60%, 40 percent is left; at the fixed 72 s a percent that is 2880 s, or 48m, and the
        // unoptimized 20m brings it to 1h 8m 0s.
        assertEquals("1h 8m 0s", activity.lblRemainTime.getText().toString());

        // Several broadcasts a percent: the window runs from the first at 61 to the first at 62,
        // and local midnight falls within it.
        battery(60, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        TimeZone zone = TimeZone.getDefault();
        // The raw offset is minus the milliseconds since UTC midnight, less 500, so the local
        // clock reads half a second before midnight; a day's milliseconds fit in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) -(System.currentTimeMillis() % 86400000) - 500, "midnight"));
        int before = CmmModule.TimeToSecond();
        battery(61, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        // Sleeping a full second makes local midnight pass between the two broadcasts at 61.
        Thread.sleep(1000);
        battery(61, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        battery(62, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        // The measured average is 1 to the seconds these broadcasts took, a percent, for the 38 percent left.
        List<String> possible = new ArrayList<>();
        // Wall time is not controlled, so every whole number of seconds a percent, from 1 up to
        // TimeToSecond() minus before, is accepted, each times the 38 percent left at 62.
        for (int perPercent = 1; perPercent <= CmmModule.TimeToSecond() - before; perPercent++) {
            possible.add(CmmModule.timeConversion(38 * perPercent));
        }
        // The default zone is put back before the notification is read; the accepted texts were
        // already built while the midnight zone was set.
        TimeZone.setDefault(zone);
        String shown = notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(shown + " not in " + possible, possible.contains(shown));
    }

    @Test
    public void beepsFiveTimesWhenFull() {
        // Registers the beep resource's URI with a 200 ms duration and no preparation delay, so
        // Robolectric's shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.drawable.beep), new ShadowMediaPlayer.MediaInfo(200, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer the app creates, so the list size counts beeps.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        battery(100, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        MainActivity activity = start();
        assertEquals("Full charged", activity.lblRemainTime.getText().toString());
        // No player exists yet, so the beeps are scheduled on the looper and not played during
        // startup.
        assertEquals(0, players.size());

        // After one more second of looper time, five players exist and every one has been started.
        idle(Duration.ofSeconds(1));
        assertEquals(5, players.size());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        }

        // Further broadcasts at full charge play no more beeps, until the phone is plugged in again.
        battery(100, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        idle(Duration.ofSeconds(1));
        assertEquals(5, players.size());
        // Unplugged, then plugged again at 100%: the next second must add exactly five players.
        battery(100, 100, BATTERY_STATUS_DISCHARGING, 0);
        battery(100, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        idle(Duration.ofSeconds(1));
        assertEquals(10, players.size());
    }

    @Test
    public void optimizeKillsOtherProcessesAndAnimates() {
        // The process list holds the app's own package as pid 101 and two others; only 102 and 103
        // may be killed.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(Config.pack, 101, null),
                new ActivityManager.RunningAppProcessInfo("com.example.other", 102, null),
                new ActivityManager.RunningAppProcessInfo("com.example.third", 103, null)));
        battery(60, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        // The controller is kept so the activity can be destroyed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The kills happen during the click itself, while the animation runs later on the looper.
        activity.btnOptimize.performClick();
        assertFalse(ShadowProcess.wasKilled(101));
        assertTrue(ShadowProcess.wasKilled(102));
        assertTrue(ShadowProcess.wasKilled(103));

        // The first frame appears on the first idle, and the frames then swap every 200 ms.
        idle(Duration.ZERO);
        assertEquals(R.drawable.battery_booster2, image(activity));
        idle(Duration.ofMillis(200));
        assertEquals(R.drawable.battery_booster1, image(activity));
        idle(Duration.ofMillis(200));
        assertEquals(R.drawable.battery_booster2, image(activity));

        // Ten seconds later the Optimize run has ended: IsOp is 1, the image is back to battery5
        // for 60%, and the 20 minutes are gone, so 40 times 72 s shows as 0h 48m 0s.
        idle(Duration.ofSeconds(10));
        assertEquals(1, CmmModule.IsOp);
        assertEquals(R.drawable.battery5, image(activity));
        assertEquals("0h 48m 0s", activity.lblRemainTime.getText().toString());
        // One battery receiver stays after Optimize, and none once the activity is destroyed.
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Exactly one matching receiver shows that Optimize added no second registration.
        assertEquals(1, shadowOf(app).getReceiversForIntent(changed).size());
        controller.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(changed).size());
    }

    @Test
    public void notificationOpensMainActivityAndCancels() throws Exception {
        battery(45, 50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        MainActivity activity = start();
        // Sending the content intent starts NotificationReceiver, not MainActivity directly.
        notification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationReceiver.class.getName(), opened.getComponent().getClassName());

        // Building NotificationReceiver with that intent runs its onCreate, which starts
        // MainActivity and then finishes.
        NotificationReceiver receiver = Robolectric.buildActivity(NotificationReceiver.class, opened).setup().get();
        Intent back = shadowOf(receiver).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Masking out that one flag keeps any other flags on the intent from mattering.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertTrue(receiver.isFinishing());

        // Cancels id 0, so the next lookup finds nothing.
        activity.cancelNotification(0);
        assertNull(notification());
    }

    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        // The default handler is replaced here, so the finally block restores the original for
        // later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // This is installed before start(), so UnCaughtException keeps this recorder as the
        // handler it passes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
        try {
            battery(45, 50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
            start();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnCaughtException);
            RuntimeException crash = new RuntimeException("crash");
            // A new thread has no handler of its own, so its throw goes to the default handler.
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // join returns only after the thread has died, which is after its uncaught handler has
            // run.
            thread.join();
            assertSame(crash, handedOn.get());
            // The throwable is logged under the tag UnCaughtException with the exception itself
            // attached.
            assertSame(crash, ShadowLog.getLogsForTag("UnCaughtException").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void savedLevelComesBackFromChargeNotice() {
        // The third argument of getLevel is the value returned when nothing is stored.
        SaveSetting.saveLevel(app, SaveSetting.PERCENT, 80);
        assertEquals(80, SaveSetting.getLevel(app, SaveSetting.PERCENT, 100));
        assertEquals(80, app.getSharedPreferences("ChargeNotice", 0).getInt("percent", -1));
        // Nothing is stored under range in this test, so the default 7 comes back.
        assertEquals(7, SaveSetting.getLevel(app, SaveSetting.range, 7));
    }

    @Test
    public void pluggedInByStatusOrPlugType() {
        // A charging status is enough on its own, even when the plug type is wireless.
        battery(50, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_WIRELESS);
        assertEquals("Yes", MainActivity.isPhonePluggedIn(app));
        battery(50, 100, BATTERY_STATUS_DISCHARGING, BATTERY_PLUGGED_USB);
        assertEquals("Yes", MainActivity.isPhonePluggedIn(app));
        battery(50, 100, BATTERY_STATUS_DISCHARGING, BATTERY_PLUGGED_AC);
        assertEquals("Yes", MainActivity.isPhonePluggedIn(app));
        // Wireless without a charging status counts as not plugged in, while USB and AC each count
        // on their own here.
        battery(50, 100, BATTERY_STATUS_DISCHARGING, BATTERY_PLUGGED_WIRELESS);
        assertEquals("No", MainActivity.isPhonePluggedIn(app));
    }

    @Test
    public void batteryImageFollowsLevelThresholds() {
        battery(50, 100, BATTERY_STATUS_DISCHARGING, 0);
        MainActivity activity = start();
        // Each pair is a level and its expected drawable at a boundary: 0 to 9 give battery1, 10
        // gives battery2, 79 gives battery5, 80 and above give battery6, and -1 also gives
        // battery6.
        int[][] levelToImage = {{-1, R.drawable.battery6}, {0, R.drawable.battery1}, {9, R.drawable.battery1},
                {10, R.drawable.battery2}, {79, R.drawable.battery5}, {80, R.drawable.battery6}, {100, R.drawable.battery6}};
        for (int[] pair : levelToImage) {
            // With a scale of 100, the level equals the percent.
            battery(pair[0], 100, BATTERY_STATUS_DISCHARGING, 0);
            assertEquals("level " + pair[0], pair[1], image(activity));
        }
    }
}
