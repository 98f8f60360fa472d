/*
 * A hatch-filled area item: it fills the quad through its four anchor points with a chosen pattern
 * at an adjustable scale. The scale is handled through the font-size interface. applyFontSize
 * picks the scale from the HATCH_SCALE table and saves it as the default, and applyLayout reads
 * that default for new items. readProperties and readAttributes load and store the scale, and
 * createCopy passes it to copies.
 */
package app.chart.shape;

import app.command.Settings2;
import app.core.Geometry;
import app.drawing.RenderStyle;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.DimTextSettings;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import java.util.Map;
import pl.logic.houseplancreator.R;

/**
 * Creates hatch fill shape item
 */
public class HatchFill extends Furniture implements DimTextSettings {
    /**
     * Hatch spacing, divided by 10 when drawn. 5 is also the fallback for a missing default or a
     * zero stored value.
     */
    private int hatchScale = 5;

    HatchFill(int id_draw) {
        super(id_draw);
    }

    @Override
    public void applyLayout(Settings2 settings, Level level) {
        // A new item takes the stored defaults: the scale, the pattern (CROSS code if none is
        // stored) and color slot 0 (0xFF0000 if none is stored).
        hatchScale = settings.getInt("defHatchScale", 5);
        setHatch(HatchPattern.fromCode(settings.getString2("defHatch", HatchPattern.CROSS.code)));
        setColor(0, settings.getInt("defRectangleHatchColor", 0xFF0000));
    }

    @Override
    public double defaultBottom() {
        return 299;
    }

    @Override
    public void applyFontSize(int i, Settings2 settings) {
        // The index chosen in the font-size list selects a hatch scale from the table. The scale
        // is also saved as the default for later items.
        hatchScale = DimTextSettings.DimOption.HATCH_SCALE.values[i];
        settings.putInt("defHatchScale", hatchScale);
        invalidate();
    }

    @Override
    public double defaultTop() {
        return 300;
    }

    @Override
    protected void readProperties(Map<String, String> props) {
        int scale = Geometry.parseInt(props.get("hatchScale"));
        // A parsed value of 0 falls back to the default scale 5.
        this.hatchScale = scale == 0 ? 5 : scale;
    }

    @Override
    public double computeExtent() {
        return 0;
    }

    @Override
    protected Furniture createCopy(Canvas2 canvas, double x, double y, IdGenerator gen) {
        HatchFill pi = (HatchFill) super.createCopy(canvas, x, y, gen);
        pi.hatchScale = this.hatchScale;
        return pi;
    }

    @Override
    protected void drawShape(RenderStyle buffer) {
        // The scale is passed in tenths, so the default 5 becomes 0.5.
        addQuadFull(this.topPoint, 0.0, this.rightPoint, 0.0, this.bottomPoint, 0.0, this.leftPoint, 0.0,
                true, 0, null, this.hatch, this.hatchScale / 10.0);
    }

    @Override
    public int getFontSizeIndex() {
        // Scales read from a file that are not table values map to the nearest one.
        return Geometry.indexOf(DimOption.HATCH_SCALE.values, this.hatchScale);
    }

    @Override
    public void readAttributes(Map<String, String> map) {
        super.readAttributes(map);
        // Stored under the same "hatchScale" key that readProperties parses, so the scale survives
        // saving and loading.
        map.put("hatchScale", Geometry.formatInt(this.hatchScale));
    }

    @Override
    public final HatchPattern[] getHatches() {
        return new HatchPattern[]{HatchPattern.LEFT, HatchPattern.RIGHT, HatchPattern.VERTICAL, HatchPattern.HORIZONTAL, HatchPattern.CROSS, HatchPattern.HOR_VER};
    }

    @Override
    public int getHeightLabelRes() {
        return R.string.property_custom_hatchScale;
    }

    @Override
    public String[] getFontSizeLabels() {
        return DimOption.HATCH_SCALE.getLabels();
    }

    @Override
    public int getCount2() {
        return 1;
    }

}
