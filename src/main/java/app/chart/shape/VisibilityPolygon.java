/*
 * Builds and draws a shaded region seen from the piece's position, limited by the document outline
 * segments. computePolygon mirrors and rotates those segments (or a fallback square) into the
 * piece's frame and adds an enclosing frame. It clips them around the position with
 * PolygonClipper, can cut a wedge from angle 0 to maxAngle and, for the quad type, bends the
 * result onto a circle. It stores the vertices in coords, relative to the piece's corner.
 * drawShape and writeStyle consume coords, isInView caches their bounds in fillPath, and several
 * edit paths clear coords so the polygon is rebuilt; the type, angle and coords are kept in the
 * "st", "ma" and "coords" attributes.
 */
package app.chart.shape;

import app.core.Geometry;
import app.floorplan.edge.Level;
import app.floorplan.edge.XmlElement;
import app.floorplan.edge.Editable2.EditAction;
import app.document.model.FieldType;
import app.document.model.FormField;
import app.document.model.FieldValue.FormattedRangeValue;
import app.document.model.FieldValue.IndexValue;
import app.chart.geometry.PolygonClipper;
import app.command.PlanController;
import app.command.Settings2;
import app.drawing.BoundingBox;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import lib.collections.CoordinateList;
import pl.logic.houseplancreator.R;

public class VisibilityPolygon extends Furniture {
	
	/**
	 * Values of polygonType, stored under "st" and picked through the "type" field: QUAD adds the
	 * circular clamp in computePolygon, EXACT uses unbounded clipping, and only RECTANGLE lets
	 * width and height differ.
	 */
	private static final int TYPE_QUAD = 0;
	private static final int TYPE_RECTANGLE = 1;
	private static final int TYPE_EXACT = 2;
	
	private int polygonType = TYPE_QUAD;
	/**
	 * Wedge angle in radians; the default full turn means no wedge is cut.
	 */
	private double maxAngle = 2 * Math.PI;
	/**
	 * Flat x,z pairs (index 2k is x, 2k+1 is z), offset by half width and half height from the
	 * origin so they start at the piece's corner; empty means no polygon has been built yet.
	 */
	private final CoordinateList coords = new CoordinateList();
	/**
	 * Lazily filled bounds of coords for the EXACT type; computePolygon resets it so isInView
	 * rebuilds it after each new polygon.
	 */
	private final BoundingBox fillPath = new BoundingBox();
	
	public VisibilityPolygon(int catalogIndex) {
		super(catalogIndex);
	}
	
	@Override
	public boolean hasCounterpart() {
		return true;
	}
	
	@Override
	public double defaultBottom() {
		// With defaultTop this gives a slab one unit thick.
		return 299;
	}
	
	@Override
	public double defaultTop() {
		return 300;
	}

	// Angle of the vector (x, z) in the range [0, 2*PI)
	private static double normalizedAngle(double x, double z) {
		// atan2 yields (-PI, PI], so negatives are lifted by a full turn, e.g. atan2(-1, 0) =
		// -PI/2 becomes 3*PI/2.
		final double r = Math.atan2(z, x);
		return r < 0 ? r + 2.0 * Math.PI : r;
	}
	
	// Intersects the segment 1-2 with the ray from 3 through 4; returns the position on the segment or -1
	private static double rayIntersection(double[] result, double x1, double z1, double x2, double z2, double x3, double z3, double x4, double z4) {
		// Solves both lines with determinants; t12 is the position on the segment and must lie in
		// [0, 1], t34 is along the ray and only needs to be non-negative. Example: segment
		// (0,1)-(2,1), ray from (1,-1) through (1,0): det 2, t12 0.5, t34 2, hit (1,1).
		final double dx12 = x2 - x1;
		final double dz34 = z4 - z3;
		final double dz12 = z2 - z1;
		final double dx34 = x4 - x3;
		final double det12_34 = dx12*dz34 - dz12*dx34;
		// A zero determinant means the lines are parallel, so there is no single crossing.
		if(Geometry.isZero(det12_34)) return -1;
		
		final double dz13 = z1 - z3;
		final double dx13 = x1 - x3;
		
		final double t12 = (dx34*dz13 - dz34*dx13) / det12_34;
		if(t12 < 0 || t12 > 1) return -1;
		
		final double t34 = (dz13*dx12 - dx13*dz12) / det12_34;
		if(t34 < 0) return -1;
		
		result[0] = x1 + dx12*t12;
		result[1] = z1 + dz12*t12;
		return t12;
	}

