/*
 * Models a box whose top and bottom faces can slope along its depth, as percentages that are
 * capped to fit the box height. A split variant halves the width and draws a triangle in plan
 * instead of a square. Slope settings, slope arrow visibility and per-face coloring are loaded and
 * saved through the property map, copied by onCopied, and edited through the form fields that
 * collectPaths produces and collectMarkers reads back. writeStyle turns the settings into vertex
 * offsets on the shared cap mesh.
 */
package app.chart.shape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.core.Geometry;
import app.floorplan.edge.Level;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.command.PlanController;
import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.PatchSurface;
import app.render.mesh.ShadingRenderer;
import app.render.AppServices;
import pl.logic.houseplancreator.R;

public class SlopedBox extends Furniture
{
	// sameColor is true when every face has its own color
	private double slopeTop, slopeBottom;
	private boolean showSlope, sameColor;
	private final boolean split;

	public SlopedBox(int id)
	{
		this(id, false);
	}

	protected SlopedBox(int id, boolean split)
	{
		super(id);
		this.split = split;
	}

	/**
	 * The slope is capped so its drop over the depth never exceeds the box height. Top 100, bottom
	 * 0 and depth 50 allow at most 200%, so a slope of 300 becomes 200.
	 */
	private double clampSlope(double sl)
	{
		return Math.min(sl, (getTop() - getBottom()) / getHeight3() * 100);
	}

	@Override
	public double defaultBottom()
	{
		return 0;
	}

	@Override
	public double defaultTop()
	{
		return 100;
	}

	@Override
	protected void readProperties(Map<String, String> properties)
	{
		slopeTop = Geometry.parseDouble(properties.get("slT"));
		slopeBottom = Geometry.parseDouble(properties.get("slB"));
		showSlope = "1".equals(properties.get("slV"));
		sameColor = "1".equals(properties.get("difC"));
	}

	@Override
	public void writeStyle(ShadingRenderer target, MatrixStack matrix, double height)
	{
		final double d, b, s, shiftF, shiftB;
		final PatchSurface mesh = target.capStack;

		matrix.setShape(target.capStack);
		mesh.setWidth(getWidth2());
		mesh.setHeight(height);
		mesh.setDepth(getHeight3());
		// Face colors map onto mesh indices in a fixed order. The split box has only five colors
		// (see getCount2), so it skips color 5.
		if (sameColor)
		{
			mesh.setIndex(getColor(1), 5);
			mesh.setIndex(getColor(2), 2);
			mesh.setIndex(getColor(3), 3);
			mesh.setIndex(getColor(4), 0);
			if (!split)
				mesh.setIndex(getColor(5), 1);
		}
		if (slopeTop != 0)
		{
			// A percentage becomes a drop over the depth. For example, 50% of depth 40 lowers
			// vertices 2 and 3 by 20.
			d = clampSlope(slopeTop) * getHeight3() / 100;
			shiftF = shiftB = -d;
			mesh.setOffset(0, shiftF, 0, 2);
			mesh.setOffset(0, shiftB, 0, 3);
		}
		// In split mode, vertices 4–7 move by ±half the width. Otherwise s is 0 and those offsets
		// only carry the bottom slope.
		s = split ? getWidth2() / 2 : 0;
		// The bottom slope raises vertices 4 and 5 by b, using the same cap as the top.
		b = slopeBottom != 0 ? clampSlope(slopeBottom) * getHeight3() / 100 : 0;
		mesh.setOffset(s, 0, 0, 6);
		mesh.setOffset(-s, 0, 0, 7);
		mesh.setOffset(s, b, 0, 4);
		mesh.setOffset(-s, b, 0, 5);
		mesh.render(matrix.duplicate());
	}

	@Override
	public double computeExtent()
	{
		return 0.1;
	}

	@Override
	protected void onCopied(Furniture source)
	{
		if (source instanceof SlopedBox)
		{
			var t = (SlopedBox) source;
			slopeTop = t.slopeTop;
			slopeBottom = t.slopeBottom;
			showSlope = t.showSlope;
			sameColor = t.sameColor;
		}
	}

