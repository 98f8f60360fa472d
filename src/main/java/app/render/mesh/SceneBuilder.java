/*
 * Builds the renderable meshes for one Level of a Plan and passes them to a ShadowLayer; run()
 * wraps build() so the work can run as a Runnable. build() walks each room to emit floor, ceiling,
 * edge-wall and interior-wall meshes with their openings and markings, and records meshes by id in
 * meshLookup so later steps can find the surfaces next to an opening. It then merges the room
 * outlines with Clipper to lay exterior walls, renders edge-wall openings against those
 * neighbours, cuts a section cap, adds furniture and, for levels above zero elevation, an
 * underside. A set frame.selected makes build() return early, so frame.ready = true is reached
 * only after a full pass, which ends by setting the layer bounds and either building into frame or
 * drawing through the SegmentListener.
 */
package app.render.mesh;

import android.opengl.Matrix;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.colors.fills.ColorPicker;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Marking;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.edge.WallIntersector;
import app.chart.shape.AbstractFurniture;
import app.chart.shape.Furniture;
import app.chart.shape.SymbolShape;
import app.drawing.BoundingBox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneBuilder implements Runnable {
	private final Plan board;
	private final Level route;
	private final double offset;
	/**
	 * Target layer: it receives the bounds, the collected opening outlines, the ready flag and any
	 * error text.
	 */
	private final ShadowLayer frame;
	/**
	 * Parent of frame, taken from picker.parent; it may be null, and several steps check for that
	 * before using its geometry.
	 */
	private final ShadowLayer overlay;
	private final ColorPicker settings;
	private final boolean inverted;
	/**
	 * When non-null, the finished mesh is drawn through this listener instead of being built into
	 * frame.
	 */
	private final SegmentListener theme;

	/**
	 * Reads state.getElevation() once into offset, and captures picker.parent as overlay when the
	 * object is constructed.
	 */
	public SceneBuilder(Plan plan, Level state, ShadowLayer picker, ColorPicker screenOffsetX, boolean screenOffsetY, SegmentListener isDwelling) {
		this.settings = screenOffsetX;
		this.board = plan;
		this.route = state;
		this.offset = state.getElevation();
		this.frame = picker;
		this.overlay = picker.parent;
		this.inverted = screenOffsetY;
		this.theme = isDwelling;
	}

	/**
	 * Mesh order matters: meshLookup must hold every floor, ceiling and wall mesh before the
	 * exterior-wall and opening passes look up neighbours by id.
	 */
	private void build() {
		// Throwing null raises a NullPointerException; run() catches it as an Exception and stores
		// the trace in frame.label.
		if (GlContext.nullFrame != null) throw null;
		frame.needsRebuild = true;

		// Scratch transforms. matrix is rewritten for each surface, while matrix2 and matrix3 are
		// used only to place furniture.
		float[] matrix = new float[16];
		float[] matrix2 = new float[16];
		float[] matrix3 = new float[16];

		FloorplanMesh mesh = new FloorplanMesh(settings);
		MatrixStack mat = new MatrixStack();
		ShadowBuilder shadows = new ShadowBuilder(board, route);

		ShadingRenderer context = new ShadingRenderer(mesh.mainGroup, mesh.glassGroup);
		WallRenderer renderer = new WallRenderer();

		// Balcony outlines and non-balcony room areas are kept apart because the outline merge
		// adds rooms as SUBJECT and balconies as CLIP.
		de.lighti.clipper.Paths balcony = new de.lighti.clipper.Paths();
		de.lighti.clipper.Paths rooms = new de.lighti.clipper.Paths();

		// Key scheme: +room id is the floor, -room id the ceiling, +edge id the edge's wall mesh,
		// and -edge id the exterior mesh on a positive side. Room and edge ids share this one map.
		Map<Integer, FloorplanMesh.Mesh> meshLookup = new HashMap<Integer, FloorplanMesh.Mesh>();
		// Resolves the absolute edge ids encoded in Clipper outline points back to Edge objects.
		// It is filled for balcony edges too, although those get no wall mesh.
		Map<Integer, Edge> edgeLookup = new HashMap<Integer, Edge>();

		// Cap at the top of the level. It gets a +Y vector as floors do, while ceilings and the
		// underside get -Y, and it is added to the mesh only if it ends up holding vertices.
		FloorplanMesh.LevelSectionMesh sectionMesh = new FloorplanMesh.LevelSectionMesh(route, 0);
		sectionMesh.setLayer(route.getColor(0));

		sectionMesh.addPoint(new float[]{0, 1, 0});


		// Build floor, ceiling and wall meshes for every room

		for (Room room : route.rooms) {
			// One outline per room serves both the ceiling and the floor below.
			de.lighti.clipper.Path outline = room.buildOutline(true);

			if (room.isBalcony()) {
				balcony.add(outline);
			} else {
				rooms.addAll(room.getAreaPath());
			}

			FloorplanMesh.FloorMesh floorMesh = new FloorplanMesh.FloorMesh(room);
			floorMesh.setLayer(room.getColor(0));
			floorMesh.addVertex(0, 1, 0);
			mesh.addMesh(floorMesh);

			meshLookup.put(room.getId(), floorMesh);

			// Returning here leaves the floor mesh added but never built. The same holds for every
			// later early return.
			if (frame.selected) return;

			// Create ceiling

			FloorplanMesh.CeilingMesh ceilingMesh = null;

			// Ceilings exist only for non-balcony rooms that do not hide their ceiling, and are
			// keyed by the negated room id.
			if (!room.isBalcony() && !room.isHideCeiling()) {
				ceilingMesh = new FloorplanMesh.CeilingMesh(room);
				meshLookup.put(-room.getId(), ceilingMesh);
				mesh.addMesh(ceilingMesh);
				ceilingMesh.setLayer(room.getColor(1));
				ceilingMesh.addVertex(0, -1, 0);

				Matrix.setIdentityM(matrix, 0);
				// Sits 0.001 below the level top. The 90° turn about X maps a plan point (x, y) to
				// world (x, 0, y), so plan y becomes world z.
				Matrix.translateM(matrix, 0, 0, (float) (offset + route.getHeight() - 0.001), 0);
				Matrix.rotateM(matrix, 0, 90, 1, 0, 0);

				ceilingMesh.markVertexStart();

				// With no subject from frame the whole outline is used; otherwise that subject is
				// first subtracted from the outline.
				if (frame.buildSubject() == null) {
					ShadowBuilder.drawQuads(ceilingMesh, outline, 0, matrix, false, context.geometry);

					ceilingMesh.addPolygons(outline, matrix, 0);

					// A lowered ceiling adds a second copy of the polygons at a depth just short
					// of the lowered amount, and the whole ceiling mesh is then shifted by that
					// amount.
					if (room.getLoweredCeiling() != 0) {
						ceilingMesh.addPolygons(outline, matrix, (float) room.getLoweredCeiling() - 0.001F);
					}
				} else {
					de.lighti.clipper.PolyTree background = PolygonUtils.subtractPath(outline, frame.buildSubject());
					ShadowBuilder.drawTree(ceilingMesh, null, background, 0, matrix, false, context.geometry, 0);

					ceilingMesh.addShape(background, matrix, 0);

					if (room.getLoweredCeiling() != 0) {
						ceilingMesh.addShape(background, matrix, (float) room.getLoweredCeiling() - 0.001F);
					}
				}
				if (room.getLoweredCeiling() != 0) {
					ceilingMesh.translate(0, (float) -room.getLoweredCeiling() + 0.001F, 0);
				}
			}

			// Build the walls along the room's edges

			for (Edge edge : room.edges) {
				if (frame.selected) return;

				// Recorded before the balcony check so that later outline lookups can resolve
				// balcony edges as well.
				edgeLookup.put(edge.getId(), edge);

				if (!room.isBalcony()) {
					// Places the edge's local frame from (x1, y1) to (x2, y2) at the level's base
					// height.
					GeometryMath.buildTranslateRotate(edge.getX1(), edge.getY1(), edge.getX2(), edge.getY2(), matrix, offset);

					FloorplanMesh.WallMesh wallMesh = new FloorplanMesh.WallMesh(edge);
					wallMesh.addPoint(context.geometry.transformUnitZ(matrix));

					mesh.addMesh(wallMesh);

					meshLookup.put(edge.getId(), wallMesh);

					// Both height arguments are the full level height with zero thickness, so an
					// edge wall runs floor to ceiling with a single face.
					de.lighti.clipper.PolyTree path = shadows.buildFeatureShadow(wallMesh, null, edge, route.getHeight(), route.getHeight(), 0, matrix);
					wallMesh.addShape(path, matrix, 0);

					// A null marking list means the edge has nothing to decorate.
					List<Marking> borders = edge.collectEdges(false);

					if (borders != null) {
						wallMesh.buildMeshes(borders, settings.getHandle());
					}
				}
			}

			// Build interior walls and their openings

			WallBuilder floorGroupX = new WallBuilder(mesh, route, offset + room.getRaisedFloorHeight(), shadows);

			for (Wall wall : room.walls) {
				if (frame.selected) return;

				// Each interior wall gets two faces, types 0 and 2. shadowMesh receives the same
				// shape moved by -thickness, which puts the faces one thickness apart.
				FloorplanMesh.InteriorWallMesh baseMesh = new FloorplanMesh.InteriorWallMesh(wall, 0);
				mesh.addMesh(baseMesh);

				FloorplanMesh.InteriorWallMesh shadowMesh = new FloorplanMesh.InteriorWallMesh(wall, 2);
				mesh.addMesh(shadowMesh);

				// The wall starts at (getRotation(), getDepth()) and ends at that point plus
				// (getDeltaX(), getDeltaY()).
				double x = wall.getRotation(), y = wall.getDepth(), height = wall.getHeight();

				// A height of zero, or one equal to the room's clear height, marks a full-height
				// wall. With a level height of 250 and a raised floor of 10, a wall of height 0
				// becomes 240.
				boolean isSlanted = Geometry.isZero(height) || Geometry.isZero(height - route.getHeight() + room.getRaisedFloorHeight());

				if (isSlanted) {
					height = route.getHeight() - room.getRaisedFloorHeight();
				}

				GeometryMath.buildTranslateRotate(x, y, x + wall.getDeltaX(), y + wall.getDeltaY(), matrix, offset + room.getRaisedFloorHeight());

				// The second height is lowered by maxSlopeHeight scaled by getScale()/100, and
				// thickness is clamped to at least 0.1.
				de.lighti.clipper.PolyTree path = shadows.buildFeatureShadow(baseMesh, shadowMesh, wall, height, height - wall.maxSlopeHeight() * wall.getScale() / 100, Math.max(0.1, wall.getThickness()), matrix);

				baseMesh.addShape(path, matrix, 0);
				shadowMesh.addShape(path, matrix, (float) -wall.getThickness());
				floorGroupX.build(wall, sectionMesh);

				double scale = wall.getScale();

				// Draw openings

				for (Opening entry : wall.getOwner().all()) {
					// Skips openings lying wholly outside the wall's length. With scale 300, an
					// opening spanning 310 to 400 is skipped, while one spanning -20 to 50 is
					// kept.
					if (entry.getOffsetEnd() <= 0 || entry.getOffset() >= scale) {
						continue;
					}
					if (frame.selected) return;

					FloorplanMesh.Mesh surface, surface2;
					FloorplanMesh.Mesh base, base2;

					// A sill at height zero is drawn into the floor mesh; otherwise both wall
					// faces take it.
					if (Geometry.isZero(entry.getBottom())) {
						surface = floorMesh;
						surface2 = floorMesh;
					} else {
						surface = baseMesh;
						surface2 = shadowMesh;
					}

					// A head that reaches the room height goes into the ceiling, provided the room
					// has one.
					if (ceilingMesh == null || !Geometry.isZero(entry.getTop() - room.getHeight())) {
						base = baseMesh;
						base2 = shadowMesh;
					} else {
						base = ceilingMesh;
						base2 = ceilingMesh;
					}

					renderer.drawWall(context, wall, entry, board, route, matrix, mesh.mainGroup, mesh.glassGroup, baseMesh, shadowMesh, baseMesh, shadowMesh, surface, surface2, base, base2);

					// A full-height wall whose opening straddles the level top contributes an arc
					// outline at the cut height. These outlines are later subtracted from the
					// section cap.
					if (isSlanted && entry.getTop() >= route.getHeight() - room.getRaisedFloorHeight() && entry.getBottom() <= route.getHeight() - room.getRaisedFloorHeight()) {
						Opening.Geometry layout = entry.getGeometry(board, route);
						// The width is measured at the cut height above the opening's bottom.
						double width2 = entry.getWidthAt(layout.furniture.getWidth2(), route.getHeight() - room.getRaisedFloorHeight() - entry.getBottom());

						de.lighti.clipper.Path cutout = new de.lighti.clipper.Path();

						AbstractFurniture.addArcOutline(cutout, layout.outerCoords, layout.innerCoords, width2 / 2);

						frame.outlineGeometry.add(cutout);
					}
				}

				// Add the wall's markings

				List<Marking> segments = wall.collectEdges(false);

				if (segments != null) {
					baseMesh.buildMeshes(segments, settings.getHandle());
					shadowMesh.buildMeshes(segments, settings.getHandle());
				}
			}
			if (frame.selected) return;

			// Draw floor and its decoration

			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, 0, (float) (offset + room.getRaisedFloorHeight()), 0);
			Matrix.rotateM(matrix, 0, 90, 1, 0, 0);

			// The overlay's subject is preferred, and frame's pending geometry is used only if the
			// overlay yields none.
			de.lighti.clipper.Paths feature = overlay == null ? null : overlay.buildSubject();
			if (feature == null) feature = frame.pendingGeometry();

			if (feature == null) {
				ShadowBuilder.drawQuads(floorMesh, outline, 0, matrix, true, context.geometry);
				floorMesh.addPolygons(outline, matrix, 0);
			} else {
				de.lighti.clipper.PolyTree background = PolygonUtils.subtractPath(outline, feature);
				ShadowBuilder.drawTree(floorMesh, null, background, 0, matrix, true, context.geometry, 0);
				floorMesh.addShape(background, matrix, 0);
			}

			if (frame.selected) return;

			List<Marking> markings = room.collectEdges(false);

			if (markings != null) {
				floorMesh.buildMeshes(markings, settings.getHandle());
			}
		}

		// Draw floor-wide decoration

		List<Marking> markings = route.collectEdges(false);
		// Level-wide markings share one group. The layer is switched to each marking's color
		// before that marking is drawn, and its height comes from getRotation().
		if (markings != null) {
			FloorplanMesh.GroupMesh groupManyDecorations = new FloorplanMesh.GroupMesh();
			groupManyDecorations.addVertex(0, 1, 0);

			mesh.addMesh(groupManyDecorations);

			for (Marking marking : markings) {
				Matrix.setIdentityM(matrix, 0);
				Matrix.translateM(matrix, 0, 0, (float) (offset + marking.getRotation()), 0);
				Matrix.rotateM(matrix, 0, 90, 1, 0, 0);

				groupManyDecorations.setLayer(marking.color);

				ShadowBuilder.drawTree(groupManyDecorations, null, marking.getPath(), 0, matrix, true, context.geometry, -2.0);
			}
		}

		if (frame.selected) return;

		// Combine the room areas and clip them with the balconies

		WallIntersector supergroup = new WallIntersector();
		// Room areas go in as SUBJECT and their interior replaces rooms, which is reused for the
		// underside. The balconies then go in as CLIP, and getOutline() gives the merged
		// footprint.
		supergroup.buildFace(rooms, de.lighti.clipper.Clipper.PolyType.SUBJECT);

		rooms = supergroup.getInterior();

		supergroup.buildFace(balcony, de.lighti.clipper.Clipper.PolyType.CLIP);

		de.lighti.clipper.Paths floorOutline = supergroup.getOutline();

		// Build exterior walls along the combined outline

		double[] start = new double[2];
		double[] end = new double[2];

		// Same fixed packed value the opening pass gives mainGroup when no neighbour mesh is
		// found.
		mesh.mainGroup.setLayer(14607811);

		// Keyed by signed edge id, so each side of an edge gets a single ExteriorWallMesh however
		// many outline segments it spans.
		Map<Integer, FloorplanMesh.VertexMesh> meshes = new HashMap<Integer, FloorplanMesh.VertexMesh>(128);

		for (de.lighti.clipper.Path path : floorOutline) {
			// Starting from the last index closes the ring. For 4 points the segments run 0–3,
			// 1–0, 2–1, 3–2, because length then trails j.
			int length = path.size() - 1;

			for (int j = 0; j < path.size(); j++) {
				de.lighti.clipper.Point.LongPoint point = (de.lighti.clipper.Point.LongPoint) path.get(j);
				de.lighti.clipper.Point.LongPoint point2 = (de.lighti.clipper.Point.LongPoint) path.get(length);

				PolygonUtils.toDoubles(point, start);
				PolygonUtils.toDoubles(point2, end);

				// The sign of the id picks side 1 or side 2, and the absolute value finds the
				// Edge.
				int edgeId = WallIntersector.wallIndexOf(point, point2);
				Edge edge = edgeLookup.get(Math.abs(edgeId));
				FloorplanMesh.VertexMesh group = meshes.get(edgeId);
				if (group == null) {
					int side = edgeId > 0 ? 1 : 2;
					group = new FloorplanMesh.ExteriorWallMesh(edge, side);
					group.setLayer(edge.getColor(side));

					mesh.addMesh(group);
					meshes.put(edgeId, group);

					// Positive sides are stored under -edgeId so opening lookups by the negated id
					// find exterior faces.
					if (edgeId > 0) {
						meshLookup.put(-edgeId, group);
					}
				}
				shadows.castShadow(start[0], start[1], end[0], end[1], route.getHeight(), group, offset);

				if (frame.selected) return;

				length = j;
			}
		}

		// Draw openings in the rooms' edge walls

		for (Room room : route.rooms) {
			for (Edge edge : room.edges) {
				GeometryMath.buildTranslateRotate(edge.getX1(), edge.getY1(), edge.getX2(), edge.getY2(), matrix, offset + room.getRaisedFloorHeight());

				double scale = edge.getScale();

				for (Opening opening : edge.getOwner().all()) {
					if (opening.getOffsetEnd() <= 0 || opening.getOffset() >= scale) {
						continue;
					}
					if (frame.selected) return;

					Opening.Geometry layout = opening.getGeometry(board, route);

					// Find the meshes on the far side of the opening

					Node wall = layout.getCollidingWall();
					boolean isEdge = wall instanceof Edge;

					Edge borderingEdge;
					Room adjacentRoom;
					FloorplanMesh.Mesh buffer;

					if (isEdge) {
						borderingEdge = (Edge) wall;
						int wallId = borderingEdge.getId();

						buffer = meshLookup.get(wallId);
						if (buffer == null) {
							buffer = meshLookup.get(-wallId);
						}

						adjacentRoom = borderingEdge.getFloor();
					} else {
						borderingEdge = null;
						adjacentRoom = null;
						buffer = null;
					}
					// The next fallback uses the opening's own wall, trying its exterior mesh
					// (negated id) before its wall mesh.
					if (buffer == null && opening.getWall() instanceof Edge) {
						int wallId = -((Edge) opening.getWall()).getId();

						buffer = meshLookup.get(wallId);
						if (buffer == null) {
							buffer = meshLookup.get(-wallId);
						}
					}
					// Last resort is mainGroup, with the same fixed layer value as the exterior
					// pass.
					if (buffer == null) {
						buffer = mesh.mainGroup;
						buffer.setLayer(14607811);
					}

					// Near side order: this edge's wall mesh, then its exterior mesh, then the
					// colliding edge's exterior mesh, then the far-side mesh.
					FloorplanMesh.Mesh buffer2 = meshLookup.get(edge.getId());
					if (buffer2 == null) {
						buffer2 = meshLookup.get(-edge.getId());
					}
					if (buffer2 == null) {
						if (isEdge) {
							buffer2 = meshLookup.get(-((Edge) wall).getId());
						}
						if (buffer2 == null) {
							buffer2 = buffer;
						}
					}

					// The room's ceiling is used only for non-arch openings whose top equals the
					// room height; any other case falls back to the near wall.
					FloorplanMesh.Mesh ceilingNear = meshLookup.get(-room.getId());
					if (ceilingNear == null || opening.arch || !Geometry.isZero(opening.getTop() - room.getHeight())) {
						ceilingNear = buffer2;
					}

					FloorplanMesh.Mesh adjacentCeiling = adjacentRoom == null ? null : meshLookup.get(-adjacentRoom.getId());

					FloorplanMesh.Mesh ceilingFar;
					// A non-window with no adjacent room shares the near ceiling. Otherwise the
					// adjacent ceiling is used when the tops line up in absolute height: with
					// raise 0 and top 240 against an adjacent height of 230 and raise 10, 240
					// equals 240.
					if (!opening.getType().isWindow && adjacentRoom == null && !opening.arch && Geometry.isZero(opening.getTop() - room.getHeight())) {
						ceilingFar = ceilingNear;
					} else if (adjacentCeiling != null && !opening.arch && Geometry.isZero(opening.getTop() + room.getRaisedFloorHeight() - adjacentRoom.getHeight() - adjacentRoom.getRaisedFloorHeight())) {
						ceilingFar = adjacentCeiling;
					} else {
						ceilingFar = buffer;
					}

					// A zero-height sill uses this room's floor mesh.
					FloorplanMesh.Mesh floorNear = Geometry.isZero(opening.getBottom()) ? meshLookup.get(room.getId()) : buffer2;

					FloorplanMesh.Mesh adjacentFloor = adjacentRoom == null ? null : meshLookup.get(adjacentRoom.getId());

					FloorplanMesh.Mesh floorFar;
					if (!opening.getType().isWindow && adjacentRoom == null && Geometry.isZero(opening.getBottom())) {
						floorFar = floorNear;
					} else if (adjacentFloor != null && Geometry.isZero(opening.getBottom() + room.getRaisedFloorHeight() - adjacentRoom.getRaisedFloorHeight())) {
						floorFar = adjacentFloor;
					} else {
						floorFar = buffer;
					}

					// Openings at a wall's end take the neighbouring wall's mesh for their side

					FloorplanMesh.Mesh sideStart = opening.getOffset() <= 0.001 ? meshLookup.get(edge.getPrevEdge().getId()) : buffer2;
					if (sideStart == null) sideStart = buffer2;

					// If the inner end point lies within 0.01 of the colliding wall's (getWidth(),
					// getArea()) point, the far end jamb uses the next edge after that wall.
					FloorplanMesh.Mesh sideFarEnd = borderingEdge != null && Geometry.length(layout.innerCoords[2] - wall.getWidth(), layout.innerCoords[3] - wall.getArea()) < 0.01 ? meshLookup.get(borderingEdge.getNextEdge().getId()) : buffer;
					if (sideFarEnd == null) sideFarEnd = buffer;

					FloorplanMesh.Mesh sideEnd = opening.getOffsetEnd() >= edge.getScale() - 0.001 ? meshLookup.get(edge.getNextEdge().getId()) : buffer2;
					if (sideEnd == null) sideEnd = buffer2;

					FloorplanMesh.Mesh sideFarStart = borderingEdge != null && Geometry.length(layout.innerCoords[0] - wall.getRotation(), layout.innerCoords[1] - wall.getDepth()) < 0.01 ? meshLookup.get(borderingEdge.getPrevEdge().getId()) : buffer;
					if (sideFarStart == null) sideFarStart = buffer;

					renderer.drawWall(context, edge, opening, board, route, matrix, mesh.mainGroup, mesh.glassGroup, sideStart, sideFarEnd, sideEnd, sideFarStart, floorNear, floorFar, ceilingNear, ceilingFar);

					// Unlike the interior-wall case this is not limited to full-height walls: any
					// opening straddling the cut height adds an outline.
					if (opening.getTop() >= route.getHeight() - room.getRaisedFloorHeight() && opening.getBottom() <= route.getHeight() - room.getRaisedFloorHeight()) {
						double width = opening.getWidthAt(layout.furniture.getWidth2(), route.getHeight() - room.getRaisedFloorHeight() - opening.getBottom());
						de.lighti.clipper.Path outline = new de.lighti.clipper.Path();

						AbstractFurniture.addArcOutline(outline, layout.outerCoords, layout.innerCoords, width / 2);

						frame.outlineGeometry.add(outline);
					}
				}
			}
		}

		if (frame.selected) return;

		// Cut openings from section group

		if (!frame.outlineGeometry.isEmpty()) {
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, 0, (float) (offset + route.getHeight()), 0);
			Matrix.rotateM(matrix, 0, 90, 1, 0, 0);

			de.lighti.clipper.PolyTree sectionFill2 = PolygonUtils.subtract(floorOutline, frame.outlineGeometry);
			ShadowBuilder.drawTree(sectionMesh, null, sectionFill2, 0, matrix, true, context.geometry, 0);

			sectionMesh.addShape(sectionFill2, matrix, 0);
		}

		if (sectionMesh.vertexCount() > 0) {
			mesh.addMesh(sectionMesh);
		}

		// Collect obstacles from the level's furniture

		Obstacle box = new Obstacle();
		List<Obstacle> obstacles = new ArrayList<Obstacle>();

		for (Furniture furniture : route.furniture.items()) {
			if (furniture.isBackground()) {
				continue;
			}
			if (!furniture.onMouseDown(box)) continue;

			obstacles.add(box);
			box = new Obstacle();

			if (frame.selected) return;
		}

		// Both stacks receive the obstacles together with the level elevation.
		context.capStack.setSegments(obstacles, offset);
		context.boxStack.setObstacles(obstacles, offset);

		context.frontStack.setTarget(mesh.mainGroup);
		context.frontStack.setColor(1, 1, 1);

		// With matrix at identity, matrix3 equals matrix2, the furniture's own placement.
		Matrix.setIdentityM(matrix, 0);

		// Render furniture

		if (RenderOptions.enabled) {
			for (Furniture furniture : route.furniture.items()) {
				if (!furniture.isBackground()) {
					if (frame.selected) return;

					// The label is the definition for SymbolShape and the shape name otherwise,
					// with the id appended; both groups receive it.
					String labelText = (furniture instanceof SymbolShape ? furniture.definition : furniture.getShapeName()) + furniture.getId();

					mesh.mainGroup.addLabel(labelText);
					mesh.glassGroup.addLabel(labelText);

					context.reset();

					Canvas2 floor2 = furniture.getRoom();
					// Only furniture inside a Room gets that room's raised-floor height.
					double floorRaiseY = floor2 instanceof Room ? ((Room) floor2).getRaisedFloorHeight() : 0;

					// Placed at its vertical centre. With bottom 0, top 80, offset 300 and raise
					// 10, y = 40 + 300 + 10 = 350, while plan x and y become world x and z.
					double x = furniture.getAbsoluteX(), y = (furniture.getBottom() + furniture.getTop()) / 2 + offset + floorRaiseY, z = furniture.getAbsoluteY();

					Matrix.setIdentityM(matrix2, 0);
					Matrix.translateM(matrix2, 0, (float) x, (float) y, (float) z);
					// The angle is negated because turning about +Y runs opposite to the plan's
					// angle direction.
					Matrix.rotateM(matrix2, 0, (float) -Math.toDegrees(furniture.getAngle()), 0, 1, 0);

					Matrix.multiplyMM(matrix3, 0, matrix, 0, matrix2, 0);

					mat.reset(matrix3, furniture.getWidth2(), furniture.getTop() - furniture.getBottom(), furniture.getHeight3(), route.getHeight(), route.getElevation());

					if (furniture.isReversedX()) {
						mat.flipX();
					}
					if (furniture.isReversedY()) {
						mat.flipY();
					}
					// Uses the first color when the furniture has any, else the fixed fallback
					// value; all four stacks get the same value.
					context.frontStack.setPackedColor(furniture.getCount2() > 0 ? furniture.getColor(0) : 0xffffff);
					context.capStack.setPackedColor(furniture.getCount2() > 0 ? furniture.getColor(0) : 0xffffff);
					context.tubeStack.setPackedColor(furniture.getCount2() > 0 ? furniture.getColor(0) : 0xffffff);
					context.contourStack.setPackedColor(furniture.getCount2() > 0 ? furniture.getColor(0) : 0xffffff);

					// The shape stack must be pushed and set before writeStyle emits geometry
					// through context.
					mat.push();
					mat.setShape(context.frontStack);
					furniture.writeStyle(context, mat, furniture.getTop() - furniture.getBottom());
				}
			}
		}

		// Draw the underside of a level above the ground

		if (offset > 0) {

			// Combine the rooms with the balconies, clipped by the overlay's shape

			de.lighti.clipper.Paths feature = overlay == null ? null : overlay.buildSubject();

			// Runs only when offset > 0. Rooms and balconies both go in as SUBJECT, so the
			// footprint includes balconies; when the overlay has a subject it is clipped out of
			// that footprint.
			WallIntersector overlayCutout = new WallIntersector();

			overlayCutout.buildFace(rooms, de.lighti.clipper.Clipper.PolyType.SUBJECT);
			overlayCutout.buildFace(balcony, de.lighti.clipper.Clipper.PolyType.SUBJECT);

			rooms = overlayCutout.getInterior();

			de.lighti.clipper.Paths shadowOutline = rooms;

			if (feature != null) {
				overlayCutout.buildFace(feature, de.lighti.clipper.Clipper.PolyType.CLIP);

				shadowOutline = overlayCutout.getOutline();
			}

			// Draw the edges of the underside

			meshes.clear();
			// Receives the signed edge or feature id, a side number and a mesh key for each
			// decoded outline segment.
			int[] indices = new int[3];

			// Side strips are drawn only when there is a positive gap down to the parent layer.
			if (frame.parentDistance > 0) {
				for (de.lighti.clipper.Path path : shadowOutline) {
					int length = path.size() - 1;

					for (int j = 0; j < path.size(); j++) {
						de.lighti.clipper.Point.LongPoint point = (de.lighti.clipper.Point.LongPoint) path.get(j);
						de.lighti.clipper.Point.LongPoint point2 = (de.lighti.clipper.Point.LongPoint) path.get(length);

						PolygonUtils.toDoubles(point, start);
						PolygonUtils.toDoubles(point2, end);

						// An Edge id gets an exterior mesh on side 3 or 4. Otherwise an overlay
						// feature id gets a FloorOpeningMesh keyed by indices[2], and anything
						// unmatched falls back to mainGroup.
						WallIntersector.decodeWallPair(point, point2, indices);

						Edge edge = edgeLookup.get(Math.abs(indices[0]));

						FloorplanMesh.VertexMesh group;
						boolean isFeature;

						if (edge != null) {
							group = meshes.get(indices[0]);
							if (group == null) {
								int side = indices[0] > 0 ? 3 : 4;
								group = new FloorplanMesh.ExteriorWallMesh(edge, side);
								group.setLayer(edge.getColor(side));

								mesh.addMesh(group);
								meshes.put(indices[0], group);
							}
							isFeature = true;
						} else {
							Furniture furniture = overlay.featuresById.get(Math.abs(indices[0]));
							if (furniture == null) {
								group = mesh.mainGroup;
								group.setLayer(14607811);
								isFeature = false;
							} else {
								group = meshes.get(indices[2]);
								if (group == null) {
									group = new FloorplanMesh.FloorOpeningMesh(furniture, indices[1] + 10);
									group.setLayer(furniture.getColor(indices[1] + 10));

									mesh.addMesh(group);

									meshes.put(indices[2], group);
								}
								isFeature = true;
							}
						}

						// Each strip hangs parentDistance deep from offset - parentDistance, with
						// isFeature passed through.
						shadows.drawBounds(start[0], start[1], end[0], end[1], frame.parentDistance, group, offset - frame.parentDistance, isFeature);
						if (frame.selected) return;

						length = j;
					}
				}
			}

			// Draw the underside surface

			FloorplanMesh.LevelSectionMesh layered = new FloorplanMesh.LevelSectionMesh(route, 1);
			// The underside gets a -Y vector, like ceilings, and sits parentDistance below the
			// level's elevation.
			layered.setLayer(route.getColor(1));
			layered.addPoint(new float[]{0, -1, 0});

			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, 0, (float) offset - (float) frame.parentDistance, 0);
			Matrix.rotateM(matrix, 0, 90, 1, 0, 0);

			de.lighti.clipper.Paths below = new de.lighti.clipper.Paths();
			de.lighti.clipper.Paths feature2 = null;

			// The overlay's opening outlines are subtracted only when the level's Y offset is
			// zero; its subject is always subtracted when present.
			if (overlay != null) {
				if (route.getYOffset() == 0) {
					feature2 = overlay.outlineGeometry;
					below.addAll(feature2);
				}
				de.lighti.clipper.Paths subject = overlay.buildSubject();
				if (subject != null) {
					below.addAll(subject);
				}
			}
			de.lighti.clipper.PolyTree fill = PolygonUtils.subtract(rooms, below);

			ShadowBuilder.drawTree(layered, null, fill, 0, matrix, false, context.geometry, 0);
			layered.addShape(fill, matrix, 0);

			mesh.addMesh(layered);

			if (frame.selected) return;

			// Draw the overlay's opening cut-outs into the base group

			if (feature2 != null && !feature2.isEmpty()) {
				// Filled only when overlay outlines were taken, from their intersection with the
				// overlay subject and the footprint.
				mesh.baseGroup.setLayer(16745756);
				mesh.baseGroup.addPoint(new float[]{0, -1, 0});

				de.lighti.clipper.PolyTree path = PolygonUtils.intersectClipped(feature2, feature, rooms);

				ShadowBuilder.drawTree(mesh.baseGroup, null, path, 0, matrix, false, context.geometry, 0);
			}
		}

		// Update the layer bounds

		BoundingBox bounds = route.getRoomBounds();

		// Plan units are scaled by 0.01, so a minimum x of 250 becomes 2.5. The plan's y range
		// becomes z, and the vertical range runs from the elevation to the elevation plus the
		// level height.
		if (bounds != null) {
			frame.minX = (float) bounds.getMinX() * 0.01F;
			frame.minY = (float) route.getElevation() * 0.01F;
			frame.minZ = (float) bounds.getMinY() * 0.01F;
			frame.maxX = (float) (bounds.getMinX() + bounds.getWidth()) * 0.01F;
			frame.maxY = (float) (route.getElevation() + route.getHeight()) * 0.01F;
			frame.maxZ = (float) (bounds.getMinY() + bounds.getHeight()) * 0.01F;
		}

		// Build the meshes

		if (theme == null) {
			// Builds into frame when there is no listener; otherwise the listener draws the mesh,
			// with inverted passed through.
			mesh.build(frame);
		} else {
			mesh.draw(theme, inverted);
		}

		// Reached only when no early return occurred.
		frame.ready = true;

		if (GlContext.nullFrame != null) throw null;
	}

	/**
	 * Exceptions store their stack trace as text in frame.label. OutOfMemoryError is not an
	 * Exception, so it is caught separately and only sets frame.locked.
	 */
	@Override
	public void run() {
		try {
			build();
		} catch (Exception exception) {
			exception.printStackTrace();

			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriter);

			frame.label = stringWriter.toString();
		} catch (OutOfMemoryError e) {
			frame.locked = true;
		}
	}
}