	private boolean isPartialAngle() {
		// Angles at or above this threshold count as a full turn, so no wedge is cut and
		// hasChildren reports false.
		return maxAngle < 6.280043714525997;
	}
	
	private void computePolygon() {
		// No document or an empty outline leads to the square fallback below.
		double[][][] solidEdges = room.getDocument() == null ? null : room.getDocument().getOutline().getSegments();
		
		if(solidEdges == null || solidEdges.length == 0) {
			// Square of half side 1.42 times the larger size, e.g. width 100 and height 60 give a
			// square from x-142 to x+142.
			final double radius = 1.42 * Math.max(getWidth2(), getHeight3());
			final double x = getAbsoluteX(), z = getAbsoluteY();
			solidEdges = new double[][][] { {{x-radius, z-radius}, {x+radius, z-radius}}, {{x+radius, z-radius}, {x+radius, z+radius}}, {{x+radius, z+radius}, {x-radius, z+radius}}, {{x-radius, z+radius}, {x-radius, z-radius}} };
		}

		final double[] absolutePosition = new double[2];
		// absolutePosition becomes the origin for clipping, the wedge, the circle and the stored
		// offsets.
		getCorners(absolutePosition);
		double rotation = -getAngle();
		final boolean isRotated = !Geometry.isZero(rotation);
		
		double minX = absolutePosition[0];
		double minZ = absolutePosition[1];
		double maxX = absolutePosition[0];
		double maxZ = absolutePosition[1];

		final boolean reversedX = isReversedX();
		final double reverseValue = 2.0 * absolutePosition[0];
		// Under mirroring the turn direction reverses, so the rotation sign flips back.
		if(reversedX) rotation = -rotation;
		
		final List<double[][]> clipped = new ArrayList<>(solidEdges.length);
		for(int i=0; i<solidEdges.length; i++) {
			// Mirroring reflects x about the origin: x' = 2*cx - x, e.g. cx 50 and x 80 give 20.
			final double[] p0 = {reversedX ? reverseValue - solidEdges[i][0][0] : solidEdges[i][0][0], solidEdges[i][0][1]};
			final double[] p1 = {reversedX ? reverseValue - solidEdges[i][1][0] : solidEdges[i][1][0], solidEdges[i][1][1]};
			// The bounds start at the origin and grow over the mirrored, not yet rotated,
			// endpoints.
			if(p0[0] < minX) minX = p0[0];
			if(p0[1] < minZ) minZ = p0[1];
			if(p0[0] > maxX) maxX = p0[0];
			if(p0[1] > maxZ) maxZ = p0[1];
			if(p1[0] < minX) minX = p1[0];
			if(p1[1] < minZ) minZ = p1[1];
			if(p1[0] > maxX) maxX = p1[0];
			if(p1[1] > maxZ) maxZ = p1[1];
			if(isRotated) {
				Geometry.rotate(p0, absolutePosition[0], absolutePosition[1], rotation);
				Geometry.rotate(p1, absolutePosition[0], absolutePosition[1], rotation);
			}
			clipped.add(new double[][] {p0, p1});
		}

		// A frame one unit outside those bounds, rotated like the segments, gives the clipper a
		// closed boundary around the origin and every segment.
		final double[] p0 = {minX - 1, minZ - 1}, p1 = {maxX + 1, minZ - 1}, p2 = {maxX + 1, maxZ + 1}, p3 = {minX - 1, maxZ + 1};
		if(isRotated) {
			Geometry.rotate(p0, absolutePosition[0], absolutePosition[1], rotation);
			Geometry.rotate(p1, absolutePosition[0], absolutePosition[1], rotation);
			Geometry.rotate(p2, absolutePosition[0], absolutePosition[1], rotation);
			Geometry.rotate(p3, absolutePosition[0], absolutePosition[1], rotation);
		}
		clipped.add(new double[][] {p0, p1});
		clipped.add(new double[][] {p1, p2});
		clipped.add(new double[][] {p2, p3});
		clipped.add(new double[][] {p3, p0});

		// Half of width and of height; both centre the bounded clip and offset the stored coords.
		final double width2 = getWidth2() / 2;
		final double height2 = getHeight3() / 2;
		final List<double[]> polygon;
		// EXACT clips without limits; the other types also pass a width-by-height box centred on
		// the origin.
		if(polygonType == TYPE_EXACT) polygon = PolygonClipper.clipUnbounded(absolutePosition, clipped);
		else polygon = PolygonClipper.clipBounded(absolutePosition, clipped, new double[] {absolutePosition[0] - width2, absolutePosition[1] - height2}, new double[] {absolutePosition[0] + width2, absolutePosition[1] + height2});

		final List<double[]> final_polygon = new ArrayList<>(polygon.size() + 10);
		final boolean isPartialAngle = isPartialAngle();
		if(isPartialAngle) {
			// The wedge runs from the ray towards +x (angle 0) to the ray at maxAngle; both rays
			// are given by points one unit from the origin.
			final double startX = absolutePosition[0] + 1;
			final double startZ = absolutePosition[1];
			final double endX = absolutePosition[0] + Math.cos(maxAngle);
			final double endZ = absolutePosition[1] + Math.sin(maxAngle);
			final double[] intersection1 = new double[2];
			final double[] intersection2 = new double[2];
			
			boolean added_center = false;
			// Starting from the last corner makes the first pass handle the closing edge.
			double[] last_corner = polygon.get(polygon.size()-1);
			for(final double[] corner : polygon) {
				final double dist1 = rayIntersection(intersection1, last_corner[0], last_corner[1], corner[0], corner[1], absolutePosition[0], absolutePosition[1], startX, startZ);
				final double dist2 = rayIntersection(intersection2, last_corner[0], last_corner[1], corner[0], corner[1], absolutePosition[0], absolutePosition[1], endX, endZ);
				
				// rayIntersection returns -1 on a miss and otherwise a position in [0, 1], so -0.5
				// separates the two.
				final boolean has_dist1 = dist1 > -0.5, has_dist2 = dist2 > -0.5;
				if(has_dist1 && has_dist2) {
					// When one edge meets both rays, ordering by position along the edge keeps the
					// vertex order, and the origin goes between the two crossings to form the
					// wedge tip.
					if(dist1 < dist2) {
						final_polygon.add(new double[] {intersection1[0], intersection1[1]});
						final_polygon.add(new double[] {absolutePosition[0], absolutePosition[1]});
						final_polygon.add(new double[] {intersection2[0], intersection2[1]});
					} else {
						final_polygon.add(new double[] {intersection2[0], intersection2[1]});
						final_polygon.add(new double[] {absolutePosition[0], absolutePosition[1]});
						final_polygon.add(new double[] {intersection1[0], intersection1[1]});
					}
					added_center = true;
				} else if(has_dist1) {
					final_polygon.add(new double[] {intersection1[0], intersection1[1]});
				} else if(has_dist2) {
					final_polygon.add(new double[] {intersection2[0], intersection2[1]});
				}
				
				// Corners whose direction from the origin lies between 0 and maxAngle are kept.
				final double angle = normalizedAngle(corner[0] - absolutePosition[0], corner[1] - absolutePosition[1]);
				if(angle >= 0 && angle <= maxAngle) {
					final_polygon.add(corner);
				}
				
				last_corner = corner;
			}
			
			// polygon is emptied and reused as the output list for the next stage.
			polygon.clear();
			// If no edge met both rays the tip was never inserted, so the origin is appended to
			// close the wedge.
			if(!added_center) {
				final_polygon.add(new double[] {absolutePosition[0], absolutePosition[1]});
			}
		} else {
			final_polygon.addAll(polygon);
			polygon.clear();
		}

		// Clip to a circle of radius width/2, subdividing edges that cross or lie outside it
		if(polygonType == TYPE_QUAD) {
			// Squared radius for comparisons; splitLength sets the arc step, e.g. width 200 gives
			// radius 100 and steps of 5.
			final double radius2 = width2 * width2;
			final double splitLength = getWidth2() / 40;
			
			double[] last = final_polygon.get(final_polygon.size()-1);
			// Seeding with the last point handles the closing edge first; edges fully inside the
			// circle are copied without subdivision.
			boolean was_inside = Geometry.lengthSquared(last[0]-absolutePosition[0], last[1]-absolutePosition[1]) <= radius2;
			for(final double[] point : final_polygon) {
				final boolean is_inside = Geometry.lengthSquared(point[0]-absolutePosition[0], point[1]-absolutePosition[1]) <= radius2;
				
				if(!was_inside || !is_inside) {
					// Points on the edge are last + t*vec; setting their squared distance from the
					// origin to radius2 gives a*t*t + b*t + c = 0.
					final double vec_x = point[0] - last[0], vec_y = point[1] - last[1];
					final double base_x = last[0] - absolutePosition[0], base_y = last[1] - absolutePosition[1];
					final double a = vec_x*vec_x + vec_y*vec_y;
					final double b = 2.0 * (vec_x*base_x + vec_y*base_y);
					final double c = base_x*base_x + base_y*base_y - radius2;
					
					final double d = b*b - 4.0*a*c;
					// A negative discriminant means the edge misses the circle; it is cut into
					// even pieces so the projection below bends it into an arc, e.g. length 23
					// with step 5 gives 5 pieces and 4 inner points.
					if(d < 0) {
						final int splits = (int)(Math.sqrt(a) / splitLength) + 1;
						for(int i=1; i<splits; i++) polygon.add(new double[] {last[0]+(double)i/(double)splits*vec_x, last[1]+(double)i/(double)splits*vec_y});
					} else {
						final double sqrt_d = Math.sqrt(d);
						// e0 and e1 are the smaller and larger roots; only roots within [0, 1] lie
						// on the edge.
						final double e0 = (-b - sqrt_d) / (2*a);
						final double e1 = (-b + sqrt_d) / (2*a);
						
						final boolean has_e0 = e0 >= 0 && e0 <= 1;
						final boolean has_e1 = e1 >= 0 && e1 <= 1;
						if(has_e0) {
							final int splits = (int)(Geometry.length(e0 * vec_x, e0 * vec_y) / splitLength) + 1;
							// Subdivides from last up to the first crossing, including the
							// crossing point itself.
							for(int i=1; i<=splits; i++) polygon.add(new double[] {last[0]+(double)i/(double)splits*e0*vec_x, last[1]+(double)i/(double)splits*e0*vec_y});
						}
						if(has_e1) {
							final double rest = 1.0 - e1;
							final int splits = (int)(Geometry.length(rest * vec_x, rest * vec_y) / splitLength) + 1;
							// Subdivides from the second crossing, including it, towards point,
							// which is added after this block.
							for(int i=0; i<splits; i++) polygon.add(new double[] {last[0]+e1*vec_x+(double)i/(double)splits*rest*vec_x, last[1]+e1*vec_y+(double)i/(double)splits*rest*vec_y});
						}
						// With both roots off the edge the whole edge lies outside, so it is
						// subdivided like a miss.
						if(!has_e0 && !has_e1) {
							final int splits = (int)(Math.sqrt(a) / splitLength) + 1;
							for(int i=1; i<splits; i++) polygon.add(new double[] {last[0]+(double)i/(double)splits*vec_x, last[1]+(double)i/(double)splits*vec_y});
						}
					}
				}
				polygon.add(point);
				
				last = point;
				was_inside = is_inside;
			}
			
			// Points beyond the radius are scaled onto the circle, e.g. radius 100 and offset
			// (300,400) at distance 500 become (60,80).
			for(final double[] point : polygon) {
				final double x = point[0] - absolutePosition[0];
				final double y = point[1] - absolutePosition[1];
				
				final double r = x*x + y*y;
				if(r > radius2) {
					final double d = Math.sqrt(r);
					point[0] = absolutePosition[0] + x / d * width2;
					point[1] = absolutePosition[1] + y / d * width2;
				}
			}
		} else {
			polygon.addAll(final_polygon);
		}
		
		// Clearing the cached bounds makes isInView measure the new coords.
		fillPath.reset();
		
		coords.clear();
		coords.ensureCapacity(2 * polygon.size());
		
		for(final double[] point : polygon) {
			// Example: origin (50,50) and width 100 map point (80,50) to x = 80 - 50 + 50 = 80.
			coords.add(point[0] - absolutePosition[0] + width2);
			coords.add(point[1] - absolutePosition[1] + height2);
		}
	}
	
