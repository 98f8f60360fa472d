/*
 * Builds a base kitchen cabinet, both as a plan symbol and as a 3D model made of worktop, body
 * panels, toekick, doors and drawer handles, coloured from four colour slots. isStandardSize
 * chooses between two layouts. The standard layout adds a worktop, a front inset and a toekick,
 * and the other drops these and adds a bottom rail instead. The door count defaults to 2, is read
 * from "doors", is copied between cabinets and is written back only when it is not 2. writeStyle
 * reuses the shared frontStack and capStack blocks, so each part sets its own sizes and flags
 * before it renders.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.RenderStyle;
import app.floorplan.edge.Plan;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import pl.logic.houseplancreator.R;

import java.util.Map;

public class KitchenCabinet extends Furniture {
  /**
   * Public static dimensions shared by every cabinet; changing one changes the 3D model of all of
   * them.
   */
  public static double worktopOverhang = 10.0;
  public static double toekickDepth = 3.0;
  public static double backsplashGap = 7.0;
  public static double panelInset = 2.0;
  public static double panelThickness = 2.0;
  public static double gapSize = 0.2;
  private int doorCount = 2;

  public KitchenCabinet(int style) {
    super(style);
  }

  @Override
  public double getMinWidth() {
    return 15.0;
  }

  /**
   * Draws a drawer strip with a handle only when the current frontStack width is at least 12, and
   * returns whether it drew. The two pushShape calls and frontStack.push are popped at the end, so
   * the caller's sizes survive. The drawer is capped at 15 wide and the handle is one fifth of it,
   * so a width of 40 gives a 15-wide drawer and a 3-wide handle.
   */
  public static boolean addDrawerSection(ShadingRenderer shading, MatrixStack stack, int alignX, int alignZ, int colorIndex) {
    double width = shading.frontStack.getWidth();
    boolean showDrawers = width >= 12.0;
    if (showDrawers) {
      double drawerWidth = Math.min(15.0, width);

      double handleWidth = drawerWidth / 5.0;
      shading.frontStack.push();
      stack.pushShape(shading.frontStack);

      shading.frontStack.setWidth(drawerWidth);
      shading.frontStack.setHeight(0.8);
      shading.frontStack.setDepth(3.0);
      stack.duplicate().alignFront(-3.0);

      // A negative alignZ places the strip 4 from the top, a positive one 4 from the bottom, and
      // zero leaves it unaligned vertically.
      if (alignZ < 0) {
        stack.alignTop(4.0);
      }
      if (alignZ > 0) {
        stack.alignBottom(4.0);
      }

      // Sideways alignment happens only when more than 8 is spare. Width 20 leaves 5 spare and
      // stays unaligned; width 30 leaves 15 and is aligned.
      if (width - drawerWidth > 8.0) {
        if (alignX < 0) {
          stack.alignLeft(4.0);
        }
        if (alignX > 0) {
          stack.alignRight(4.0);
        }
      }

      stack.pushShape(shading.frontStack);

      shading.frontStack.setPackedColor(colorIndex);
      shading.frontStack.setHeight(0.8);
      shading.frontStack.setPairFlags(false, true, true);
      shading.frontStack.setWidth(handleWidth);
      shading.frontStack.setDepth(2.2);
      // Two small end blocks at the left and right back corners, then a bar across the full drawer
      // width at the front.
      shading.frontStack.render(stack.duplicate().alignLeft(0.0).alignBack(0.0));
      shading.frontStack.render(stack.duplicate().alignRight(0.0).alignBack(0.0));

      shading.frontStack.setPairFlags(true, true, true);

      shading.frontStack.setWidth(drawerWidth);
      shading.frontStack.setDepth(0.8);
      shading.frontStack.render(stack.duplicate().alignFront(0.0));

      stack.pop();
      stack.pop();
      shading.frontStack.pop();
    }
    return showDrawers;
  }

  public static boolean isStandardSize(Furniture furniture) {
    // True when the top is nearer 110 than the bottom is to 90. With the defaults, top 200 and
    // bottom 142 give 90 against 52, which is false. Exactly 110 and 90 give 0 < 0, which is also
    // false.
    return Math.abs(furniture.getTop() - 110.0) < Math.abs(furniture.getBottom() - 90.0);
  }

  @Override
  protected void readExtras(Map<String, String> map) {
    // Plans saved before version 132: body and toekick take the worktop colour, handles are grey
    if (Plan.version < 132) {
      setColor(1, getColor(0));
      setColor(2, getColor(0));
      setColor(3, 8947848);
    }
  }

  @Override
  protected void readProperties(Map<String, String> node) {
    this.doorCount = Geometry.parseInt(node.get("doors"));
    // Zero or negative counts fall back to 2, which also keeps the doorWidth division in
    // writeStyle from dividing by zero.
    if (this.doorCount < 1) {
      this.doorCount = 2;
    }
  }

  @Override
  public boolean hasChildren() {
    return doorCount == 1;
  }

  @Override
  public void writeStyle(ShadingRenderer shading, MatrixStack stack, double startY) {
    boolean isStandard = isStandardSize(this);

    // In the other layout, the worktop, inset and toekick become 0 and a bottom rail of
    // panelThickness appears instead.
    double worktopOverhangVal = isStandard ? worktopOverhang : 0.0;
    double panelInsetVal = isStandard ? panelInset : 0.0;
    double toekickVal = isStandard ? toekickDepth : 0.0;
    double bottomRailHeight = isStandard ? 0.0 : panelThickness;

    if (worktopOverhangVal > 0.0) {
      shading.frontStack.setWidth(getWidth2());
      shading.frontStack.setHeight(worktopOverhangVal);
      // The worktop depth stops backsplashGap short of the full depth.
      shading.frontStack.setDepth(getHeight3() - backsplashGap);
      shading.frontStack.setFlags(true, true, false, true, true, true);
      shading.frontStack.setPackedColor(getColor(0));
      shading.frontStack.render(stack.duplicate().alignBack(0.0).alignTop(0.0));
    }

    shading.frontStack.setPairFlags(true, true, true);
    shading.frontStack.setWidth(getWidth2());
    shading.frontStack.setHeight(panelThickness);
    shading.frontStack.setDepth(getHeight3() - panelInsetVal - panelThickness - gapSize);
    shading.frontStack.setPackedColor(getColor(1));
    shading.frontStack.render(stack.duplicate().alignBack(0.0).alignTop(worktopOverhangVal));

    // This runs only in the layout without a toekick, and it repeats the top panel at the bottom
    // as a base.
    if (toekickVal <= 0.0) {
      shading.frontStack.render(stack.duplicate().alignBack(0.0).alignBottom(toekickVal));
    }

    shading.frontStack.setWidth(getWidth2() - panelThickness * 2.0);
    // The back panel fills what remains of startY. For the standard layout with startY 90, that is
    // 90 - 3 - 0 - 2 - 10 = 75.
    shading.frontStack.setHeight(startY - toekickVal - bottomRailHeight - panelThickness - worktopOverhangVal);
    shading.frontStack.setDepth(panelThickness);
    shading.frontStack.setPairFlags(true, false, false);
    shading.frontStack.render(stack.duplicate().alignBack(0.0).alignTop(worktopOverhangVal + panelThickness));

    // Side panels use capStack and take their height from frontStack's last height, so they match
    // the back panel.
    stack.setShape(shading.capStack);

    shading.capStack.setPairFlags(true, false, true);
    shading.capStack.setWidth(panelThickness);
    shading.capStack.setHeight(shading.frontStack.getHeight());
    shading.capStack.setDepth(getHeight3() - panelThickness - gapSize - panelInsetVal);
    shading.capStack.setPackedColor(getColor(1));
    shading.capStack.render(stack.duplicate().alignLeft(0.0).alignBack(0.0).alignTop(worktopOverhangVal + panelThickness));
    shading.capStack.render(stack.duplicate().alignRight(0.0).alignBack(0.0).alignTop(worktopOverhangVal + panelThickness));

    if (toekickVal > 0.0) {
      shading.capStack.setWidth(getWidth2());
      shading.capStack.setHeight(toekickVal);
      shading.capStack.setDepth(getHeight3());
      shading.capStack.setPackedColor(getColor(2));
      shading.capStack.setPairFlags(true, true, true);
      shading.capStack.render(stack.duplicate().alignBottom(0.0));
    }

    stack.setShape(shading.frontStack);

    // Door height for the standard layout with startY 90 is 90 - 3 - 10 - 0.2 = 76.8.
    shading.frontStack.setHeight(startY - toekickVal - worktopOverhangVal - (toekickVal > 0.0 ? gapSize : 0.0));
    shading.frontStack.setDepth(panelThickness);

    // A 60-wide cabinet with 2 doors gives 30 per slot; each door is 29.8 wide and is offset by
    // half the gap, at 0.1 and 30.1.
    double doorWidth = getWidth2() / doorCount;
    shading.frontStack.setWidth(doorWidth - gapSize);
    for (int i = 0; i < doorCount; i++) {
      shading.frontStack.setPairFlags(true, true, true);
      shading.frontStack.setPackedColor(getColor(1));
      shading.frontStack.render(stack.duplicate().alignLeft(gapSize / 2.0 + i * doorWidth).alignTop(worktopOverhangVal).alignFront(panelInsetVal));

      // Door index 1 or a single door gets -1, and every other door gets +1, so with two doors the
      // handles face each other at the middle.
      int alignX = i == 1 || doorCount == 1 ? -1 : 1;

      int alignZ = isStandard ? -1 : 1;
      // addDrawerSection reads the frontStack width, which is the door width at this point, so
      // doors narrower than 12 get no drawer.
      addDrawerSection(shading, stack, alignX, alignZ, getColor(3));
    }
  }

  @Override
  public double computeExtent() {
    return 20.0;
  }

  @Override
  public double defaultTop() {
    return 200.0;
  }

  @Override
  public double defaultBottom() {
    return 142.0;
  }

  @Override
  public boolean isEnabled(int colorIndex) {
    // Layouts other than the standard one enable only the body and handle colours, because the
    // worktop and toekick are not drawn.
    return isStandardSize(this) || colorIndex == 1 || colorIndex == 3;
  }

  @Override
  public int getCount2() {
    return 4;
  }

  @Override
  public String getName(int colorIndex) {
    switch (colorIndex) {
      case 0:
        return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_worktop);
      case 1:
        return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_body);
      case 2:
        return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_toekick);
      default:
        return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_handle);
    }
  }


  @Override
  public double getMinHeight() {
    return 10.0;
  }

  @Override
  public double getMaxHeight() {
    return 100.0;
  }

  @Override
  public double getMaxWidth() {
    return 400.0;
  }

  @Override
  protected void drawShape(RenderStyle style) {
    // The plan square uses style 1 for cabinets that are not standard size.
    addSquareStyled(rightPoint, bottomPoint, leftPoint, topPoint, 0.0, true, !isStandardSize(this) ? 1 : 0);

    addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 0.0, false);

    finishAll();
    startPoint(setPoint(tempPoint, 0.0, 0.0, 1.0, -2.0, 0.0, 1.0));
    moveTo(setPoint(tempPoint2, 0.0, 0.0, 0.0, -2.0, 0.0, 1.0));

    // A single door adds one extra polyline. Two doors add a middle divider and two mirrored
    // polylines. Other counts draw only the front line.
    if (doorCount == 1) {
      startPoint(setPoint(tempPoint, 2.0, 0.0, 0.0, 0.0, 0.0, 1.0));
      moveTo(setPoint(tempPoint2, 2.0, 0.0, 0.0, 2.0, 0.0, 1.0));
      moveTo(setPoint(tempPoint3, 5.0, 0.0, 0.0, 2.0, 0.0, 1.0));

    } else if (doorCount == 2) {
      startPoint(setPoint(tempPoint, 0.0, 0.0, 0.5, -2.0, 0.0, 1.0));
      moveTo(setPoint(tempPoint2, 0.0, 0.0, 0.5, 0.0, 0.0, 1.0));

      startPoint(setPoint(tempPoint, 2.0, 0.0, 0.5, 0.0, 0.0, 1.0));
      moveTo(setPoint(tempPoint2, 2.0, 0.0, 0.5, 2.0, 0.0, 1.0));
      moveTo(setPoint(tempPoint3, 5.0, 0.0, 0.5, 2.0, 0.0, 1.0));

      startPoint(setPoint(tempPoint, -2.0, 0.0, 0.5, 0.0, 0.0, 1.0));
      moveTo(setPoint(tempPoint2, -2.0, 0.0, 0.5, 2.0, 0.0, 1.0));
      moveTo(setPoint(tempPoint3, -5.0, 0.0, 0.5, 2.0, 0.0, 1.0));
    }
  }

  public void setDoorCount(int doorCount) {
    this.doorCount = doorCount;
  }

  @Override
  protected void onCopied(Furniture source) {
    if (source instanceof KitchenCabinet) {
      this.doorCount = ((KitchenCabinet) source).doorCount;
    }
  }

  @Override
  public void readAttributes(Map<String, String> attrs) {
    super.readAttributes(attrs);
    // Only counts other than the default of 2 are written.
    if (doorCount != 2) {
      attrs.put("doors", Geometry.formatInt(doorCount));
    }
  }
}
