package com.google.android.gms.common;

/**
 * Stand-in for Play Services' GooglePlayServicesRepairableException.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
