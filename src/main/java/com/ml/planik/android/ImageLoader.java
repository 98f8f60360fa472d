package com.ml.planik.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads thumbnails into image views in the background, keeping them in a cache by key. A view
 * reused for another item before its image arrives gets only the image of its last request.
 */
public class ImageLoader<T> {

	public interface Callback<T> {
		Bitmap load(T key);

		void onError(Exception e);
	}

	private final LruCache<T, Bitmap> cache;
	private final Map<ImageView, LoadTask> tasks = new HashMap<>();

	public ImageLoader() {
		this(new LruCache<T, Bitmap>(50));
	}

	public ImageLoader(LruCache<T, Bitmap> cache) {
		this.cache = cache;
	}

	/**
	 * Shows the image of the item with the given id and key in the view.
	 */
	public void load(long id, T key, ImageView view, Callback<T> callback) {
		LoadTask running = tasks.get(view);
		if (running != null) {
			if (running.id == id) {
				return;
			}
			running.cancel(false);
			tasks.remove(view);
		}
		Bitmap cached = cache.get(key);
		view.setImageBitmap(cached);
		if (cached == null) {
			LoadTask task = new LoadTask(id, key, view, callback);
			tasks.put(view, task);
			task.execute();
		}
	}

	public void cancelAll() {
		for (LoadTask task : tasks.values()) {
			task.cancel(false);
		}
		tasks.clear();
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final long id;
		private final T key;
		private final ImageView view;
		private final Callback<T> callback;
		private Exception error;

		LoadTask(long id, T key, ImageView view, Callback<T> callback) {
			this.id = id;
			this.key = key;
			this.view = view;
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				return callback.load(key);
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			tasks.remove(view);
			if (error != null) {
				callback.onError(error);
			} else if (bitmap != null) {
				cache.put(key, bitmap);
				view.setImageBitmap(bitmap);
			}
		}
	}
}
