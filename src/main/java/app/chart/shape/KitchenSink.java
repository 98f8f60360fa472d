/*
 * Builds a kitchen sink with an optional battery, drawn as spout and knob meshes. isNarrow, which
 * holds when width is under 1.5 times height, chooses between a full-width bowl and a half-width
 * bowl. The same choice is applied in the mouse obstacle, the 3D model and the plan symbol.
 * noBattery is read from "hb", edited through an inverted "battery" boolean field, copied between
 * sinks and written back as "1" or "". Colour 1 belongs to the battery and is enabled only when
 * the battery is present.
 */
package app.chart.shape;

import app.command.PlanController;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.Obstacle;
import app.render.mesh.ShadingRenderer;
import app.floorplan.edge.Vector3;
import pl.logic.houseplancreator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KitchenSink extends Furniture {
  protected boolean noBattery;

  public KitchenSink(int style) {
    super(style);
  }

  private boolean isNarrow() {
    // Width 60 with height 50 is narrow, because 60 < 75; width 100 with height 50 is not.
    return width < height * 1.5;
  }

  @Override
  public double getMinWidth() {
    return 30.0;
  }

  @Override
  public boolean hasChildren() {
    return true;
  }

  @Override
  public double defaultTop() {
    return 86.0;
  }

  @Override
  public double defaultBottom() {
    return 60.0;
  }

  @Override
  public double getMinHeight() {
    return 30.0;
  }

  @Override
  public double getMaxHeight() {
    return 85.0;
  }

  @Override
  public double getMaxWidth() {
    return 150.0;
  }

  @Override
  public boolean onMouseDown(Obstacle obstacle) {
    // The obstacle is bounded by the sink's top and bottom, then outlined by the four bowl corners
    // inset 3.5. The narrow outline reaches across the full width with its back edge 8.5 in, while
    // the wide one stops at the 0.5 point.
    obstacle.setMaxValue(getTop());
    obstacle.setMinValue(getBottom());
    if (isNarrow()) {
      setPoint(tempPoint, 3.5, 0.0, 0.0, -3.5, 0.0, 1.0);
      setPoint(tempPoint2, -3.5, 0.0, 1.0, -3.5, 0.0, 1.0);
      setPoint(tempPoint3, -3.5, 0.0, 1.0, 8.5, 0.0, 0.0);
      setPoint(tempPoint4, 3.5, 0.0, 0.0, 8.5, 0.0, 0.0);
    } else {
      setPoint(tempPoint, 3.5, 0.0, 0.0, -3.5, 0.0, 1.0);
      setPoint(tempPoint2, -3.5, 0.0, 0.5, -3.5, 0.0, 1.0);
      setPoint(tempPoint3, -3.5, 0.0, 0.5, 3.5, 0.0, 0.0);
      setPoint(tempPoint4, 3.5, 0.0, 0.0, 3.5, 0.0, 0.0);
    }
    Vector3 v = tempPoint.getPoint();
    obstacle.addPoint(v.originX, v.originY);
    v = tempPoint2.getPoint();
    obstacle.addPoint(v.originX, v.originY);
    v = tempPoint3.getPoint();
    obstacle.addPoint(v.originX, v.originY);
    v = tempPoint4.getPoint();
    obstacle.addPoint(v.originX, v.originY);
    return true;
  }

  @Override
  protected void readProperties(Map<String, String> node) {
    // Only the exact string "1" means no battery; any other value, or a missing key, leaves the
    // battery present.
    this.noBattery = "1".equals(node.get("hb"));
  }

  @Override
  public void writeStyle(ShadingRenderer shading, MatrixStack stack, double startY) {
    // Left rim: a 4 by 1 strip along the full depth with face 3 hidden.
    shading.frontStack.setWidth(4.0);
    shading.frontStack.setHeight(1.0);
    shading.frontStack.setDepth(this.getHeight3());
    shading.frontStack.setFaceVisible(false, 3);
    shading.frontStack.render(stack.duplicate().alignLeft(0.0).alignBottom(0.0));
    double v;
    // Narrow sinks mirror the strip on the right, while wide sinks widen the right strip by half
    // the width so it covers the other half.
    if (this.isNarrow()) {
      shading.frontStack.setFaceVisible(true, 3);
      shading.frontStack.setFaceVisible(false, 2);
      shading.frontStack.render(stack.duplicate().alignRight(0.0).alignBottom(0.0));
    } else {
      shading.frontStack.setFlags(true, true, true, true, false, true);
      v = this.getWidth2() / 2.0;
      shading.frontStack.setWidth(4.0 + v);
      shading.frontStack.render(stack.duplicate().alignBottom(0.0).alignRight(0.0));
    }
    // v is the inner bowl width, that is, the bowl span minus two 4-wide rims. A wide sink 100
    // wide gives 50 - 8 = 42, and a narrow one 60 wide gives 52.
    v = (this.isNarrow() ? this.getWidth2() : this.getWidth2() / 2.0) - 4.0 - 4.0;
    shading.frontStack.setWidth(v + 4.0);
    // The back rim is 9 deep for narrow sinks and 4 for wide ones, matching the insets used by the
    // obstacle and the plan symbol.
    shading.frontStack.setDepth(this.isNarrow() ? 9.0 : 4.0);
    shading.frontStack.setFlags(false, true, true, true, false, false);
    shading.frontStack.render(stack.duplicate().alignLeft(4.0).alignBack(0.0).alignBottom(0.0));

    shading.frontStack.setDepth(4.0);
    shading.frontStack.setFlags(true, false, true, true, false, false);
    shading.frontStack.render(stack.duplicate().alignLeft(4.0).alignFront(0.0).alignBottom(0.0));

    shading.frontStack.setWidth(v);
    // The basin is rendered reversed, v wide, with the depth left between the front and back rims
    // and a height of startY - 1.
    shading.frontStack.setReversed(true);
    shading.frontStack.setDepth(this.getHeight3() - 4.0 - (this.isNarrow() ? 9.0 : 4.0));
    shading.frontStack.setHeight(startY - 1.0);

    shading.frontStack.setFlags(true, true, false, true, true, true);
    shading.frontStack.render(stack.duplicate().alignBottom(0.0).alignFront(4.0).alignLeft(4.0));

    shading.frontStack.setReversed(false);
    shading.frontStack.setWidth(shading.frontStack.getWidth() + 1.0);
    // The liner is one deeper than what the previous render left in frontStack.
    shading.frontStack.setDepth(shading.frontStack.getDepth() + 1.0);

    // With the width one larger and an offset of 3.5 instead of 4, the liner reaches 0.5 past the
    // basin on each side and sits 1 above the bottom.
    shading.frontStack.render(stack.duplicate().alignBottom(1.0).alignFront(3.5).alignLeft(3.5));
    // Without a battery, no meshes are loaded or drawn.
    if (this.noBattery) return;

    AppServices.ItemLoader loader = AppServices.dialogs;
    MeshData knob = loader.load("KitchenBatterySinkKnob");
    MeshData spout = loader.load("KitchenBatterySinkSpout");
    stack.setShape(shading.hullStack);
    if (this.isNarrow()) {
      shading.hullStack.setData(spout);
      shading.hullStack.scaleUniform(36.0);
      shading.hullStack.setIndex(this.getColor(1), 0);
      shading.hullStack.draw(stack.duplicate().alignBack(2.0).alignBottom(-36.0));
      shading.hullStack.setData(knob);
      // The knob is scaled by the spout's height divided by the spout's native Y size and
      // multiplied by the knob's native Y size, so both meshes get the same size per mesh unit.
      shading.hullStack.scaleUniform(shading.hullStack.getHeight() / (double) spout.getSizeY() * (double) knob.getSizeY());
      shading.hullStack.setIndex(this.getColor(1), 0);
      // The offset uses the hullStack width after the knob was set, so it depends on the knob's
      // scaled width.
      shading.hullStack.draw(stack.duplicate().alignBack(2.0).alignBottom(-14.0).translate(shading.hullStack.getWidth() / 2.0 + 0.5, 0.0, 0.65));
    } else {
      shading.hullStack.setData(spout);
      shading.hullStack.scaleUniform(36.0);
      shading.hullStack.setIndex(this.getColor(1), 0);
      // Wide sinks turn the spout by -45 degrees about Y, around a point 2 short of its centre on
      // both axes.
      shading.hullStack
        .draw(
          stack
            .duplicate()
            .alignBack(2.0)
            .alignBottom(-36.0)
            .translate(1.0, 0.0, 0.0)
            .rotateAroundY(-45.0, shading.hullStack.getWidth() / 2.0 - 2.0, shading.hullStack.getDepth() / 2.0 - 2.0)
        );

      shading.hullStack.setData(knob);
      shading.hullStack.scaleUniform(shading.hullStack.getHeight() / (double) spout.getSizeY() * (double) knob.getSizeY());
      shading.hullStack.setIndex(this.getColor(1), 0);
      shading.hullStack.draw(stack.duplicate().alignBack(2.0).alignBottom(-14.0).translate(shading.hullStack.getWidth() / 2.0 + 0.5, 0.0, 0.65));
    }
  }

  @Override
  public double computeExtent() {
    return 10.0;
  }

  @Override
  public boolean isEnabled(int i) {
    // Colour 1 belongs to the battery, so it is enabled only when the battery is present.
    return i == 0 || !this.noBattery;
  }

  @Override
  public int getCount2() {
    return 2;
  }

  @Override
  public String getName(int i) {
    return i == 1 ? AppServices.Labels.getString(R.string.command_stuff_sink_color_battery) : AppServices.Labels.getString(R.string.command_stuff_sink_color);
  }

  @Override
  protected void drawShape(RenderStyle style) {
    this.addSquare(this.rightPoint, this.bottomPoint, this.leftPoint, this.topPoint, 2.0, true);

    this.addSquare(this.rightPoint, this.bottomPoint, this.leftPoint, this.topPoint, 2.0, false);
    this.finishAll();
    double y;
    int i;
    // The inner bowl inset matches the 3D model: 4 on the sides and front, and 9 at the back for
    // narrow sinks or 4 for wide ones.
    if (this.isNarrow()) {
      this.addSquare(
        setPoint(this.tempPoint, 4.0, 0.0, 0.0, -4.0, 0.0, 1.0),
        this.setPoint(this.tempPoint2, -4.0, 0.0, 1.0, -4.0, 0.0, 1.0),
        this.setPoint(this.tempPoint3, -4.0, 0.0, 1.0, 9.0, 0.0, 0.0),
        this.setPoint(this.tempPoint4, 4.0, 0.0, 0.0, 9.0, 0.0, 0.0),
        2.0,
        false
      );
      this.finishAll();
      this.addBand(this.setPoint(this.tempPoint, 0.0, 0.0, 0.5, 9.0, 0.0, 0.2), 3.0, false);
      if (!this.noBattery) {
        this.setPoint(this.tempPoint, -1.1, 0.0, 0.5, 23.0, 0.0, 0.0);
        this.setPoint(this.tempPoint2, 1.1, 0.0, 0.5, 23.0, 0.0, 0.0);
        this.setPoint(this.tempPoint3, 1.1, 0.0, 0.5, 3.0, 0.0, 0.0);
        setPoint(this.tempPoint4, -1.1, 0.0, 0.5, 3.0, 0.0, 0.0);
        addSquareStyled(this.tempPoint, this.tempPoint2, this.tempPoint3, this.tempPoint4, 0.0, true, 1);

        this.addSquare(this.tempPoint, this.tempPoint2, this.tempPoint3, this.tempPoint4, 0.0, false);
        this.finishAll();
      }
    } else {

      this.addSquare(
        setPoint(this.tempPoint, 4.0, 0.0, 0.0, -4.0, 0.0, 1.0),
        this.setPoint(this.tempPoint2, -4.0, 0.0, 0.5, -4.0, 0.0, 1.0),
        this.setPoint(this.tempPoint3, -4.0, 0.0, 0.5, 4.0, 0.0, 0.0),
        this.setPoint(this.tempPoint4, 4.0, 0.0, 0.0, 4.0, 0.0, 0.0),
        2.0,
        false
      );
      this.finishAll();
      this.addBand(this.setPoint(this.tempPoint, -9.0, 0.0, 0.5, 0.0, 0.0, 0.5), 3.0, false);

      // Six lines at y = 1/7 through 6/7 cross the half of the sink without the bowl; the first
      // one starts 4 further in.
      for (i = 1; i < 7; ++i) {
        y = (double)i / 7.0;
        this.addLineSegment(
          this.setPoint(this.tempPoint, i == 1 ? 4.0 : 0.0, 0.0, 0.5, 0.0, 0.0, y),
          this.setPoint(this.tempPoint2, -4.0, 0.0, 1.0, 0.0, 0.0, y)
        );
      }

      if (!this.noBattery) {
        // The battery symbol is filled with colour 1 first, then outlined by replaying the same
        // four temp points, which still hold their coordinates.
        this.startShapeWithColor(this.setPoint(this.tempPoint, -0.8, 0.0, 0.5, 3.2, 0.0, 0.0), true, 1);
        this.moveTo(this.setPoint(this.tempPoint2, 0.8, 0.0, 0.5, 4.8, 0.0, 0.0));
        this.moveTo(this.setPoint(this.tempPoint3, -14.2, 0.0, 0.5, 19.8, 0.0, 0.0));
        this.moveTo(this.setPoint(this.tempPoint4, -15.8, 0.0, 0.5, 18.2, 0.0, 0.0));
        this.finishAll();

        this.startPoint(this.tempPoint);
        this.moveTo(this.tempPoint2);
        this.moveTo(this.tempPoint3);
        this.moveTo(this.tempPoint4);
        this.finishAll();
      }
    }
  }

  @Override
  public void collectPaths(ArrayList<FormField> result) {
    // The field shows the inverse of noBattery, so a checked box means the battery is present.
    FormField field = new FormField(FieldType.BOOL, "battery", !this.noBattery, R.string.command_stuff_sink_battery, new FieldValue.NullValue());
    result.add(field);
  }

  @Override
  public void collectMarkers(List<FormField> fields, Level level, PlanController controller) {
    for (FormField field : fields) {
      if ("battery".equals(field.name)) {
        // The value is inverted back into noBattery, and the sink is invalidated only when the
        // setting actually changed.
        boolean val = !(Boolean) field.value;
        boolean changed = this.noBattery != val;
        this.noBattery = val;
        if (changed) {
          this.invalidate();
        }
      }
    }
  }

  @Override
  protected void onCopied(Furniture source) {
    if (source instanceof KitchenSink) {
      KitchenSink other = (KitchenSink) source;
      this.noBattery = other.noBattery;
    }
  }

  @Override
  public void readAttributes(Map<String, String> attrs) {
    super.readAttributes(attrs);
    // An empty string is written when the battery is present; readProperties treats anything but
    // "1" as present, so saving and loading keep the setting.
    attrs.put("hb", this.noBattery ? "1" : "");
  }
}
