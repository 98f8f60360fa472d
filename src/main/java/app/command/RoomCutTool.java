/*
 * Places a room and cuts the overlapping rooms by its outline. When no room is given, execute
 * first creates a square or polygon room. The room is dragged through the default room-drag tool
 * (splitSource, splitResult). While auto-fit applies and the drag yields no snap segments, a
 * lazily created CutPreview tracks the pointer and draws a dashed outline, and onDragStart asks it
 * to cut. The cut subtracts the room's outline from intersecting rooms and adds the pieces.
 * applyCut then moves furniture, walls, labels and openings off the old rooms, copies edge and
 * room properties to matching new edges, and removes the old rooms.
 */
package app.command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.floorplan.tools.AnchorHandle;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.chart.shape.Furniture;
import app.measure.label.StyledLabel;
import app.render.Canvas2;
import pl.logic.houseplancreator.R;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;

public final class RoomCutTool extends CurveDragCommand {
	/**
	 * Room-drag session begun in execute on splitResult; onDragUpdate moves the room through it,
	 * and CutPreview uses it to place the room at the pointer or back at its start.
	 */
	private PlanTool splitSource;
	private PlanTool.ChangeSet splitResult;
	private final double[][] polygonPoints;
	private CutPreview cutPreview;
	/**
	 * Cleared by the first onDragStart, after which isRepeatable returns false.
	 */
	private boolean firstPress = true;
	/**
	 * True for the coordinate and polygon constructors: execute then refits the view around the
	 * level's rooms, and onDragStart zooms to this room.
	 */
	private final boolean autoRoom;
	private Room room;
	/**
	 * Set only by the polygon constructor; execute passes it to addRoomLabel as the label's offset
	 * along y.
	 */
	private final double wallThickness;

	public RoomCutTool(Room room, double x, double y) {
		super(x, y, room.getStartX(), room.getStartY());
		this.resetThreshold();
		this.room = room;
		this.polygonPoints = null;
		this.wallThickness = 0.0D;
		this.autoRoom = true;
	}

	public RoomCutTool(Room room, Vector3 position) {
		super(position, room.getStartX(), room.getStartY());
		this.room = room;
		this.polygonPoints = null;
		this.wallThickness = 0.0D;
		this.autoRoom = false;
	}

	/**
	 * Leaves room null, so execute builds a room from these points at a computed position.
	 */
	public RoomCutTool(double[][] polygonPoints, double wallThickness) {
		super(0.0D, 0.0D);
		this.room = null;
		this.polygonPoints = polygonPoints;
		this.wallThickness = wallThickness;
		this.autoRoom = true;
	}

