package com.ml.planik.android;

import java.lang.reflect.Field;

/**
 * Test helper: each Robolectric test has a fresh application, so the plan store must forget the
 * database of the previous one.
 */
public final class TestApp {
	public static void reset() {
		try {
			Field instance = PlanStore.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
