/*
 * Models an elliptical cylinder with an optional open top, an optional open bottom and a wall
 * thickness. These are loaded from the "wt", "ot" and "ob" properties, written back by
 * readAttributes, copied by onCopied, offered as form fields by collectPaths and applied by
 * collectMarkers. The wall has an effect only when the smaller half-axis exceeds wallThickness,
 * and that same test gates the inner geometry in both the plan drawing and the 3D passes. Changing
 * an open flag or the thickness calls invalidate.
 */
package app.chart.shape;

import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.command.PlanController;
import app.floorplan.edge.Level;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pl.logic.houseplancreator.R;

public class CylinderStuff extends Furniture {

	private boolean openTop = false;

	private boolean openBottom = false;

	private double wallThickness = 1.0;

	protected CylinderStuff(int modelId) {
		super(modelId);
	}

	@Override
	public double defaultBottom() {
		return 0;
	}

	@Override
	public double defaultTop() {
		return 100;
	}

	@Override
	protected void readProperties(Map<String, String> e) {
		wallThickness = Geometry.parseDouble(e.get("wt"));
		// A zero or negative thickness becomes 1.
		if (wallThickness <= 0) {
			wallThickness = 1;
		}
		// Only the exact string "1" counts as open, and readAttributes writes "" for closed, which
		// reads back as false.
		openTop = "1".equals(e.get("ot"));
		openBottom = "1".equals(e.get("ob"));
	}

	@Override
	public void writeStyle(ShadingRenderer r, MatrixStack e, double sectionHeight) {
		e.setShape(r.tubeStack);
		r.tubeStack.reset();
		r.tubeStack.setPackedColor(getColor(0));
		r.tubeStack.setSegments(0x17);
		r.tubeStack.setWidth(getWidth2() / 2.0);
		r.tubeStack.setDepth(getHeight3() / 2.0);
		r.tubeStack.setHeight(sectionHeight);
		// For a 40 by 30 footprint the half-axes are 20 and 15. A wall of 1 leaves an interior; a
		// wall of 15 or more leaves none, so only the solid outer tube is drawn and the open flags
		// are ignored.
		boolean hasInterior = Math.min(getWidth2(), getHeight3()) / 2.0 > wallThickness;
		if (hasInterior) {
			if (openTop) {
				r.tubeStack.setFaceVisible(false, 0);
			}
			if (openBottom) {
				r.tubeStack.setFaceVisible(false, 1);
			}
		}
		// First pass draws the outer tube, hiding end face 0 or 1 where that end is open.
		r.tubeStack.render(e.duplicate());
		if (!hasInterior) {
			return;
		}
		// Second pass keeps the first pass's size and colour, hides face 2 and shows only the end
		// faces of open ends. Taper and offset are set to the half-axes minus the wall.
		r.tubeStack.setFaceVisible(false, 2);
		r.tubeStack.setFaceVisible(openTop, 0);
		r.tubeStack.setFaceVisible(openBottom, 1);
		r.tubeStack.setTaper(getWidth2() / 2.0 - wallThickness);
		r.tubeStack.setOffset(getHeight3() / 2.0 - wallThickness);
		r.tubeStack.render(e.duplicate());
		if (openTop || openBottom) {
			// Each closed end keeps a lid of sectionHeight/20, capped at 0.5. A section 100 high
			// gives 0.5, so with only the top open the inner tube is 99.5 high.
			double lidHeight = Math.min(sectionHeight / 20, 0.5);
			r.tubeStack.setTaper(0);
			r.tubeStack.setOffset(0);
			r.tubeStack.setFaceVisible(true, 2);
			r.tubeStack.setFaceVisible(!openTop, 0);
			r.tubeStack.setFaceVisible(!openBottom, 1);
			r.tubeStack.setHeight(sectionHeight - (openTop ? 0 : lidHeight) - (openBottom ? 0 : lidHeight));
			r.tubeStack.setWidth(getWidth2() / 2.0 - wallThickness);
			r.tubeStack.setDepth(getHeight3() / 2.0 - wallThickness);
			// The third pass draws the inner tube reversed, with taper and offset cleared and
			// sized to the inner half-axes.
			r.tubeStack.setReversed(true);
			e.duplicate();
			if (openTop) {
				e.alignBottom(0);
			} else if (openBottom) {
				e.alignTop(0);
			}
			r.tubeStack.render(e);
		}
	}

	@Override
	public double computeExtent() {
		return 0.1;
	}

	@Override
	protected void onCopied(Furniture p) {
		// A copy from any other Furniture type keeps this instance's current values.
		if (p instanceof CylinderStuff) {
			CylinderStuff cs = (CylinderStuff) p;
			openTop = cs.openTop;
			openBottom = cs.openBottom;
			wallThickness = cs.wallThickness;
		}
	}

