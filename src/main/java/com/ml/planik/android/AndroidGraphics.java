/*
 * Implements the app's Canvas2 drawing interface on an Android Canvas with one shared Paint that
 * every draw call restyles. setZoom must come before scale, stroke or text calls, since zoom and
 * unitScale start at zero; scale, save and restore keep zoom in step with the canvas transform
 * through a stack. Stroke widths, dashes and text outlines are divided by unitScale (zoom times
 * density) so the canvas scaling doesn't thicken them. Nested classes wrap bitmaps (from
 * resources, files or new allocations), multi-line labels, float paths, pens and tiled textures,
 * and textures are shared by all instances through a static LRU cache.
 */
package com.ml.planik.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.collection.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

import app.drawing.EdgeSegment;
import app.render.Canvas2;
import app.render.DashArrays;
import app.render.EncodedSink;
import pl.logic.houseplancreator.R;

/**
 * Abstracted graphics capabilities implemented on Android.
 */
public final class AndroidGraphics implements Canvas2 {

	/**
	 * Read by drawScaledBitmap, which turns bitmap filtering on for every scaled draw on Android Q
	 * and later.
	 */
	private static final boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	/**
	 * Shared by all instances; the cache is keyed by asset name, or by color and asset name for
	 * tinted textures.
	 */
	private static LruCache<String, PatternTexture> textureCache = new LruCache<>(cacheSize());

