package com.ml.planik.android;

import java.lang.reflect.Field;

/**
 * Test helper: each Robolectric test has a fresh application, so the plan store and the preferences
 * must forget those of the previous one.
 */
public final class TestApp {
	public static void reset() {
		try {
			for (Class<?> singleton : new Class<?>[] {PlanStore.class, PreferencesStore.class}) {
				Field instance = singleton.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
