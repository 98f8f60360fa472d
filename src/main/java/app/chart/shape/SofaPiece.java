/*
 * Models a sofa as a furniture piece whose layout depends on its depth: one straight row, a row
 * with one long seat at the right end, or a corner sofa with seats along two sides. The arm width
 * is the only setting held per instance. It is parsed from and written to the "armw" attribute,
 * offered as a form field limited to 0..30, and copied between sofas. writeStyle builds the 3D
 * model from named meshes placed through the shared hull stack, and drawShape traces the matching
 * plan outline. Both pick the layout with the same two checks, short first and then long, and
 * split seat runs into modules of about 75.
 */
package app.chart.shape;

import static app.render.mesh.MeshModel.MeshTransform.mirrorX;
import static app.render.mesh.MeshModel.MeshTransform.mirrorZ;
import static app.render.mesh.MeshModel.MeshTransform.rotateRight;

import app.command.PlanController;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.ShadingRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pl.logic.houseplancreator.R;

public class SofaPiece extends Furniture {
	/**
	 * Fixed sofa dimensions. writeStyle subtracts frontThickness and sideThickness from the depth
	 * of arms and bases, and frameWidth is added to 18 to give the 25-deep back rest used
	 * throughout.
	 */
	final double frontThickness = 6;
	final double sideThickness = 5;
	final double backDepth = 85;
	final double frontOffset = 25;
	final double frameWidth = 7;
	/**
	 * Width of each arm. Values over 30 are cut on load. It also shifts the layout thresholds, the
	 * minimum width and the maximum height, and drawShape skips the arm outlines when it is 0.
	 */
	private double armWidth = 15;

	public SofaPiece(int road) {
		super(road);
	}

	/**
	 * True when the depth left after the 25 front offset and one arm is at most 130 (85 + 45). It
	 * is only consulted after isShortLayout fails. With armWidth 15, height 150 gives 150 - 25 -
	 * 15 = 110, a long layout, while height 200 gives 160 and falls through to the corner layout.
	 */
	private boolean isLongLayout() {
		return this.height - frontOffset - armWidth <= 85 + 45;
	}