	/**
	 * LruCache's default sizeOf counts each entry as 1, so this bounds the number of cached
	 * textures, e.g. a 256 MB heap gives 268435456 / 1024 / 6 = 43690 entries.
	 */
	private static int cacheSize() {
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L / 6L);
		return cacheSize;
	}

	/**
	 * Splits text into lines and measures them once at construction; drawLabel later sets the size
	 * again on the two static paints, which all blocks share.
	 */
	private static final class TextBlock implements TextLayout {
		final static Paint outlinePaint = new Paint() {{
				setStyle(Style.STROKE);
				setTypeface(Typeface.DEFAULT_BOLD);
				setColor(Color.BLACK);
			}};
		final static Paint fillPaint = new Paint() {{
				setStyle(Style.FILL);
				setTypeface(Typeface.DEFAULT_BOLD);
				setColor(Color.WHITE);
			}};
		private final String[] lines;
		private final int textSize;
		private final float width;
		private float ascent;
		private final float[] lineWidths;
		private float descent;

		public TextBlock(final String text, final AndroidGraphics graphics, int textSize) {
			this.textSize = textSize;
			if (text != null) {
				// Surrounding whitespace is trimmed and lines split on LF or CRLF, so an all-blank
				// text still yields one empty line.
				lines = text.trim().split("\\r?\\n");
				lineWidths = new float[lines.length];
				final Paint p = fillPaint;

				// A size of zero or less falls back to the graphics' default font size, here and
				// in drawLabel.
				p.setTextSize(textSize > 0 ? textSize : graphics.fontSize);
				// Font metrics report ascent as a negative offset, hence the abs.
				ascent = Math.abs(p.getFontMetrics().ascent);
				descent = Math.abs(p.getFontMetrics().descent);

				double maxWidth = 0;
				for (int i = 0; i < lines.length; i++) {
					lineWidths[i] = p.measureText(lines[i]);
					if (lineWidths[i] > maxWidth) {
						maxWidth = lineWidths[i];
					}
				}
				width = (float) maxWidth;
			} else {
				width = 0f;
				lines = null;
				lineWidths = null;
			}
		}

		void drawLabel(final AndroidGraphics graphics, boolean centerX, int color) {
			if (lines == null) {
				return;
			}
			for (int i = 0; i < lines.length; i++) {
				// Centered lines sit around the origin; otherwise each line is centered inside a
				// block whose left edge is the origin, e.g. block width 100 and line width 60 give
				// -30 or 20.
				float offX = (centerX ? -lineWidths[i] : width - lineWidths[i]) / 2;
				float offY = (-(lines.length - 1 - i)) * (ascent + descent) - descent / 2;
				graphics.translate(offX, offY);
				// Codes -1, -2 and -3 draw an outline stroke first and the fill on top: white on
				// black, black on white, and yellow on black.
				if (color == -1) {
					final Paint p = outlinePaint;
					p.setTextSize((textSize > 0 ? textSize : graphics.fontSize));
					// Dividing by unitScale keeps the outline two units wide after the canvas
					// zoom.
					p.setStrokeWidth(2 / graphics.unitScale);
					final Paint op = fillPaint;
					op.setTextSize((textSize > 0 ? textSize : graphics.fontSize));

					op.setColor(Color.WHITE);
					p.setColor(Color.BLACK);

					graphics.canvas.drawText(lines[i], 0, 0, p);
					graphics.canvas.drawText(lines[i], 0, 0, op);
				} else if (color == -2) {
					final Paint p = outlinePaint;
					p.setTextSize((textSize > 0 ? textSize : graphics.fontSize));
					p.setStrokeWidth(2 / graphics.unitScale);
					final Paint op = fillPaint;
					op.setTextSize((textSize > 0 ? textSize : graphics.fontSize));

					p.setColor(Color.WHITE);
					op.setColor(Color.BLACK);

					graphics.canvas.drawText(lines[i], 0, 0, p);
					graphics.canvas.drawText(lines[i], 0, 0, op);
				} else if (color == -3) {
					final Paint p = outlinePaint;
					p.setTextSize((textSize > 0 ? textSize : graphics.fontSize));
					p.setStrokeWidth(2 / graphics.unitScale);
					final Paint op = fillPaint;
					op.setTextSize((textSize > 0 ? textSize : graphics.fontSize));

					p.setColor(Color.BLACK);
					op.setColor(Color.YELLOW);

					graphics.canvas.drawText(lines[i], 0, 0, p);
					graphics.canvas.drawText(lines[i], 0, 0, op);
				} else {
					final Paint op = fillPaint;
					op.setTextSize((textSize > 0 ? textSize : graphics.fontSize));

					// Any other value is taken as RGB and forced fully opaque.
					op.setColor(0xff000000 | color);
					graphics.canvas.drawText(lines[i], 0, 0, op);
				}
				// Undoes this line's offset so the caller's transform is unchanged after the loop.
				graphics.translate(-offX, -offY);
			}
		}

		@Override
		public float getWidth() {
			return width;
		}

		@Override
		public float getHeight() {
			// Counts n ascents and n-1 descents, e.g. 3 lines with ascent 12 and descent 4 give
			// 44.
			return lines == null ? 0 : ascent * lines.length + descent * (lines.length - 1);
		}
	}

	/**
	 * Android implementation of a bitmap.
	 */
	public static class BitmapImage implements Bitmap2 {

		/**
		 * Null when decoding or allocation failed; drawing methods and bitmapOf read it directly.
		 */
		final Bitmap bitmap;
		private final Canvas2 graphics;
		private final int width;
		private final int height;
		private final String filePath;
		/**
		 * Holds the latest halved copy made after hardware draw failures, reused by later draws.
		 */
		private Bitmap halfBitmap;

		/**
		 * Constructor.
		 * @param id drawable resource to decode.
		 * @param height of resulting bitmap.
		 * @param context used for accessing resources
		 */
		public BitmapImage(final int id, int height, final Context context) {
			// The first decode reads only the bounds so the sample size can be chosen without
			// loading pixels.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), id, options);
			// Subsamples by the rounded height ratio, e.g. 1000 px to 300 px gives round(3.33) =
			// 3; images no taller than the target decode at full size.
			options.inSampleSize = options.outHeight > height ? Math.round((float) options.outHeight / height) : 1;
			options.inJustDecodeBounds = false;
			options.inMutable = true;

			// Keeps the aspect ratio in integer arithmetic and is computed before the second
			// decode overwrites the out fields, e.g. 800x1000 at height 300 gives width 240.
			final int width = options.outWidth * height / options.outHeight;
			Bitmap nonScaled = BitmapFactory.decodeResource(context.getResources(), id, options);
			if (nonScaled != null) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(nonScaled, width, height, true);
				// createScaledBitmap can return its input when the size already matches, so only a
				// separate source is recycled.
				if (scaledBitmap != nonScaled) {
					nonScaled.recycle();
				}
				this.bitmap = scaledBitmap;
				// With no density set, the canvas draws the bitmap without density scaling.
				this.bitmap.setDensity(Bitmap.DENSITY_NONE);
				// Gives callers a Canvas2 that draws into this bitmap.
				this.graphics = new AndroidGraphics(new Paint(), new Canvas(scaledBitmap), context, null);
				this.width = width;
				this.height = height;
			} else {
				this.bitmap = null;
				this.graphics = null;
				this.width = 0;
				this.height = 0;
			}
			this.filePath = null;
		}

		/**
		 * Constructor.
		 *
		 * @param width Bitmap width
		 * @param height Bitmap height
		 */
		public BitmapImage(final int width, final int height, final Context context, boolean hardwareAccelerated) {
			// An allocation error is caught, leaving bitmap and graphics null while width and
			// height still report the requested size.
			Bitmap bitmap = null;
			try {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setDensity(Bitmap.DENSITY_NONE);
			} catch (Throwable t) {
				// allocation failed, the image stays without a bitmap
			}
			this.filePath = null;
			this.bitmap = bitmap;
			this.graphics =
					this.bitmap == null ? null : new AndroidGraphics(new Paint(), new Canvas(this.bitmap), context, null);
			this.width = width;
			this.height = height;
		}
		
		/**
		 * File-backed images have no graphics and are the only ones writeBase64 encodes.
		 */
		private BitmapImage(final Context context, final String filePath) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inScaled = false;

			this.filePath = ImageFiles.getImageDir(context, filePath).getAbsolutePath();

			// try to load a bitmap from a file, doubling the sample size whenever decoding fails
			Bitmap result = null;
			// Tries sample sizes 1, 2, 4 up to 1024; only a thrown error moves on, so a null
			// result from decodeFile ends the loop at once.
			for (int i = 1; i <= 1024; i *= 2) {
				options.inSampleSize = i;
				try {
					result = BitmapFactory.decodeFile(this.filePath, options);
				} catch (Throwable oom) {
					continue;
				}
				break;
			}
			if (result != null) {
				result.setDensity(Bitmap.DENSITY_NONE);
				this.bitmap = result;
			} else {
				this.bitmap = null;
			}
			this.graphics = null;
			// Dimensions come from the decoded, possibly subsampled bitmap.
			this.width = bitmap == null ? 0 : bitmap.getWidth();
			this.height = bitmap == null ? 0 : bitmap.getHeight();
		}

		/**
		 * Without halve it returns the current halved copy, or the original if none exists; with
		 * halve it halves the latest one and recycles the previous copy, e.g. 4000x3000, then
		 * 2000x1500, then 1000x750, never recycling the original.
		 */
		private Bitmap scaledBitmap(boolean halve) {
			Bitmap original = halfBitmap != null ? halfBitmap : bitmap;
			if (halve) {
				Bitmap half = Bitmap.createScaledBitmap(original, original.getWidth() / 2,
						original.getHeight() / 2, true);
				if (halfBitmap != null)
					halfBitmap.recycle();
				halfBitmap = half;
				return half;
			}
			return original;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public Canvas2 getGraphics() {
			return graphics;
		}

		@Override
		public void setPixels(int[] pixels) {
			if (bitmap != null) {
				// pixels must hold at least width*height entries, read row by row with a stride of
				// the bitmap width.
				bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
		}

		@Override
		public int[] getPixels() {
			// Without a bitmap this is a zero-filled array of the reported size.
			int[] result = new int[getWidth() * getHeight()];
			if (bitmap != null) {
			bitmap.getPixels(result, 0, getWidth(), 0, 0, getWidth(), getHeight());
			}
			return result;
		}

		@Override
		public void writeBase64(EncodedSink sink) {
			// Writes a data URI of the original file bytes: "data:", the MIME type read from the
			// file's bounds, ";base64," and the encoded content.
			if (filePath != null) {
				File file = new File(filePath);
				sink.writeText("data:");
				sink.writeText(ImageFiles.readImageBounds(file).outMimeType);
				sink.writeText(";base64,");
				FileInputStream in = null;
				// NO_CLOSE keeps the sink's stream open for the rest of the drawing.
				Base64OutputStream b64out = new Base64OutputStream(sink.openStream(),  Base64.NO_WRAP | Base64.NO_CLOSE);
				try {
					in = new FileInputStream(file);
					byte[] buf = new byte[1024];
					int count;
					// read returns -1 at end of file, which ends the loop.
					while ((count = in.read(buf)) > 0) {
						b64out.write(buf, 0, count);
					}
					// Closing emits the final group and padding and flushes the encoded bytes to
					// the sink's stream, which stays open.
					b64out.close();
				} catch (IOException ex) {
					// Read errors are printed and swallowed, so the sink may hold a partial URI.
					ex.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Narrows the double coordinates to the float Path API; fillPath and strokePath cast to this
	 * type, so only paths from createPath can be drawn.
	 */
	private static final class PathShape extends Path implements PathBuilder {

		@Override
		public void cubicTo(double x1, double y1, double x2, double y2, double x3, double y3) {
			super.cubicTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
		}

		@Override
		public void lineTo(double x, double y) {
			super.lineTo((float) x, (float) y);
		}

		@Override
		public void moveTo(double x, double y) {
			super.moveTo((float) x, (float) y);
		}

		@Override
		public void quadTo(double x1, double y1, double x2, double y2) {
			super.quadTo((float) x1, (float) y1, (float) x2, (float) y2);
		}

	}

	/**
	 * bitmap stays null when the asset can't be opened, and such textures are still cached.
	 */
	private static final class PatternTexture implements Texture {

		Bitmap bitmap;

		/**
		 * Draws the asset through a color-matrix filter whose channel scales come from color, then
		 * frees the decoded source.
		 */
		public PatternTexture(String path, int color, Context context) {
			try {
				final Bitmap oryginal = BitmapFactory.decodeStream(context.getAssets().open(path));
				final ColorMatrix colorMatrix = new ColorMatrix();
				colorMatrix.setSaturation(0);
				// Bits 16-23, 8-15 and 0-7 are mapped to 0..1, e.g. 0x808080 gives 128/255, about
				// 0.502, for each.
				float r = ((color >> 16) & 0xff) / 255f;
				float g = ((color >> 8) & 0xff) / 255f;
				float b = ((color) & 0xff) / 255f;
				colorMatrix.setScale(r, g, b, 1f);
				bitmap = Bitmap.createBitmap(oryginal.getWidth(), oryginal.getHeight(), Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				final Paint paint = new Paint();
				final ColorFilter cf = new ColorMatrixColorFilter(colorMatrix);
				paint.setColorFilter(cf);
				canvas.drawBitmap(oryginal, 0, 0, paint);
				oryginal.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Untinted variant used by loadPattern.
		 */
		public PatternTexture(String path, Context context) {
			try {
				bitmap = BitmapFactory.decodeStream(context.getAssets().open(path));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Casts to BitmapImage, so only bitmaps created by this class can be passed.
	 */
	public static Bitmap bitmapOf(Bitmap2 image) {
		return image == null ? null : ((BitmapImage) image).bitmap;
	}

	/**
	 * Maps angles in (-360, 0) up by one turn, e.g. -90 becomes 270.
	 */
	private static double normalizeAngle(double a) {
		return a < 0 ? 360 + a : a;
	}

	/**
	 * Draw to this canvas.
	 */
	private Canvas canvas;

	/**
	 * Size of the font to use when drawing text.
	 */
	private final int fontSize;
	/**
	 * Style, stroke, color, shader and filter settings persist between calls, so each draw method
	 * sets the style it needs.
	 */
	private final Paint paint;
	/**
	 * Pixel size of the dip100 dimension resource, or 1 without a context.
	 */
	private final int dip100;
	private final float density;
	/**
	 * Tracks the total canvas scale applied through setZoom and scale.
	 */
	private float zoom;
	/**
	 * zoom times density, the divisor for stroke widths and dashes.
	 */
	private float unitScale;
	/**
	 * Grows to the largest grid drawn and is reused, avoiding an allocation per grid.
	 */
	private float[] lineBuffer;
	/**
	 * Reused by arc, ellipse and bitmap drawing to avoid allocations.
	 */
	private final RectF bounds = new RectF();
	private final Context context;
	/**
	 * Only ever assigned alpha-only values, so it records the last applied alpha in its top byte.
	 */
	private int currentColor = Color.BLACK;
	/**
	 * Forces the next setAlpha to reapply even if its value matches currentColor.
	 */
	private boolean alphaDirty = true;

	/**
	 * Constructor.
	 *
	 * @param paint
	 *            {@link Paint} to use.
	 * @param canvas
	 *            {@link Canvas} to use.
	 */
	public AndroidGraphics(final Paint paint, final Canvas canvas, final Context context, final String fontSizeName) {
		this(paint, canvas, context, fontSizeName, 1);
	}
	
	/**
	 * Constructor.
	 *
	 * @param paint
	 *            {@link Paint} to use.
	 * @param canvas
	 *            {@link Canvas} to use.
	 * @param context
	 *            used for font size and dimension resources, may be null.
	 */
	public AndroidGraphics(final Paint paint, final Canvas canvas, final Context context, final String fontSizeName,
			float density) {
		this.paint = paint;
		this.canvas = canvas;
		this.context = context;
		// Without a context the size is 16; otherwise it depends on fontSizeName.
		this.fontSize = resolveFontSize(context == null ? null : context.getResources(), fontSizeName);
		this.dip100 = context != null ? context.getResources().getDimensionPixelSize(R.dimen.dip100) : 1;
		this.density = density;
	}
	
	/**
	 * Constructor.
	 *
	 * @param fontSize
	 *            size of the font to use when drawing text.
	 */
	public AndroidGraphics(final int fontSize) {
		// Leaves canvas null, so setCanvas must be called before drawing.
		this.paint = new Paint();
		this.context = null;
		this.fontSize = fontSize;
		this.dip100 = 1;
		this.density = 1;
	}

	/**
	 * "l" and "m" select the large and medium dimensions; any other name, including null, selects
	 * the small one.
	 */
	private static int resolveFontSize(Resources resources, String fontSizeName) {
		if (resources == null) {
			return 16;
		}
		if ("l".equals(fontSizeName)) {
			return resources.getDimensionPixelSize(R.dimen.font_l);
		}
		if ("m".equals(fontSizeName)) {
			return resources.getDimensionPixelSize(R.dimen.font_m);
		}
		return resources.getDimensionPixelSize(R.dimen.font_s);
	}
	
	private float[] tempFloats = new float[3];
	@Override
	public void setColor(int c) {
		// A color with zero alpha takes the tracked alpha, e.g. after setAlpha(0.5) the color
		// 0x00FF0000 becomes 0x7FFF0000; an explicit alpha different from the tracked one marks it
		// dirty.
		int newAlpha = c & 0xFF000000;
		if (newAlpha == 0) {
			newAlpha = currentColor;
		} else {
			alphaDirty = newAlpha != currentColor;
		}
		paint.setColor(newAlpha | c);
	}

	@Override
	public void setAntiAlias(boolean enable) {
		paint.setAntiAlias(enable);
		// The text paints are static, so this affects labels of every instance.
		TextBlock.outlinePaint.setAntiAlias(enable);
		TextBlock.fillPaint.setAntiAlias(enable);
	}

	@Override
	public void setStroke(float width, boolean miter, float... dashes) {
		// With zoom 2 and density 1 a width of 2 becomes 1 canvas unit.
		paint.setStrokeWidth(width / unitScale);
		paint.setStrokeJoin(miter ? Paint.Join.MITER : Paint.Join.BEVEL);
		paint.setStrokeCap(Paint.Cap.BUTT);
		// Dash lengths are scaled by unitScale through DashArrays; a null result turns dashing
		// off.
		float[] actualDashes = DashArrays.scale(dashes, unitScale);
		paint.setPathEffect(actualDashes == null ? null : new DashPathEffect(actualDashes, 0));
	}

	@Override
	public void translate(double x, double y) {
		canvas.translate((float) x, (float) y);
	}

	@Override
	public void rotate(double angleInRadians) {
		canvas.rotate((float) Math.toDegrees(angleInRadians));
	}

	/**
	 * zoom and unitScale must follow the canvas scale, or later strokes would use the wrong
	 * divisor.
	 */
	@Override
	public void scale(double scale) {
		float factor = (float) scale;
		canvas.scale(factor, factor);
		zoom *= factor;
		unitScale *= factor;
	}

	/**
	 * Each save must be matched by a restore, which pops the zoom pushed here.
	 */
	@Override
	public void save() {
		canvas.save();
		stateStack.push(zoom);
	}

	@Override
	public void drawBitmap(Bitmap2 bitmap, double x, double y) {
		Bitmap bmp = ((BitmapImage) bitmap).bitmap;
		if (bmp != null)
			canvas.drawBitmap(bmp, (float) x, (float) y, paint);
	}

	@Override
	public void drawTextAsOutlineShapes(final TextLayout layout, final int rgbColor, boolean anchorLeft) {
		((TextBlock) layout).drawLabel(this, anchorLeft, rgbColor);
	}

	@Override
	public TextLayout createTextLayout(String text, int size) {
		return new TextBlock(text, this, size);
	}

	@Override
	public PathBuilder createPath() {
		return new PathShape();
	}

	/**
	 * Popping an empty stack throws, so unbalanced restores fail; unitScale is rebuilt from the
	 * popped zoom.
	 */
	@Override
	public void restore() {
		canvas.restore();
		zoom = stateStack.pop();
		unitScale = zoom * this.density;
	}

	private LinkedList<Float> stateStack = new LinkedList<Float>();

	/**
	 * Angles are degrees; Android measures clockwise with y down, so starting at -endAngle and
	 * sweeping clockwise by end minus start covers the arc, e.g. start 350 and end 10 give a
	 * 20-degree sweep.
	 */
	@Override
	public void drawArc(EdgeSegment segment, double radius) {
		paint.setStyle(Paint.Style.STROKE);
		bounds.set((float) segment.x1 - (float) radius, (float) segment.y1 - (float) radius, (float) segment.x1
				+ (float) radius, (float) segment.y1 + (float) radius);
		float sweep = (float) normalizeAngle(normalizeAngle(segment.endAngle) - normalizeAngle(segment.startAngle));
		canvas.drawArc(bounds, (float) -segment.endAngle, sweep, false, paint);
	}

	@Override
	public double getZoom() {
		return zoom;
	}

	@Override
	public void drawGrid(double clipRight, double clipBottom, double clipLeft, double clipTop, double gridStep,
			double viewWidth, double viewHeight) {
		// Counts lines at each step from top to bottom inclusive, e.g. top 0, bottom 100, step 25
		// gives 4 + 1 = 5; an inverted range gives none.
		int hLineCount = (int) ((clipBottom - clipTop) / gridStep) + (clipTop < clipBottom ? 1 : 0);
		if (hLineCount < 0) {
			hLineCount = 0;
		}
		int vLineCount = (int) ((clipRight - clipLeft) / gridStep) + (clipLeft < clipRight ? 1 : 0);
		if (vLineCount < 0) {
			vLineCount = 0;
		}
		// Each line needs four floats: x0, y0, x1, y1.
		int bufferSize = ((hLineCount + vLineCount) * 4);
		if (bufferSize == 0) {
			return;
		}
		if (lineBuffer == null || lineBuffer.length < bufferSize) {
			lineBuffer = new float[bufferSize];
		}
		int pointer = 0;
		for (int i = 0; i < hLineCount; i++) {
			// clipTop advances by one step per line, and coordinates are offset by viewWidth and
			// viewHeight.
			float y = (float) (clipTop + viewHeight);
			lineBuffer[pointer++] = (float) viewWidth;
			lineBuffer[pointer++] = y;
			lineBuffer[pointer++] = (float) (clipRight + viewWidth - 1);
			lineBuffer[pointer++] = y;
			clipTop += gridStep;
		}
		for (int i = 0; i < vLineCount; i++) {
			float x = (float) (clipLeft + viewWidth);
			lineBuffer[pointer++] = x;
			lineBuffer[pointer++] = (float) viewHeight;
			lineBuffer[pointer++] = x;
			lineBuffer[pointer++] = (float) (clipBottom + viewHeight - 1);
			clipLeft += gridStep;
		}
		// The count is in floats, not lines, so only the filled part of a larger reused buffer is
		// drawn.
		canvas.drawLines(lineBuffer, 0, bufferSize, paint);
	}

	@Override
	public void drawString(String text, double x, double y) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, (float) x, (float) y, paint);
	}

	/**
	 * Draw an ellipse
	 *
	 * @param centerX
	 *            horizontal center in pixels.
	 * @param centerY
	 *            vertical center in pixels.
	 * @param radiusX
	 *            horizontal radius in pixels.
	 * @param radiusY
	 *            vertical radius in pixels.
	 */
	@Override
	public void drawEllipse(double centerX, double centerY, double radiusX, double radiusY, boolean fill) {
		bounds.set((float) (centerX - radiusX), (float) (centerY - radiusY), (float) (centerX + radiusX),
				(float) (centerY + radiusY));
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		canvas.drawOval(bounds, paint);
	}

	/**
	 * Draw a rectangle
	 *
	 * @param leftX
	 *            left coordinate in pixels.
	 * @param topY
	 *            top coordinate in pixels.
	 * @param width
	 *            width in pixels.
	 * @param height
	 *            height in pixels.
	 */
	@Override
	public void drawRect(double leftX, double topY, double width, double height, boolean fill) {
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		canvas.drawRect((float) leftX, (float) topY, (float) (leftX + width), (float) (topY + height), paint);
	}

	@Override
	public void setFont(String family, boolean isBold, int size) {
		paint.setTextSize(size);
		paint.setFakeBoldText(isBold);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void drawLine(double x0, double y0, double x1, double y1) {
		canvas.drawLine((float) x0, (float) y0, (float) x1, (float) y1, paint);
	}

	@Override
	public void drawScaledBitmap(Bitmap2 bitmap, double x, double y, double width, double height,
			boolean forceFilter, boolean mirror) {
		final BitmapImage bitmapImage = (BitmapImage) bitmap;
		if (bitmapImage.bitmap == null) {
			return;
		}
		// On Android Q and later filtering is always on for scaled bitmaps.
		if (!forceFilter && isAndroidQ) {
			forceFilter = true;
		}
		// The previous flag is restored afterwards so the shared paint is unchanged for later
		// draws.
		boolean oldFlag = paint.isFilterBitmap();
		if (oldFlag != forceFilter) {
			paint.setFilterBitmap(forceFilter);
		}
		bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
		// Flips x around the current origin, so the image lands at -x-width to -x; the second
		// scale undoes the flip.
		if (mirror) {
			canvas.scale(-1, 1);
		}
		// Any RuntimeException from drawing retries with a halved copy, up to 10 tries; later
		// draws start from the last halved copy because scaledBitmap(false) returns it.
		if (canvas.isHardwareAccelerated()) {
			// on a hardware canvas, retry with a halved bitmap each time drawing fails
			for (int i = 0; i < 10; i++) {
				try {
					canvas.drawBitmap(bitmapImage.scaledBitmap(i != 0), null, bounds, paint);
					break;
				} catch (RuntimeException ex) {
					continue;
				}
			}
		} else {
			canvas.drawBitmap(bitmapImage.bitmap, null, bounds, paint);
		}
		if (mirror) {
			canvas.scale(-1, 1);
		}
		if (oldFlag != forceFilter) {
			paint.setFilterBitmap(oldFlag);
		}
	}

	@Override
	public Bitmap2 createAlphaBitmap(int width, int height) {
		// Allocates an ARGB_8888 bitmap with its own drawable graphics.
		return new BitmapImage(width, height, context, true);
	}

	@Override
	public Bitmap2 createBitmap(int resId, int height) {
		return new BitmapImage(resId, height, context);
	}

	@Override
	public int getDip100() {
		return dip100;
	}

	@Override
	public void fillPath(PathBuilder path) {
		paint.setStyle(Paint.Style.FILL);
		// The cast means only paths from createPath can be filled or stroked.
		canvas.drawPath((PathShape) path, paint);
	}

	@Override
	public void strokePath(PathBuilder path) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath((PathShape) path, paint);
	}

	@Override
	public Bitmap2 loadBitmap(String filePath) {
		return new BitmapImage(context, filePath);
	}

	@Override
	public Texture loadTexture(String assetName, int bgr) {
		if (assetName == null) {
			return null;
		}
		// Prefixing the color keeps tinted variants apart from each other and from untinted
		// patterns, e.g. "16711680/wood.png".
		final String key = "" + bgr + "/" + assetName;
		PatternTexture result = textureCache.get(key);
		if (result == null) {
			textureCache.put(key, (result = new PatternTexture(assetName, bgr, context)));
		}
		return result;
	}

	@Override
	public StrokePen createStrokePen() {
		return new StrokePaint();
	}

	@Override
	public Texture loadPattern(String assetName) {
		if (assetName == null) {
			return null;
		}

		// Untinted patterns are keyed by asset name alone.
		PatternTexture result = textureCache.get(assetName);
		if (result == null) {
			textureCache.put(assetName, (result = new PatternTexture(assetName, context)));
		}
		return result;
	}

	@Override
	public void drawPenLine(double x0, double y0, double x1, double y1, StrokePen pen) {
		// The pen's width is divided by the current unitScale, as setStroke does for the shared
		// paint.
		canvas.drawLine((float) x0, (float) y0, (float) x1, (float) y1,
				((StrokePaint) pen).paintForWidth(unitScale));
	}

	/**
	 * Uses its own Paint, so pen lines don't disturb the shared paint, and sets the stroke width
	 * again only when unitScale changes.
	 */
	private static final class StrokePaint implements StrokePen {

		private final Paint paint = new Paint();
		private float strokeWidth;
		private float lastWidth;

		private Paint paintForWidth(float width) {
			if (width != lastWidth) {
				paint.setStrokeWidth(strokeWidth / width);
				lastWidth = width;
			}
			return paint;
		}

		@Override
		public void setColor(int color) {
			// Forces the pen color fully opaque.
			paint.setColor((color | 0xff000000));
		}

		@Override
		public void setWidth(float width) {
			this.strokeWidth = width;
		}

	}

	@Override
	public String getPlatform() {
		return "and";
	}

	@Override
	public int getFontSize() {
		return fontSize;
	}

	@Override
	public double measureText(String text, int height) {
		// A fresh bold paint keeps measurement independent of the shared paint's state and matches
		// the label paints' typeface.
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(height);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		return p.measureText(text);
	}

	@Override
	public void setScaledStroke(float width, boolean miter, boolean scaled, float... dashes) {
		// With scaled false, width and dashes are used as given in canvas units; an empty dash
		// array turns dashing off.
		paint.setStrokeWidth(scaled ? width / unitScale : width);
		paint.setStrokeJoin(miter ? Paint.Join.MITER : Paint.Join.BEVEL);
		paint.setStrokeCap(Paint.Cap.BUTT);
		float[] actualDashes = scaled ? DashArrays.scale(dashes, unitScale) : dashes;
		paint.setPathEffect(actualDashes == null || actualDashes.length == 0 ? null
				: new DashPathEffect(actualDashes, 0));
	}

	@Override
	public void setAlpha(float alpha) {
		// alpha 0.5 gives 127, tracked as 0x7F000000; the paint is updated only when that differs
		// from the tracked alpha or a color change marked it dirty.
		int alphaValue = (int) (alpha * 255f);
		int newAlpha = (alphaValue << 24) & 0xFF000000;
		if (alphaDirty || newAlpha != currentColor) {
			paint.setAlpha(alphaValue);
			currentColor = newAlpha;
			alphaDirty = false;
		}
	}

	@Override
	public void setZoom(double newZoom) {
		// Resets text size and typeface, treats alpha as opaque and marks it dirty so the next
		// setAlpha always applies, then rebuilds unitScale.
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		currentColor = Color.BLACK;
		alphaDirty = true;
		this.zoom = (float) newZoom;
		this.unitScale = this.zoom * this.density;
	}

	@Override
	public void setPattern(Texture texture, double scale) {
		// A null texture clears the shader; otherwise a new repeating shader is built on each
		// call, scaled through its local matrix when scale isn't 1.
		if (texture == null)
			paint.setShader(null);
		else {
			PatternTexture pt = (PatternTexture) texture;
			BitmapShader shader = new BitmapShader(pt.bitmap, 
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			if (scale != 1) {
			    Matrix mShaderMatrix = new Matrix();
			    mShaderMatrix.setScale((float)scale, (float)scale);
			    shader.setLocalMatrix(mShaderMatrix);
			}
			paint.setShader(shader);
		}
	}

	@Override
	public double getPixelSize() {
		// Canvas units per pixel, e.g. density 2 gives 0.5.
		return 1 / (double) density;
	}
}
