package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError. The stand-in AdView never fails to load.
 */
public class LoadAdError {
}
