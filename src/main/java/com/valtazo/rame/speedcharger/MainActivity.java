/*
 * Shows the battery percent, the charging state and an estimated time to full, all driven by an
 * ACTION_BATTERY_CHANGED receiver that getBatteryPercentage registers. Each broadcast updates the
 * labels, the battery image and a notification. While charging, it times each one-percent rise and
 * averages those times for CmmModule's estimate. The optimize button first tries to kill other
 * processes, then runs a ten-second animation that sets CmmModule.IsOp and re-registers the
 * receiver. The counters and targets are fields shared across broadcasts, and onDestroy
 * unregisters the receiver.
 */
package com.valtazo.rame.speedcharger;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rey.material.widget.Button;

import java.util.List;

public class MainActivity extends ActionBarActivity {
    TextView lblCompletion,lblChargingState,lblRemainTime;
    Button btnOptimize;
    /**
     * Receiver state: Counter counts charging broadcasts below 100 since the last unplug, current
     * is the last level seen, first and last are target levels, the times are seconds from
     * CmmModule.TimeToSecond, status is 1 while charging and full is 1 once the full-charge beeps
     * are scheduled.
     */
    int Counter=0,current,first,last,total=0,firsttime,lasttime,avg=0,status=0,windows=0,full=0;
    InterstitialAd mInterstitialAd;
    BroadcastReceiver batteryLevel;
    /**
     * app_count is reset by ClearRunning and counts the processes it passes to killProcess; dem is
     * the loop counter used by Load1.
     */
    int dem,newsession=1,app_count;
    ImageView img ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        newsession=0;

        // Installed before the rest of setup, so an exception thrown later in onCreate reaches
        // UnCaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Config.admob_full);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest1);
        // onAdLoaded calls displayInterstitial, so the interstitial appears as soon as loading
        // finishes, without waiting for any user action.
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                displayInterstitial();
                super.onAdLoaded();
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

        lblCompletion=(TextView)findViewById(R.id.lblCompletion);
        lblChargingState=(TextView)findViewById(R.id.lblChargingState);
        lblRemainTime=(TextView)findViewById(R.id.lblRemainTime);
        btnOptimize=(Button)findViewById(R.id.btnOptimize);
        img= (ImageView) findViewById(R.id.img);

        btnOptimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kills other processes before the animation starts, so the ten-second countdown
                // only runs after the process list has been walked.
                ClearRunning();
                Load();
            }
        });

        // The first registration also gets the sticky battery broadcast straight away, which fills
        // in the labels when the screen opens.
        getBatteryPercentage();
        SaveSetting.getLevel(getApplicationContext(),SaveSetting.PERCENT,100);
    }

    /**
     * Picks one of six images by percent band, for example 45 gives battery4; 80 to 100 and also
     * -1 (missing extras) fall to the else branch and show battery6.
     */
    private void ShowProcessing(int per){
        if(per>=0 && per<10){
            img.setImageResource(R.drawable.battery1);
        }else if(per>=10 && per<20){
            img.setImageResource(R.drawable.battery2);
        }else if(per>=20 && per<40){
            img.setImageResource(R.drawable.battery3);
        }else if(per>=40 && per<60){
            img.setImageResource(R.drawable.battery4);
        }else if(per>=60 && per<80){
            img.setImageResource(R.drawable.battery5);
        }else{
            img.setImageResource(R.drawable.battery6);
        }
    }

    /*Unused variant of the booster animation*/
    private void Load1(){
        dem=0;
        while(dem<5){
            dem+=1;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(dem==1 || dem==3){
                        img.setImageResource(R.drawable.battery_booster1);
                    }else if(dem==2 || dem==4){
                        img.setImageResource(R.drawable.battery_booster1);
                    }
                }
            },1000);
        }
    }
    /*Animates the booster image for ten seconds, then refreshes the battery state*/
    private void Load(){
        // About fifty ticks, 10000 / 200, each swapping between two booster images by checking the
        // view's tag; with no tag set yet, the first tick shows battery_booster2 and tags it "2".
        new CountDownTimer(10000, 200) {
            public void onTick(long millisUntilFinished) {
                if(img.getTag()=="2"){
                    img.setImageResource(R.drawable.battery_booster1);
                    img.setTag("1");
                }else {
                    img.setImageResource(R.drawable.battery_booster2);
                    img.setTag("2");
                }
            }

            public void onFinish() {
                // From here on, timeConversion stops adding the 20 minutes. The call replaces the
                // receiver from onCreate, and the new one gets the sticky broadcast at once.
                CmmModule.IsOp=1;
                getBatteryPercentage();
            }
        }.start();
    }

    /**
     * Does nothing if the ad has not loaded yet; it is called from onAdLoaded, where the check
     * passes.
     */
    public void displayInterstitial() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
    }

    private void getBatteryPercentage() {
        // Only one receiver is registered at a time, so each broadcast updates the shared counters
        // once rather than once per registration.
        if(batteryLevel!=null){
            unregisterReceiver(batteryLevel);
        }
        batteryLevel = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent batteryIntent) {
                int rawlevel = batteryIntent.getIntExtra("level", -1);
                int scale = batteryIntent.getIntExtra("scale", -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    // Integer percent of the scale, for example rawlevel 57 with scale 200 gives
                    // 28; if either extra is missing, level stays -1.
                    level = (rawlevel * 100) / scale;
                        }

                lblCompletion.setText("Current Battery Percent: "+ level+"%");
                // Posted on every broadcast with the same notification ID, so it replaces the one
                // already shown instead of adding another.
                showNotification("Current Battery Percent: "+ level+"%");
                ShowProcessing(level);

                // The charging state comes from a fresh sticky-intent query in isPhonePluggedIn,
                // not from the batteryIntent passed to this method.
                if(MainActivity.isPhonePluggedIn(getApplicationContext()).compareToIgnoreCase("yes")==0){
                    status = 1;
                    lblChargingState.setText("Charging State: Yes");
                    btnOptimize.setVisibility(View.VISIBLE);
                }else{
                    status = 0;
                    lblChargingState.setText("Charging State: No");
                    lblRemainTime.setText("Not Charging");
                    btnOptimize.setVisibility(View.INVISIBLE);
                }
                    if(status==0){
                        // Resetting Counter reseeds the targets on the next charge, and clearing
                        // full lets the beeps play again; total and windows are not reset, so the
                        // average carries over between charges.
                        Counter=0;
                        full=0;
                    }else{
                        // Counter counts broadcasts while charging below 100. The first broadcast
                        // sets the targets first and last, one and two percent above the start
                        // level. Reaching first from another level stamps firsttime, and reaching
                        // last adds the elapsed seconds and slides both targets up one percent.
                        if(level<100) {
                                Counter += 1;
                                // Example starting at 50%: the first broadcast sets first 51 and
                                // last 52, reaching 51 stamps firsttime, reaching 52 closes the
                                // window, and the targets become 52 and 53 with timing restarted
                                // at that moment.
                                if (level == first && level != current) {
                                    firsttime =CmmModule.TimeToSecond();
                                }
                                current = level;
                                if(Counter==1){
                                    first=current+1;
                                    last=current+2;
                                }
                                if(Counter<=2){
                                    // For the first two broadcasts the estimate is shown in the
                                    // label, with -1 passed as the average because no window has
                                    // been timed yet.
                                    lblRemainTime.setText(CmmModule.timeConversion(CmmModule.TimeToComplete(-1,100-level)));
                                }
                                if (level == last) {
                                    lasttime =CmmModule.TimeToSecond();
                                    total=total + (lasttime - firsttime);
                                    // total accumulates over every window and is divided by
                                    // the number of windows.
                                    windows += 1;
                                    // For example, windows of 120 s and 180 s give total 300,
                                    // windows 2 and avg 150 s per percent, which is scaled by the
                                    // remaining 100 - level percent.
                                    avg = total / windows;
                                    // Later estimates go to the notification only; lblRemainTime
                                    // keeps its earlier text.
                                    showNotification(CmmModule.timeConversion(CmmModule.TimeToComplete(avg,100-level)));
                                    // Here current equals level, which equals the old last, so the
                                    // new window measures the next single percent.
                                    first=current;
                                    last=current+1;
                                    firsttime=lasttime;
                                }
                            }
                            // The five runnables all post with the same 1000 ms delay, so the
                            // beeps start together about a second later. Each player releases
                            // itself when it completes. They play once until the phone is unplugged.
                            if(level==100){
                                // This local dem hides the field of the same name and only counts
                                // the five beeps.
                                int dem = 0;
                                lblCompletion.setText("Current Battery Percent: "+ 100+"%");
                                lblRemainTime.setText("Full charged");
                                // The full == 0 guard, together with full = 1 after the loop,
                                // means later broadcasts at 100% schedule no more beeps until
                                // status drops to 0.
                                while(dem<5 && full==0){
                                    dem+=1;
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.drawable.beep);
                                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                public void onCompletion(MediaPlayer mp) {
                                                    mp.release();
                                                }

                                            });
                                            mp.start();
                                        }
                                    },1000);
                    }
                                full=1;
                }
            }
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered without a handler, so onReceive runs on the main thread and can change the
        // views directly.
        registerReceiver(batteryLevel, batteryLevelFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the current receiver; batteryLevel must not be null here, and nulling it
        // stops a later getBatteryPercentage from unregistering it twice.
        unregisterReceiver(batteryLevel);
        batteryLevel=null;
        super.onDestroy();
    }

    public static String isPhonePluggedIn(Context context) {

        boolean charging = false;
        String stat="No";
        // Registering a null receiver for the sticky action registers nothing and returns the last
        // battery intent.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = 0;
        // Reports "Yes" if the status is charging or the plug type is USB or AC; any other plug
        // value, including the -1 default, needs the charging status to give "Yes".
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean statusCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        if(statusCharging){
            charging=true;
        }
        if(usbCharge){
            charging=true;
        }
        if(acCharge){
            charging=true;
        }
        if(charging){
            stat="Yes";
        }

        return stat;
    }

    /**
     * Returns false instead of throwing when no activity can handle the intent.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try
        {
            startActivity(aIntent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Maps indexes 1 to 3 to their package names; any other index, including 0 and negatives,
     * gives the last name.
     */
    private String more(int index){
        String str="";
        if(index==1) str="com.tnstudio.shaketounlock";
        else if(index==2) str="com.tnstudio.tuneup_one_click";
        else if(index==3) str="com.tnstudio.shaketoopenapps";
        else str="com.tnstudio.Internet_Speedup_One_Click";
        return str;
    }

    public void showNotification(String msg) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The PendingIntent starts NotificationReceiver as an activity, with request code 0 and no
        // flags.
        Intent notificationIntent = new Intent(this, NotificationReceiver.class);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
     Notification mNotification = new Notification.Builder(this)
     .setContentTitle("Remaining Time!")
     .setContentText(msg)
     .setSmallIcon(R.drawable.notificationicon)
     .setContentIntent(intent)
     .setSound(soundUri)
     .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // ID 0 is fixed, so cancelNotification(0) removes whatever this method last posted.
        notificationManager.notify(0, mNotification);
    }

    public void cancelNotification(int notificationId) {
        if (Context.NOTIFICATION_SERVICE != null) {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
            nMgr.cancel(notificationId);
        }
    }

    /**
     * Kills every running process except this app's own.
     */
    private void ClearRunning()
    {
        app_count=0;
        ActivityManager mActivityManager = (ActivityManager) MainActivity.this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        for (int i = 0;i < processes.size(); i ++)
        {
            // Each process name is logged at error level, tagged with its index in the list.
            Log.e("APP: "+i,processes.get(i).processName);
            // Only the exact name in Config.pack is skipped; every other listed process has its
            // pid passed to killProcess.
            if(!processes.get(i).processName.equals(Config.pack))
            {
                app_count++;
                android.os.Process.killProcess(processes.get(i).pid);
            }
        }
    }
}
