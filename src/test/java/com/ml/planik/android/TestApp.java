/*
 * Clears, through reflection, the static singletons and caches that outlive one Robolectric
 * application, so each test starts with a new store, preferences, editor cache, broadcast manager
 * and FileProvider path cache.
 */
package com.ml.planik.android;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ml.planik.android.activity.plan.PlanSource;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: each Robolectric test has a fresh application, so the plan store and the preferences
 * must forget the database and preferences of the previous one, the editor the plan it saved last,
 * the FileProvider its folders and the broadcast manager the receivers of the previous test's screens.
 */
public final class TestApp {
	public static void reset() {
		try {
			// Setting each static instance field to null drops the object tied to the previous
			// application.
			for (Class<?> type : new Class<?>[] {PlanStore.class, PreferencesStore.class}) {
				Field instance = type.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
			Field lastSave = PlanSource.ProjectIdSource.class.getDeclaredField("cachedXml");
			lastSave.setAccessible(true);
			lastSave.set(null, null);
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
			// The FileProvider path cache is a map held by the class, so it is emptied in place
			// rather than replaced.
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