	@Override
	public double hitTest(double x, double z, double[] state) {
		// Writes a fixed marker into state and scores the hit by squared distance from the
		// position, e.g. centre (10,10) and query (13,14) give 25.
		state[0] = 30001.0;
		return Geometry.lengthSquared(getAbsoluteX() - x, getAbsoluteY() - z);
	}
	
	@Override
	public double computeExtent() {
		return 1;
	}
	
	@Override
	protected void drawShape(RenderStyle style) {
		// Only dashed styles rebuild the polygon; other styles draw the cached coords.
		if(style.isDashed()) computePolygon();
		
		// The first pair opens the shape and each later pair extends it.
		for(int i=0; i<coords.size(); i+=2) {
			setPoint(tempPoint, coords.get(i), 0, 0,  coords.get(i+1), 0, 0);
			if(i == 0) startShape(tempPoint, true);
			else moveTo(tempPoint);
		}
		
		if(!coords.isEmpty()) finishAll();
		addShapeElement(setPoint(tempPoint, 0,0,0.5, 0,0,0.5), 5, true, -1, null);
	}

	@Override
	public void applyLayout(Settings2 settings, Level level) {
		// Fixed transparency and colour are re-applied on each layout.
		transparency = 0.4;
		setColor(0, 8703960);
	}
	
