/*
 * Base for furniture whose outline is a list of points. The points are kept as flat x,y pairs in
 * coords and, in parallel, as fractions of width and height in scaledCoords. With autoScale set,
 * setWidth and setHeight rebuild every point from those fractions, so the points follow resizing.
 * The inner DimensionDrawer reads the outer shape's coords to paint chained length labels along a
 * handle. A static flag shared by all instances stops dimension drawing once a bad point index has
 * been seen.
 */
package app.chart.shape;

import app.drawing.ItemPainter;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.TextLabel;
import app.drawing.Viewport;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.tools.VisibilityCalculator;
import app.render.AppServices;
import app.render.Canvas2;
import java.util.Arrays;

public abstract class PolygonFurniture
extends CoordStructure
{

    /**
     * Set once an invalid point index has been reported; stops further
     * dimension drawing
     */
    private static boolean errorReported;
    /**
     *  If true, the point coordinates are rescaled when the shape is resized
     */
    private final boolean autoScale;

    public PolygonFurniture(int id, boolean autoScale)
    {
        super(id);
        this.autoScale = autoScale;
    }

    /**
     *  Add arbitrary list of node coordinates for the shape
     *  @param coords coordinate vector that fully describes shape
     */
    protected void addPoints(double...coords)
    {
        // Values are read in x,y pairs, so an even count is expected; an odd count throws at
        // coords[i + 1]. The fractions divide by the current width and height, so those must be
        // set first. For example, width 100, height 50 and point 25,10 store .25 and .2.
        if(coords == null)
        {
        	return;
        }
        for(int i = 0; i < coords.length; i += 2)
        {
        	double cx = coords[i];
        	double cy = coords[i + 1];
            this.coords.add(cx);
            this.coords.add(cy);
            this.scaledCoords.add(cx/width);
            this.scaledCoords.add(cy/height);
        }
    }

    protected final boolean hasBounds()
    {
        return false;
    }

    public boolean hasHandles()
    {
        return true;
    }

    protected void setHeight(double height)
    {
        super.setHeight(height);
        if(autoScale)
        {
            // Y comes from getHeight3() and X from the width field, with j counting points. After
            // a new height of 80, the .25,.2 point above moves to y 16 while x stays at .25 of the
            // width.
            double maxY = getHeight3();
            // Rescale the stored coordinates to the new size
            for(int i = 0, j = 0; i < scaledCoords.size(); i += 2, j++)
            {
            	double px = scaledCoords.get(i);
            	double py = scaledCoords.get(i + 1);
                setCoordinate(j, px * width, py * maxY);
            }
        }
    }

    protected void setWidth(double width)
    {
        super.setWidth(width);
        if(autoScale)
        {
            // Mirrors setHeight: X uses getWidth2() and Y keeps the height field.
            double maxx = getWidth2();
            // Rescale the stored coordinates to the new size
            for(int i = 0, j = 0; i < scaledCoords.size(); i += 2, j++)
            {
            	double px = scaledCoords.get(i);
            	double py = scaledCoords.get(i + 1);
                setCoordinate(j, px * maxx, py * height);
            }
        }
    }

    public VisibilityCalculator createPainter(Plan map, Level shape, PointHandle model)
    {
        // Returns a new calculator on each call; the arguments are not used.
        return new VisibilityCalculator();
    }

    /**
     *  Draws the dimension labels between the shape's points
     */
    final class DimensionDrawer
    extends ItemPainter
    {
        private final TextLabel labelBuilder = new TextLabel(false);
        private final Furniture.Handle shape;
        /**
         * Null when the drawer measures every point instead of a fixed list of indices.
         */
        private final int pointIndices[];
        /**
         * Reused between paints; in all-points mode it is reallocated only when the point count
         * changes.
         */
        private double distances[];
        private final boolean measureFromStart;
        /**
         * Read only when pointIndices is null: true takes every even entry of coords, false every
         * odd one.
         */
        private final boolean startsAtEnd;

        protected DimensionDrawer(Furniture.Handle shape, boolean measureFromStart,
                final boolean len)
        {
            this.shape = shape;
            this.pointIndices = null;
            this.measureFromStart = measureFromStart;
            startsAtEnd = len;
        }

        protected DimensionDrawer(Furniture.Handle shape, boolean measureFromStart, int...points)
        {
            this.shape = shape;
            this.pointIndices = points;
            distances = new double[points.length];
            this.measureFromStart = measureFromStart;
            startsAtEnd = true;
        }

        public void paintItem(Canvas2 drawer, RenderStyle map, Viewport mapState,
                MapRenderer mode)
        {
            // The flag is static, so one bad index stops every dimension drawer, not just this
            // one.
            if(errorReported)
            {
                return;
            }

            // Arrow between the handle and its corner
            Vector3 v = mapState.toScreenCopy(shape.getX2(), shape.getY2());
            float x1 = (float)v.originX;
            float y1 = (float)v.originY;
            v = mapState.toScreenPointCopy(shape.fromCorner.getPoint());

            // The arrow's two ends swap when the furniture is reversed in X.
            if(shape.getFurniture().isReversedX())
            {
                setup(30, (float)v.originX, (float)v.originY, x1, y1);
            }
            else
            {
                setup(30, x1, y1, (float)v.originX, (float)v.originY);
            }
            double endm = shape.getSideSize();
            if(pointIndices != null)
            {
                for(int i = 0; i < pointIndices.length; i++)
                {
                    int index = pointIndices[i];
                    // Only indices past the end of coords are reported. The report goes to
                    // AppServices.listeners, and the flag is set before returning, so it is sent
                    // once.
                    if(index >= coords.size())
                    {
                        AppServices.listeners.accept( "HandleShape: " + shape.getFurniture().getShapeName()
                            + ", def: " + shape.getFurniture().definition
                            + " (" + coords.size() + ") "
                            + index + " (" + pointIndices.length + ") "
                            + map.getLimit() + ", " + map.getPadding() + ", " + map
                            + ", " + drawer.getZoom());

                        errorReported = true;
                        return;
                    }
                    // Each distance is either the coordinate itself or its distance back from the
                    // side length endm.
                    distances[i] = measureFromStart
                        ? coords.get(index)
                        : endm - coords.get(index);
                }
            }
            else
            {
                int cc = coords.size() / 2;
                if(distances == null || distances.length != cc)
                {
                    distances = new double[cc];
                }
                for(int i = 0; i < cc; i++)
                {
                    int index = i * 2 + (startsAtEnd ? 0 : 1);
                    distances[i] = measureFromStart
                        ? coords.get(index)
                        : endm - coords.get(index);
                }
            }
            // Sorting puts the labels in order. The extra final pass of the loop uses endm, so the
            // last label runs to the end of the side.
            Arrays.sort(distances);
            double prevdim = 0;
            double workSpace = 0;
            for(int i = 0; i <= distances.length; i++)
            {
                double dim = i >= distances.length ? endm
                	: distances[i];
                double x2 = mapState.scaleLength(dim);
                String dimStr = RenderDefaults.drawMode.formatLength(
                	dim - prevdim);
                // Gaps that format as 0 are skipped without moving prevdim or workSpace. With endm
                // 100 and distances 30, 30 and 70, the labels are 30, 40 and 30.
                if(!"0".equals(dimStr))
                {
                    labelBuilder.setText(dimStr);
                    paint(drawer, map, labelBuilder, workSpace, x2);
                    prevdim = dim;
                    workSpace = x2;
                }
            }
        }
    }

}
