/*
 * Builds VisibilityCalculator objects, one static factory per editing case, each an anonymous
 * subclass that feeds a SegmentVisitor and sometimes a VertexVisitor with the geometry an edited
 * item can line up with. Most factories extend ContactCollector over the plan and call
 * state.setLayer before each collect step, so that value in the shared search state applies to the
 * steps that follow it. Overrides of accepts filter segments by that state layer or by each
 * segment's own layer. Some layers take a snapshot or start a cache when created and reuse it on
 * every later call, and addHandles builds six cached segments per label.
 */
package app.floorplan.tools;

import app.chart.shape.CoordStructure;
import app.chart.shape.CurveShape;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.chart.shape.PolygonFurniture;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.tools.VisibilityCalculator.Segment;
import app.floorplan.tools.VisibilityCalculator.SegmentVisitor;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.overlay.path.ControlPoint;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory methods that create VisibilityCalculator layers.
 */
public class LayerFactory {

	/** Creates a route edit layer: neighbour walls, fixtures. */
	public static VisibilityCalculator createRouteLayer(Edge edge, Plan plan, Level level) {
		// The arrow builder is created once per calculator from edge.start, so its arrowShapes are
		// built at creation and visited again on every useSegmentHandler call.
		ContactCollector calc = new ContactCollector(plan) {
			final ArrowHeadBuilder arrowBuilder = new ArrowHeadBuilder(edge.start);

			@Override
			public boolean accepts(Segment shape) {
				// Only segments whose own layer is 9 are filtered, and they pass only when
				// isContactAccepted holds for this edge; a segment on any other layer is always
				// accepted.
				if (shape.getLayer() == 9)
					if (isContactAccepted(shape, edge))
						return true;
					else
						return false;
				else
					return true;
			}

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				// Neighbour contacts and joints are collected while the state layer is 2, and it
				// changes to 1 only before the fixtures, so the order of these calls decides which
				// layer each group falls under.
				state.setLayer(2);
				collectNeighbourContacts(handler, true, null);
				collectJoints(handler, 7);
				state.setLayer(1);
				collectFixturesOf(handler, edge.getFloor());
				for (Segment segment : arrowBuilder.arrowShapes)
					handler.visit(segment);
			}
		};
		// Both endpoints a and b of the edge's start are excluded before the calculator is
		// returned, so the edge being edited does not report contacts with its own ends.
		calc.ignoreContact(edge.start.a);
		calc.ignoreContact(edge.start.b);
		return calc;
	}
	
	/** Gather the handles of overlapping pieces of furniture */
	public static VisibilityCalculator createNearbyLayer(Plan plan, Level level, PolygonFurniture source) {
		return new VisibilityCalculator() {
			BoundingBox box = new BoundingBox();

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				// The box is reset and rebuilt on every call, so it follows the source's current
				// outline; for example, an outline spanning 0 to 100 on x gives a search box from
				// -30 to 130 after the 30.0 expansion.
				box.reset();
				box.includeBox(source.outline);
				box.expand(30.0);
				// The source is skipped by identity, and only furniture whose outline meets the
				// expanded box has its handles visited.
				for (Furniture fitting : level.furniture.items())
					if (fitting != source && box.intersects(fitting.outline))
						for (Furniture.Handle segment : fitting.handles)
							handler.visit(segment);
			}
		};
	}

	/** Curve layer: plan walls, other curves. */
	public static VisibilityCalculator createExclusionLayer(Plan plan, Level level, CurveShape curve) {
		// The set is filled once, when the layer is created, with every curve or line item on the
		// level except the edited curve, so items added later are not in it until the layer is
		// built again.
		Set<CoordStructure> shapes = new HashSet<>();
		for (Furniture item : level.furniture.items())
			if (item != curve)
				if (item instanceof CurveShape || item instanceof LineItem)
					shapes.add((CoordStructure) item);

		return new ContactCollector(plan) {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				state.setLayer(1);
				collectNeighbourContacts(handler, false, null);
				collectOtherFixtures(handler, null);

				state.setLayer(1);
				// Items in the snapshot set and multi-colour items are skipped here; curves and
				// lines contribute only their end handles through the vertex handler instead.
				for (Furniture item : level.furniture.items())
					if (item != curve && !item.isMultiColor() && !shapes.contains(item))
						if (state.region.intersects(item.outline))
							for (Furniture.Handle handle : item.handles)
								handler.visit(handle);
			}

			@Override
			public void useVertexHandler(VertexVisitor handler) {
				// Only the first handle (index 0) and the last (index size() - 1) of each curve or
				// line item whose outline meets the search region are visited.
				for (CoordStructure item : shapes)
					if (state.region.intersects(item.outline)) {
						handler.visit(item.createHandle(0));
						handler.visit(item.createHandle(item.size() - 1));
					}
			}
		};
	}

	
	/** Dimension layer: other dimensions, contacts, fixtures, wall and door corners. */
	public static VisibilityCalculator createRelationLayer(Plan plan, Level level, DimensionLine excluded) {
		return new ContactCollector(plan) {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				// Other dimension lines and all contacts are gathered while the state layer is 0;
				// the layer changes to 1 only for neighbour contacts and fixtures.
				state.setLayer(0);
				for (DimensionLine line : level.dimensions)
					if (line != excluded) {
						handler.visit(line.handleStart);
						handler.visit(line.snapPoints);
					}
				collectAllContacts(handler);
				
				state.setLayer(1);
				collectNeighbourContacts(handler, false, null);
				collectOtherFixtures(handler, null);

				state.setLayer(1);
				// Furniture handles are added only when RenderDefaults.debugMode is set, and then
				// only for items that are neither background nor multi-colour and whose outline
				// meets the search region.
				if (RenderDefaults.debugMode)
					for (Furniture fitting : level.furniture.items())
						if (!fitting.isBackground())
							if (!fitting.isMultiColor())
								if (fitting.outline.intersects(state.region))
									fitting.forEachHandle(handler);
			}

			@Override
			public void useVertexHandler(VertexVisitor handler) {
				for (Room space : level.rooms) {
					// The room's resolved box decides both whether its corners are visited and
					// whether its edges' door sides are visited; its walls are tested one by one
					// on their own boxes.
					boolean fits = space.resolve(plan, level).intersects(state.region);
					if (fits)
						for (Joint joint : space.corners)
							handler.visit(joint);
					for (Wall wall : space.walls)
						if (wall.resolve(plan, level).intersects(state.region)) {
							Wall.WallEnd[] corners = wall.corners;
							for (Wall.WallEnd corner : corners)
								handler.visit(corner);
							// Door sides of every opening held by the wall's owner are visited;
							// when the room also fits, the edge loop below can visit the same door
							// sides a second time.
							for (Opening opening : wall.getOwner().all()) {
								Opening.DoorSide[] sides = opening.doorSides;
								for (Opening.DoorSide side : sides)
									handler.visit(side);
							}
						}
					if (fits)
						for (Edge edge : space.edges)
							for (Opening opening : edge.getOwner().all()) {
								Opening.DoorSide[] sides = opening.doorSides;
								for (Opening.DoorSide side : sides)
									handler.visit(side);
							}
				}
				// Only the left and right guides of the other dimension lines are vertices here,
				// while their start handles and snap points go through the segment handler.
				for (DimensionLine line : level.dimensions)
					if (line != excluded) {
						handler.visit(line.leftGuide);
						handler.visit(line.rightGuide);
					}
				if (RenderDefaults.debugMode)
					for (Furniture fitting : level.furniture.items())
						if (!fitting.isBackground())
							if (!fitting.isMultiColor())
								if (fitting.outline.intersects(state.region))
									fitting.onSelect(handler);
				collectAllJoints(handler);
			}
		};
	}

	
	/** Marker layer: snap points of the dimension, contacts and fixtures. */
	public static VisibilityCalculator createMarkerLayer(DimensionLine dimension, Level level,
			Plan plan, MapRenderer renderer) {
		return new ContactCollector(plan) {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				// The dimension's own snap points are visited before any setLayer call, so they
				// take whatever layer the search state holds at that moment.
				handler.visit(dimension.snapPoints);
				
				state.setLayer(1);
				collectNeighbourContacts(handler, false, null);
				collectOtherFixtures(handler, null);
			}
		};
	}
	
	/** Highlight layer: start handles of the other dimension lines. */
	public static VisibilityCalculator createHighlightLayer(ControlPoint controlPoint, Level level) {
		return new VisibilityCalculator() {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				// Every dimension line except the one owning the control point gives its start
				// handle; nothing else is visited.
				for (DimensionLine line : level.dimensions) 
					if (line != controlPoint.line) 
						handler.visit(line.handleStart); 
			}
		};
	}
	
	/** Grid layer, only when the plan shows its grid: cross at the segment, other dimensions, walls, fixtures ... */
	public static VisibilityCalculator createSelectionLayer(Plan plan, Level level, 
			DimensionLine excluded, EndpointSegment segment) {
		// The method returns this value unchanged, so it yields null whenever the plan does not
		// show its grid.
		VisibilityCalculator grid = null;
		Segment[] cross = null;
		
		// With a non-null segment, two segments pass through its x and y, one along direction (1,
		// 0) and one along (0, 1).
		if (segment != null)
			cross = new Segment[] {
					VisibilityCalculator.segmentFromSize(segment.getX(), segment.getY(), 1.0, 0.0, true, 2),
					VisibilityCalculator.segmentFromSize(segment.getX(), segment.getY(), 0.0, 1.0, true, 2),
			};
		
		if (plan.isShowGrid()) {
			// The local cross is assigned twice and so is not effectively final; this copy is what
			// the anonymous class may capture.
			Segment[] captured = cross;
			grid = new ContactCollector(plan) {

				@Override
				public void useSegmentHandler(SegmentVisitor handler) {
					state.setLayer(0);
					if (captured != null)
						for (Segment seg : captured)
							handler.visit(seg);
					for (DimensionLine line : level.dimensions) 
						if (line != excluded) 
							handler.visit(line.snapPoints); 
					collectAllContacts(handler);
					
					state.setLayer(1);
					collectNeighbourContacts(handler, false, null);
					collectOtherFixtures(handler, null);

					state.setLayer(1);
					if (RenderDefaults.debugMode)
						for (Furniture fitting : level.furniture.items())
							if (!fitting.isBackground())
								if (!fitting.isMultiColor())
									if (fitting.outline.intersects(state.region))
										fitting.forEachHandle(handler);
				}

				@Override
				public void useVertexHandler(VertexVisitor handler) {
					// Same vertex collection as the relation layer: room corners and edge door
					// sides when the room box meets the region, wall corners and wall door sides
					// per wall, other dimensions' guides, debug-mode furniture, then all joints.
					for (Room space : level.rooms) {
						boolean fits = space.resolve(plan, level).intersects(state.region);
						if (fits)
							for (Joint joint : space.corners)
								handler.visit(joint);
						for (Wall wall : space.walls)
							if (wall.resolve(plan, level).intersects(state.region)) {
								Wall.WallEnd[] corners = wall.corners;
								for (Wall.WallEnd corner : corners)
									handler.visit(corner);
								for (Opening opening : wall.getOwner().all()) {
									Opening.DoorSide[] sides = opening.doorSides;
									for (Opening.DoorSide side : sides)
										handler.visit(side);
								}
							}
						if (fits)
							for (Edge edge : space.edges)
								for (Opening opening : edge.getOwner().all()) {
									Opening.DoorSide[] sides = opening.doorSides;
									for (Opening.DoorSide side : sides)
										handler.visit(side);
								}
					}
					for (DimensionLine line : level.dimensions)
						if (line != excluded) {
							handler.visit(line.leftGuide);
							handler.visit(line.rightGuide);
						}
					if (RenderDefaults.debugMode)
						for (Furniture fitting : level.furniture.items())
							if (!fitting.isBackground())
								if (!fitting.isMultiColor())
									if (fitting.outline.intersects(state.region))
										fitting.onSelect(handler);
					collectAllJoints(handler);
				}
			};
		}
		
		return grid;
	}

	/** Door layer: plan walls. */
	public static VisibilityCalculator createFollowLayer(Opening opening, Plan plan) {
		return new VisibilityCalculator() {
			Segment wallShape;
			// The wall node the cached segment was built from; together with wallShape it forms a
			// cache that is rebuilt only when the opening reports a different node.
			Node cachedWall;

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				Node node = opening.getWall();
				if (wallShape == null || node != cachedWall) {
					double x1 = node.getRotation();
					double y1 = node.getDepth();
					double x2 = node.getWidth();
					double y2 = node.getArea();
					// The node's four values are read as two points, and the segment is placed at
					// their midpoint with a direction perpendicular to the line between them; for
					// example (0, 0) and (4, 0) give centre (2, 0) and direction (0, -4).
					wallShape = VisibilityCalculator.segmentFromSize((x1 + x2) / 2.0, (y1 + y2) / 2.0, (y2 - y1), -(x2 - x1), true, 0);
					cachedWall = node;
				}
				
				handler.visit(wallShape);
				if (plan.isMultiLevel()) {
					// Leaves of the other openings in reach, taken from the first previous level only
					Level currentLevel = plan.getSelectedLevel();
					// The opening's box on the selected level is the probe, and rooms and edges on
					// the previous level are tested against it.
					BoundingBox probe = opening.resolve(plan, currentLevel);

					for (Level level : plan.getLevels()) 
						if (level.isPrev()) {
							for (Room room : level.rooms)
								if (room.resolve(plan, level).intersects(probe))
									for (Edge edge : room.edges) 
										if (edge.resolve(plan, level).intersects(probe))
											for (Opening other : edge.getOwner().all()) 
												if (other != opening) {
													Opening.Geometry geometry = other.getGeometry(plan, level);
													// Both the primary and the secondary leaf of every
													// other opening on a matching edge are visited; the
													// opening itself is skipped by identity.
													handler.visit(geometry.getPrimaryLeafOf());
													handler.visit(geometry.getSecondaryLeafOf());
												}
							// The break ends the level loop after the first level that reports
							// isPrev, so no later level is searched even if it also reports
							// isPrev.
							break;
						}
				}
			}
		};
	}

	/** Handle layer: plan handles. */
	public static VisibilityCalculator createHandleLayer(Level level, StyledLabel label) {
		return new VisibilityCalculator() {
			// Maps each label to its six segments; the map lives as long as this layer and is
			// shared by all three addHandles calls below.
			Map<StyledLabel, Segment[]> handleCache = new HashMap<>();
		
			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				for (Room room : level.rooms) 
					addHandles(state, level, room, label, handler, handleCache); 
					
				// Furniture whose priority on the level's plan is 0 adds no label segments.
				for (Furniture item : level.furniture.items()) 
					if (item.getPriority(level.plan) != 0) 
						addHandles(state, level, item, label, handler, handleCache);
				
				addHandles(state, level, level.labels, label, handler, handleCache);
			}
		};
	}

	/** Layer with only the plan's joints. */
	public static VisibilityCalculator createBackgroundLayer(Level level) {
		return new ContactCollector(level.plan) {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				// Only joints are collected, with the value 7, and no setLayer call is made first.
				collectJoints(handler, 7);
			}
		};
	}
	
	/** Room layer: skips segments that overlap the room's edges. */
	public static VisibilityCalculator createBlockLayer(Room room, Plan plan, Level level) {
		return new ContactCollector(plan) {

			@Override
			public boolean accepts(Segment shape) {
				// The checks run in order: a state layer of 7 accepts everything, a segment on
				// layer 10 is always kept, and a layer 9 segment is kept only if some room edge
				// accepts it as a contact.
				if (state.layer == 7)
					return true;
				if (shape.getLayer() == 10)
					return true;
				if (shape.getLayer() == 9)
					if (isAnyContactAccepted(shape, room.edges))
						return true;
					else
						return false;
				// Any other segment is rejected when it overlaps one of the room's edges within
				// the margin that overlapsWithMargin applies.
				for (Edge edge : room.edges)
					if (overlapsWithMargin(shape, edge))
						return false;
				return true;
			}

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				state.setLayer(2);
				// The room is passed to the neighbour contact collection, and the state layer is
				// still 2 when the joints are collected.
				collectNeighbourContacts(handler, true, room);
				collectJoints(handler, 7);
			}
		};
	}

	/**
	 * Overlay layer: wall contacts for the room overlay.
	 */
	public static VisibilityCalculator createOverlayLayer(Level level, Room room) {
		return new ContactCollector(level.plan) {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				// The state layer is set to 7 before the room's neighbour contacts are collected;
				// nothing else is visited.
				state.setLayer(7);
				collectNeighbourContacts(handler, false, room);
			}
		};
	}

	/** Wall layer: contacts, fixtures, joints and the corners of the other walls. */
	public static VisibilityCalculator createWayLayer(Level level, Wall wall) {
		return new ContactCollector(level.plan) {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				state.setLayer(1);
				collectNeighbourContacts(handler, false, null);
				// The edited wall is passed to the fixture collection, and the fixtures of every
				// room on the level follow while the state layer is 1.
				collectOtherFixtures(handler, wall);
				
				state.setLayer(1);
				for (Room space : level.rooms)
					collectFixturesOf(handler, space);
				collectJoints(handler, 1);
			}

			@Override
			public void useVertexHandler(VertexVisitor handler) {
				// Corners of every wall on the level except the edited one, compared by identity,
				// are the vertices of this layer.
				for (Room space : level.rooms)
					for (Wall wall1 : space.walls)
						if (wall1 != wall)
							for (Wall.WallEnd corner : wall1.corners)
								handler.visit(corner);
			}
		};
	}

	/** Wall point layer: direction lines through the point, contacts, fixtures, joints and the corners of the other walls. */
	public static VisibilityCalculator createDirectionLayer(Level level, 
			Wall wall, Wall.Point point) {
		// Four lines pass through the point: along x (1, 0), along y (0, 1), and the two diagonals
		// (1, 1) and (1, -1).
		List<Segment> cross = new ArrayList<>();
		cross.add(VisibilityCalculator.segmentFromSize(point.x, point.y, 1.0, 0.0, true, 6));
		cross.add(VisibilityCalculator.segmentFromSize(point.x, point.y, 0.0, 1.0, true, 6));
		cross.add(VisibilityCalculator.segmentFromSize(point.x, point.y, 1.0, 1.0, true, 6));
		cross.add(VisibilityCalculator.segmentFromSize(point.x, point.y, 1.0, -1.0, true, 6));

		for (Room room : level.rooms) {
			for (Edge edge : room.edges) {
				if (edge.isLocked())
					continue;
				// An unlocked edge counts as passing through the point when the distance is below
				// 1E-8; it adds a line along (dy, -dx), perpendicular to the edge's own (dx, dy).
				if (Geometry.distanceToSegment(point.x, point.y, edge.start.posX, edge.start.posY, edge.end.posX, edge.end.posY) < 1E-8)
					cross.add(VisibilityCalculator.segmentFromSize(point.x, point.y, edge.dy, -edge.dx, true, 6));
			}
			for (Wall side : room.walls) {
				if (side == wall)
					continue;
				if (side.isLocked())
					continue;
				// Only sides[0] and sides[2] are tested; if the point lies on either, the added
				// line is perpendicular to sides[0], for example ends (0, 0) and (0, 5) give
				// direction (5, 0).
				Wall.WallSide interior = side.sides[0];
				Wall.WallSide exterior = side.sides[2];
				if (Geometry.distanceToSegment(point.x, point.y,
						interior.getX1(), interior.getY1(), interior.getX2(), interior.getY2()) < 1E-8
				|| Geometry.distanceToSegment(point.x, point.y,
						exterior.getX1(), exterior.getY1(), exterior.getX2(), exterior.getY2()) < 1E-8)
					cross.add(VisibilityCalculator.segmentFromSize(point.x, point.y,
							interior.getY2() - interior.getY1(), interior.getX1() - interior.getX2(), true, 6));
			}
		}

		// The cross list is built once here, so lines through the point come from the geometry as
		// it stands when the layer is created.
		return new ContactCollector(level.plan) {

			@Override
			public void useSegmentHandler(SegmentVisitor handler) {
				for (Segment seg : cross)
					handler.visit(seg);
				
				state.setLayer(1);
				collectNeighbourContacts(handler, false, null);
				collectOtherFixtures(handler, wall);
				
				state.setLayer(1);
				for (Room space : level.rooms)
					collectFixturesOf(handler, space);
				collectJoints(handler, 1);
			}

			@Override
			public void useVertexHandler(VertexVisitor handler) {
				for (Room space : level.rooms)
					for (Wall wall1 : space.walls)
						if (wall1 != wall)
							for (Wall.WallEnd corner : wall1.corners)
								handler.visit(corner);
			}
		};
	}
	
	/** Adds the cached text box segments of the other labels whose text area lies in the search region */
	private static void addHandles(VisibilityCalculator.SearchState state, Level level, RoomGeometry roomGeometry,
			StyledLabel selected, SegmentVisitor handler, Map<StyledLabel, Segment[]> handleCache) {
		// Every feature label of the given geometry is considered except the selected one,
		// compared by identity.
		for (StyledLabel label : roomGeometry.getFeatures()) {
			if (label != selected) {
				BoundingBox box = label.getTextArea(level.plan);
				// A label with no text area, or one outside the search region, is skipped before
				// the cache is consulted.
				if (box == null || !box.intersects(state.region))
					continue;
				Segment[] shapes = handleCache.get(label);
				// Segments are built on the first visit and reused on every later call of the same
				// layer; a label with null corners is not cached and is tried again on each call.
				if (shapes == null) {
					shapes = new Segment[6];
					double[] corners = label.getTextCorners();
					if (corners == null)
						continue;
					double[] pos = label.getPosition();
					// With pos (10, 10) and corners (1, 2, 3, 4), this gives a segment at (11, 12)
					// along (2, 2); the next one gives (13, 14) along (4, 6).
					shapes[0] = VisibilityCalculator.segmentFromSize(
							pos[0] + corners[0], pos[1] + corners[1], corners[2] - corners[0], corners[3] - corners[1], true, 11);
					shapes[1] = VisibilityCalculator.segmentFromSize(
							pos[0] + corners[2], pos[1] + corners[3], corners[0] + corners[2], corners[1] + corners[3], true, 11);
					// The next two mirror the first two through pos, placed at pos minus the
					// corner values with the same directions, so (9, 8) and (7, 6) in that
					// example.
					shapes[2] = VisibilityCalculator.segmentFromSize(
							pos[0] - corners[0], pos[1] - corners[1], corners[2] - corners[0], corners[3] - corners[1], true, 11);
					shapes[3] = VisibilityCalculator.segmentFromSize(
							pos[0] - corners[2], pos[1] - corners[3], corners[0] + corners[2], corners[1] + corners[3], true, 11);
					// The last two pass through pos itself, one along each of the two directions
					// used above.
					shapes[4] = VisibilityCalculator.segmentFromSize(
							pos[0], pos[1], corners[2] - corners[0], corners[3] - corners[1], true, 11);
					shapes[5] = VisibilityCalculator.segmentFromSize(
							pos[0], pos[1], corners[0] + corners[2], corners[1] + corners[3], true, 11);
					handleCache.put(label, shapes);
				}
				for (Segment shape : shapes)
					handler.visit(shape);
			}
		}
	}
}