	@Override
	public int getCount() {
		return polygonType == TYPE_RECTANGLE ? 2 : 1;
	}

	@Override
	public void writeStyle(ShadingRenderer renderer, MatrixStack stack, double transformationMatrix) {
		stack.setShape(renderer.boxStack);
		
		renderer.boxStack.setIndex(getColor(0), 0);
		// The renderer gets the cached vertices with the current size, so it draws nothing new
		// until coords are rebuilt.
		renderer.boxStack.setBounds(coords, getWidth2(), getHeight3(), transformationMatrix);
		renderer.boxStack.render(stack.duplicate());
	}
	
	@Override
	protected void readProperties(Map<String, String> attributes) {
		// Reads back the three attributes written by readAttributes.
		CoordStructure.parseCoords(attributes.get("coords"), coords);
		
		polygonType = Geometry.parseInt(attributes.get("st"));
		maxAngle = Geometry.parseDouble(attributes.get("ma"));
	}
	
	@Override
	public void readAttributes(Map<String, String> attributes) {
		super.readAttributes(attributes);
		
		// Writes the type, angle and cached vertices after the base attributes.
		attributes.put("st", Geometry.formatInt(polygonType));
		attributes.put("ma", Geometry.formatDouble(maxAngle));
		
		attributes.put("coords", XmlElement.joinNumbers(coords));
	}

