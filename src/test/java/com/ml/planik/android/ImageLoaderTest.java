/*
 * Checks ImageLoader with a counting callback: when one view is asked for two keys, only the later
 * one's bitmap ends up on it. A key already loaded is then shown on a new view straight away.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.collection.LruCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	@Test
	public void reusedViewShowsItsLastItemAndLoadedImagesAreCached() {
		// Background work now runs on the calling thread, so only delivery to the main looper
		// waits until the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final Bitmap a = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		final Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		final int[] loads = {0};
		ImageLoader.Callback<String> callback = new ImageLoader.Callback<String>() {
			@Override
			public Bitmap load(String key) {
				loads[0]++;
				return "a".equals(key) ? a : b;
			}

			@Override
			public void onError(Exception e) {
			}
		};
		LruCache<String, Bitmap> cache = new LruCache<>(10);
		ImageLoader<String> loader = new ImageLoader<>(cache);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		loader.load(1, "a", view, callback);
		loader.load(2, "b", view, callback);
		ShadowLooper.idleMainLooper();
		assertSame(b, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// Nothing is cached under a, the key the view was asked for first.
		assertNull(cache.get("a"));

		ImageView other = new ImageView(RuntimeEnvironment.getApplication());
		loader.load(3, "b", other, callback);
		// The bitmap is on the new view before the looper runs, and the callback count stays at 2
		// across three requests.
		assertSame(b, ((BitmapDrawable) other.getDrawable()).getBitmap());
		assertEquals(2, loads[0]);
	}
}
