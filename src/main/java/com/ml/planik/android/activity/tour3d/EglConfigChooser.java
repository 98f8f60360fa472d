/*
 * Picks the EGL framebuffer configuration for a GLSurfaceView. It asks EGL for OpenGL ES 2 configs
 * with at least 4 bits per color channel and a 16-bit depth buffer, in two calls: the first counts
 * them and the second fills the array. It scores each match and returns the highest, or null if
 * EGL fails or finds none.
 */
package com.ml.planik.android.activity.tour3d;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

	private static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attr) {
		int[] value = new int[1];
		egl.eglGetConfigAttrib(display, config, attr, value);
		return value[0];
	}

	private static class ScoredConfig implements Comparable<ScoredConfig> {
		private final EGLConfig config;
		private final float score;
		private ScoredConfig(int id, EGLConfig config, EGL10 egl, EGLDisplay display) {
			this.config = config;
			int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
			int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
			int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
			int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
			int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
			int samples = getConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES);
			int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
			// Depth dominates at 125 per bit, then distance from 24 color bits, then alpha plus
			// stencil bits, then samples; the list index breaks ties in favour of earlier configs.
			// For example, depth 24 with 8/8/8, no alpha, stencil or samples, and id 0 scores
			// 3000, while depth 16 with 5/6/5 scores 1900.
			score = depth / 8f * 1000f
					- Math.abs(24 - r - g - b) / 8f * 100f
					- (a + stencil) / 8f * 10f
					- samples / 8f
					- id / 100f;
		}
		@Override
		public int compareTo(ScoredConfig other) {
			// Ascending order, so after sorting the best config is last.
			return (score > other.score ? 1 : (score < other.score ? -1 : 0));
		}
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] num_config = new int[1];
		final int[] attrs = {
				0x3040, 4, // EGL_RENDERABLE_TYPE: EGL_OPENGL_ES2_BIT
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,

				EGL10.EGL_DEPTH_SIZE, 16,

				EGL10.EGL_NONE
		};
		// A null array with size 0 only fills num_config with the match count.
		if (!egl.eglChooseConfig(display, attrs, null, 0, num_config))
			return null;

		int numConfigs = num_config[0];
		EGLConfig[] configs = new EGLConfig[numConfigs];
		if (!egl.eglChooseConfig(display, attrs, configs, numConfigs, num_config)) {
			return null;
		}

		List<ScoredConfig> scoredConfigs = new ArrayList<ScoredConfig>(numConfigs);

		for (int i = 0; i < numConfigs; i++) {
			scoredConfigs.add(new ScoredConfig(i, configs[i], egl, display));
		}
		Collections.sort(scoredConfigs);

		// Takes the last element, the highest score.
		return scoredConfigs.isEmpty() ? null : scoredConfigs.get(scoredConfigs.size() - 1).config;
	}
}