	@Override
	public boolean isSnappable() {
		// Snapping applies when a wedge is cut or the piece is rotated.
		return isPartialAngle() || getAngle() != 0;
	}
	
	@Override
	public boolean hasChildren() {
		return isPartialAngle();
	}

	@Override
	protected void onCopied(Furniture toCopy) {
		// Only type and angle are copied; coords stay empty, so the copy builds its own polygon.
		if(toCopy instanceof VisibilityPolygon) {
			final VisibilityPolygon source = (VisibilityPolygon) toCopy;
			polygonType = source.polygonType;
			maxAngle = source.maxAngle;
		}
	}
	
	@Override
	public void collectPaths(ArrayList<FormField> features) {
		features.add(new FormField(FieldType.SELECT_ONE, "type", polygonType, R.string.command_stuff_visibilityPolygon_type, new IndexValue(R.array.visibilityPolygonTypeLabels, R.array.visibilityPolygonTypeValues)));
		// The angle is edited in degrees from 0.5 to 360, transparency as a percentage from 0 to
		// 90.
		features.add(new FormField(FieldType.NUMBER, "maxAngle", Math.toDegrees(maxAngle), R.string.command_stuff_stairsCircle_rotation, FormattedRangeValue.degreeValue(0.5, 360)));
		features.add(new FormField(FieldType.NUMBER, "transparency", 100 * transparency, R.string.props_transparency, FormattedRangeValue.percentValue(0, 90)));
	}