	private static void applyCut(List<Room> sourceRooms, List<Room> targetRooms, Level level, Room cutRoom) {
		// The rooms being cut; furniture, walls and labels are told to avoid them when they are
		// repositioned.
		HashSet<Room> removedRooms = new HashSet<>(sourceRooms);
		List<Opening> openings = new ArrayList<>();
		Set<Edge> matchedEdges = new HashSet<>();
		for (Room source : sourceRooms) {
			// each placement call may remove the item from the list; advance only if it is still there
			int furnitureIndex = 0;
			while (furnitureIndex < source.getLayers().size()) {
				Furniture furniture = (Furniture) source.getLayers().get(furnitureIndex);
				FurniturePlacementCommand.placeAvoiding(furniture, level, removedRooms);
				if (furnitureIndex < source.getLayers().size() && source.getLayers().get(furnitureIndex) == furniture) {
					++furnitureIndex;
				}
			}

			int wallIndex = 0;
			while (wallIndex < source.walls.size()) {
				Wall wall = source.walls.get(wallIndex);
				AnchorHandle.snapToNearestBody(wall, level, removedRooms);
				if (wallIndex < source.walls.size() && source.walls.get(wallIndex) == wall) {
					++wallIndex;
				}
			}

			int labelIndex = 0;
			while (labelIndex < source.labels.size()) {
				StyledLabel label = source.labels.get(labelIndex);
				LabelTool.snapTo(label, level, 5.0D, removedRooms);
				if (labelIndex < source.labels.size() && source.labels.get(labelIndex) == label) {
					++labelIndex;
				}
			}

			edgeLoop:
			for (Edge edge : source.edges) {
				if (!edge.isLocked()) {
					BoundingBox edgeBounds = edge.resolve(null, null);
					for (Room target : targetRooms) {
						// A target room is searched only when its bounds come within 0.01 of this
						// edge's bounds.
						if (target.resolve(null, null).intersectsWithMargin(edgeBounds, 0.01D)) {
							for (Edge targetEdge : target.edges) {
								// only parallel edges lying on the same line
								if (!targetEdge.isLocked() && Math.abs(targetEdge.dx * edge.dy - targetEdge.dy * edge.dx) < 0.05D) {
									if (Geometry.distanceToLine(targetEdge.start.posX, targetEdge.start.posY, edge.start.posX, edge.start.posY, edge.end.posX, edge.end.posY) < 0.01D) {
										// An exact match, with both endpoints within 0.001, takes
										// every opening and skips the rest of the targets for this
										// edge. A partial overlap does not stop the search, so one
										// source edge can feed several target edges, and the last
										// match's properties stay.
										if (samePoint(edge.start, targetEdge.start) && samePoint(edge.end, targetEdge.end)) {
											copyWallProperties(edge, targetEdge);
											matchedEdges.add(targetEdge);
											// Colours, costs and flags go to the new pieces but
											// not to the room being placed, which keeps its own.
											if (target != cutRoom) {
												copyRoomProperties(source, target);
											}

											edge.getOwner().moveAllTo(targetEdge);
											continue edgeLoop;
										}

										if (isProjectionOnEdge(edge.start.posX, edge.start.posY, targetEdge) || isProjectionOnEdge(edge.end.posX, edge.end.posY, targetEdge) || isProjectionOnEdge(targetEdge.start.posX, targetEdge.start.posY, edge) || isProjectionOnEdge(targetEdge.end.posX, targetEdge.end.posY, edge)) {
											copyWallProperties(edge, targetEdge);
											matchedEdges.add(targetEdge);
											if (target != cutRoom) {
												copyRoomProperties(source, target);
											}

											openings.clear();
											// Snapshot of the owner's openings, taken before any
											// of them is moved to the target.
											openings.addAll(edge.getOwner().all());
											for (Opening opening : openings) {
												Opening.Geometry geometry = opening.getGeometry(level.plan, level);
												// Example with a target edge from (0,0) to (10,0):
												// an opening projecting to 0.4..0.6 moves with
												// offset scale×0.4; one spanning -0.2..0.1 still
												// overlaps and gets a negative offset; one at
												// 1.0..1.3 stays.
												double startParam = projectionParameter(geometry.outerCoords[2], geometry.outerCoords[3], targetEdge);
												double endParam = projectionParameter(geometry.outerCoords[0], geometry.outerCoords[1], targetEdge);
												if (startParam > endParam) {
													double swap = startParam;
													startParam = endParam;
													endParam = swap;
												}

												if (!(startParam >= 1.0D) && !(endParam <= 0.0D)) {
													edge.getOwner().moveTo(opening, targetEdge, true);
													opening.setOffset(targetEdge.getScale() * startParam);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// Removed only after its furniture, walls, labels and openings have been handed over.
			level.removeRoom(source);
		}

		// carry the properties of each matched edge forward to the following unmatched edges
		for (Room target : targetRooms) {
			// Finds the first matched edge; a target with none keeps thickness at
			// Double.MAX_VALUE, and its edges keep their own values.
			int index = 0;
			double thickness = Double.MAX_VALUE;
			while (index < target.edges.size()) {
				Edge edge = target.edges.get(index);
				if (matchedEdges.contains(edge)) {
					thickness = edge.getThickness();
					break;
				}

				++index;
			}

			if (thickness != Double.MAX_VALUE) {
				++index;
				if (index == target.edges.size()) {
					index = 0;
				}

				// Walks the other size-1 edges cyclically. For edges e0..e3 with e1 matched at 20
				// and e3 at 10, e2 gets 20 and e0 gets 10.
				for (int step = 0; step < target.edges.size() - 1; ++step) {
					Edge edge = target.edges.get(index);
					if (matchedEdges.contains(edge)) {
						thickness = edge.getThickness();
					} else {
						edge.setThickness(thickness);
					}

					++index;
					if (index == target.edges.size()) {
						index = 0;
					}
				}
			}
		}
	}

	private static void copyWallProperties(Edge source, Edge target) {
		target.setThickness(source.getThickness());
		target.setRotateLocked(source.isRotateLocked());
		target.setMoveLocked(source.isMoveLocked());
		target.setSizeLocked(source.isSizeLocked());
	}

	private static void copyRoomProperties(Room source, Room target) {
		target.setColor(0, source.getColor(0));
		target.setColor(1, source.getColor(1));
		target.setFloorCost(source.getFloorCost());
		target.setWallCost(source.getWallCost());
		target.setBalcony(source.isBalcony());
		target.setIgnoreArea(source.isIgnoreArea());
		target.setRotateLocked(source.isRotateLocked());
		target.setMoveLocked(source.isMoveLocked());
		target.setSizeLocked(source.isSizeLocked());
	}

	/**
	 * Does nothing when RenderDefaults.fontFamily is blank. Otherwise that value becomes the label
	 * text, the font and colour come from document defaults, and the origin shifts along y by
	 * offset×400, so an offset of 0.5 shifts it 200 units.
	 */
	static void addRoomLabel(PlanController controller, Room room, double offset) {
		if (!Geometry.isBlank(RenderDefaults.fontFamily)) {
			StyledLabel label = new StyledLabel(room, true, true, true);
			label.setValue(controller.document.getInt("defLabelFont", label.getValue()));
			label.setFrameType(StyledLabel.FrameType.TRANSPARENT);
			label.setText(RenderDefaults.fontFamily);
			label.setColor(0, controller.document.getInt("defLabelColor", -1));
			label.setOrigin(label.getOriginX(), label.getOriginY() + offset * 400.0D);
			room.getFeatures().add(label);
		}
	}

	private static boolean samePoint(Joint first, Joint second) {
		// Each axis must agree within 0.001; no distance is computed.
		return Math.abs(first.posX - second.posX) < 0.001D && Math.abs(first.posY - second.posY) < 0.001D;
	}

	public static double getExteriorWallThickness(PlanController controller, Plan.LengthUnit unit) {
		// Document setting, defaulting to 16.51 for imperial units and 37 otherwise.
		return controller.document.getFloat("exteriorWallThickness", unit.imperial ? 16.51F : 37.0F);
	}

	private static boolean hasSegments(Vector3 shape) {
		return shape != null && shape.children != null && shape.children.length > 0;
	}

	/**
	 * True as soon as one edge's bounding box meets the viewport; a room with no edges gives
	 * false.
	 */
	public static boolean anyEdgeMatches(Room room, Viewport viewport) {
		BoundingBox bounds = new BoundingBox();
		for (Edge edge : room.edges) {
			bounds.reset();
			bounds.extend(edge.start.posX, edge.start.posY);
			bounds.extend(edge.end.posX, edge.end.posY);
			if (viewport.intersects(bounds)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isProjectionOnEdge(double x, double y, Edge edge) {
		double param = projectionParameter(x, y, edge);
		// Allows 0.001 beyond either end, so endpoints that just touch still count.
		return param >= -0.001D && param <= 1.001D;
	}

	private static double projectionParameter(double x, double y, Edge edge) {
		double dx = edge.end.posX - edge.start.posX;
		double dy = edge.end.posY - edge.start.posY;
		// Projection of the point as a fraction of the edge: for an edge from (0,0) to (10,0) and
		// the point (4,3), (4·10 + 3·0)/100 = 0.4.
		return ((x - edge.start.posX) * dx + (y - edge.start.posY) * dy) / Geometry.lengthSquared(dx, dy);
	}

	@Override
	public boolean drawPreview(Canvas2 canvas, Viewport viewport, RenderStyle style) {
		// The outline is drawn only while the last drag update counted as moved.
		if (this.cutPreview != null && this.cutPreview.moved) {
			this.cutPreview.drawOutline(canvas);
		}

		return true;
	}

	@Override
	public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
		if (this.room == null) {
			double[] position = AddRoomCommand.computePosition(plan, level, renderer, true);
			if (this.polygonPoints != null) {
				// Shifts the points in place so the room is built around the computed position.
				AddRoomCommand.normalizeToOrigin(this.polygonPoints);
			}

			double thickness = getExteriorWallThickness(controller, RenderDefaults.drawMode);
			Room newRoom;
			if (this.polygonPoints == null) {
				newRoom = Room.createSquare(position[0], position[1], level, thickness);
			} else {
				newRoom = Room.fromPolygon(this.polygonPoints, position[0], position[1], level, thickness);
			}

			this.room = newRoom;
			level.addRoom(newRoom);
			// Each colour falls back to a fixed default when the document has no value.
			this.room.setColor(0, controller.document.getInt("defRoomColor", 14275757));
			for (Edge edge : this.room.edges) {
				edge.setColor(0, controller.document.getInt("defEdgeColorIn", 16775133));
				edge.setColor(1, controller.document.getInt("defEdgeColorOut", 14607811));
				edge.setColor(2, controller.document.getInt("defEdgeColorOutCorner", 14607811));
				edge.setColor(3, controller.document.getInt("defEdgeColorOutSep", 14607811));
				edge.setColor(4, controller.document.getInt("defEdgeColorOutSepCorner", 14607811));
			}

			controller.setChanged(true);
			BoundingBox bounds = this.room.resolve(plan, level);
			// The drag start becomes half the new room's width and height.
			this.setStart(bounds.getWidth() / 2.0D, bounds.getHeight() / 2.0D);
			addRoomLabel(controller, this.room, this.wallThickness);
		}

		if (this.autoRoom) {
			controller.refreshPlan();
			renderer.markDirty();
			renderer.updateViewport();
			BoundingBox roomBounds = level.getRoomBounds();
			if (roomBounds != null) {
				renderer.centerOn(roomBounds.getCenterX(), roomBounds.getCenterY());
			}

			renderer.updateViewport();
			// Zooms by 0.8 about the canvas centre, after centring on the bounds of the level's
			// rooms.
			renderer.zoomAt(0.8F, renderer.canvas.getWidth() / 2, renderer.canvas.getHeight() / 2, renderer.canvas.getWidth() / 2, renderer.canvas.getHeight() / 2);
		}

		this.splitResult = new PlanTool.ChangeSet();
		// A fresh ChangeSet on each execute; onDragUpdate applies it to the plan after every move.
		this.splitSource = ToolFactory.defaultFactory.createRoomDrag(this.room, null).begin(plan, this.splitResult, controller.document);
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return this.firstPress;
	}

	@Override
	public boolean onDragStart(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
		this.firstPress = false;
		// False means the cut would leave a nested piece; the user is told, and no rooms are added
		// or removed.
		if (this.cutPreview != null && !this.cutPreview.splitRooms(level, this.splitSource)) {
			controller.showMessage(R.string.command_cutroom_nested, false);
		}

		if (this.autoRoom) {
			renderer.zoomToTrail(this.room.resolve(plan, level), 0.5D);
			controller.applyStyle(PlanHit.forRoom(this.room), false);
		} else {
			renderer.invalidate(true);
		}

		return true;
	}

	@Override
	public void onDragUpdate(Plan plan, Level level, MapRenderer renderer, double x, double y) {
		Vector3 shape = this.splitSource.buildShape(x, y, renderer.scratchTrail);
		renderer.setOverlay(shape);
		this.splitResult.apply(plan, level);
		// With autoFit on, no snap segments and the pointer 0.5 from the room's start, moved is
		// true; any snap segment, or a pointer within 1e-4 on both axes, makes it false.
		boolean moved = RenderDefaults.autoFit && !hasSegments(shape) && (Math.abs(x - this.room.getStartX()) > 1.0E-4D || Math.abs(y - this.room.getStartY()) > 1.0E-4D);
		if (moved) {
			if (this.cutPreview == null) {
				this.cutPreview = new CutPreview(this.room, level);
			}

			renderer.setOverlay(this.cutPreview.previewAt(x, y, renderer.scratchTrail));
		}

		if (this.cutPreview != null) {
			// Set on every call, so drawPreview and splitRooms see only the latest update.
			this.cutPreview.moved = moved;
		}

		renderer.invalidate(false);
	}

	private static final class CutPreview extends BaseHandler implements Editable2.Movable<Void> {
		private boolean moved;
		private final PathFinder<Void> labelLayer;
		private double pointerY;
		private double pointerX;
		private final Room room;

		private CutPreview(Room room, Level level) {
			this.room = room;
			// The overlay layer is used only when the grid is shown; otherwise the point source
			// gets null.
			this.labelLayer = new PreviewPointSource(level.plan.isShowGrid() ? LayerFactory.createOverlayLayer(level, room) : null);
		}

		private boolean cancelSplit(PlanTool tool, double x, double y) {
			// Puts the room back at the given point, which is its start, before failure is
			// reported.
			tool.buildShape(x, y, null);
			int state = 6 | 0;
			return false;
		}

		private Vector3 previewAt(double x, double y, BoundingBox bounds) {
			return this.labelLayer.hitTest(x, y, bounds);
		}

		private void drawOutline(Canvas2 canvas) {
			canvas.setScaledStroke(1.0F, true, false, 8.0F, 8.0F);
			canvas.setColor(0);
			// The offset is the pointer minus the room's start, so the edges are drawn where the
			// room would sit at the pointer; short edges are skipped.
			double offsetX = this.pointerX - this.room.getStartX();
			double offsetY = this.pointerY - this.room.getStartY();
			for (Edge edge : this.room.edges) {
				if (!edge.isShort()) {
					canvas.drawLine(edge.start.posX + offsetX, edge.start.posY + offsetY, edge.end.posX + offsetX, edge.end.posY + offsetY);
				}
			}

		}

		private boolean splitRooms(Level level, PlanTool tool) {
			if (!this.moved) {
				return true;
			} else {
				Paths outline = new Paths();
				double originalX = this.room.getStartX();
				double originalY = this.room.getStartY();
				// The drag tool is silenced and reset before it moves the room to the pointer
				// position last recorded by moveTo.
				tool.setSuppressed(true);
				tool.setState(0, false);
				tool.buildShape(this.pointerX, this.pointerY, null);
				outline.add(this.room.buildOutline(false));
				BoundingBox bounds = this.room.resolve(null, null);
				// Non-balcony outlines grow by the plan's interior snap before they are
				// subtracted.
				if (!this.room.isBalcony()) {
					outline = PolygonUtils.bufferPolygon(outline, level.plan.getInteriorSnap());
				}

				List<Room> cutRooms = new ArrayList<>();
				List<Room> newRooms = new ArrayList<>();
				ArrayList workList = new ArrayList<>();
				for (Room other : level.rooms) {
					// Only rooms whose bounds meet the moved room's bounds are cut.
					if (other != this.room && bounds.intersects(other.resolve(null, null))) {
						PolyNode difference = PolygonUtils.subtractPath(other.buildOutline(false), outline);
						// a cut that leaves a nested piece is not supported
						for (PolyNode part : difference.getChilds()) {
							if (part.getChildCount() > 0) {
								return this.cancelSplit(tool, originalX, originalY);
							}
						}

						for (PolyNode part : difference.getChilds()) {
							// Each part becomes a room with the plan's wall width; parts for which
							// buildRoomPolygon returns null are dropped.
							Room piece = RoomDrawTool.buildRoomPolygon(part.getContour(), level, level.plan.getWallWidth(), workList);
							if (piece != null) {
								newRooms.add(piece);
							}
						}

						cutRooms.add(other);
					}
				}

				// Pieces join the level only after every room has passed the nested check, so a
				// cancel leaves the level's rooms unchanged.
				for (Room piece : newRooms) {
					level.addRoom(piece);
				}

				// The moved room joins the targets, so its edges can also take properties and
				// openings from the cut rooms.
				newRooms.add(this.room);
				RoomCutTool.applyCut(cutRooms, newRooms, level, this.room);
				return true;
			}
		}

		@Override
		public void moveTo(Void value, double x, double y) {
			this.pointerX = x;
			this.pointerY = y;
		}

		private class PreviewPointSource extends PathFinder<Void> {
			private PreviewPointSource(VisibilityCalculator visibility) {
				super(null, visibility);
			}

			/**
			 * Exposes the room's corners as offsets from its start; moves are forwarded to
			 * CutPreview, which records the pointer.
			 */
			@Override
			public int nodeCount() {
				return CutPreview.this.room.corners.size();
			}

			@Override
			public double offsetX(int index) {
				return CutPreview.this.room.corners.get(index).posX - CutPreview.this.room.getStartX();
			}

			@Override
			public double offsetY(int index) {
				return CutPreview.this.room.corners.get(index).posY - CutPreview.this.room.getStartY();
			}

			@Override
			protected void moveTo(Void value, double x, double y) {
				CutPreview.this.moveTo(value, x, y);
			}
		}
	}
}
