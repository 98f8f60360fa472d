/*
 * Keeps bitmaps in one process-wide LRU cache keyed by string. The cache budget is a quarter of
 * the maximum heap, in kilobytes, and each bitmap is weighed at four bytes per pixel. Lookups
 * create a blank alpha bitmap or load one through a canvas on a miss. trimCache and evictImage
 * remove entries. As an XmlElement the class contributes no attributes or children, so writeTo
 * emits nothing for it.
 */
package app.floorplan.edge;

import androidx.collection.LruCache;
import app.core.TaskExecutor;
import app.render.AppServices;
import app.render.Canvas2;
import app.render.Canvas2.Bitmap2;
import java.util.Collection;
import java.util.Map;

public final class ImageCache extends XmlElement {

	public static TaskExecutor units;

	private static LruCache<String, Bitmap2> IMAGE_CACHE = new LruCache<String, Bitmap2>(defaultCacheSize()) {
		@Override
		protected int sizeOf(String key, Bitmap2 bitmap) {
			// Integer division in kilobytes, to match defaultCacheSize. A 256×256 bitmap weighs
			// 256, a 10×10 one weighs 0, and negative results are clamped to 0.
			int size = (bitmap.getWidth() * bitmap.getHeight() * 4) / 1024;
			return size < 0 ? 0 : size;
		}
	};

	/**
	 * A cached bitmap of the wrong size is discarded and replaced by a new blank alpha bitmap, so
	 * earlier pixel contents are not kept across a resize.
	 */
	public static Bitmap2 getOrCreateImage(String key, int width, int height) {
		Bitmap2 bitmap = IMAGE_CACHE.get(key);
		if (bitmap != null && (width != bitmap.getWidth() || height != bitmap.getHeight())) {
			IMAGE_CACHE.remove(key);
			bitmap = null;
		}
		if (bitmap == null) {
			IMAGE_CACHE.put(key, bitmap = AppServices.renderer.createAlphaBitmap(width, height));
		}
		return bitmap;
	}

	/**
	 * No size check is made here; whatever the canvas loads for the key is cached and reused.
	 */
	public static Bitmap2 getOrLoadImage(String key, Canvas2 canvas) {
		Bitmap2 bitmap = IMAGE_CACHE.get(key);
		if (bitmap == null) {
			IMAGE_CACHE.put(key, bitmap = canvas.loadBitmap(key));
		}
		return bitmap;
	}

	/**
	 * Kilobytes, the same unit sizeOf returns, so the budget and the entry weights are comparable.
	 */
	private static int defaultCacheSize() {
		return (int) ((Runtime.getRuntime().maxMemory() / 1024) / 4);
	}

	/**
	 * Iterates a snapshot so removing entries does not disturb the loop. Only bitmaps with a
	 * non-positive width or height are dropped.
	 */
	public static void trimCache() {
		for (String key : IMAGE_CACHE.snapshot().keySet()) {
			Bitmap2 bitmap = IMAGE_CACHE.get(key);
			if (bitmap != null && (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)) {
				IMAGE_CACHE.remove(key);
			}
		}
	}

	public static void evictImage(String key) {
		IMAGE_CACHE.remove(key);
	}

	/**
	 * Passes id 0, so no id attribute would ever be written for it.
	 */
	protected ImageCache() {
		super(0);
	}

	// The cache holds no XML content of its own.
	@Override
	public void readAttributes(Map<String, String> attributes) {
	}

	@Override
	public void readChildren(Map<String, Collection<? extends XmlElement>> children) {
	}

}