	@Override
	public boolean isInView(Viewport viewport) {
		if(polygonType == TYPE_EXACT) {
			// With no polygon built yet the piece is treated as visible.
			if(coords.isEmpty()) return true;
			
			// Bounds are measured once per rebuilt polygon, then reused until computePolygon
			// resets them.
			if(fillPath.isEmpty()) {
				double min_x = Double.MAX_VALUE, min_z = Double.MAX_VALUE, max_x = -Double.MAX_VALUE, max_z = -Double.MAX_VALUE;
				for(int i=0; i<coords.size(); ) {
					final double x = coords.get(i++);
					final double z = coords.get(i++);
					
					if(x < min_x) min_x = x;
					if(z < min_z) min_z = z;
					if(x > max_x) max_x = x;
					if(z > max_z) max_z = z;
				}
				
				setPoint(tempPoint, min_x, 0, 0, min_z, 0, 0); fillPath.includePoint(tempPoint.getPoint());
				setPoint(tempPoint, max_x, 0, 0, min_z, 0, 0); fillPath.includePoint(tempPoint.getPoint());
				setPoint(tempPoint, max_x, 0, 0, max_z, 0, 0); fillPath.includePoint(tempPoint.getPoint());
				setPoint(tempPoint, min_x, 0, 0, max_z, 0, 0); fillPath.includePoint(tempPoint.getPoint());
			}
			
			return viewport.intersects(fillPath);
		} else {
			return super.isInView(viewport);
		}
	}

	@Override
	public void collectMarkers(List<FormField> features, Level level, PlanController target) {
		// Remembered so a change across the full-turn threshold can be detected afterwards.
		final boolean wasPartialAngle = isPartialAngle();
		
		boolean modified = false;
		for(final FormField feature : features) {
			if("maxAngle".equals(feature.name)) {
				final double angle = Math.toRadians((Double) feature.value);
				// A tolerance comparison avoids rebuilding for angle changes lost in the degree
				// conversion.
				modified |= !Geometry.isZero(angle - maxAngle);
				maxAngle = angle;
			} else if("type".equals(feature.name)) {
				final int type = (Integer) feature.value;
				modified |= polygonType != type;
				polygonType = type;
				
				// Re-applying the current smaller side makes non-rectangle types square through
				// the overrides, e.g. 100 by 60 becomes 60 by 60.
				if(getWidth2() < getHeight3()) setWidth (getWidth2 ());
				else                           setHeight(getHeight3());
			} else if("transparency".equals(feature.name)) {
				// Percentage converted to a fraction and clamped to [0, 0.9].
				transparency = (Double) feature.value / 100;
				if(transparency < 0) transparency = 0;
				if(transparency > 0.9) transparency = 0.9;
			}
		}
		
		if(modified) {
			// Clearing coords and invalidating make the next dashed draw rebuild the polygon.
			coords.clear();
			invalidate();
		}
		
		// Exclusive or is true only when the wedge state changed, which re-applies the style for
		// this piece.
		if(isPartialAngle() ^ wasPartialAngle) {
			target.applyStyle(PlanHit.forFurniture(this, 0.0), false);
		}
	}
	
	@Override
	protected void setWidth(double width) {
		super.setWidth(width);
		// Except for rectangles, width and height are kept equal.
		if(polygonType != TYPE_RECTANGLE) super.setHeight(width);
	}
	
	@Override
	protected void setHeight(double height) {
		super.setHeight(height);
		if(polygonType != TYPE_RECTANGLE) super.setWidth(height);
	}

	public void resetCoords() {
		// Drops the cached polygon so the next dashed draw builds it again.
		coords.clear();
		invalidate();
	}

	@Override
	public void update(Level level, EditAction action) {
		// Clearing on clone makes the polygon follow the new placement.
		if(action == EditAction.CLONE_FURNITURE) {
			coords.clear();
			invalidate();
		}
	}
}
