package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads' AdMobAdapter: only the key of the extras bundle an ad request
 * carries for AdMob.
 */
public class AdMobAdapter {
}