	/**
	 * True when height minus the 25 front offset fits in the 85 back depth, so any height up to
	 * 110 is a single straight row. This check wins over isLongLayout wherever both hold.
	 */
	private boolean isShortLayout() {
		return this.height - frontOffset <= backDepth;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	public double defaultBottom() {
		return 0;
	}

	@Override
	public double defaultTop() {
		return 45;
	}

	@Override
	protected void readProperties(Map<String, String> exe) {
		// If the static Plan.version is 124 or lower and the parsed arm width is under 5, it is
		// reset to 15. Any value over 30 is cut to 30, the same upper bound the form field uses.
		armWidth = Geometry.parseDouble(exe.get("armw"));
		if (Plan.version <= 124 && armWidth < 5)
			armWidth = 15;
		if (armWidth > 30)
			armWidth = 30;
	}

	/**
	 * Length of the long seat in the long layout: the width minus one arm and the frame, capped at
	 * armWidth + 70. With armWidth 15, getWidth2() 200 gives min(178, 85) = 85, and getWidth2() 90
	 * gives min(68, 85) = 68.
	 */
	private double getLongSeatLength() {
		return Math.min(getWidth2() - armWidth - frameWidth, armWidth + 70);
	}

	@Override
	public double getMinWidth() {
		// A depth that leaves at most 85 after one arm and the frame allows widths down to 70.
		// Deeper sofas need room for an arm, the 85 back depth and the frame, which is 107 with
		// armWidth 15.
		if (height - armWidth - frameWidth <= backDepth) {
			return 70;
		} else {
			return armWidth + backDepth + frameWidth;
		}
	}

	@Override
	public double getMinHeight() {
		return 45;
	}

	@Override
	public double getMaxWidth() {
		return 500;
	}

	@Override
	public double getMaxHeight() {
		// A sofa narrower than arm + 85 + frame (107 with armWidth 15) may be no deeper than that
		// same sum. Otherwise depth is capped at 500.
		if (width < frameWidth + backDepth + armWidth)
			return armWidth + backDepth + frameWidth;
		else
			return 500;
	}

	@Override
	protected void onCopied(Furniture pon) {
		// Only another SofaPiece has an arm width to copy. Other furniture leaves the current
		// value unchanged.
		if (pon instanceof SofaPiece)
			this.armWidth = ((SofaPiece) pon).armWidth;
	}

	@Override
	public void writeStyle(ShadingRenderer b, MatrixStack m, double bottom) {
		// The straight layout sizes its arms by the actual depth. The long and corner layouts use
		// a fixed 85.
		double height3 = isShortLayout() ? getHeight3() : 85;
		// base thickness is at most 15, whatever remains below the seat goes to the legs
		double available = bottom - 19;
		// Example: bottom 45 leaves 26 available, so depth is 15 and depth2, the height the legs
		// are scaled to, is 11. Bottom 30 leaves 11, all of it base, and depth2 becomes 0.
		double depth = available - 15 < 0 ? available : 15;
		double depth2 = available - depth;
		if (depth2 < 0)
			depth2 = 0;

		m.setShape(b.hullStack);
		b.hullStack.reset();

		MeshData st = AppServices.dialogs.load("LivingSofaShortSeat");
		MeshData bs = AppServices.dialogs.load("LivingSofaShortBase");
		MeshData bp = AppServices.dialogs.load("LivingSofaShortBack");
		MeshData legStraight = AppServices.dialogs.load("LivingSofaLegStraight");
		MeshData legCorner = AppServices.dialogs.load("LivingSofaLegCorner");
		// The front-left leg is shared by all three layouts. It is the corner leg mesh mirrored in
		// Z, scaled to depth2 and painted with colors[1], the slot getName labels as legs.
		b.hullStack.setData(legCorner);
		b.hullStack.appendModifier(mirrorZ);
		b.hullStack.scaleUniform(depth2);
		b.hullStack.setIndex(colors[1], 0);
		b.hullStack.draw(m.duplicate().alignLeft(0 + armWidth).alignBottom(0).alignFront(6));

		// Straight layout: the other three legs sit inside the arms at the back and the front,
		// with the right ones mirrored in X.
		if (isShortLayout()) {
			b.hullStack.reset();

			b.hullStack.draw(m.duplicate().alignLeft(0 + armWidth).alignBottom(0).alignBack(7));

			b.hullStack.addModifier(mirrorX);
			b.hullStack.draw(m.duplicate().alignRight(0 + armWidth).alignBottom(0).alignBack(7));

			b.hullStack.appendModifier(mirrorZ);
			b.hullStack.draw(m.duplicate().alignRight(0 + armWidth).alignBottom(0).alignFront(6));

			// Both arms use one mesh, the right one being the left mirrored in X. Each spans the
			// depth minus the front and side thicknesses.
			MeshData arm = AppServices.dialogs.load("LivingSofaLeft");
			b.hullStack.setData(arm);
			b.hullStack.reset();
			b.hullStack.setWidth(armWidth);
			b.hullStack.setHeight(46);
			b.hullStack.setDepth(height3 - frontThickness - sideThickness);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignLeft(0).alignBottom(depth2).alignFront(5));
			b.hullStack.appendModifier(mirrorX);
			b.hullStack.draw(m.duplicate().alignRight(0).alignBottom(depth2).alignFront(5));

			// The run between the arms is split into equal modules, with at least one module. Each
			// module is at least 75 wide when the run allows it. Example: getWidth2() 200 with
			// armWidth 15 leaves 170, so s = 2 and each module is 85. A run of 140 gives s = 1 and
			// stays one module of 140.
			double seatW = (getWidth2() - armWidth - armWidth);
			int s = (int) Math.floor(seatW / 75);
			if (s == 0)
				s = 1;
			if (s > 1)
				seatW /= s;

			b.hullStack.setWidth(seatW);
			// Each module stacks three pieces. The base sits on the legs at depth2 and is depth
			// high. The seat is 19 high and aligned to the top. The back rest is 64 high and
			// starts on top of base and legs at depth + depth2.
			for (int a = 0; a < s; a++) {
				b.hullStack.setData(bs);
				b.hullStack.setHeight(depth);
				b.hullStack.setDepth(getHeight3() - frontThickness - sideThickness);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignBottom(depth2).alignFront(5));

				b.hullStack.setData(st);
				b.hullStack.setHeight(21 - 2);
				b.hullStack.setDepth(getHeight3() - frameWidth - 18);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignTop(0).alignBack(0));

				b.hullStack.setData(bp);
				b.hullStack.setHeight(64);
				b.hullStack.setDepth(18 + frameWidth);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignBottom(depth + depth2).alignFront(0));
			}
		} else if (isLongLayout()) {
			b.hullStack.reset();
			// The back legs are placed using the current leg mesh depth, so that their far side
			// ends 78 units from the front.
			b.hullStack.draw(m.duplicate().alignLeft(0 + armWidth).alignBottom(0).alignFront(85 - 7 - b.hullStack.getDepth()));

			b.hullStack.addModifier(mirrorX);
			b.hullStack.draw(m.duplicate().alignRight(0 + armWidth).alignBottom(0).alignFront(85 - 7 - b.hullStack.getDepth()));

			b.hullStack.appendModifier(mirrorZ);
			b.hullStack.draw(m.duplicate().alignRight(0 + armWidth).alignBottom(0).alignFront(6));

			MeshData arm = AppServices.dialogs.load("LivingSofaLeft");
			b.hullStack.setData(arm);
			b.hullStack.reset();
			b.hullStack.setWidth(armWidth);
			b.hullStack.setHeight(46);
			b.hullStack.setDepth(85 - 7 - 4);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignLeft(0).alignBottom(depth2).alignFront(5));
			b.hullStack.appendModifier(mirrorX);
			b.hullStack.draw(m.duplicate().alignRight(0).alignBottom(depth2).alignFront(5));

			b.hullStack.setData(AppServices.dialogs.load("LivingSofaLongBase"));
			b.hullStack.reset();
			// The long base runs from the right arm to getLongSeatLength from the right edge,
			// which is why armWidth is subtracted from its width. The modules below fill exactly
			// what remains: getWidth2() - armWidth - getLongSeatLength().
			b.hullStack.setWidth(getLongSeatLength() - armWidth);
			b.hullStack.setHeight(depth);
			b.hullStack.setDepth(getHeight3() - frontThickness - sideThickness);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignRight(armWidth).alignBottom(depth2).alignFront(5));

			b.hullStack.setData(AppServices.dialogs.load("LivingSofaLongSeat"));
			b.hullStack.setHeight(21 - 2);
			b.hullStack.setDepth(getHeight3() - frameWidth - 18);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignRight(armWidth).alignBottom(depth + depth2).alignBack(0));

			b.hullStack.setData(bp);
			b.hullStack.setHeight(64);
			b.hullStack.setDepth(18 + frameWidth);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignRight(armWidth).alignBottom(depth + depth2).alignFront(0));
			// The module split is the same as in the straight layout, but applied to the width the
			// long seat leaves.
			double seatW = (getWidth2() - armWidth - getLongSeatLength());
			int s = (int) Math.floor(seatW / 75);
			if (s == 0)
				s = 1;
			if (s > 1)
				seatW /= s;

			b.hullStack.setWidth(seatW);
			for (int a = 0; a < s; a++) {
				b.hullStack.setData(bs);
				b.hullStack.setHeight(depth);
				b.hullStack.setDepth(85 - 7 - 4);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignBottom(depth2).alignFront(5));

				b.hullStack.setData(st);
				b.hullStack.setHeight(21 - 2);
				b.hullStack.setDepth(60);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignTop(0).alignFront(18 + frameWidth));

				b.hullStack.setData(bp);
				b.hullStack.setHeight(64);
				b.hullStack.setDepth(18 + frameWidth);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignBottom(depth + depth2).alignFront(0));
			}

			// Straight legs go under the inner edge of the long seat, near both the back and the
			// front, and one more goes beside the right arm.
			b.hullStack.setData(legStraight);
			b.hullStack.scaleUniform(depth2);
			b.hullStack.setIndex(colors[1], 0);
			b.hullStack.draw(m.duplicate().alignRight(getLongSeatLength() - b.hullStack.getWidth() - 0 - 1).alignBottom(0).alignBack(8));
			b.hullStack.draw(m.duplicate().alignRight(getLongSeatLength() - b.hullStack.getWidth() - 0 - 1).alignBottom(0).alignFront(78 - b.hullStack.getDepth() - 1));
			b.hullStack.draw(m.duplicate().alignRight(0 + 1 + armWidth).alignBottom(0).alignBack(8));
		} else {
			// Corner layout: only the left arm stands on the front row. The right corner is built
			// from an 80 by 80 base, a 25 by 25 column, two 60-wide back pieces and a 60 by 60
			// seat. Module rows run along the width and down the right side.
			b.hullStack.reset();
			b.hullStack.draw(m.duplicate().alignLeft(0 + armWidth).alignBottom(0).alignFront(85 - 7 - b.hullStack.getDepth()));

			b.hullStack.addModifier(mirrorX);
			b.hullStack.draw(m.duplicate().alignRight(6).alignBottom(0).alignFront(85 - 7 - b.hullStack.getDepth()));

			b.hullStack.appendModifier(mirrorZ);
			b.hullStack.draw(m.duplicate().alignRight(6).alignBottom(0).alignFront(6));

			MeshData arm = AppServices.dialogs.load("LivingSofaLeft");
			b.hullStack.setData(arm);
			b.hullStack.reset();
			b.hullStack.setWidth(armWidth);
			b.hullStack.setHeight(46);
			b.hullStack.setDepth(85 - 7 - 4);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignLeft(0).alignBottom(depth2).alignFront(5));

			b.hullStack.setData(AppServices.dialogs.load("LivingSofaCornerBase"));
			b.hullStack.setWidth(80);
			b.hullStack.setDepth(80);
			b.hullStack.setHeight(depth);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignRight(5).alignBottom(depth2).alignFront(5));

			b.hullStack.setData(AppServices.dialogs.load("LivingSofaCornerColumn"));
			b.hullStack.setWidth(18 + 7);
			b.hullStack.setDepth(18 + 7);
			b.hullStack.setHeight(64);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignRight(0).alignBottom(depth + depth2).alignFront(0));

			b.hullStack.setData(bp);
			b.hullStack.setHeight(64);
			b.hullStack.setWidth(60);
			b.hullStack.setDepth(25);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignRight(25).alignBottom(depth + depth2).alignFront(0));
			// rotateRight turns the second back piece so it runs along the right side instead of
			// the front.
			b.hullStack.addModifier(rotateRight);
			b.hullStack.draw(m.duplicate().alignRight(0).alignBottom(depth + depth2).alignFront(25));

			b.hullStack.setData(AppServices.dialogs.load("LivingSofaCornerSeat"));
			b.hullStack.reset();
			b.hullStack.setHeight(21 - 2);
			b.hullStack.setWidth(60);
			b.hullStack.setDepth(60);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignRight(25).alignBottom(depth + depth2).alignFront(25));

			// 85 is the corner's share of the run: the 25-deep back plus the 60-wide corner seat.
			// Example: getWidth2() 260 with armWidth 15 leaves 160, which gives two modules of 80.
			double seatW = (getWidth2() - armWidth - (18 + frameWidth + 60));
			int s = (int) Math.floor(seatW / 75);
			if (s == 0)
				s = 1;
			if (s > 1)
				seatW /= s;

			b.hullStack.setWidth(seatW);
			for (int a = 0; a < s; a++) {
				b.hullStack.setData(bs);
				b.hullStack.setHeight(depth);
				b.hullStack.setDepth(85 - 7 - 4);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignBottom(depth2).alignFront(5));

				b.hullStack.setData(st);
				b.hullStack.setHeight(21 - 2);
				b.hullStack.setDepth(60);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignTop(0).alignFront(18 + frameWidth));

				b.hullStack.setData(bp);
				b.hullStack.setHeight(64);
				b.hullStack.setDepth(18 + frameWidth);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignLeft(armWidth + a * seatW).alignBottom(depth + depth2).alignFront(0));
			}

			// The side row applies the same split to the depth. Example: getHeight3() 200 with
			// armWidth 15 leaves 100, one module of 100. Each of its pieces is rotated with
			// rotateRight and placed from the back edge.
			double backW = getHeight3() - armWidth - (18 + frameWidth + 60);
			s = (int) Math.floor(backW / 75);
			if (s == 0)
				s = 1;
			if (s > 1)
				backW /= s;

			for (int a = 0; a < s; a++) {
				b.hullStack.setData(bs);
				b.hullStack.setHeight(depth);
				b.hullStack.setWidth(backW);
				b.hullStack.setDepth(85 - 7 - 4);
				b.hullStack.addModifier(rotateRight);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignBack(armWidth + a * backW).alignBottom(depth2).alignRight(5));

				b.hullStack.setData(st);
				b.hullStack.setHeight(21 - 2);
				b.hullStack.setWidth(backW);
				b.hullStack.setDepth(60);
				b.hullStack.addModifier(rotateRight);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignBack(armWidth + a * backW).alignTop(0).alignRight(18 + frameWidth));

				b.hullStack.setData(bp);
				b.hullStack.setHeight(64);
				b.hullStack.setWidth(backW);
				b.hullStack.setDepth(18 + frameWidth);
				b.hullStack.addModifier(rotateRight);
				b.hullStack.setIndex(colors[0], 0);
				b.hullStack.draw(m.duplicate().alignBack(armWidth + a * backW).alignBottom(depth + depth2).alignRight(0));
			}

			// The second arm closes the side row at the back. It is mirrored and rotated so it
			// lies along the right side.
			b.hullStack.setData(arm);
			b.hullStack.setWidth(armWidth);
			b.hullStack.setHeight(46);
			b.hullStack.setDepth(85 - 7 - 4);
			b.hullStack.addModifier(mirrorX);
			b.hullStack.appendModifier(rotateRight);
			b.hullStack.setIndex(colors[0], 0);
			b.hullStack.draw(m.duplicate().alignBack(0).alignBottom(depth2).alignRight(5));

			// Legs under the corner: two corner legs and one straight leg, each scaled to depth2
			// and painted with the leg colour.
			b.hullStack.setData(AppServices.dialogs.load("LivingSofaLegCorner"));
			b.hullStack.scaleUniform(depth2);
			b.hullStack.setIndex(colors[1], 0);
			b.hullStack.addModifier(mirrorX);
			b.hullStack.draw(m.duplicate().alignRight(6).alignBottom(0).alignBack(armWidth + 1));

			b.hullStack.scaleUniform(depth2);
			b.hullStack.setIndex(colors[1], 0);
			b.hullStack.reset();
			b.hullStack.draw(m.duplicate().alignRight(79 - b.hullStack.getWidth() - 1 - 1).alignBottom(0).alignBack(armWidth + 1));

			b.hullStack.setData(legStraight);
			b.hullStack.scaleUniform(depth2);
			b.hullStack.setIndex(colors[1], 0);
			b.hullStack.draw(m.duplicate().alignRight(79 - b.hullStack.getWidth() - 1 - 1).alignBottom(0).alignFront(78 - b.hullStack.getDepth() - 1));
		}
	}

	@Override
	public double computeExtent() {
		return 30;
	}

	@Override
	public void collectPaths(ArrayList<FormField> properties) {
		// Exposes the arm width to the editing form as a length field bounded to 0..30, under the
		// "armw" name that collectMarkers looks for.
		properties.add(new FormField(FieldType.LENGTH, "armw", armWidth, R.string.command_stuff_sofa_armw,
				new FieldValue.RangeValue(0, 30)));
	}

	@Override
	public void collectMarkers(List<FormField> properties, Level level, PlanController controller) {
		// Applies edited form values. Only the "armw" entry is used, and its value is cast to
		// Double.
		for (FormField e : properties) {
			if ("armw".equals(e.name)) {
				final double value = (Double) e.value;
				//Se il valore e' cambiato updaio la pianta
				final boolean updei = this.armWidth != value;
				this.armWidth = value;
				if (updei)
					invalidate();
			}
		}
	}

	@Override
	public int getCount2() {
		// Two colour slots: index 0 for the upholstery and index 1 for the legs, matching the
		// indices writeStyle passes to setIndex.
		return 2;
	}

	@Override
	public String getName(int i) {
		// Slot 0 has no name. Every other index returns the legs label.
		switch (i) {
		case 0:
			return null;
		default:
			return AppServices.Labels.getString(R.string.command_stuff_sofa_color_legs);
		}
	}

	@Override
	public void readAttributes(Map<String, String> combine) {
		// Adds the arm width under the same "armw" key that readProperties parses, so a saved sofa
		// reads it back, subject to the clamps there.
		super.readAttributes(combine);
		combine.put("armw", Geometry.formatDouble(armWidth));
	}

	@Override
	protected void drawShape(RenderStyle b) {
		// Corner radius of the arm outlines: at most 4 and never more than half the arm, so a
		// 6-wide arm gets 3.
		double radius = Math.min(4, armWidth / 2);

		// Plan outlines follow the same three layout checks as writeStyle. Most outlines are added
		// twice, first with the last flag true and then again with it false.
		if (isShortLayout()) {
			if (armWidth > 0) {
				addSquare(setPoint(tempPoint, 0, 0, 0, -6, 0, 1), setPoint(tempPoint2, armWidth, 0, 0, -6, 0, 1),
						setPoint(tempPoint3, armWidth, 0, 0, 5, 0, 0), setPoint(tempPoint4, 0, 0, 0, 5, 0, 0), radius, true);
				addSquare(setPoint(tempPoint, -armWidth, 0, 1, -6, 0, 1), setPoint(tempPoint2, 0, 0, 1, -6, 0, 1),
						setPoint(tempPoint3, 0, 0, 1, 5, 0, 0), setPoint(tempPoint4, -armWidth, 0, 1, 5, 0, 0), radius, true);
			}
			addQuad(setPoint(tempPoint, 0 + armWidth, 0, 0, 0, 0, 1), 7, setPoint(tempPoint2, -0 - armWidth, 0, 1, 0, 0, 1), 7,
					setPoint(tempPoint3, -0 - armWidth, 0, 1, 0, 0, 0), 0, setPoint(tempPoint4, 0 + armWidth, 0, 0, 0, 0, 0), 0, true);

			if (armWidth > 0) {
				addSquare(setPoint(tempPoint, 0, 0, 0, -6, 0, 1), setPoint(tempPoint2, armWidth, 0, 0, -6, 0, 1),
						setPoint(tempPoint3, armWidth, 0, 0, 5, 0, 0), setPoint(tempPoint4, 0, 0, 0, 5, 0, 0), radius, false);
				finishAll();
				addSquare(setPoint(tempPoint, -armWidth, 0, 1, -6, 0, 1), setPoint(tempPoint2, 0, 0, 1, -6, 0, 1),
						setPoint(tempPoint3, 0, 0, 1, 5, 0, 0), setPoint(tempPoint4, -armWidth, 0, 1, 5, 0, 0), radius, false);
				finishAll();
			}
			addQuad(setPoint(tempPoint, 0 + armWidth, 0, 0, 0, 0, 1), 7, setPoint(tempPoint2, -0 - armWidth, 0, 1, 0, 0, 1), 7,
					setPoint(tempPoint3, -0 - armWidth, 0, 1, 0, 0, 0), 0, setPoint(tempPoint4, 0 + armWidth, 0, 0, 0, 0, 0), 0, false);
			finishAll();

			// This line sits 25 in from one edge, the same depth as the 18 + frameWidth back rest
			// in writeStyle.
			addLineSegment(setPoint(tempPoint, +armWidth, 0, 0, 25, 0, 0),
					setPoint(tempPoint2, -0 - armWidth, 0, 1, 25, 0, 0));

			// Dividers use the same split as writeStyle, but s is not raised to 1. Because the
			// loop starts at 1, a run under 150 draws no divider. A 170 run gives s = 2 and one
			// divider at the halfway point.
			double seatW = (getWidth2() - armWidth - armWidth);
			int s = (int) Math.floor(seatW / 75);
			for (int a = 1; a < s; a++) {
				addLineSegment(setPoint(tempPoint, +armWidth, -armWidth - armWidth, a / (double) s, 25, 0, 0),
						setPoint(tempPoint2, +armWidth, -armWidth - armWidth, a / (double) s, 0, 0, 1));
			}
		} else if (isLongLayout()) {
			// Here seatW holds the long seat length, not a module width. The module run is backW
			// below.
			double seatW = getLongSeatLength();
			if (armWidth > 0) {
				addSquare(setPoint(tempPoint, 0, 0, 0, 79, 0, 0), setPoint(tempPoint2, armWidth, 0, 0, 79, 0, 0),
						setPoint(tempPoint3, armWidth, 0, 0, 5, 0, 0), setPoint(tempPoint4, 0, 0, 0, 5, 0, 0), radius, true);

				addSquare(setPoint(tempPoint, -armWidth, 0, 1, 79, 0, 0),
						setPoint(tempPoint2, 0, 0, 1, 79, 0, 0), setPoint(tempPoint3, 0, 0, 1, 5, 0, 0),
						setPoint(tempPoint4, -armWidth, 0, 1, 5, 0, 0), radius, true);
			}

			startShape(setPoint(tempPoint, +armWidth, 0, 0, 0, 0, 0), true);
			moveTo(setPoint(tempPoint, -armWidth, 0, 1, 0, 0, 0));
			moveTo(setPoint(tempPoint, -armWidth, 0, 1, -frameWidth, 0, 1));
			addLineTo(setPoint(tempPoint, -armWidth, 0, 1, 0, 0, 1),
					setPoint(tempPoint2, -frameWidth - armWidth, 0, 1, 0, 0, 1));
			moveTo(setPoint(tempPoint, -seatW + frameWidth, 0, 1, 0, 0, 1));
			addLineTo(setPoint(tempPoint, -seatW, 0, 1, 0, 0, 1), setPoint(tempPoint2, -seatW, 0, 1, -frameWidth, 0, 1));

			moveTo(setPoint(tempPoint, -seatW, 0, 1, 85, 0, 0));
			moveTo(setPoint(tempPoint, +armWidth + frameWidth, 0, 0, 85, 0, 0));
			addLineTo(setPoint(tempPoint, +armWidth, 0, 0, 85, 0, 0),
					setPoint(tempPoint2, +armWidth, 0, 0, 85 - frameWidth, 0, 0));
			finishAll();

			startShape(setPoint(tempPoint, +armWidth, 0, 0, 0, 0, 0), false);
			moveTo(setPoint(tempPoint, -armWidth, 0, 1, 0, 0, 0));
			moveTo(setPoint(tempPoint, -armWidth, 0, 1, -frameWidth, 0, 1));
			addLineTo(setPoint(tempPoint, -armWidth, 0, 1, 0, 0, 1),
					setPoint(tempPoint2, -frameWidth - armWidth, 0, 1, 0, 0, 1));
			moveTo(setPoint(tempPoint, -seatW + frameWidth, 0, 1, 0, 0, 1));
			addLineTo(setPoint(tempPoint, -seatW, 0, 1, 0, 0, 1), setPoint(tempPoint2, -seatW, 0, 1, -frameWidth, 0, 1));

			moveTo(setPoint(tempPoint, -seatW, 0, 1, 85, 0, 0));
			moveTo(setPoint(tempPoint, +armWidth + frameWidth, 0, 0, 85, 0, 0));
			addLineTo(setPoint(tempPoint, +armWidth, 0, 0, 85, 0, 0),
					setPoint(tempPoint2, +armWidth, 0, 0, 85 - frameWidth, 0, 0));
			finishAll();

			if (armWidth > 0) {
				addSquare(setPoint(tempPoint, 0, 0, 0, 79, 0, 0), setPoint(tempPoint2, armWidth, 0, 0, 79, 0, 0),
						setPoint(tempPoint3, armWidth, 0, 0, 5, 0, 0), setPoint(tempPoint4, 0, 0, 0, 5, 0, 0), radius, false);
				finishAll();

				addSquare(setPoint(tempPoint, -armWidth, 0, 1, 79, 0, 0),
						setPoint(tempPoint2, 0, 0, 1, 79, 0, 0), setPoint(tempPoint3, 0, 0, 1, 5, 0, 0),
						setPoint(tempPoint4, -armWidth, 0, 1, 5, 0, 0), radius, false);
				finishAll();
			}

			// Line between the long seat and the modules, from the 85 depth to the 25-deep back
			// rest.
			addLineSegment(setPoint(tempPoint, -seatW, 0, 1, 85, 0, 0),
					setPoint(tempPoint2, -seatW, 0, 1, 18 + frameWidth, 0, 0));

			// Same divider rule as the straight layout, applied to the width left after one arm
			// and the long seat.
			double backW = getWidth2() - armWidth - seatW;
			int s = (int) Math.floor(backW / 75);
			for (int a = 1; a < s; a++) {
				addLineSegment(setPoint(tempPoint, +armWidth, -armWidth - seatW, a / (double) s, 18 + frameWidth, 0, 0),
						setPoint(tempPoint2, +armWidth, -armWidth - seatW, a / (double) s, 85, 0, 0));
			}
			startShape(setPoint(tempPoint, +armWidth, 0, 0, 18 + frameWidth, 0, 0), false);
			moveTo(setPoint(tempPoint, -armWidth, 0, 1, 18 + frameWidth, 0, 0));
		} else {
			if (armWidth > 0) {
				addSquare(setPoint(tempPoint, 0, 0, 0, 79, 0, 0), setPoint(tempPoint2, armWidth, 0, 0, 79, 0, 0),
						setPoint(tempPoint3, armWidth, 0, 0, 5, 0, 0), setPoint(tempPoint4, 0, 0, 0, 5, 0, 0), radius, true);
				// The second arm outline has its coordinates swapped relative to the first, so it
				// lies along the side instead of the front.
				addSquare(setPoint(tempPoint, -79, 0, 1, 0, 0, 1), setPoint(tempPoint2, -5, 0, 1, 0, 0, 1),
						setPoint(tempPoint3, -5, 0, 1, -armWidth, 0, 1),
						setPoint(tempPoint4, -79, 0, 1, -armWidth, 0, 1), radius, true);
			}
			startShape(setPoint(tempPoint, +armWidth, 0, 0, 0, 0, 0), true);
			moveTo(leftPoint);
			moveTo(setPoint(tempPoint, 0, 0, 1, -armWidth, 0, 1));
			moveTo(setPoint(tempPoint, -85 + 7, 0, 1, -armWidth, 0, 1));
			addLineTo(setPoint(tempPoint, -85, 0, 1, -armWidth, 0, 1),
					setPoint(tempPoint2, -85, 0, 1, -frameWidth - armWidth, 0, 1));

			moveTo(setPoint(tempPoint, -85, 0, 1, 85, 0, 0));
			moveTo(setPoint(tempPoint, +armWidth + frameWidth, 0, 0, 85, 0, 0));
			addLineTo(setPoint(tempPoint, +armWidth, 0, 0, 85, 0, 0),
					setPoint(tempPoint2, +armWidth, 0, 0, 85 - frameWidth, 0, 0));
			finishAll();

			startShape(setPoint(tempPoint, +armWidth, 0, 0, 0, 0, 0), false);
			moveTo(leftPoint);
			moveTo(setPoint(tempPoint, 0, 0, 1, -armWidth, 0, 1));
			moveTo(setPoint(tempPoint, -85 + 7, 0, 1, -armWidth, 0, 1));
			addLineTo(setPoint(tempPoint, -85, 0, 1, -armWidth, 0, 1),
					setPoint(tempPoint2, -85, 0, 1, -frameWidth - armWidth, 0, 1));

			moveTo(setPoint(tempPoint, -85, 0, 1, 85, 0, 0));
			moveTo(setPoint(tempPoint, +armWidth + frameWidth, 0, 0, 85, 0, 0));
			addLineTo(setPoint(tempPoint, +armWidth, 0, 0, 85, 0, 0),
					setPoint(tempPoint2, +armWidth, 0, 0, 85 - frameWidth, 0, 0));
			finishAll();

			if (armWidth > 0) {
				addSquare(setPoint(tempPoint, 0, 0, 0, 79, 0, 0), setPoint(tempPoint2, armWidth, 0, 0, 79, 0, 0),
						setPoint(tempPoint3, armWidth, 0, 0, 5, 0, 0), setPoint(tempPoint4, 0, 0, 0, 5, 0, 0), radius, false);
				finishAll();
				addSquare(setPoint(tempPoint, -79, 0, 1, 0, 0, 1), setPoint(tempPoint2, -5, 0, 1, 0, 0, 1),
						setPoint(tempPoint3, -5, 0, 1, -armWidth, 0, 1),
						setPoint(tempPoint4, -79, 0, 1, -armWidth, 0, 1), radius, false);
				finishAll();
			}
			// Back-rest and corner-seat lines. -85 + 60 marks the inner edge of the 60-wide corner
			// seat.
			startShape(setPoint(tempPoint, +armWidth, 0, 0, 18 + frameWidth, 0, 0), false);
			moveTo(setPoint(tempPoint, -85 + 60, 0, 1, 18 + frameWidth, 0, 0));
			moveTo(setPoint(tempPoint, -85 + 60, 0, 1, -armWidth, 0, 1));
			addLineSegment(setPoint(tempPoint, -85, 0, 1, 85, 0, 0),
					setPoint(tempPoint2, -85 + 60, 0, 1, 85, 0, 0));
			addLineSegment(setPoint(tempPoint, -85, 0, 1, 85, 0, 0),
					setPoint(tempPoint2, -85, 0, 1, 18 + frameWidth, 0, 0));

			// Dividers for the front row, over the width left after one arm and the 85 corner.
			double seatW = (getWidth2() - armWidth - (18 + frameWidth + 60));
			int s = (int) Math.floor(seatW / 75);
			for (int a = 1; a < s; a++) {
				addLineSegment(setPoint(tempPoint, +armWidth, -armWidth - (18 + frameWidth + 60), a / (double) s, 18 + frameWidth, 0, 0),
						setPoint(tempPoint2, +armWidth, -armWidth - (18 + frameWidth + 60), a / (double) s, 85, 0, 0));
			}

			// Dividers for the side row, over the depth left after one arm and the 85 corner. They
			// are drawn across the side, between -85 and -85 + 60.
			double backW = getHeight3() - armWidth - (18 + frameWidth + 60);
			s = (int) Math.floor(backW / 75);
			for (int a = 1; a < s; a++) {
				addLineSegment(setPoint(tempPoint, -85, 0, 1, 85, -armWidth - (18 + frameWidth + 60), a / (double) s),
						setPoint(tempPoint2, -85 + 60, 0, 1, 85, -armWidth - (18 + frameWidth + 60), a / (double) s));
			}
		}
	}
}
