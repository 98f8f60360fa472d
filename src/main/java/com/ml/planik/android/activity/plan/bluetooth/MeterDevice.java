package com.ml.planik.android.activity.plan.bluetooth;

/**
 * A connected laser meter.
 */
public interface MeterDevice {
	boolean isBusy();

	void close();
}
