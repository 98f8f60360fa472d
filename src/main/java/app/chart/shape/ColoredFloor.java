/*
 * Marks a floor area that has no 3D geometry and zero default size, drawn in plan as a dashed
 * outline with both diagonals. Besides the base colors, it keeps four side colors that setColor
 * and getColor reach through indices 10–13. These colors are copied between instances and saved as
 * "sc0"–"sc3". getPaintStyle builds a four-vertex path from the footprint corners, tagging each
 * vertex with the object id and its corner index.
 */
package app.chart.shape;

import java.util.Map;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.WallIntersector;
import app.drawing.CachedLayer;
import app.drawing.RenderStyle;
import app.export.dxf.LineBatch;
import app.export.dxf.DxfWriter.LineType;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import de.lighti.clipper.Path;

public class ColoredFloor extends Furniture implements Mountable
{
	public static final float[] DASH_PATTERN = { 7, 7 };
	/**
	 * There is one color per side, each defaulting to 14607811, the value that readAttributes
	 * leaves unsaved.
	 */
	private int[] sideColors = { 14607811, 14607811, 14607811, 14607811 };

	public ColoredFloor(int id)
	{
		super(id);
	}

	@Override
	public double defaultBottom()
	{
		return 0;
	}

	@Override
	public double defaultTop()
	{
		return 0;
	}

	public double defaultLeft()
	{
		return 0;
	}

	@Override
	protected void readProperties(Map<String, String> properties)
	{
		// Each key is parsed with 14607811 as the fallback, so a side that readAttributes skipped
		// gets its default back.
		for (int i = 0; i < sideColors.length; i++)
			sideColors[i] = Geometry.parseColor(properties.get("sc" + i), 14607811);
	}

	public double defaultRight()
	{
		return 0;
	}

	@Override
	public void writeStyle(ShadingRenderer target, MatrixStack matrix, double height)
	{
	}

	@Override
	public double computeExtent()
	{
		return 0;
	}

	public double defaultDepth()
	{
		return 0;
	}

	@Override
	public void setColor(int side, int value)
	{
		// Indices below 10 go to the base class. Indices 10 and up map onto sideColors, for
		// example side 12 to sideColors[2], so only 10–13 are valid here.
		if (side < 10)
			super.setColor(side, value);
		else
			sideColors[side - 10] = value;
	}

	@Override
	protected void onCopied(Furniture source)
	{
		// Side colors are copied only from another ColoredFloor. Any other source leaves the
		// current values unchanged.
		if (source instanceof ColoredFloor)
			System.arraycopy(((ColoredFloor) source).sideColors, 0, sideColors, 0, sideColors.length);
	}

	@Override
	public LineBatch getColorScheme()
	{
		return null;
	}

	@Override
	protected void drawShape(RenderStyle style)
	{
		final Anchor p1 = topPoint, p2 = leftPoint, p3 = bottomPoint, p4 = rightPoint;

		addPolygon(p1, p2, -1, DASH_PATTERN, LineType.DASHED, 0);
		addPolygon(p2, p3, -1, DASH_PATTERN, LineType.DASHED, 0);
		addPolygon(p3, p4, -1, DASH_PATTERN, LineType.DASHED, 0);
		addPolygon(p4, p1, -1, DASH_PATTERN, LineType.DASHED, 0);

		// The two diagonals, top to bottom and right to left, cross the dashed outline.
		addPolygon(p1, p3, -1, DASH_PATTERN, LineType.DASHED, 0);
		addPolygon(p4, p2, -1, DASH_PATTERN, LineType.DASHED, 0);
	}

	@Override
	public Path getPaintStyle()
	{
		final Path b = new Path();
		final int flags = getId();
		Vector3 p;

		// tempPoint is reused for each corner, so the coordinates are read out before the next
		// setPoint call.
		p = setPoint(tempPoint, -0.005, 0, 0, -0.005, 0, 0).getPoint();
		b.add(PolygonUtils.makeVertex(p.originX, p.originY, flags, 0));
		p = setPoint(tempPoint, 0.005, 0, 1, -0.005, 0, 0).getPoint();
		b.add(PolygonUtils.makeVertex(p.originX, p.originY, flags, 1));
		p = setPoint(tempPoint, 0.005, 0, 1, 0.005, 0, 1).getPoint();
		b.add(PolygonUtils.makeVertex(p.originX, p.originY, flags, 2));
		p = setPoint(tempPoint, -0.005, 0, 0, 0.005, 0, 1).getPoint();
		b.add(PolygonUtils.makeVertex(p.originX, p.originY, flags, 3));
		// Neighbors are linked only after all four vertices are in the path.
		WallIntersector.linkNeighbors(b);
		return b;
	}

	@Override
	public boolean isMounted()
	{
		return false;
	}

	@Override
	public int getColor(int mesh)
	{
		return mesh < 10 ? super.getColor(mesh) : sideColors[mesh - 10];
	}

	@Override
	public MountSide getMountSide()
	{
		return MountSide.FLOOR;
	}

	@Override
	public void readAttributes(Map<String, String> properties)
	{
		super.readAttributes(properties);
		// Only colors that differ from the default are written, which keeps the property map
		// small.
		for (int i = 0; i < sideColors.length; i++)
			if (sideColors[i] != 14607811)
				properties.put("sc" + i, Geometry.formatColor(sideColors[i]));
	}

	@Override
	public CachedLayer getOutline()
	{
		return null;
	}
}
