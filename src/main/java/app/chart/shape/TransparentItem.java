/*
 * Draws an item as a single addBar from definition, with adjustable opacity. Its vertical range is
 * pinned at 99999 to 100000. transparency3 is shown through the option-index interface as a
 * percent choice. The resizable, rotatable and url values go to and from the attribute map, with
 * flags as "1" or an empty string.
 */
package app.chart.shape;

import app.command.Settings2;
import app.core.Geometry;
import app.drawing.RenderStyle;
import app.floorplan.edge.DimTextSettings;
import java.util.Map;

public final class TransparentItem extends Furniture implements DimTextSettings {

    public TransparentItem(int i) {
        super(i);
    }

    @Override
    public boolean hasChildren() {
        // hasChildren and isDraggable both follow isBackground, in opposite senses.
        return isBackground();
    }

    @Override
    public double getBottom() {
        return 99999D;
    }

    @Override
    public boolean hasCounterpart() {
        return resizable;
    }

    @Override
    public double defaultBottom() {
        return 99999D;
    }

    @Override
    public boolean isSnappable() {
        return rotatable;
    }

    @Override
    public void applyFontSize(int i, Settings2 settings) {
        // Option values are transparency percents: a value of 30 gives opacity 0.7.
        setTransparency((float) (100 - DimOption.TRANSPARENCY.values[i]) / 100F);
    }

    @Override
    public double defaultTop() {
        return 100000D;
    }

    @Override
    public double getMinWidth() {
        return 1.0D;
    }

    @Override
    protected void readProperties(Map<String, String> map) {
        // A flag counts as true only for the exact string 1; anything else, including absence,
        // reads as false.
        transparency3 = (float) Geometry.parseDouble(map.get("transparency"));
        resizable = "1".equals(map.get("resizable"));
        rotatable = "1".equals(map.get("rotatable"));
        url = map.get("url");
    }

    @Override
    public double getMaxWidth() {
        return 100000D;
    }

    @Override
    public double getMinHeight() {
        return 1.0D;
    }

    @Override
    public double getMaxHeight() {
        return 100000D;
    }

    @Override
    public double getTop() {
        return 100000D;
    }

    @Override
    protected void onCopied(Furniture baseobject) {
        if (baseobject instanceof TransparentItem) {
            TransparentItem htransparentitem = (TransparentItem) baseobject;
            transparency3 = htransparentitem.transparency3;
            resizable = htransparentitem.resizable;
            rotatable = htransparentitem.rotatable;
            url = htransparentitem.url;
        }
    }

    @Override
    protected void drawShape(RenderStyle renderstyle) {
        // The bar is drawn from definition, the string that getUrl and setUrl work on, with alpha
        // forced to 1 while locked.
        addBar(setPoint(tempPoint, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 0.5D), definition, getAlpha(), false, isReversedX());
    }

    @Override
    public int getFontSizeIndex() {
        // Converts the opacity back to a percent option, the nearest one in the option table.
        return Geometry.indexOf(DimOption.TRANSPARENCY.values, (int) (100F * (1.0F - transparency3)));
    }

    public String getUrl() {
        return definition;
    }

    public float getAlpha() {
        return locked ? 1.0F : transparency3;
    }

    public void setUrl(String s) {
        definition = s;
    }

    @Override
    public int getCount2() {
        return 0;
    }

    @Override
    public void readAttributes(Map<String, String> map) {
        super.readAttributes(map);
        map.put("transparency", Geometry.formatDouble(transparency3));
        // A false flag is written as an empty string, which readProperties reads back as false.
        map.put("resizable", resizable ? "1" : "");
        map.put("rotatable", rotatable ? "1" : "");
        map.put("url", url);
    }

    @Override
    public boolean isDraggable() {
        return !isBackground();
    }

    public void setLocked(boolean flag) {
        locked = flag;
        // Invalidating here makes the next draw pick up the alpha that getAlpha now returns.
        invalidate();
    }

    @Override
    public int getHeightLabelRes() {
        return pl.logic.houseplancreator.R.string.property_custom_transparency;
    }

    @Override
    public String[] getFontSizeLabels() {
        return DimOption.TRANSPARENCY.getLabels();
    }

    public void setTransparency(float f) {
        transparency3 = f;
        invalidate();
    }

    private float transparency3;
    private boolean locked;
    private boolean resizable;
    private boolean rotatable;
    private String url;
}
