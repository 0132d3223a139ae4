/*
 * Time helpers for the charge estimate: epoch-second stamps, a seconds-per-percent times
 * percents-left estimate, and formatting into hours, minutes and seconds, padded by timer seconds
 * while the shared IsOp flag is 0.
 */
package com.valtazo.rame.speedcharger;

import java.util.Date;

public class CmmModule {

    public static final int SECONDS_IN_A_MINUTE = 60;
    public static final int MINUTES_IN_AN_HOUR = 60;
    public static final int COST_TIME = 72;

    public static int IsOp=0,timer=20*60;

    public static String timeConversion(int totalSeconds) {
        if(IsOp==0){
            totalSeconds+=timer;
        }
        // Example: 3725 seconds with IsOp 1 gives 5 seconds and 62 total minutes, so "1h 2m 5s".
        final int seconds = totalSeconds % SECONDS_IN_A_MINUTE;
        final int totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
        final int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
        final int hours = totalMinutes / MINUTES_IN_AN_HOUR;
        return hours + "h " + minutes + "m " + seconds + "s";
    }

    public static int TimeToComplete(int timeperper,int per){
        // per 100 returns 0 at once; a timeperper of -1 falls back to COST_TIME seconds for each
        // percent.
        if(per==100) return 0;
        if(timeperper==-1){
            return COST_TIME * (per);
        }else{
            return timeperper*per;
        }
    }
    /**
     * Counts seconds since the epoch, so a difference taken across midnight stays right.
     */
    public  static int TimeToSecond(){
        Date date=new Date();
        return (int)(date.getTime()/1000);
    }
}
