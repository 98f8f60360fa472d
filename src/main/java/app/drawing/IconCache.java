/*
 * Renders arrow-shaped icons into square alpha bitmaps of cellSize pixels and memoises them in one
 * static map keyed by their drawing parameters. build draws a faint circle and then one arrow per
 * angle, buildAngled asks it for four quarter-turn copies, and buildRotated draws a separate fixed
 * outline once. All of them empty the shared map when it holds more than 200 entries and a new
 * icon is about to be added.
 */
package app.drawing;

import java.util.HashMap;
import java.util.Map;

import app.render.AppServices;
import app.render.Canvas2;

/**
 * Creates and caches small bitmap icons.
 */
public final class IconCache {
    private static final Map<String, ?> legacyCache = new HashMap<String, Object>();
    private static final Map<String, Canvas2.Bitmap2> cache = new HashMap<>();

    /**
     * Icon edge length in pixels; the vertex tables are written for 32 and scaled by cellSize/32,
     * and cellSize is part of every key so a new size yields new icons.
     */
    public static int cellSize = 32;

    private static void drawShape(Canvas2.Bitmap2 bitmap, Canvas2.PathBuilder path, double rotation, boolean highlight) {
        if (bitmap == null) return;

        Canvas2 graphics = bitmap.getGraphics();
        if (graphics == null) return;

        graphics.setAntiAlias(true);
        // save and restore bracket the translate and rotate so each call, one per angle in build,
        // starts from the untransformed bitmap instead of stacking rotations.
        graphics.save();
        // Integer division puts the pivot at 15,15 for a 32-pixel cell, just off the circle's
        // centre at 16.
        graphics.translate((double) (cellSize / 2 - 1), (double) (cellSize / 2 - 1));
        graphics.rotate(rotation);
        graphics.setColor(highlight ? 0x00FF00 : 0xFFFFFF);
        graphics.fillPath(path);
        graphics.setColor(0);
        graphics.strokePath(path);
        graphics.restore();
    }

    private static void drawFrame(Canvas2 graphics) {
        if (graphics == null) return;

        graphics.setAntiAlias(true);

        double cx = cellSize / 2.0;
        double cy = cx;
        double radius = cx;

        // The backdrop circle is black at 20% opacity; alpha goes back to 1 so the shapes drawn
        // next are opaque.
        graphics.setAlpha(0.2f);
        graphics.setColor(0);
        graphics.drawEllipse(cx, cy, radius, radius, true);
        graphics.setAlpha(1.0f);
    }

    private static String formatScaled(double value) {
        // Scales radians by 1000 and truncates toward zero, e.g. PI/2 becomes 1570, so angles
        // within the same thousandth map to the same text.
        return String.valueOf((int) (value * 1000));
    }

    public static Canvas2.Bitmap2 build(double rotation, boolean highlight, double... angles) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(highlight ? "1" : "0");
        for (double angle : angles) {
            keyBuilder.append("-").append(formatScaled(rotation + angle));
        }
        // cellSize is appended without a separator: highlight true, rotation 0, angles 0 and PI/2
        // give 1-0-1570 then 32, i.e. 1-0-157032.
        keyBuilder.append(cellSize);

        String key = keyBuilder.toString();
        Canvas2.Bitmap2 cached = cache.get(key);
        if (cached != null) return cached;
        // Reached only on a miss; the whole map is dropped rather than single entries.
        if (cache.size() > 200) cache.clear();

        Canvas2.Bitmap2 bitmap = AppServices.renderer.createAlphaBitmap(cellSize, cellSize);
        drawFrame(bitmap.getGraphics());

        // Arrow outline pointing along +y in 32-unit design coordinates: a narrow stem from y 3 to
        // 5, widening to a tip at (0, 14).
        float[][] vertices = new float[][]{
                {-2.0f, 3.0f},
                {2.0f, 3.0f},
                {2.0f, 5.0f},
                {4.0f, 5.0f},
                {0.0f, 14.0f},
                {-4.0f, 5.0f},
                {-2.0f, 5.0f}
        };

        Canvas2.PathBuilder path = AppServices.renderer.createPath();
        for (int i = 0; i < 7; i++) {
            float x = vertices[i][0] * cellSize / 32.0f;
            float y = vertices[i][1] * cellSize / 32.0f;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();

        for (double angle : angles) {
            drawShape(bitmap, path, rotation + angle, highlight);
        }

        cache.put(key, bitmap);
        return bitmap;
    }

    public static Canvas2.Bitmap2 buildRotated(boolean highlight) {
        String key = "rotate" + cellSize + (highlight ? "true" : "false");
        Canvas2.Bitmap2 cached = cache.get(key);
        if (cached != null) return cached;
        if (cache.size() > 200) cache.clear();

        // Unlike build, each vertex is negated on both axes before scaling, a half turn about the
        // origin, and the shape is drawn once with no rotation.
        float[][] vertices = new float[][]{
                {3.0f, 4.0f},
                {0.0f, 5.0f},
                {-1.0f, 5.0f},
                {-4.0f, 4.0f},
                {-1.0f, 1.0f},
                {-13.0f, -2.0f},
                {-8.0f, 10.0f},
                {-7.0f, 7.0f},
                {-4.0f, 8.0f},
                {-3.0f, 9.0f},
                {2.0f, 9.0f},
                {3.0f, 8.0f},
                {6.0f, 7.0f},
                {7.0f, 6.0f},
                {8.0f, 3.0f},
                {9.0f, 2.0f},
                {9.0f, -3.0f},
                {8.0f, -4.0f},
                {7.0f, -7.0f},
                {6.0f, -8.0f},
                {3.0f, -9.0f},
                {2.0f, -10.0f},
                {-3.0f, -10.0f},
                {-4.0f, -9.0f},
                {-7.0f, -8.0f},
                {-5.0f, -4.0f},
                {-4.0f, -5.0f},
                {-1.0f, -6.0f},
                {0.0f, -6.0f},
                {3.0f, -5.0f},
                {4.0f, -4.0f},
                {5.0f, -1.0f},
                {5.0f, 0.0f},
                {4.0f, 3.0f}
        };

        Canvas2.PathBuilder path = AppServices.renderer.createPath();
        for (int i = 0; i < vertices.length; i++) {
            if (i == 0) {
                path.moveTo((-vertices[i][0]) * cellSize / 32.0f, (-vertices[i][1]) * cellSize / 32.0f);
            } else {
                path.lineTo((-vertices[i][0]) * cellSize / 32.0f, (-vertices[i][1]) * cellSize / 32.0f);
            }
        }
        path.close();

        Canvas2.Bitmap2 bitmap = AppServices.renderer.createAlphaBitmap(cellSize, cellSize);
        drawFrame(bitmap.getGraphics());
        drawShape(bitmap, path, 0.0, highlight);

        cache.put(key, bitmap);
        return bitmap;
    }

    public static Canvas2.Bitmap2 buildAngled(boolean highlight) {
        // Four arrows at 0, 90, 180 and 270 degrees; without highlight at cellSize 32 the key is
        // 0-0-1570-3141-471232.
        return build(
                0.0,
                highlight,
                0.0,
                Math.PI / 2.0,
                Math.PI,
                3.0 * Math.PI / 2.0
        );
    }
}
