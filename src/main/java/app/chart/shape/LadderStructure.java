/*
 * Models a ladder with two side rails and evenly spaced rungs, stored as ladder settings that are
 * read, edited, drawn and written. readProperties loads them from short attribute keys, and
 * readAttributes writes back only values that differ from the defaults. collectPaths builds dialog
 * fields whose names collectMarkers matches when applying edits, calling invalidate on numeric
 * changes. writeStyle builds the 3D mesh and drawShape the plan outline. Both derive the rung
 * count from countSteps and space the rungs at (height − rail depth) / (count + 1).
 */
package app.chart.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.command.PlanController;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import pl.logic.houseplancreator.R;

/**
 * Ladder made of two rails and evenly spaced rungs.
 */
public class LadderStructure extends Furniture {

	/**
	 * Target rung spacing; default 25.
	 */
	private double step = 25.0;
	/**
	 * Chooses flat box rungs over round tube rungs.
	 */
	private boolean flat = false;
	private double railDepth = 5.0;
	private double railWidth = 2.0;
	/**
	 * Rung thickness, shown in the dialog as "stepDepth" and stored under "sd".
	 */
	private double sd = 2.0;

	public LadderStructure(int level1) {
		super(level1);
	}

	private int countSteps() {

		// number of steps
		// height - (rail offset)
		double left = Math.min(getTop() - getBottom(), getHeight3() - railDepth);
		// Example: top 250, bottom 0, height 200, rail depth 5 gives min(250, 195) = 195, and 195
		// / 25 = 7.8 floors to 7 rungs.
		int beginZ = (int) Math.floor(left / step);
		// A ladder shorter than one step still gets a single rung.
		if (beginZ == 0) {
			beginZ = 1;
		}

		return beginZ;
	}
	
	@Override
	public double defaultBottom() {
		return 0.0;
	}

	@Override
	public double defaultTop() {
		return 250.0;
	}

	@Override
	protected void readProperties(Map<String, String> properties) {

		// basic properties
		step = Geometry.parseDouble(properties.get("s"));
		flat = "1" .equals(properties.get("f"));
		railDepth = Geometry.parseDouble(properties.get("d"));
		railWidth = Geometry.parseDouble(properties.get("w"));
		sd = Geometry.parseDouble(properties.get("sd"));

		// default
		if (step <= 0.0) {
			step = 25.0;
		}
		if (railDepth <= 0.0) {
			railDepth = 5.0;
		}
		if (railWidth <= 0.0) {
			railWidth = 2.0;
		}
		if (sd <= 0.0) {
			sd = 2.0;
		}
	}

