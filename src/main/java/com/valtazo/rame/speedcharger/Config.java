/*
 * Static strings read by MainActivity: pack is compared with running process names in
 * ClearRunning, and admob_full becomes the interstitial's ad unit ID.
 */
package com.valtazo.rame.speedcharger;

public class Config {
    public static String pack="com.valtazo.rame.speedcharger";
    public static String admob_full="YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String admob_banner="YOUR_BANNER_AD_UNIT_ID";
}
