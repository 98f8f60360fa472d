/*
 * Builds the 3D geometry for a set of furniture fixtures, with each enum constant overriding build
 * to draw its parts through the shared stacks held by a ShadingRenderer (contourStack, hullStack,
 * tubeStack, frontStack). Each part follows the same order: stack.setShape picks which renderer
 * stack receives the next draws, that stack is configured with mesh data loaded by name through
 * AppServices.dialogs.load plus sizes and color indices, and then it is drawn at stack.duplicate()
 * aligned to an edge or offset. The renderer stacks are shared, so a constant resets or overwrites
 * their settings before use, and settings carry over between draws inside one build.
 */
package app.render.mesh;

import app.chart.shape.Furniture;
import app.render.AppServices;

public enum FixtureType {
  BIDET("bidet") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.contourStack);
      // The loft begins with a contour holding only the point (0, 0) at -d/2, so the first ring
      // has a single point to close onto.
      ctx.contourStack.addContour(-d / 2, 0, 10).lineTo(0, 0, null);
      ContourMesh.Contour section = ctx.contourStack.addContour(-d / 2, 10, 20);
      section.addRoundedRect(-10, -h / 2 + 10, 20, h - 10, 4.0, 4.0, 0, 0, 0.333);
      section.linkEnds();
      section = ctx.contourStack.addContour(0, 20, 20);
      section.addRoundedRect(-9, -h / 2 + 10, 18, h - 11, 4.0, 4.0, 0, 0, 0.333);
      section.linkEnds();
      // The first addContour argument goes from -d/2 up to d/2 and then back down to 2, so the
      // later contours fold back inside the outer shell.
      section = ctx.contourStack.addContour(d / 2 - 7, 20, 20);
      section.addRoundedRect(-w / 2, -h / 2, w, h, 15, 15, 0, 0, 0.25);
      section.linkEnds();
      section = ctx.contourStack.addContour(d / 2, 20, 20);
      section.addRoundedRect(-w / 2, -h / 2, w, h, 15, 15, 0, 0, 0.25);
      section.linkEnds();
      // Three contours share position d/2 with insets of 0, 1.5 and 3 and shrinking corner radii,
      // so the surface stays at that level and steps inward before dropping back toward 2.
      section = ctx.contourStack.addContour(d / 2, 20, 20);
      section.addRoundedRect(-w / 2 + 1.5, -h / 2 + 1.5, w - 3, h - 3, 14, 14, 0, 0, 0.25);
      section.linkEnds();
      section = ctx.contourStack.addContour(d / 2, 20, 20);
      section.addRoundedRect(-w / 2 + 3, -h / 2 + 3, w - 6, h - 13, 11, 11, 0, 0, 0.25);
      section.linkEnds();
      section = ctx.contourStack.addContour(2, 20, 20);
      section.addRoundedRect(-7, -h / 2 + 12, 14, h - 25, 3.0, 3.0, 0, 0, 0.333);
      section.linkEnds();
      section = ctx.contourStack.addContour(2, 20, 20);
      section.addRoundedRect(-6, -h / 2 + 13, 12, h - 27, 2.0, 2.0, 0, 0, 0.333);
      section.linkEnds();
      // Closes the loft with a second single-point contour, matching the one at the start.
      ctx.contourStack.addContour(2, 0, 10).lineTo(0, 0, null);
      // drawMesh runs only after every contour has been added.
      ctx.contourStack.drawMesh(stack.duplicate());
      stack.setShape(ctx.hullStack);
      ctx.hullStack.reset();
      // The second part is a loaded mesh on hullStack, scaled by 12.5 and drawn with the mirrorZ
      // modifier. alignTop(-12.5) matches the scale.
      ctx.hullStack.setData(AppServices.dialogs.load("BathroomBidetBattery"));
      ctx.hullStack.scaleUniform(12.5);
      ctx.hullStack.setIndex(furniture.getColor(1), 1);
      ctx.hullStack.addModifier(MeshModel.MeshTransform.mirrorZ);
      ctx.hullStack.draw(stack.duplicate().alignTop(-12.5).alignFront(1.5));
    }
  },
  SHOWER_HEAD("showerSystem") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.hullStack);
      MeshData head = AppServices.dialogs.load("ShowerHead");
      MeshData knob = AppServices.dialogs.load("ShowerKnobs");
      ctx.hullStack.reset();
      ctx.hullStack.setData(knob);
      ctx.hullStack.setIndex(furniture.getColor(0), 1);
      // Both meshes use color 0 at index 1, and the knob mesh is scaled to furniture.getWidth2().
      ctx.hullStack.setWidthScaled(furniture.getWidth2());
      ctx.hullStack.draw(stack.duplicate().alignBottom(0).alignBack(0));
      ctx.hullStack.setData(head);
      ctx.hullStack.setIndex(furniture.getColor(0), 1);
      // Keeps the head's width relative to the knob the same as in the meshes: if the head mesh is
      // twice as wide as the knob mesh, the head is drawn at 2 × getWidth2().
      ctx.hullStack.setWidthScaled(head.getSizeX() / knob.getSizeX() * furniture.getWidth2());
      ctx.hullStack.draw(stack.duplicate().alignTop(0));
      stack.setShape(ctx.tubeStack);
      ctx.tubeStack.setPackedColor(furniture.getColor(0));
      ctx.tubeStack.setSegments(7);
      // Faces 0 and 1 are hidden, so the tube has no end caps.
      ctx.tubeStack.setFaceVisible(false, 0);
      ctx.tubeStack.setFaceVisible(false, 1);
      ctx.tubeStack.setWidth(1.35);
      ctx.tubeStack.setDepth(1.35);
      // The pipe's length shrinks with d. For example, d = 200 gives a 114-long tube between the
      // head and the knobs.
      ctx.tubeStack.setHeight(d - 86);
      ctx.tubeStack.render(stack.duplicate().alignTop(18).alignBack(6.8));
    }
  },
  CORNER_BASIN_BATTERY("cornerBasinBattery") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.hullStack);
      ctx.hullStack.reset();
      ctx.hullStack.setData(AppServices.dialogs.load("BathroomHandbasinBattery"));
      ctx.hullStack.scaleUniform(14.0);
      ctx.hullStack.setIndex(furniture.getColor(1), 0);
      // getDepth is read after scaleUniform, so it is the scaled mesh depth. With getWidth2() =
      // 60, s = 14.1 − depth/2 + 7.
      double s = furniture.getWidth2() * 0.235 - ctx.hullStack.getDepth() / 2 + 7.0;
      // Moves the mesh by the same amount s along −x and −z and then turns it 45° about y, which
      // places it on the corner diagonal.
      ctx.hullStack.draw(stack.duplicate().alignTop(-14.0).translate(-s, 0, -s).rotate(45D, 0, 1, 0));
    }
  },
  BASIN_BATTERY("basinBattery") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.hullStack);
      ctx.hullStack.reset();
      ctx.hullStack.setData(AppServices.dialogs.load("BathroomHandbasinBattery"));
      ctx.hullStack.scaleUniform(14.0);
      ctx.hullStack.setIndex(furniture.getColor(1), 0);
      // The back offset follows getHeight3(). For example, 50 gives 50 × 0.15 − 2.5 = 5.
      ctx.hullStack.draw(stack.duplicate().alignTop(-14.0).alignBack(furniture.getHeight3() * 0.15 - 2.5));
    }
  },
  MICROWAVE("microwave") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.hullStack);
      MeshData mw = AppServices.dialogs.load("KitchenMicrowave");
      MeshData knob = AppServices.dialogs.load("KitchenMicrowaveKnob");
      ctx.hullStack.reset();
      ctx.hullStack.setData(mw);
      ctx.hullStack.setWidth(furniture.getWidth2());
      // The body's height spans getTop() to getBottom(), and its depth comes from getHeight3()
      // times a fixed ratio.
      ctx.hullStack.setHeight(furniture.getTop() - furniture.getBottom());
      ctx.hullStack.setDepth(furniture.getHeight3() * 38.776798248291016 / 36);
      ctx.hullStack.setIndex(furniture.getColor(0), 1);
      ctx.hullStack.setIndex(furniture.getColor(0), 3);
      ctx.hullStack.setIndex(furniture.getColor(0), 5);
      ctx.hullStack.draw(stack.duplicate().alignBack(0));
      // These ratios of the drawn size to the mesh size are read after the body has been sized.
      // They let the knob mesh be scaled by the same factors.
      double scaleX = ctx.hullStack.getWidth() / mw.getSizeX();
      double scaleY = ctx.hullStack.getHeight() / mw.getSizeY();
      double scaleZ = ctx.hullStack.getDepth() / mw.getSizeZ();
      ctx.hullStack.setData(knob);
      // Taking the smaller scaled side for both width and height keeps the knob's width and height
      // equal, whatever the body's proportions.
      double scale = Math.min(knob.getSizeX() * scaleX, knob.getSizeY() * scaleY);
      ctx.hullStack.setWidth(scale);
      ctx.hullStack.setHeight(scale);
      ctx.hullStack.setDepth(knob.getSizeZ() * scaleZ);
      ctx.hullStack.setIndex(furniture.getColor(0), 0);
      // Overwrites the parameter w with the knobs' horizontal position. The two draws below differ
      // only in height, set as fractions of d and centred with scale / 2.
      w = furniture.getWidth2() * 0.8884083333333332;
      ctx.hullStack.draw(stack.duplicate().alignLeft(w - scale / 2).alignBottom(0.6447368421052632 * d - scale / 2).alignFront(-ctx.hullStack.getDepth()));
      ctx.hullStack.draw(stack.duplicate().alignLeft(w - scale / 2).alignBottom(0.4342105263157895 * d - scale / 2).alignFront(-ctx.hullStack.getDepth()));
    }
  },
  SPEAKER("speaker") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      // tH is the leg height, 1 when d is under 70 and 4 otherwise. It is taken out of d, so the
      // cabinet sits on the legs.
      double tH = d < 70 ? 1 : 4;
      d -= tH;
      MeshData base = AppServices.dialogs.load("LivingSpeakerSpeaker");
      // Every driver size is a fraction of the smaller of w and d. With w = 40 and d = 200, that
      // gives woofer 34, tweeter 4, bass 20 and gap 16. Here tweeter acts as a spacing strip, and
      // gap is the width of the tweeter mesh.
      double div = Math.min(w, d);
      double woofer = div * 17 / 20;
      double tweeter = div * 2 / 20;
      double bass = div * 10 / 20;
      double gap = div * 8 / 20;
      ctx.hullStack.setData(base);
      ctx.hullStack.setWidthScaled(woofer);
      ctx.hullStack.setIndex(furniture.getColor(2), 1);
      ctx.hullStack.setIndex(furniture.getColor(1), 2);
      ctx.hullStack.setIndex(furniture.getColor(0), 3);
      // expand is the depth the front panel gives up. It is scaled from the base mesh's Z size to
      // the drawn depth, and it is also used to set back the front legs.
      double expand = 0.00425 / base.getSizeZ() * ctx.hullStack.getDepth();
      ctx.frontStack.setFlags(false, true, true, true, true, true);
      ctx.frontStack.setPackedColor(furniture.getColor(0));
      ctx.frontStack.setWidth(w);
      ctx.frontStack.setDepth(h - expand);
      ctx.frontStack.setHeight(d);
      // Draws the cabinet shell at depth h − expand and height d. The flags are then changed so
      // that the later frontStack renders draw only the front panels around the drivers.
      ctx.frontStack.render(stack.duplicate().alignTop(0).alignBack(0));
      ctx.frontStack.setFlags(true, false, false, false, false, false);
      // The push here is matched by stack.pop() after the branches.
      stack.pushShape(ctx.frontStack);
      stack.setShape(ctx.hullStack);
      ctx.hullStack.reset();
      // With w = 40 and d = 200: 34 + 16 + 20 + 16 = 86 < 200, so this branch runs. cnt =
      // floor((200 − 16 − 20 − 12) / 38) = 4, which is capped to 3. spread = 3 × 38 + 16 + 20 + 4
      // = 154, realH = max(120, 154) = 154, and offset = 0.
      if (d > woofer + gap + bass + tweeter * 4) { // up to three woofers, tweeter and bass
        int i, cnt = (int) Math.floor((d - gap - bass - tweeter * 3) / (woofer + tweeter));
        if (cnt > 3) cnt = 3;
        double spread = cnt * (woofer + tweeter) + gap + bass + tweeter;
        // When d × 0.6 is larger than spread, offset pushes the drivers down by half the slack.
        // For example, d = 300 gives realH = 180 and offset = 13.
        double realH = Math.max(d * 0.6, spread), offset = (realH - spread) / 2;
        for (i = 0; i < cnt; i++) {
          // Woofer i sits below the top strip, the tweeter and the gap, one woofer + tweeter pitch
          // apart. alignFront uses the mesh's minimum Z so its front face lines up with the panel.
          ctx.hullStack.draw(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + i * (woofer + tweeter)).alignFront(-base.getMinZ() / base.getSizeZ() * ctx.hullStack.getDepth()));
        }
        MeshData tw = AppServices.dialogs.load("LivingSpeakerTweeter");
        ctx.hullStack.setData(tw);
        ctx.hullStack.setWidthScaled(gap);
        ctx.hullStack.setIndex(furniture.getColor(2), 1);
        ctx.hullStack.setIndex(furniture.getColor(1), 2);
        ctx.hullStack.setIndex(furniture.getColor(0), 3);
        ctx.hullStack.draw(stack.duplicate().alignTop(offset + tweeter).alignFront(-tw.getMinZ() / tw.getSizeZ() * ctx.hullStack.getDepth()));
        MeshData bs = AppServices.dialogs.load("LivingSpeakerBass");
        ctx.hullStack.setData(bs);
        ctx.hullStack.setWidthScaled(bass);
        final double lim = bs.getMinZ() / bs.getSizeZ() * ctx.hullStack.getDepth();
        // f_prev is the z level in the bass mesh's coordinates that matches the back of the
        // cabinet, computed from the drawn depth, lim and h − expand.
        final float f_prev = (float)(ctx.hullStack.getDepth() / 2 - lim - (h - expand));
        // This modifier is added to hullStack and takes effect for the bass draw below.
        ctx.hullStack.addModifier(new MeshModel.VertexModifier() {
          @Override public void prepare (MeshModel image) {}
          @Override public boolean isMirroring () {return false;}
          @Override public void transformVertex (MeshModel image, float x, float y, float z) {
            float[] dst = image.tmpVertex;
            dst[0] = x;
            dst[1] = y;
            // z is raised to at least f_prev
            dst[2] = z > f_prev ? z : f_prev;
          }
        });
        ctx.hullStack.setIndex(furniture.getColor(1), 0);
        ctx.hullStack.setIndex(furniture.getColor(0), 2);
        // The bass sits directly after the last of the cnt woofers.
        ctx.hullStack.draw(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + cnt * (woofer + tweeter)).alignFront(-lim));
        stack.setShape(ctx.frontStack);
        ctx.frontStack.setHeight(offset + tweeter);
        ctx.frontStack.render(stack.duplicate().alignTop(0).alignFront(0));
        ctx.frontStack.setHeight(tweeter);
        ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter + gap).alignFront(0));
        // Draws the tweeter-high strips below the tweeter and below each woofer.
        for (i = 1; i <= cnt; i++) {
          ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter + gap + (woofer + tweeter) * i).alignFront(0));
        }
        // The bottom panel fills the rest. In the d = 200 example it is 200 − 154 − 4 + 0 = 42,
        // which runs from the bass's lower edge at 158 down to 200.
        ctx.frontStack.setHeight(d - realH - tweeter + offset);
        ctx.frontStack.render(stack.duplicate().alignBottom(0).alignFront(0));
        ctx.frontStack.setHeight(gap);
        // The side panels fill (w − driver width) / 2 on each side of each driver row, so every
        // row is closed off to the full width w.
        ctx.frontStack.setWidth((w - gap) / 2);
        ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter).alignLeft(0).alignFront(0));
        ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter).alignRight(0).alignFront(0));
        ctx.frontStack.setHeight(woofer);
        ctx.frontStack.setWidth((w - woofer) / 2);
        for (i = 0; i < cnt; i++) {
          ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + i * (woofer + tweeter)).alignLeft(0).alignFront(0));
          ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + i * (woofer + tweeter)).alignRight(0).alignFront(0));
        }
        ctx.frontStack.setHeight(bass);
        ctx.frontStack.setWidth((w - bass) / 2);
        ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + cnt * (woofer + tweeter)).alignLeft(0).alignFront(0));
        ctx.frontStack.render(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + cnt * (woofer + tweeter)).alignRight(0).alignFront(0));
      }
      else if (d > woofer + gap + tweeter) { // one woofer and tweeter
        // Centres the woofer, gap and tweeter vertically. With w = 40 and d = 80, the first test
        // fails (86 > 80), this one passes (54 < 80), and offset = 13.
        double offset = (d - woofer - gap - tweeter) / 2;
        ctx.hullStack.draw(stack.duplicate().alignBottom(offset).alignFront(-base.getMinZ() / base.getSizeZ() * ctx.hullStack.getDepth()));
        MeshData tw = AppServices.dialogs.load("LivingSpeakerTweeter");
        ctx.hullStack.setData(tw);
        ctx.hullStack.setWidthScaled(gap);
        ctx.hullStack.setIndex(furniture.getColor(2), 1);
        ctx.hullStack.setIndex(furniture.getColor(1), 2);
        ctx.hullStack.setIndex(furniture.getColor(0), 3);
        ctx.hullStack.draw(stack.duplicate().alignTop(offset).alignFront(-tw.getMinZ() / tw.getSizeZ() * ctx.hullStack.getDepth()));
        stack.setShape(ctx.frontStack);
        ctx.frontStack.setHeight(offset);
        ctx.frontStack.render(stack.duplicate().alignTop(0).alignFront(0));
        ctx.frontStack.render(stack.duplicate().alignBottom(0).alignFront(0));
        ctx.frontStack.setHeight(tweeter);
        // The tweeter-high strip sits directly above the woofer, between it and the tweeter row.
        ctx.frontStack.render(stack.duplicate().alignBottom(offset + woofer).alignFront(0));
        ctx.frontStack.setHeight(gap);
        ctx.frontStack.setWidth((w - gap) / 2);
        ctx.frontStack.render(stack.duplicate().alignTop(offset).alignLeft(0).alignFront(0));
        ctx.frontStack.render(stack.duplicate().alignTop(offset).alignRight(0).alignFront(0));
        ctx.frontStack.setHeight(woofer);
        ctx.frontStack.setWidth((w - woofer) / 2);
        ctx.frontStack.render(stack.duplicate().alignLeft(0).alignBottom(offset).alignFront(0));
        ctx.frontStack.render(stack.duplicate().alignRight(0).alignBottom(offset).alignFront(0));
      }
      else { // woofer only
        // The woofer is centred, and the top and bottom panels each take offset.
        double offset = (d - woofer) / 2;
        ctx.hullStack.draw(stack.duplicate().alignTop(offset).alignFront(-base.getMinZ() / base.getSizeZ() * ctx.hullStack.getDepth()));
        stack.setShape(ctx.frontStack);
        ctx.frontStack.setHeight(offset);
        ctx.frontStack.render(stack.duplicate().alignTop(0).alignBack(0));
        ctx.frontStack.render(stack.duplicate().alignBottom(0).alignBack(0));
        ctx.frontStack.setHeight(woofer);
        ctx.frontStack.setWidth((w - woofer) / 2);
        ctx.frontStack.render(stack.duplicate().alignLeft(0).alignTop(offset).alignFront(0));
        ctx.frontStack.render(stack.duplicate().alignRight(0).alignTop(offset).alignFront(0));
      }
      // Pops the front shape pushed before the branches, so the legs below are not drawn as front
      // panels.
      stack.pop(); // speaker
      stack.setShape(ctx.hullStack);
      MeshData leg = AppServices.dialogs.load("LivingSpeakerLeg");
      ctx.hullStack.reset();
      ctx.hullStack.setData(leg);
      ctx.hullStack.setIndex(furniture.getColor(3), 0);
      // The legs are scaled by tH, the same height that was taken off d earlier.
      ctx.hullStack.scaleUniform(tH);
      ctx.hullStack.draw(stack.duplicate().alignBottom(0).alignLeft(0.5).alignBack(0.5));
      ctx.hullStack.draw(stack.duplicate().alignBottom(0).alignRight(0.5).alignBack(0.5));
      // The front legs are set back by expand, so they stand under the shell rather than under the
      // front panel.
      ctx.hullStack.draw(stack.duplicate().alignBottom(0).alignLeft(0.5).alignFront(expand + 0.5));
      ctx.hullStack.draw(stack.duplicate().alignBottom(0).alignRight(0.5).alignFront(expand + 0.5));
    }
  },
  WATER_HEATER("waterHeater") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.hullStack);
      ctx.hullStack.reset();
      MeshData top = AppServices.dialogs.load("WaterHeaterTop");
      MeshData bottom = AppServices.dialogs.load("WaterHeaterBottom");
      MeshData gauge = AppServices.dialogs.load("WaterHeaterGauge");
      // Each cap's height keeps its mesh aspect ratio at width w.
      double topH = top.getSizeY() / top.getSizeX() * w;
      double bottomH = bottom.getSizeY() / bottom.getSizeX() * w;
      // If the caps together are taller than d, d is split between them in proportion to their
      // mesh heights. For example, mesh heights 3 and 1 with d = 40 give 30 and 10.
      if ((topH + bottomH) > d) {
        topH = top.getSizeY() / (top.getSizeY() + bottom.getSizeY()) * d;
        bottomH = bottom.getSizeY() / (top.getSizeY() + bottom.getSizeY()) * d;
      }
      ctx.hullStack.setData(top);
      // The width and depth are both set to w for the top and are not changed for the bottom draw,
      // so both caps share a w × w footprint.
      ctx.hullStack.setWidth(w);
      ctx.hullStack.setDepth(w);
      ctx.hullStack.setHeight(topH);
      ctx.hullStack.setIndex(furniture.getColor(0), 0);
      ctx.hullStack.draw(stack.duplicate().alignTop(0));
      ctx.hullStack.setData(bottom);
      ctx.hullStack.setHeight(bottomH);
      ctx.hullStack.setIndex(furniture.getColor(0), 2);
      ctx.hullStack.draw(stack.duplicate().alignBottom(0));
      // middle is the height left between the caps. It is zero when the caps were squeezed to fit
      // d.
      double middle = Math.max(0, d - topH - bottomH);
      ctx.hullStack.setData(gauge);
      ctx.hullStack.setWidthScaled(5.0);
      // Centres the gauge on the span from the top down to 30% into the bottom cap, minus half the
      // gauge's height.
      ctx.hullStack.draw(stack.duplicate().alignFront(-0.5).alignTop((bottomH * 0.3 + topH + middle) * 0.5 - ctx.hullStack.getHeight() / 2));
      if (middle > 0) {
        stack.setShape(ctx.tubeStack);
        ctx.tubeStack.reset();
        // For a 24-sided polygon, the circumradius times cos(π/24) equals the apothem. Here that
        // apothem is w/2.
        double r = w / 2 / Math.cos(Math.PI / 24D);
        ctx.tubeStack.setWidth(r);
        ctx.tubeStack.setDepth(r);
        ctx.tubeStack.setHeight(middle);
        ctx.tubeStack.setSegments(24);
        ctx.tubeStack.setFaceVisible(false, 0);
        ctx.tubeStack.setFaceVisible(false, 1);
        ctx.tubeStack.setPackedColor(furniture.getColor(0));
        // 7.5° is half of one 15° segment (360 / 24). The rotation turns the tube's polygon by
        // half a segment.
        ctx.tubeStack.render(stack.duplicate().alignTop(topH).rotate(7.5, 0, 1, 0));
      }
    }
  };

  /**
   * Holds the string each constant passes to its constructor.
   */
  public final String fixtureName;
  FixtureType (String n) {fixtureName = n;}
  /**
   * Each constant draws its fixture into the renderer's stacks using the caller's matrix stack.
   * The constants read w, d and h directly and take further sizes and colors from the furniture
   * getters.
   */
  public abstract void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture);
}