	@Override
	public void writeStyle(ShadingRenderer mesh, MatrixStack Shape, double rot) {

		// Each rail is limited to half the width, so the two rails never overlap.
		double rail = railWidth * 2.0 > getWidth2() ? getWidth2() / 2.0 : railWidth;

		// Side legs
		Shape.setShape(mesh.frontStack);
		mesh.frontStack.setWidth(rail);
		mesh.frontStack.setDepth(rot);
		mesh.frontStack.setHeight(railDepth);
		// Vertices 0, 1, 4 and 5 of each rail box are raised by this amount, stretching the rail
		// up the ladder height.
		double bottomZ = getHeight3() - railDepth;
		if (bottomZ != 0.0) {
			mesh.frontStack.setOffset( 0.0, 0.0, bottomZ, 0);
			mesh.frontStack.setOffset( 0.0, 0.0, bottomZ, 1);
			mesh.frontStack.setOffset( 0.0, 0.0, bottomZ, 4);
			mesh.frontStack.setOffset( 0.0, 0.0, bottomZ, 5);
		}
		mesh.frontStack.render(Shape.duplicate().alignBack(0.0).alignLeft(0.0));
		mesh.frontStack.render(Shape.duplicate().alignBack(0.0).alignRight(0.0));
		// Clears the offsets so later boxes built from frontStack are not stretched.
		mesh.frontStack.clearOffsets();

		// rungs
		boolean k = (sd - (bottomZ * 2.0 / rot)) > rail ? true : false;

		int nomShape = countSteps();
		// The count + 1 gaps split the height evenly. For 7 rungs and a height of 200 with rail
		// depth 5, the step is 195 / 8 = 24.375.
		double v = (getHeight3() - railDepth) / (nomShape + 1);
		// The same split along the rot argument, so each rung also steps back by h from the one
		// below.
		double h = rot / (nomShape + 1);

		if (flat) {
			Shape.setShape(mesh.frontStack);
			mesh.frontStack.setWidth(getWidth2() - rail - rail);
			mesh.frontStack.setHeight(sd);
			mesh.frontStack.setDepth( 2.0);
			mesh.frontStack.setPairFlags(true, true, k);
			double zo = -getHeight3() / 2.0 + railDepth / 2.0 + v;
			double stepY;
			stepY = (rot / 2.0) - h;
			for (int i = 0; i < nomShape; i++) {
				mesh.frontStack.render(Shape.duplicate().translate( 0.0, stepY, zo));
				zo += v;
				stepY -= h;
			}

		} else {
			Shape.setShape(mesh.tubeStack);
			mesh.tubeStack.setHeight( getWidth2() - rail - rail);
			mesh.tubeStack.setWidth( sd / 2.0);
			mesh.tubeStack.setDepth( sd / 2.0);
			// Thicker rungs get more segments: 3 below 3, 7 below 7, otherwise 13.
			mesh.tubeStack.setSegments( sd < 3.0 ? 3 : (sd < 7.0) ? 7 : 13);
			mesh.tubeStack.setFaceVisible(k, 0);
			mesh.tubeStack.setFaceVisible(k, 1);
			double zo = -getHeight3() / 2.0 + railDepth / 2.0 + v;
			double stepY = (rot / 2.0) - h;
			for (int i = 0; i < nomShape; i++) {
				mesh.tubeStack
						.render(Shape
								.duplicate()
								.translate( 0.0, stepY, zo)
								.rotateAroundZ(90.0, 0.0, 0.0));
				zo += v;
				stepY -= h;
			}
		}
	}

	@Override
	public double computeExtent() {
		return 20.0;
	}

	@Override
	public double getMinWidth() {
		return railWidth * 2.0;
	}

	@Override
	public double getMinHeight() {
		return railDepth;
	}

	@Override
	public void setBottomOffset(double offs) {

		super.setBottomOffset(offs);
		// The rung count depends on the bottom, so the cached shape must be rebuilt.
		invalidate();
	}

	@Override
	protected void onCopied(Furniture target) {
		// Only another ladder supplies rung and rail settings; any other furniture leaves this
		// one's values as they are.
		if (target instanceof LadderStructure) {
			LadderStructure other = (LadderStructure) target;
			step = other.step;
			flat = other.flat;
			railDepth = other.railDepth;
			railWidth = other.railWidth;
			sd = other.sd;
		}
	}

	@Override
	protected void drawShape(RenderStyle rc) {

		// Same rail clamp as in writeStyle, so plan and mesh agree.
		double rail = railWidth * 2.0 > getWidth2() ? getWidth2() / 2.0 : railWidth;
		int nomShape = countSteps();

		double v = (getHeight3() - railDepth) / (nomShape + 1);

		double sq = sd / 2.0;
		// Unlike the mesh, plan positions start at the rail-depth midpoint rather than at the
		// center of the height.
		double zo = railDepth / 2.0 + v;
		for (int i = 0; i < nomShape; i++) {

			startShape(setPoint(tempPoint, rail, 0.0, 0.0, -zo + sq, 0.0, 1.0), true);
			moveTo(setPoint(tempPoint2, rail, 0.0, 0.0, -zo - sq, 0.0, 1.0));
			moveTo(setPoint(tempPoint3, -rail, 0.0, 1.0, -zo - sq, 0.0, 1.0));
			moveTo(setPoint(tempPoint4, -rail, 0.0, 1.0, -zo + sq, 0.0, 1.0));
			finishAll();

			// A rung no thicker than the rail is outlined by its two long edges only; a thicker
			// one gets a closed outline.
			if (sd <= rail) {

				startPoint(tempPoint);
				moveTo(tempPoint4);
				startPoint(tempPoint2);
				moveTo(tempPoint3);

			} else {

				startPoint(tempPoint);
				moveTo(tempPoint2);
				moveTo(tempPoint3);
				moveTo(tempPoint4);
				finishAll();
			}

			zo += v;
		}

		// right
		startShape(topPoint, true);
		moveTo( rightPoint);
		moveTo(setPoint(tempPoint, rail, 0.0, 0.0, 0.0, 0.0, 1.0));
		moveTo(setPoint(tempPoint2, rail, 0.0, 0.0, 0.0, 0.0, 0.0));
		finishAll();

		startPoint(topPoint);
		moveTo( rightPoint);
		moveTo(tempPoint);
		moveTo(tempPoint2);
		finishAll();

		// left
		startShape(leftPoint, true);
		moveTo( bottomPoint);
		moveTo(setPoint(tempPoint, -rail, 0.0, 1.0, 0.0, 0.0, 1.0));
		moveTo(setPoint(tempPoint2, -rail, 0.0, 1.0, 0.0, 0.0, 0.0));
		finishAll();

		startPoint(leftPoint);
		moveTo( bottomPoint);
		moveTo(tempPoint);
		moveTo(tempPoint2);
		finishAll();

		// Two short lines, one at each side, mark the rail depth across each rail.
		startPoint(setPoint(tempPoint, 0.0, 0.0, 0.0, railDepth, 0.0, 0.0));
		moveTo(setPoint(tempPoint, rail, 0.0, 0.0, railDepth, 0.0, 0.0));

		startPoint(setPoint(tempPoint, 0.0, 0.0, 1.0, railDepth, 0.0, 0.0));
		moveTo(setPoint(tempPoint, -rail, 0.0, 1.0, railDepth, 0.0, 0.0));
	}

