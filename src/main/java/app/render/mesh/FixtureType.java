package app.render.mesh;

import app.chart.shape.Furniture;
import app.render.AppServices;

public enum FixtureType {
  BIDET("bidet") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.loft);
      // Single-point sections at both ends close the loft into a solid.
      ctx.loft.addSection(-d / 2, 0, 10).addPoint(0, 0, null);
      Loft.Section section = ctx.loft.addSection(-d / 2, 10, 20);
      section.addRoundedRect(-10, -h / 2 + 10, 20, h - 10, 4.0, 4.0, 0, 0, 0.333);
      section.close();
      section = ctx.loft.addSection(0, 20, 20);
      section.addRoundedRect(-9, -h / 2 + 10, 18, h - 11, 4.0, 4.0, 0, 0, 0.333);
      section.close();
      // Sections at d / 2 share a position: the outer rim, then insets forming the lip and the
      // bowl opening.
      section = ctx.loft.addSection(d / 2 - 7, 20, 20);
      section.addRoundedRect(-w / 2, -h / 2, w, h, 15, 15, 0, 0, 0.25);
      section.close();
      section = ctx.loft.addSection(d / 2, 20, 20);
      section.addRoundedRect(-w / 2, -h / 2, w, h, 15, 15, 0, 0, 0.25);
      section.close();
      section = ctx.loft.addSection(d / 2, 20, 20);
      section.addRoundedRect(-w / 2 + 1.5, -h / 2 + 1.5, w - 3, h - 3, 14, 14, 0, 0, 0.25);
      section.close();
      section = ctx.loft.addSection(d / 2, 20, 20);
      section.addRoundedRect(-w / 2 + 3, -h / 2 + 3, w - 6, h - 13, 11, 11, 0, 0, 0.25);
      section.close();
      section = ctx.loft.addSection(2, 20, 20);
      section.addRoundedRect(-7, -h / 2 + 12, 14, h - 25, 3.0, 3.0, 0, 0, 0.333);
      section.close();
      section = ctx.loft.addSection(2, 20, 20);
      section.addRoundedRect(-6, -h / 2 + 13, 12, h - 27, 2.0, 2.0, 0, 0, 0.333);
      section.close();
      // Ends the inner bowl in a point at depth 2.
      ctx.loft.addSection(2, 0, 10).addPoint(0, 0, null);
      ctx.loft.place(stack.duplicate());
      stack.setShape(ctx.model);
      ctx.model.reset();
      ctx.model.setModel(AppServices.dialogs.load("BathroomBidetBattery"));
      ctx.model.scaleToHeight(12.5);
      ctx.model.setMaterial(furniture.getIndex(1), 1);
      // Battery model is mirrored on z and hung 12.5 below the top, 1.5 in from the front.
      ctx.model.setMirror(MeshModel.Mirror.mirrorZ);
      ctx.model.place(stack.duplicate().alignTop(-12.5).alignFront(1.5));
    }
  },
  SHOWER_HEAD("showerSystem") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.model);
      Channel head = AppServices.dialogs.load("ShowerHead");
      Channel knob = AppServices.dialogs.load("ShowerKnobs");
      ctx.model.reset();
      ctx.model.setModel(knob);
      ctx.model.setMaterial(furniture.getIndex(0), 1);
      ctx.model.scaleToWidth(furniture.getWidth2());
      ctx.model.place(stack.duplicate().alignBottom(0).alignBack(0));
      ctx.model.setModel(head);
      ctx.model.setMaterial(furniture.getIndex(0), 1);
      // Head gets the same scale factor as the knobs, since knob width is set to the fixture
      // width.
      ctx.model.scaleToWidth(head.getWidth() / knob.getWidth() * furniture.getWidth2());
      ctx.model.place(stack.duplicate().alignTop(0));
      stack.setShape(ctx.cylinder);
      ctx.cylinder.setMaterial(furniture.getIndex(0));
      ctx.cylinder.setSegments(7);
      ctx.cylinder.setCapVisible(false, 0);
      ctx.cylinder.setCapVisible(false, 1);
      ctx.cylinder.setTopRadius(1.35);
      ctx.cylinder.setBottomRadius(1.35);
      // Pipe length is the depth minus a fixed 86 taken by head and knobs; 7 segments keep it
      // light.
      ctx.cylinder.setHeight(d - 86);
      ctx.cylinder.place(stack.duplicate().alignTop(18).alignBack(6.8));
    }
  },
  CORNER_BASIN_BATTERY("cornerBasinBattery") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.model);
      ctx.model.reset();
      ctx.model.setModel(AppServices.dialogs.load("BathroomHandbasinBattery"));
      ctx.model.scaleToHeight(14.0);
      ctx.model.setMaterial(furniture.getIndex(1), 0);
      // Offset applied equally on x and z moves the battery along the corner diagonal before
      // turning it 45 degrees.
      double s = furniture.getWidth2() * 0.235 - ctx.model.getDepth() / 2 + 7.0;
      ctx.model.place(stack.duplicate().alignTop(-14.0).translate(-s, 0, -s).rotate(45D, 0, 1, 0));
    }
  },
  BASIN_BATTERY("basinBattery") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.model);
      ctx.model.reset();
      ctx.model.setModel(AppServices.dialogs.load("BathroomHandbasinBattery"));
      ctx.model.scaleToHeight(14.0);
      ctx.model.setMaterial(furniture.getIndex(1), 0);
      // Set back by 15% of the fixture's third height, less 2.5.
      ctx.model.place(stack.duplicate().alignTop(-14.0).alignBack(furniture.getHeight3() * 0.15 - 2.5));
    }
  },
  MICROWAVE("microwave") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.model);
      Channel mw = AppServices.dialogs.load("KitchenMicrowave");
      Channel knob = AppServices.dialogs.load("KitchenMicrowaveKnob");
      ctx.model.reset();
      ctx.model.setModel(mw);
      ctx.model.setWidth(furniture.getWidth2());
      ctx.model.setHeight(furniture.getTop() - furniture.getBottom());
      ctx.model.setDepth(furniture.getHeight3() * 38.776798248291016 / 36);
      ctx.model.setMaterial(furniture.getIndex(0), 1);
      ctx.model.setMaterial(furniture.getIndex(0), 3);
      ctx.model.setMaterial(furniture.getIndex(0), 5);
      ctx.model.place(stack.duplicate().alignBack(0));
      // Per-axis stretch of the body relative to its model, reused so the knobs scale with it.
      double scaleX = ctx.model.getWidth() / mw.getWidth();
      double scaleY = ctx.model.getHeight() / mw.getHeight();
      double scaleZ = ctx.model.getDepth() / mw.getDepth();
      ctx.model.setModel(knob);
      // Knobs stay square, using the smaller of their stretched width and height.
      double scale = Math.min(knob.getWidth() * scaleX, knob.getHeight() * scaleY);
      ctx.model.setWidth(scale);
      ctx.model.setHeight(scale);
      ctx.model.setDepth(knob.getDepth() * scaleZ);
      ctx.model.setMaterial(furniture.getIndex(0), 0);
      // Knob column sits at a fixed fraction of the width; the two knobs sit at fixed fractions of
      // d.
      w = furniture.getWidth2() * 0.8884083333333332;
      ctx.model.place(stack.duplicate().alignLeft(w - scale / 2).alignBottom(0.6447368421052632 * d - scale / 2).alignFront(-ctx.model.getDepth()));
      ctx.model.place(stack.duplicate().alignLeft(w - scale / 2).alignBottom(0.4342105263157895 * d - scale / 2).alignFront(-ctx.model.getDepth()));
    }
  },
  SPEAKER("speaker") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      // Leg height is 1 for depths under 70 and 4 otherwise; d is reduced by it so the cabinet
      // plus legs still fits the given depth.
      double tH = d < 70 ? 1 : 4;
      d -= tH;
      Channel base = AppServices.dialogs.load("LivingSpeakerSpeaker");
      // All driver sizes are twentieths of the smaller of width and the remaining depth. Example:
      // w 40, d 100 gives tH 4, d 96, div 40, woofer 34, tweeter 4, bass 20, gap 16.
      double div = Math.min(w, d);
      double woofer = div * 17 / 20;
      // tweeter is used as the height of the spacing strips between openings, while gap is the
      // width of the tweeter model itself.
      double tweeter = div * 2 / 20;
      double bass = div * 10 / 20;
      double gap = div * 8 / 20;
      ctx.model.setModel(base);
      ctx.model.scaleToWidth(woofer);
      ctx.model.setMaterial(furniture.getIndex(2), 1);
      ctx.model.setMaterial(furniture.getIndex(1), 2);
      ctx.model.setMaterial(furniture.getIndex(0), 3);
      // Front offset grows with the woofer model's scaled depth; it is taken off the cabinet depth
      // and added to the front legs' inset so they stay under the cabinet.
      double expand = 0.00425 / base.getDepth() * ctx.model.getDepth();
      // The shell is drawn without the face selected by the first flag; the strips placed later
      // draw only that face, filling it around the driver openings.
      ctx.box.setFacesVisible(false, true, true, true, true, true);
      ctx.box.setMaterial(furniture.getIndex(0));
      ctx.box.setWidth(w);
      ctx.box.setDepth(h - expand);
      ctx.box.setHeight(d);
      ctx.box.place(stack.duplicate().alignTop(0).alignBack(0));
      ctx.box.setFacesVisible(true, false, false, false, false, false);
      // Drivers and strips below are aligned against the cabinet box until the matching pop.
      stack.push(ctx.box);
      stack.setShape(ctx.model);
      ctx.model.reset();
      // Cabinet ribbon needs room for a woofer, the tweeter opening, the bass opening and four
      // tweeter-high strips; otherwise the simpler layouts below are used.
      if (d > woofer + gap + bass + tweeter * 4) { // up to three woofers, tweeter and bass
        // Number of woofers fits the remaining height and is capped at 3. With the example above:
        // floor((96 - 16 - 20 - 12) / 38) = 1.
        int i, cnt = (int) Math.floor((d - gap - bass - tweeter * 3) / (woofer + tweeter));
        if (cnt > 3) cnt = 3;
        double spread = cnt * (woofer + tweeter) + gap + bass + tweeter;
        // The driver column takes at least 60% of the height and is centred by offset. Example:
        // spread 78, 0.6 * 96 = 57.6, so realH 78 and offset 0.
        double realH = Math.max(d * 0.6, spread), offset = (realH - spread) / 2;
        for (i = 0; i < cnt; i++) {
          ctx.model.place(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + i * (woofer + tweeter)).alignFront(-base.getMinZ() / base.getDepth() * ctx.model.getDepth()));
        }
        Channel tw = AppServices.dialogs.load("LivingSpeakerTweeter");
        ctx.model.setModel(tw);
        ctx.model.scaleToWidth(gap);
        ctx.model.setMaterial(furniture.getIndex(2), 1);
        ctx.model.setMaterial(furniture.getIndex(1), 2);
        ctx.model.setMaterial(furniture.getIndex(0), 3);
        ctx.model.place(stack.duplicate().alignTop(offset + tweeter).alignFront(-tw.getMinZ() / tw.getDepth() * ctx.model.getDepth()));
        Channel bs = AppServices.dialogs.load("LivingSpeakerBass");
        ctx.model.setModel(bs);
        ctx.model.scaleToWidth(bass);
        // lim is the scaled distance from the bass model's origin to its minimum z, used to set it
        // flush with the front.
        final double lim = bs.getMinZ() / bs.getDepth() * ctx.model.getDepth();
        // Vertices of the bass are clamped so none reach further back than the cabinet's inner
        // depth.
        final float f_prev = (float)(ctx.model.getDepth() / 2 - lim - (h - expand));
        ctx.model.setVertexModifier(new MeshModel.VertexModifier() {
          @Override public void prepare (MeshModel image) {}
          @Override public boolean isEnabled () {return false;}
          @Override public void transformVertex (MeshModel image, float x, float y, float z) {
            float[] dst = image.tmpVertex;
            dst[0] = x;
            dst[1] = y;
            // z is raised to at least f_prev
            dst[2] = z > f_prev ? z : f_prev;
          }
        });
        ctx.model.setMaterial(furniture.getIndex(1), 0);
        ctx.model.setMaterial(furniture.getIndex(0), 2);
        ctx.model.place(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + cnt * (woofer + tweeter)).alignFront(-lim));
        stack.setShape(ctx.box);
        ctx.box.setHeight(offset + tweeter);
        ctx.box.place(stack.duplicate().alignTop(0).alignFront(0));
        ctx.box.setHeight(tweeter);
        ctx.box.place(stack.duplicate().alignTop(offset + tweeter + gap).alignFront(0));
        for (i = 1; i <= cnt; i++) {
          ctx.box.place(stack.duplicate().alignTop(offset + tweeter + gap + (woofer + tweeter) * i).alignFront(0));
        }
        // Bottom strip covers everything below the bass opening, down to the cabinet bottom.
        ctx.box.setHeight(d - realH - tweeter + offset);
        ctx.box.place(stack.duplicate().alignBottom(0).alignFront(0));
        ctx.box.setHeight(gap);
        // Side strips fill the width left beside each opening, half on each side.
        ctx.box.setWidth((w - gap) / 2);
        ctx.box.place(stack.duplicate().alignTop(offset + tweeter).alignLeft(0).alignFront(0));
        ctx.box.place(stack.duplicate().alignTop(offset + tweeter).alignRight(0).alignFront(0));
        ctx.box.setHeight(woofer);
        ctx.box.setWidth((w - woofer) / 2);
        for (i = 0; i < cnt; i++) {
          ctx.box.place(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + i * (woofer + tweeter)).alignLeft(0).alignFront(0));
          ctx.box.place(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + i * (woofer + tweeter)).alignRight(0).alignFront(0));
        }
        ctx.box.setHeight(bass);
        ctx.box.setWidth((w - bass) / 2);
        ctx.box.place(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + cnt * (woofer + tweeter)).alignLeft(0).alignFront(0));
        ctx.box.place(stack.duplicate().alignTop(offset + tweeter + tweeter + gap + cnt * (woofer + tweeter)).alignRight(0).alignFront(0));
      }
      else if (d > woofer + gap + tweeter) { // one woofer and tweeter
        // Single woofer and tweeter are centred vertically as one group.
        double offset = (d - woofer - gap - tweeter) / 2;
        ctx.model.place(stack.duplicate().alignBottom(offset).alignFront(-base.getMinZ() / base.getDepth() * ctx.model.getDepth()));
        Channel tw = AppServices.dialogs.load("LivingSpeakerTweeter");
        ctx.model.setModel(tw);
        ctx.model.scaleToWidth(gap);
        ctx.model.setMaterial(furniture.getIndex(2), 1);
        ctx.model.setMaterial(furniture.getIndex(1), 2);
        ctx.model.setMaterial(furniture.getIndex(0), 3);
        ctx.model.place(stack.duplicate().alignTop(offset).alignFront(-tw.getMinZ() / tw.getDepth() * ctx.model.getDepth()));
        stack.setShape(ctx.box);
        ctx.box.setHeight(offset);
        ctx.box.place(stack.duplicate().alignTop(0).alignFront(0));
        ctx.box.place(stack.duplicate().alignBottom(0).alignFront(0));
        ctx.box.setHeight(tweeter);
        ctx.box.place(stack.duplicate().alignBottom(offset + woofer).alignFront(0));
        ctx.box.setHeight(gap);
        ctx.box.setWidth((w - gap) / 2);
        ctx.box.place(stack.duplicate().alignTop(offset).alignLeft(0).alignFront(0));
        ctx.box.place(stack.duplicate().alignTop(offset).alignRight(0).alignFront(0));
        ctx.box.setHeight(woofer);
        ctx.box.setWidth((w - woofer) / 2);
        ctx.box.place(stack.duplicate().alignLeft(0).alignBottom(offset).alignFront(0));
        ctx.box.place(stack.duplicate().alignRight(0).alignBottom(offset).alignFront(0));
      }
      else { // woofer only
        // Only the woofer fits, centred with equal strips above and below.
        double offset = (d - woofer) / 2;
        ctx.model.place(stack.duplicate().alignTop(offset).alignFront(-base.getMinZ() / base.getDepth() * ctx.model.getDepth()));
        stack.setShape(ctx.box);
        ctx.box.setHeight(offset);
        ctx.box.place(stack.duplicate().alignTop(0).alignBack(0));
        ctx.box.place(stack.duplicate().alignBottom(0).alignBack(0));
        ctx.box.setHeight(woofer);
        ctx.box.setWidth((w - woofer) / 2);
        ctx.box.place(stack.duplicate().alignLeft(0).alignTop(offset).alignFront(0));
        ctx.box.place(stack.duplicate().alignRight(0).alignTop(offset).alignFront(0));
      }
      stack.pop(); // speaker
      stack.setShape(ctx.model);
      Channel leg = AppServices.dialogs.load("LivingSpeakerLeg");
      ctx.model.reset();
      ctx.model.setModel(leg);
      ctx.model.setMaterial(furniture.getIndex(3), 0);
      ctx.model.scaleToHeight(tH);
      ctx.model.place(stack.duplicate().alignBottom(0).alignLeft(0.5).alignBack(0.5));
      ctx.model.place(stack.duplicate().alignBottom(0).alignRight(0.5).alignBack(0.5));
      ctx.model.place(stack.duplicate().alignBottom(0).alignLeft(0.5).alignFront(expand + 0.5));
      ctx.model.place(stack.duplicate().alignBottom(0).alignRight(0.5).alignFront(expand + 0.5));
    }
  },
  WATER_HEATER("waterHeater") {
    @Override public void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture) {
      stack.setShape(ctx.model);
      ctx.model.reset();
      Channel top = AppServices.dialogs.load("WaterHeaterTop");
      Channel bottom = AppServices.dialogs.load("WaterHeaterBottom");
      Channel gauge = AppServices.dialogs.load("WaterHeaterGauge");
      // Top and bottom keep their model proportions, scaled by the heater width.
      double topH = top.getHeight() / top.getWidth() * w;
      double bottomH = bottom.getHeight() / bottom.getWidth() * w;
      // When both would be taller than d, d is split between them in the ratio of their model
      // heights, leaving no middle section.
      if ((topH + bottomH) > d) {
        topH = top.getHeight() / (top.getHeight() + bottom.getHeight()) * d;
        bottomH = bottom.getHeight() / (top.getHeight() + bottom.getHeight()) * d;
      }
      ctx.model.setModel(top);
      ctx.model.setWidth(w);
      ctx.model.setDepth(w);
      ctx.model.setHeight(topH);
      ctx.model.setMaterial(furniture.getIndex(0), 0);
      ctx.model.place(stack.duplicate().alignTop(0));
      ctx.model.setModel(bottom);
      ctx.model.setHeight(bottomH);
      ctx.model.setMaterial(furniture.getIndex(0), 2);
      ctx.model.place(stack.duplicate().alignBottom(0));
      // Clamped to 0 so the cylinder is skipped when the end parts fill the whole height.
      double middle = Math.max(0, d - topH - bottomH);
      ctx.model.setModel(gauge);
      ctx.model.scaleToWidth(5.0);
      // Gauge is centred halfway between the top edge and a point 30% into the bottom part.
      ctx.model.place(stack.duplicate().alignFront(-0.5).alignTop((bottomH * 0.3 + topH + middle) * 0.5 - ctx.model.getHeight() / 2));
      if (middle > 0) {
        stack.setShape(ctx.cylinder);
        ctx.cylinder.reset();
        // Dividing by cos(pi/24) makes a 24-sided prism whose flat sides, not its corners, sit at
        // half the width, so it matches w.
        double r = w / 2 / Math.cos(Math.PI / 24D);
        ctx.cylinder.setTopRadius(r);
        ctx.cylinder.setBottomRadius(r);
        ctx.cylinder.setHeight(middle);
        ctx.cylinder.setSegments(24);
        ctx.cylinder.setCapVisible(false, 0);
        ctx.cylinder.setCapVisible(false, 1);
        ctx.cylinder.setMaterial(furniture.getIndex(0));
        // 7.5 degrees is half of one 15-degree segment, turning the prism's facets to line up with
        // the end models.
        ctx.cylinder.place(stack.duplicate().alignTop(topH).rotateEuler(7.5, 0, 0));
      }
    }
  };

  /**
   * Name given to each fixture type in its constant's declaration.
   */
  public final String fixtureName;
  FixtureType (String n) {fixtureName = n;}
  /**
   * Adds the fixture's shapes to ctx placed via stack; w, d and h are the fixture's extents and
   * furniture supplies materials and sizes.
   */
  public abstract void build (ShadingRenderer ctx, MatrixStack stack, double w, double d, double h, Furniture furniture);
}
