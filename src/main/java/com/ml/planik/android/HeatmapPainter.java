package com.ml.planik.android;

import android.os.Handler;
import android.os.Looper;

import app.chart.shape.Heatmap;
import app.chart.shape.HeatmapMarker;
import app.core.TaskExecutor;
import app.floorplan.edge.Level;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Paints heatmap images on one background thread, in the order asked. Each marker colours the
 * cells it reaches, weighted by its intensity and fading to nothing at its radius; where markers
 * overlap their colours mix by weight. Cells no marker reaches stay transparent. The heatmap is
 * told on the main thread when its image is filled.
 */
public class HeatmapPainter implements TaskExecutor {
	private static final Executor worker = Executors.newSingleThreadExecutor();

	@Override
	public void submit(final Heatmap heatmap, Level level, final Canvas2.Bitmap2 image) {
		// The plan is read here, on the caller's thread: x, y, radius, intensity and colour of each marker.
		List<HeatmapMarker> markers = heatmap.collectMatchingItems(level);
		final double[] m = new double[markers.size() * 5];
		for (int k = 0; k < markers.size(); k++) {
			HeatmapMarker marker = markers.get(k);
			Vector3 p = marker.getMarkerShape().getPoint();
			m[k * 5] = p.originX;
			m[k * 5 + 1] = p.originY;
			m[k * 5 + 2] = marker.getRadius();
			m[k * 5 + 3] = marker.getIntensity();
			m[k * 5 + 4] = marker.getColor(0) & 0xFFFFFF;
		}
		final double left = heatmap.outline.getMinX();
		final double top = heatmap.outline.getMinY();
		final double cellW = heatmap.outline.getWidth() / image.getWidth();
		final double cellH = heatmap.outline.getHeight() / image.getHeight();
		final Handler main = new Handler(Looper.getMainLooper());
		worker.execute(new Runnable() {
			@Override
			public void run() {
				int w = image.getWidth();
				int[] pixels = new int[w * image.getHeight()];
				for (int i = 0; i < pixels.length; i++) {
					double x = left + (i % w + 0.5) * cellW;
					double y = top + (i / w + 0.5) * cellH;
					double sum = 0, r = 0, g = 0, b = 0;
					for (int k = 0; k < m.length; k += 5) {
						double weight = m[k + 3] * (1 - Math.hypot(x - m[k], y - m[k + 1]) / m[k + 2]);
						if (weight > 0) {
							int c = (int) m[k + 4];
							sum += weight;
							r += weight * (c >> 16 & 0xFF);
							g += weight * (c >> 8 & 0xFF);
							b += weight * (c & 0xFF);
						}
					}
					if (sum > 0) {
						pixels[i] = (int) Math.round(Math.min(1, sum) * 255) << 24 | (int) Math.round(r / sum) << 16
								| (int) Math.round(g / sum) << 8 | (int) Math.round(b / sum);
					}
				}
				image.setPixels(pixels);
				main.post(new Runnable() {
					@Override
					public void run() {
						heatmap.setReady(true);
					}
				});
			}
		});
	}
}