	@Override
	public void collectPaths(ArrayList<FormField> markables) {

		FormField markable;

		// The field names here must match the names tested in collectMarkers.
		markables.add(markable = new FormField( FieldType.BOOL , "flat", flat,
				R.string.command_stuff_structure_ladder_rung_flat,
				new FieldValue.NullValue()));

		markables.add(markable = new FormField( FieldType.LENGTH , "stepDepth", sd,
				R.string.command_stuff_structure_ladder_rung_depth,
				new FieldValue.RangeValue( 0.2, 50.0)));

		markables.add(markable = new FormField( FieldType.LENGTH , "step", step,
				R.string.command_stuff_structure_ladder_rung_spacing,
				new FieldValue.RangeValue( 5.0, 500.0)));

		markables.add(markable = new FormField( FieldType.LENGTH , "w", railWidth,
				R.string.command_stuff_structure_ladder_rail_width,
				new FieldValue.RangeValue( 0.5, 50.0)));

		markables.add(markable = new FormField( FieldType.LENGTH , "d", railDepth,
				R.string.command_stuff_structure_ladder_rail_depth,
				new FieldValue.RangeValue( 0.5, 50.0)));
	}

	@Override
	public void collectMarkers(List<FormField> markables, Level root, PlanController controller) {

		// params from dialog

		for (FormField que : markables) {
			if ("flat" .equals(que.name)) {
				// Changing only the flat flag does not call invalidate here.
				flat = (Boolean) que.value;
			} else if ("stepDepth" .equals(que.name)) {
				double x = (Double) que.value;
				// Only an actual change marks the shape for rebuilding.
				if (x != sd) {
					invalidate();
				}
				sd = x;
			} else if ("step" .equals(que.name)) {
				double x = (Double) que.value;
				if (x != step) {
					invalidate();
				}
				step = x;
			} else if ("w" .equals(que.name)) {
				double x = (Double) que.value;
				if (x != railWidth) {
					invalidate();
				}
				railWidth = x;
			} else if ("d" .equals(que.name)) {
				double x = (Double) que.value;
				if (x != railDepth) {
					invalidate();
				}
				railDepth = x;
				// Grows the ladder so its height never falls below the new rail depth, the value
				// getMinHeight reports.
				if (getHeight3() < railDepth) {
					setHeight( railDepth);
				}
			}
		}
	}

	@Override
	public void readAttributes(Map<String, String> to) {

		// read attributes
		super.readAttributes(to);

		// write properties
		if (step != 25.0) {
			to.put("s", Geometry.formatDouble( step) );
		}
		// The flag is always written; readProperties treats anything but "1" as false.
		to.put("f", flat ? "1" : "");
		if (railDepth != 5.0) {
			to.put("d", Geometry.formatDouble( railDepth) );
		}
		if (railWidth != 2.0) {
			to.put("w", Geometry.formatDouble( railWidth) );
		}
		if (sd != 2.0) {
			to.put("sd", Geometry.formatDouble( sd) );
		}
	}
}