	@Override
	protected void drawShape(RenderStyle drawStyle) {
		Anchor midBottom, midTop, midRight, midLeft;
		// Outer ellipse, filled
		midBottom = setPoint(tempPoint, 0, 0, 0.5, 0, 0, 1);
		midTop = setPoint(tempPoint2, 0, 0, 0.5, 0, 0, 0);
		midRight = setPoint(tempPoint3, 0, 0, 1, 0, 0, 0.5);
		midLeft = setPoint(tempPoint4, 0, 0, 0, 0, 0, 0.5);
		// The outer ellipse is four addLineTo segments between the edge midpoints, each given one
		// corner anchor.
		startShape(midBottom, true);
		addLineTo(bottomPoint, midRight);
		addLineTo(leftPoint, midTop);
		addLineTo(topPoint, midLeft);
		addLineTo(rightPoint, midBottom);

		boolean hasInterior = Math.min(getWidth2(), getHeight3()) / 2.0 > wallThickness;
		// The inset ellipse joins the filled shape only when both ends are open.
		if (hasInterior && openTop && openBottom) {
			// Inner ellipse, inset by the wall thickness
			moveTo(setPoint(tempPoint, 0, 0, 0.5, -wallThickness, 0, 1));
			addLineTo(setPoint(tempPoint, wallThickness, 0, 0, -wallThickness, 0, 1), setPoint(tempPoint2, wallThickness, 0, 0, 0, 0, 0.5));
			addLineTo(setPoint(tempPoint, wallThickness, 0, 0, wallThickness, 0, 0), setPoint(tempPoint2, 0, 0, 0.5, wallThickness, 0, 0));
			addLineTo(setPoint(tempPoint, -wallThickness, 0, 1, wallThickness, 0, 0), setPoint(tempPoint2, -wallThickness, 0, 1, 0, 0, 0.5));
			addLineTo(setPoint(tempPoint, -wallThickness, 0, 1, -wallThickness, 0, 1), setPoint(tempPoint2, 0, 0, 0.5, -wallThickness, 0, 1));
		}

		// Outlines
		finishAll();
		// The midpoints must be set again because the inset ellipse above overwrote tempPoint and
		// tempPoint2.
		midBottom = setPoint(tempPoint, 0, 0, 0.5, 0, 0, 1);
		midTop = setPoint(tempPoint2, 0, 0, 0.5, 0, 0, 0);
		midRight = setPoint(tempPoint3, 0, 0, 1, 0, 0, 0.5);
		midLeft = setPoint(tempPoint4, 0, 0, 0, 0, 0, 0.5);
		startPoint(midBottom);
		addLineTo(bottomPoint, midRight);
		addLineTo(leftPoint, midTop);
		addLineTo(topPoint, midLeft);
		addLineTo(rightPoint, midBottom);

		// An open top alone is enough to outline the inner rim.
		if (hasInterior && openTop) {
			startPoint(setPoint(tempPoint, 0, 0, 0.5, -wallThickness, 0, 1));
			addLineTo(setPoint(tempPoint, wallThickness, 0, 0, -wallThickness, 0, 1), setPoint(tempPoint2, wallThickness, 0, 0, 0, 0, 0.5));
			addLineTo(setPoint(tempPoint, wallThickness, 0, 0, wallThickness, 0, 0), setPoint(tempPoint2, 0, 0, 0.5, wallThickness, 0, 0));
			addLineTo(setPoint(tempPoint, -wallThickness, 0, 1, wallThickness, 0, 0), setPoint(tempPoint2, -wallThickness, 0, 1, 0, 0, 0.5));
			addLineTo(setPoint(tempPoint, -wallThickness, 0, 1, -wallThickness, 0, 1), setPoint(tempPoint2, 0, 0, 0.5, -wallThickness, 0, 1));
		}
	}

	@Override
	public void collectPaths(ArrayList<FormField> out) {
		out.add(new FormField(FieldType.BOOL, "openTop", openTop, R.string.command_stuff_general_cylinder_top, new FieldValue.NullValue()));
		out.add(new FormField(FieldType.BOOL, "openBottom", openBottom, R.string.command_stuff_general_cylinder_bottom, new FieldValue.NullValue()));
		// Thickness is capped at half the smaller size, matching the hasInterior test, and
		// transparency is shown as 0 to 95 percent.
		out.add(new FormField(FieldType.LENGTH, "wallThickness", wallThickness, R.string.command_stuff_general_cylinder_wall, new FieldValue.RangeValue(0, Math.min(getWidth2(), getHeight3()) / 2.0)));
		out.add(new FormField(FieldType.NUMBER, "transparency", transparency * 100, R.string.props_transparency, FieldValue.FormattedRangeValue.percentValue(0, 95)));
	}

	@Override
	public void collectMarkers(List<FormField> fields, Level floor, PlanController controller) {
		boolean modified = false;
		for (FormField field : fields) {
			if ("transparency".equals(field.name)) {
				// The percent is turned back into a fraction and clamped to 0 through 0.9. A
				// transparency change alone does not set modified, so on its own it never triggers
				// invalidate.
				double transparency = (Double) field.value / 100;
				if (transparency < 0) {
					transparency = 0;
				}
				if (transparency > 0.9) {
					transparency = 0.9;
				}
				this.transparency = transparency;
			} else if ("openTop".equals(field.name)) {
				// Values are cast directly, so each field must hold a Boolean or Double that
				// matches its field type.
				boolean _openTop = (Boolean) field.value;
				modified |= !(_openTop == openTop);
				openTop = _openTop;
			} else if ("openBottom".equals(field.name)) {
				boolean _openBottom = (Boolean) field.value;
				modified |= !(_openBottom == openBottom);
				openBottom = _openBottom;
			} else if ("wallThickness".equals(field.name)) {
				double _wallThickness = (Double) field.value;
				modified |= !(_wallThickness == wallThickness);
				wallThickness = _wallThickness;
			}
		}
		if (modified) {
			invalidate();
		}
	}

	@Override
	public void readAttributes(Map<String, String> attrs) {
		super.readAttributes(attrs);
		attrs.put("wt", Geometry.formatDouble(wallThickness));
		attrs.put("ot", openTop ? "1" : "");
		attrs.put("ob", openBottom ? "1" : "");
	}

}
