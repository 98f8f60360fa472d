package com.google.android.gms.common;

/**
 * Stand-in for Play Services' GooglePlayServicesNotAvailableException.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