	@Override
	protected void drawShape(RenderStyle style)
	{
		final Anchor a, u, d, s;
		final double aslH, aslD;

		// tempPoint is set once here and reused as the third corner of the split triangle and as
		// the arrow tip.
		startPoint(setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0));
		if (split)
		{
			// The triangle is traced twice, once opened with startShape and once with startPoint,
			// mirroring the square branch.
			startShape(a = rightPoint, true);
			moveTo(u = bottomPoint);
			moveTo(tempPoint);
			finishAll();

			startPoint(a);
			moveTo(u);
			moveTo(tempPoint);
			finishAll();
		}
		else
		{
			startShape(a = rightPoint, true);
			moveTo(u = bottomPoint);
			moveTo(d = leftPoint);
			moveTo(s = topPoint);
			finishAll();

			startPoint(a);
			moveTo(u);
			moveTo(d);
			moveTo(s);
			finishAll();
		}
		if (showSlope)
		{
			// The arrow is scaled to the box and capped. Depth 10 and width 50 give aslD = min(8,
			// 15) = 8 and aslH = min(15, 10) = 10. In split mode the width term is also scaled by
			// aslD / depth.
			aslD = Math.min(getHeight3() * 0.8, 15);
			aslH = Math.min(getWidth2() * 0.3 * (split ? aslD / getHeight3() : 1), 10);

			// A shaft runs to tempPoint, followed by two barbs from ±aslH that meet at it.
			startPoint(setPoint(tempPoint2, 0, 0, 0.5, 0, 0, 1));
			moveTo(tempPoint);
			startPoint(setPoint(tempPoint2, -aslH, 0, 0.5, aslD, 0, 0));
			moveTo(tempPoint);
			moveTo(setPoint(tempPoint2, aslH, 0, 0.5, aslD, 0, 0));
		}
	}

	@Override
	public void collectPaths(ArrayList<FormField> props)
	{
		// The displayed slopes are already clamped, so a stored value above the cap shows as the
		// cap.
		props.add(new FormField(FieldType.NUMBER, "slopeTop", clampSlope(slopeTop), R.string.command_stuff_general_box_slope_top, FieldValue.FormattedRangeValue.percentValue(0, 10000.0)));
		props.add(new FormField(FieldType.NUMBER, "slopeBottom", clampSlope(slopeBottom), R.string.command_stuff_general_box_slope_bottom, FieldValue.FormattedRangeValue.percentValue(0, 10000.0)));
		props.add(new FormField(FieldType.BOOL, "showSlope", showSlope, R.string.command_stuff_general_box_slope_visible, new FieldValue.NullValue()));
		// The form shows the flag inverted, and collectMarkers inverts it back.
		props.add(new FormField(FieldType.BOOL, "sameColor", !sameColor, R.string.command_stuff_general_box_color_same, new FieldValue.NullValue()));
		// The form allows up to 95%, but collectMarkers stores at most 0.9.
		props.add(new FormField(FieldType.NUMBER, "transparency", transparency * 100, R.string.props_transparency, FieldValue.FormattedRangeValue.percentValue(0, 95.0)));
	}

	@Override
	public void collectMarkers(List<FormField> properties, Level level, PlanController controller)
	{
		// Only slope and arrow changes set modify, so transparency and color mode changes never
		// call invalidate.
		boolean modify = false;

		for (FormField f : properties)
			if ("slopeTop".equals(f.name))
			{
				// The value is assumed to be a Double, and a different type throws
				// ClassCastException.
				double tmp = (Double) f.value;
				modify |= !Geometry.isZero(tmp - slopeTop);
				slopeTop = tmp;
			}
			else if ("slopeBottom".equals(f.name))
			{
				double tmp = (Double) f.value;
				modify |= !Geometry.isZero(tmp - slopeBottom);
				slopeBottom = tmp;
			}
			else if ("showSlope".equals(f.name))
			{
				boolean tmp = (Boolean) f.value;
				modify |= showSlope != tmp;
				showSlope = tmp;
			}
			else if ("transparency".equals(f.name))
			{
				double tmp = (Double) f.value / 100.0;
				// The value is clamped to 0–0.9, so an input of 95 becomes 0.9.
				transparency = tmp < 0.0 ? 0 : (tmp > 0.9 ? 0.9 : tmp);
			}
			else if ("sameColor".equals(f.name))
			{
				var tmp = !(Boolean) f.value;
				if (tmp != sameColor)
				{
					sameColor = tmp;
					// read the first color before the color array is replaced
					int color = getColor(0);
					// getCount2 already reflects the new sameColor. For example, turning it on for
					// a split box gives five copies of the old first color.
					Arrays.fill(colors = new int[getCount2()], color);
				}
			}
		if (modify)
			invalidate();
	}

	@Override
	public String getName(int mesh)
	{
		// Faces are named only in per-face color mode. Mesh 0 and any unlisted index are named as
		// the top.
		if (sameColor)
			switch (mesh)
			{
				case 1:
					return AppServices.Labels.getString(R.string.command_stuff_general_box_color_bottom);
				case 2:
					return AppServices.Labels.getString(R.string.command_stuff_general_box_color_left);
				case 3:
					return AppServices.Labels.getString(R.string.command_stuff_general_box_color_right);
				case 4:
					return AppServices.Labels.getString(R.string.command_stuff_general_box_color_front);
				case 5:
					return AppServices.Labels.getString(R.string.command_stuff_general_box_color_back);
				default:
					return AppServices.Labels.getString(R.string.command_stuff_general_box_color_top);
			}
		return null;
	}

	@Override
	public void readAttributes(Map<String, String> properties)
	{
		super.readAttributes(properties);
		// Slopes are always written, and the flags are written as "1" or an empty string, matching
		// readProperties, which treats only "1" as true.
		properties.put("slT", Geometry.formatDouble(slopeTop));
		properties.put("slB", Geometry.formatDouble(slopeBottom));
		properties.put("slV", showSlope ? "1" : "");
		properties.put("difC", sameColor ? "1" : "");
	}

	@Override
	public int getCount2()
	{
		// The count is 6 faces, 5 when split because the split box has no color 5, or a single
		// color when sameColor is false.
		return sameColor ? split ? 5 : 6 : 1;
	}
}
