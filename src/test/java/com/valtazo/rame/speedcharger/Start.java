/*
 * main packs the battery arguments into the system property battery, runs the start test through
 * JUnitCore, prints each failure's trace and exits with 0 only when the test passes. The property
 * is the only link between them, since JUnit creates the test instance itself.
 */
package com.valtazo.rame.speedcharger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app in Robolectric, its host here, as Android would. It puts the sticky
 * ACTION_BATTERY_CHANGED broadcast in place from the arguments "level scale status plugged",
 * creates and resumes the manifest's launcher activity and prints the texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Set before JUnitCore runs anything, so the Robolectric runner already sees it when it
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The defaults are level 45 of scale 50, status 2 (BATTERY_STATUS_CHARGING) and plugged 2
        // (BATTERY_PLUGGED_USB); given arguments replace them in order, and any beyond four are
        // ignored.
        String[] battery = {"45", "50", "2", "2"};
        System.arraycopy(args, 0, battery, 0, Math.min(args.length, battery.length));
        System.setProperty("battery", String.join(" ", battery));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 1 on any failure, including a non-numeric argument that makes parseInt
        // throw inside the test.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] battery = System.getProperty("battery").split(" ");
        Application app = RuntimeEnvironment.getApplication();
        Intent state = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", Integer.parseInt(battery[0])).putExtra("scale", Integer.parseInt(battery[1]))
                .putExtra("status", Integer.parseInt(battery[2])).putExtra("plugged", Integer.parseInt(battery[3]));
        // This is sent before the activity exists; because it is sticky, it is delivered when the
        // activity registers for it.
        app.sendStickyBroadcast(state);
        // Lets Robolectric's shadow player load the beep resource, in case the given level leads
        // to beeps.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.drawable.beep), new ShadowMediaPlayer.MediaInfo(200, 0));

        // The activity class comes from the manifest's launcher entry and is not fixed in code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // One second of looper time lets delayed work, such as the beeps at full charge, run
        // before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Prints the percent, the charging state and the remaining time, one line each.
        for (int id : new int[] {R.id.lblCompletion, R.id.lblChargingState, R.id.lblRemainTime}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        View optimize = activity.findViewById(R.id.btnOptimize);
        System.out.println("Optimize: " + (optimize.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
