/*
 * A fixed plan marker that carries a radius and an intensity and makes Heatmap furniture on its
 * level recalculate when either one changes. It cannot be rotated, resized or dragged.
 * readProperties loads both values from the "size" and "value" keys, collectPaths and
 * collectMarkers expose them as form fields, and readAttributes writes them back under the same
 * keys. createGrip records the marker's position and raises pendingUpdate, so the next update can
 * also refresh a heatmap covering the old spot and then clear the flag.
 */
package app.chart.shape;

import app.command.PlanController;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.ColorPalette;
import app.drawing.RenderStyle;
import app.editor.snap.RouteRenderer;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import pl.logic.houseplancreator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeatmapMarker extends Furniture {
  /**
   * Radius is stored as edited in the LENGTH field. Intensity is stored as a fraction, while the
   * form shows it as a percentage.
   */
  private double radius = 200.0;
  private double intensity = 0.7;
  /**
   * Set by createGrip and consumed by the next update; savedX and savedY hold the marker point as
   * it was when the grip was created.
   */
  private boolean pendingUpdate = false;
  private double savedX;
  private double savedY;

  @Override
  public boolean allowsRotation() {
    return false;
  }

  @Override
  public boolean isResizable() {
    return false;
  }

  HeatmapMarker(int style) {
    super(style);
  }

  @Override
  public boolean isDraggable() {
    return false;
  }

  @Override
  protected void readProperties(Map<String, String> node) {
    this.radius = Geometry.parseDouble(node.get("size"));
    this.intensity = Geometry.parseDouble(node.get("value"));
  }

  @Override
  public double computeExtent() {
    return 1.0;
  }

  @Override
  public double getBottom() {
    return 100009.0;
  }

  @Override
  public double getTop() {
    return 100010.0;
  }

  @Override
  public double defaultBottom() {
    return 100009.0;
  }

  @Override
  public double defaultTop() {
    return 100010.0;
  }

  @Override
  public double getLimitX() {
    return 1.0;
  }

  @Override
  public boolean isSnappable() {
    return false;
  }

  @Override
  public double getLimitY() {
    return 100010.0;
  }

  @Override
  public double getSpacing() {
    return 100010.0;
  }

  @Override
  public int getCount2() {
    return 1;
  }

  @Override
  public ColorPalette getItem(int index) {
    return ColorPalette.HEATMAP_MARKER;
  }

  @Override
  protected void onCopied(Furniture source) {
    if (source instanceof HeatmapMarker) {
      HeatmapMarker other = (HeatmapMarker) source;
      this.radius = other.radius;
      this.intensity = other.intensity;
    }
  }

  @Override
  protected void drawShape(RenderStyle style) {
    addShapeAuto(this.getMarkerShape(), setPoint(tempPoint2, 0.0, 0.0, 1.0, 0.0, 0.0, 0.5), true, 0, null);

    addShapeAuto(this.getMarkerShape(), setPoint(tempPoint2, 0.0, 0.0, 1.0, 0.0, 0.0, 0.5), false, 0, null);
  }

  @Override
  public void collectPaths(ArrayList<FormField> result) {
    FormField field = new FormField(FieldType.LENGTH, "size", this.radius, R.string.command_stuff_heatmapMarker_size, new FieldValue.RangeValue(1.0, 9999.0));
    result.add(field);
    // Scaled by 100 for display, so an intensity of 0.7 shows as 70; collectMarkers divides by 100
    // on the way back.
    field = new FormField(FieldType.NUMBER, "value", this.intensity * 100.0, R.string.command_stuff_heatmapMarker_value, new FieldValue.FormattedRangeValue("#.#####", 0.0, 100.0));
    result.add(field);
  }

  @Override
  public void collectMarkers(List<FormField> fields, Level level, PlanController controller) {
    boolean changed = false;
    for (FormField field : fields) {
      if ("size".equals(field.name)) {
        double val = (Double) field.value;
        // The |= keeps any earlier difference, so one field changing beyond Geometry.isZero
        // tolerance is enough to trigger recalculation; both values are assigned even when
        // unchanged.
        changed |= !Geometry.isZero(val - this.radius);
        this.radius = val;
      } else if ("value".equals(field.name)) {
        // Entering 35 stores an intensity of 0.35.
        double val = (Double) field.value / 100.0;
        changed |= !Geometry.isZero(val - this.intensity);
        this.intensity = val;
      }
    }
    // Only heatmaps whose outline contains the marker's current point are recalculated.
    if (changed) {
      Vector3 pt = this.getMarkerShape().getPoint();
      for (Furniture f : level.furniture.items()) {
        if (f instanceof Heatmap && f.outline.containsPoint(pt)) {
          ((Heatmap) f).recalculate(level);
        }
      }
    }
  }

  @Override
  public int getPriority(Plan plan) {
    // Priority drops to 0 when the plan hides heatmap markers.
    return plan.isHideHeatmapMarker() ? 0 : 1;
  }

  public ShapePlot.Anchor getMarkerShape() {
    // Writes into the shared tempPoint, so the returned anchor is overwritten by the next setPoint
    // on tempPoint; callers read getPoint immediately.
    return this.setPoint(this.tempPoint, 0.0, 0.0, 0.5, 0.0, 0.0, 0.5);
  }

  @Override
  public void update(Level level, Editable2.EditAction action) {
    Vector3 pt = this.getMarkerShape().getPoint();
    for (Furniture f : level.furniture.items()) {
      if (f instanceof Heatmap) {
        // With a pending grip, a heatmap containing either the saved position or the current point
        // is recalculated, once per heatmap; without one, only the current point counts.
        if (pendingUpdate && f.outline.contains(savedX, savedY)) {
          ((Heatmap) f).recalculate(level);
        } else if (f.outline.containsPoint(pt)) {
          ((Heatmap) f).recalculate(level);
        }
      }
    }
    // Cleared so later updates without a new grip look only at the current position.
    pendingUpdate = false;
  }

  @Override
  public RouteRenderer createGrip() {
    Vector3 pt = this.getMarkerShape().getPoint();
    savedX = pt.originX;
    savedY = pt.originY;
    pendingUpdate = true;
    return super.createGrip();
  }

  @Override
  protected void setWidth(double width) {
    // Both setters apply the same value to width and height, so setting a width of 50 gives a 50
    // by 50 marker.
    super.setWidth(width);
    super.setHeight(width);
  }

  @Override
  protected void setHeight(double height) {
    super.setWidth(height);
    super.setHeight(height);
  }

  @Override
  public void readAttributes(Map<String, String> attrs) {
    super.readAttributes(attrs);
    // The superclass fills the map first, then both values are added; intensity is written as the
    // stored fraction such as 0.7, not as the percentage.
    attrs.put("size", Geometry.formatDouble(this.radius));
    attrs.put("value", Geometry.formatDouble(this.intensity));
  }

  public double getRadius() {
    return this.radius;
  }

  public double getIntensity() {
    return this.intensity;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public void setRadiusAndIntensity(double radius, double intensity) {
    this.radius = radius;
    this.intensity = intensity;
  }
}
