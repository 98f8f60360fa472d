/*
 * Holds the app's shared service objects in static fields, most fixed when the class loads to
 * concrete implementations, while renderer and planView are built only by init and documents is
 * not assigned here at all. init must run with an Activity before the context-dependent services
 * are used, because it hands that activity to the dialog, text, loader and messenger objects and
 * installs a painter into ImageCache.units. The nested interfaces are the contracts these fields
 * meet, and Labels and BytesEncoder are static shortcuts over the editor and stringCodec fields.
 */
package app.render;

import android.app.Activity;
import android.graphics.Paint;

import app.command.PlanController;
import app.render.mesh.MeshData;
import app.render.mesh.FloorplanMesh.Mesh;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;
import app.gfx.util.GlBufferFactory;

import com.ml.planik.android.AndroidDialogs;
import com.ml.planik.android.Base64Codec;
import com.ml.planik.android.AndroidGraphics;
import com.ml.planik.android.AssetModelLoader;
import com.ml.planik.android.ResourceTextProvider;
import com.ml.planik.android.ContextMessenger;
import com.ml.planik.android.HandlerFactory;
import com.ml.planik.android.HeatmapPainter;
import com.ml.planik.android.activity.plan.MenuAdapter;
import com.ml.planik.android.properties.PreferenceFactory;

public final class AppServices {
    /**
     * Null until init runs; init then sets it to an AndroidGraphics built from a new Paint and the
     * activity.
     */
    public static Canvas2 renderer;
    public static final Actions codec = new AndroidDialogs();
    public static final StringFormatter editor = new ResourceTextProvider();
    public static final Codec stringCodec = new Base64Codec();
    public static final ExportWriter properties = new PreferenceFactory();
    public static final ViewFactory touchFactory = new HandlerFactory();
    public static final PainterFactory painterFactory = new GlBufferFactory();
    public static final ItemLoader dialogs = new AssetModelLoader();
    public static final MessageSink listeners = new ContextMessenger();
    /**
     * init does not assign this, so it stays null unless some other caller sets it.
     */
    public static DocumentHost documents;
    public static MenuAdapter planView;

    /**
     * Each call makes a new AndroidGraphics for the style id, separate from the shared renderer
     * field.
     */
    public static Canvas2 createRenderer(int styleId) {
        return new AndroidGraphics(styleId);
    }

    /**
     * Each cast relies on the final field still holding the implementation created above, so the
     * casts cannot fail; calling init again rebinds those services to the new activity and
     * replaces planView and renderer.
     */
    public static void init(Activity activity) {
        ((AndroidDialogs) codec).setActivity(activity);
        ((ResourceTextProvider) editor).setContext(activity);
        ((AssetModelLoader) dialogs).setContext(activity);
        planView = new MenuAdapter(activity);
        renderer = new AndroidGraphics(
                new Paint(),
                null,
                activity, null);
        ((ContextMessenger) listeners).setContext(activity);
        // Every call installs a new HeatmapPainter, replacing whatever ImageCache.units held
        // before.
        ImageCache.units = new HeatmapPainter();
    }

    public interface Sentinel {
    }

    public interface ViewFactory {
        IntCallback createView(Callback listener);
    }

    public interface IntCallback {
        void onValue(int value);
    }

    public interface Callback {
        void run();
    }

    public interface DocumentHost {
        boolean hasDocument();

        boolean isEditable(XmlElement element);

        XmlElement createDocument(Plan population, IdGenerator populator);
    }

    public interface PainterFactory {
        PaintOps create(int x);
    }

    public interface PaintOps {
        void setStrokeWidth(float width);

        void setColor(int c);

        void setStyle(int style);

        void setMode(int mode);

        void setAlpha(int alpha);

        int getColor();

        void setRgb(float r, float g, float b);

        void restore();
    }

    public interface PointTransform {
        float[] toHsv(float r, float g, float b);

        float[] toRgb(float h, float s, float v);

        void mapPoints(float[] pointsRelative, float[] customPointsRelative);

        int indexOf(int screenX, String type);

        void select(Mesh mesh);

        void reset();

        void flush();

        void applyStyle(Level level, Mesh factory);

        void update(Level level, Mesh forFactory);
    }

    public interface Codec {
        byte[] encode(String text);

        String decode(byte[] data);
    }

    public interface ItemLoader {
        MeshData load(String name);
    }

    public interface MessageSink {
        void accept(String message);
    }

    /**
     * Texts of the app's string resources, through the editor's formatter.
     */
    public static final class Labels {
        public static String getString(int resId, Object... args) {
            return editor.format(resId, args);
        }

        /**
         * The string resource named by key, or the key itself when there is none.
         */
        public static String forKey(String key) {
            // The lookup and the fallback to the key itself are both left to the editor's quote.
            return editor.quote(key);
        }

        public static void show(PlanController controller) {
            editor.setOptions(controller);
        }
    }

    /**
     * Base64 text of binary data, through the string codec.
     */
    public static final class BytesEncoder {
        /**
         * Turns bytes into text through Codec.decode, the Codec direction that maps byte[] to
         * String; decode below uses Codec.encode for the reverse.
         */
        public static String encode(byte[] data) {
            return stringCodec.decode(data);
        }

        public static byte[] decode(String text) {
            return stringCodec.encode(text);
        }
    }
}
