/*
 * Opens property pages for one plan object and writes the edited values back to it. The static
 * factories build a command that holds a PropertyBuilder. When that command runs, it fills a fresh
 * FormField list and passes it to controller.addPages, along with the type string, the target id,
 * the page title resource (held in mode) and a page-type id (held in flags). The public
 * constructor builds the second kind of command, which holds edited fields and no builder. When
 * that command runs, it looks up the target by type and id in the plan and applies each field by
 * its name. The type strings and field names the factories emit must match the ones execute tests,
 * or values are silently ignored.
 */
package app.command;

import static app.document.model.FieldType.BOOL;
import static app.document.model.FieldType.COLOR;
import static app.document.model.FieldType.LENGTH;
import static app.document.model.FieldType.NUMBER;
import static app.document.model.FieldType.TEXT;

import java.util.ArrayList;
import java.util.List;

import app.core.Entitlements;
import app.core.Geometry;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.edge.XmlElement;
import app.overlay.path.DimensionLine;
import app.document.model.FieldValue.DecimalValue;
import app.document.model.FieldValue.ExtendedRangeValue;
import app.document.model.FieldValue.FormattedRangeValue;
import app.document.model.FieldValue.IntegerValue;
import app.document.model.FieldValue.LinkedRangeValue;
import app.document.model.FieldValue.NullValue;
import app.document.model.FieldValue.RangeValue;
import app.document.model.FormField;
import app.document.model.PageHandler;
import app.chart.shape.Furniture;
import app.chart.shape.MeasurementPoint;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public class PropertiesCommand extends EmptyCommand {

	/**
	 * Appends one object's fields to the given list and returns that same list. Each factory
	 * supplies an anonymous implementation that reads the object captured at creation time.
	 */
	private interface PropertyBuilder {
		ArrayList<FormField> buildProperties (ArrayList<FormField> properties);
	}
	
	/**
	 * Non-null only in commands from the factories; execute uses it to choose between opening
	 * pages and applying edited values.
	 */
	private final PropertyBuilder handler;

	/**
	 * Edited fields to apply; null in page-opening commands, which never read it.
	 */
	private final ArrayList<? extends FormField> properties;
	/**
	 * Picks the execute branch and is passed to addPages; the factories use project, level, room,
	 * edge, wall, furniture and door.
	 */
	private final String type;
	/**
	 * targetId is the edited object's id, or the plan id for project. mode is 0 for apply commands
	 * and the page title string resource for factory commands. flags is the typeId of the page
	 * handler type.
	 */
	private final int targetId, mode, flags;

	/**
	 * Defaults the page handler type to GENERIC; every factory except forFurniture goes through
	 * here.
	 */
	private PropertiesCommand(PropertyBuilder handler, ArrayList<? extends FormField> properties, String type, int targetId, int mode) {
		this(handler, properties, type, targetId, mode, PageHandler.HandlerType.GENERIC);
	}

	private PropertiesCommand(PropertyBuilder handler, ArrayList<? extends FormField> properties, String type, int targetId, int mode, PageHandler.HandlerType pageType) {
		this.handler = handler;
		this.properties = properties;
		this.type = type;
		this.targetId = targetId;
		this.mode = mode;
		this.flags = pageType.typeId;
	}

	/**
	 * Builds an apply command: with no builder and mode 0, execute writes the fields back and
	 * isUndoable returns true.
	 */
	public PropertiesCommand(ArrayList<? extends FormField> properties, String type, int targetId) {
		this(null, properties, type, targetId, 0);
	}
	
	/**
	 * Scans every level, room and edge for the first edge whose id equals targetId. It returns
	 * null when nothing matches, and execute then skips the edge branch without effect.
	 */
	private Edge findEdge (Plan plan) {
		for (Level level : plan) {
			for (Room room : level.rooms) {
				for (Edge edge : room.edges) {
					if (edge.getId() == targetId) {
						return edge;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first room on any level whose id equals targetId, or null.
	 */
	private Room findRoom(Plan plan) {
		for (Level level : plan) {
			for (Room room : level.rooms) {
				if (room.getId() == targetId) {
					return room;
				}
			}
		}
		return null;
	}

	/**
	 * Searches the walls held by rooms, not the level's walls list, and returns the first id match
	 * or null.
	 */
	private Wall findWall(Plan plan) {
		for (Level level : plan) {
			for (Room room : level.rooms) {
				for (Wall wall : room.walls) {
					if (wall.getId() == targetId) {
						return wall;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The three height fields share one linked top, height and bottom group bounded by the door's
	 * wall height. Height starts as top minus bottom, so top 210 and bottom 10 give 200. Windows
	 * get their own page title.
	 */
	static public PropertiesCommand forDoor (final Opening door) {
		return new PropertiesCommand(new PropertyBuilder() {	
			@Override
			public ArrayList<FormField> buildProperties(ArrayList<FormField> properties) {
				properties.add(new FormField(LENGTH, "top", door.getTop(), R.string.props_door_top, new LinkedRangeValue(door.getWall().getHeight(), 20, 95*10, 10, "top", "height", "bottom")));
				properties.add(new FormField(LENGTH, "bottom", door.getBottom(), R.string.props_door_bottom, new LinkedRangeValue(door.getWall().getHeight(), 0, 90*10, -10, "top", "height", "bottom")));
				properties.add(new FormField(LENGTH, "height", door.getTop() - door.getBottom(), R.string.props_door_height, new LinkedRangeValue(door.getWall().getHeight(), 20, 95*10, -1, "top", "height", "bottom")));
				door.addProperties(properties);
				properties.add(new FormField(TEXT, "tag", door.getTitle(), R.string.props_tag, new NullValue()));
				properties.add(new FormField(TEXT, "note", door.getNote(), R.string.props_note, new NullValue()));
				return properties;
			}
		}, null, "door", door.getId(), door.getType().isWindow ? R.string.props_door_window : R.string.props_door);
	}

	/**
	 * The edge stores an ignore flag, but the field shows whether the edge appears on dimensions,
	 * so the value is negated here and again in execute.
	 */
	static public PropertiesCommand forEdge(final Edge edge) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<FormField> buildProperties(ArrayList<FormField> properties) {
				properties.add(new FormField(BOOL, "ignoreDim", !edge.isIgnoringDimensions(), R.string.props_edge_showOnDim, new NullValue()));
				properties.add(new FormField(TEXT, "note", edge.getNote(), R.string.props_note, new NullValue()));
				return properties;
			}
		}, null, "edge", edge.getId(), R.string.props_edge);
	}

	static public PropertiesCommand forLevel(final Level level) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<FormField> buildProperties(ArrayList<FormField> properties) {
				// Height ranges from 0 to 950, ceiling thickness from 0 to 500, and vertical
				// offset from -10000 to 10000.
				properties.add(new FormField(LENGTH, "height", level.getHeight(), R.string.props_level_height, new RangeValue(0, 950)));
				properties.add(new FormField(LENGTH, "ceilingThickness", level.getCeilingThickness(), R.string.props_level_ceiling_thickness, new RangeValue(0, 500)));
				properties.add(new FormField(LENGTH, "yOffset", level.getYOffset(), R.string.props_level_yOffset, new RangeValue(-10000, 10000)));
				return properties;
			}
		}, null, "level", level.getId(), R.string.props_level);
	}

	static public PropertiesCommand forProject (final Plan plan, Entitlements entitlements, Settings2 pref, Plan.LengthUnit defaultUnit) {
		// common exterior edge thickness, 0 when the edges differ, the stored preference when there are none
		boolean differ = true;
		double extThick = -1;
		// differ stays true until the first non-balcony edge is seen, and that edge sets the
		// candidate; a later mismatch sets it to 0. The break only leaves one room's edge loop,
		// but later edges then compare against 0, so the result stays 0. For example, edges 30, 30
		// give 30, while 30, 30, 25 give 0.
		for (Level level : plan.getLevels()) {
			for (Room room : level.rooms) {
				if (!room.isBalcony()) {
					for (Edge e : room.edges) {
						if (differ) {
							differ = false;
							extThick = e.getThickness();
						} else if (extThick != e.getThickness()) {
							extThick = 0;
							break;
						}
					}
				}
			}
		}
		// The fallback default depends on whether the default unit is imperial.
		if (differ) {
			extThick = pref.getFloat("exteriorWallThickness", defaultUnit.imperial ? 16.51f : 37f);
		}
		// Built once here, so this field reflects the plan as it was when the command was created,
		// while the others read the plan inside buildProperties. Because execute skips 0, a mixed
		// value leaves every edge unchanged.
		final FormField exteriorField = new FormField(LENGTH, "exteriorThickness", extThick, R.string.project_settings_wall_thickness, new DecimalValue());
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<FormField> buildProperties(ArrayList<FormField> properties) {
				properties.add(new FormField(BOOL, "readonly", plan.isReadonly(), R.string.project_settings_readonly, new NullValue()));
				properties.add(new FormField(TEXT, "title", plan.getTitle(), R.string.project_settings_title, new NullValue()));
				properties.add(exteriorField);
				properties.add(new FormField(LENGTH, "interiorSnap", plan.getInteriorSnap(), R.string.project_settings_wall_thickness_interior, new IntegerValue()));
				properties.add(new FormField(BOOL, "hideBack", plan.isHideBackground(), R.string.project_settings_background, new NullValue()));
				properties.add(new FormField(COLOR, "wallFill", plan.getWallFillColor(), R.string.project_settings_wallFill_color, new NullValue()));
				// The heatmap toggles are listed only when getRtk is true; execute applies them
				// only if they appear in the edited list.
				if (entitlements.getRtk()) {
					properties.add(new FormField(BOOL, "hideHeatmap", plan.isHideHeatmap(), R.string.project_settings_heatmap, new NullValue()));
					properties.add(new FormField(BOOL, "hideHeatmapMarker", plan.isHideHeatmapMarker(), R.string.project_settings_heatmap_marker, new NullValue()));
				}
				return properties;
			}
		}, null, "project", plan.getId(), R.string.project_settings_header);
	}

	static public PropertiesCommand forRoom(final Room room) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<FormField> buildProperties(ArrayList<FormField> properties) {
				// Shown as use-area, so the stored ignore flag is negated; showCeiling below works
				// the same way.
				properties.add(new FormField(BOOL, "useArea", !room.isIgnoreArea(), R.string.props_room_useArea, new NullValue()));
				// Balcony rooms get no raised-floor or ceiling fields.
				if (!room.isBalcony()) {
					// Both ceiling and floor fields stop 5 below the room's document height, so a
					// height of 250 allows 0 to 245.
					properties.add(new FormField(LENGTH, "raisedFloor", room.getRaisedFloorHeight(), R.string.props_room_raisedFloor, new RangeValue(0, room.getDocument().getHeight() - 5)));
					properties.add(new FormField(BOOL, "showCeiling", !room.isHideCeiling(), R.string.props_room_ceiling, new NullValue()));
					properties.add(new FormField(LENGTH, "loweredCeiling", room.getLoweredCeiling(), R.string.props_room_ceiling_lowered, new RangeValue(0, room.getDocument().getHeight() - 5)));
				}
				properties.add(new FormField(TEXT, "note", room.getNote(), R.string.props_note, new NullValue()));
				return properties;
			}
		}, null, "room", room.getId(), R.string.props_room);
	}

	static public PropertiesCommand forWall (final Wall wall) {
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<FormField> buildProperties(ArrayList<FormField> properties) {
				// The third bound is the document height minus the wall plan's raised floor
				// height.
				properties.add(new FormField(LENGTH, "height", wall.getHeight(), R.string.props_wall_height, new ExtendedRangeValue(0, 950, wall.getPlan().getDocument().getHeight()-wall.getPlan().getRaisedFloorHeight())));
				properties.add(new FormField(NUMBER, "slope", wall.maxSlopeHeight(), R.string.props_wall_slope, FormattedRangeValue.percentValue(0, 10000)));
				properties.add(new FormField(TEXT, "note", wall.getNote(), R.string.props_note, new NullValue()));
				return properties;
			}
		}, null, "wall", wall.getId(), R.string.props_wall);
	}

	/**
	 * Returns null for background furniture, so callers must check the result before running it.
	 */
	static public PropertiesCommand forFurniture (final Furniture furniture) {
		if (furniture.isBackground()) {
			return null;
		}
		PageHandler.HandlerType pageType = furniture instanceof MeasurementPoint ? PageHandler.HandlerType.MEASUREMENT_POINT : PageHandler.HandlerType.GENERIC;
		// A dimension counts as adjustable only when its maximum exceeds its minimum. These flags
		// are fixed at creation and decide which of top, bottom and height are offered and whether
		// they are linked.
		final boolean width = furniture.getMaxWidth() > furniture.getMinWidth();
		final boolean height = furniture.getMaxHeight() > furniture.getMinHeight();
		return new PropertiesCommand(new PropertyBuilder() {
			@Override
			public ArrayList<FormField> buildProperties(ArrayList<FormField> properties) {
				if (width) {
					// When the height is fixed, top gets a plain range instead of joining the
					// linked group.
					properties.add(new FormField(LENGTH, "top", furniture.getTop(), R.string.props_symbol_top, height ? new LinkedRangeValue(furniture.getRoom().getHeight(), -30 * 100, 30 * 100, 10, "top", "height", "bottom") : new RangeValue(-30 * 100, 30 * 100)));
				}
				if (width && height) {
					properties.add(new FormField(LENGTH, "bottom", furniture.getBottom(), R.string.props_symbol_bottom, new LinkedRangeValue(furniture.getRoom().getHeight(), -30 * 100, 30 * 100, -10, "top", "height", "bottom")));
				}
				// Height uses the furniture's own min and max, and it is linked only when the
				// width is adjustable too.
				if (height) {
					properties.add(new FormField(LENGTH, "height", furniture.getTop() - furniture.getBottom(), R.string.props_symbol_height, width ? new LinkedRangeValue(furniture.getRoom().getHeight(), furniture.getMinHeight(), furniture.getMaxHeight(), 0, "top", "height", "bottom") : new RangeValue(furniture.getMinHeight(), furniture.getMaxHeight())));
				}
				properties.add(new FormField(TEXT, "customName", furniture.getCustName(), R.string.props_customName, new NullValue()));
				// In execute, any field added here under a name not matched explicitly is gathered
				// into markers.
				furniture.collectPaths(properties);
				properties.add(new FormField(TEXT, "tag", furniture.getTitle(), R.string.props_tag, new NullValue()));
				properties.add(new FormField(TEXT, "note", furniture.getNote(), R.string.props_note, new NullValue()));
				return properties;
			}
		}, null, "furniture", furniture.getId(), R.string.props_symbol, pageType);
	}

	@Override
	public boolean canRepeat() {
		// Only level property commands report that they can repeat.
		return "level".equals(type);
	}

	@Override
	public boolean execute(PlanController controller, final Plan plan, final Level level, MapRenderer renderer, PlanHit[] hits) {
		// A null handler marks an apply command. Each branch casts property.value to the type its
		// field was built with: a value of another type throws ClassCastException, and a null
		// where a number or flag is unboxed throws NullPointerException.
		if (handler == null) {
			// Project edits the passed plan directly, without looking up targetId.
			if ("project".equals(type)) {
				for (FormField property : properties) {
					if ("title".equals(property.name)) {
						plan.setTitle((String) property.value);
					} else if ("exteriorThickness".equals(property.name)) {
						double thickness = (Double) property.value;
						// A value of 0 means the edges differed when the page opened, so nothing
						// changes. Otherwise every non-balcony edge on every level takes the new
						// thickness.
						if (thickness > 0) {
							for (Level l : plan.getLevels()) {
								for (Room room : l.rooms) {
									if (!room.isBalcony()) {
										for (Edge e : room.edges) {
											e.setThickness(thickness);
										}
									}
								}
							}
							// After all edges change, every level's walls are invalidated and the
							// value is saved under the same key name that forProject reads when
							// the plan has no edges.
							for (Level l : plan.getLevels()) {
								XmlElement.invalidateAll(l.walls.list());
							}
							controller.document.putFloat("exteriorWallThickness", (float) ((Double) property.value).doubleValue());
						}
					} else if ("interiorSnap".equals(property.name)) {
						plan.setInteriorSnap((Double) property.value);
					} else if ("hideBack".equals(property.name)) {
						plan.setHideBackground((Boolean) property.value);
					} else if ("readonly".equals(property.name)) {
						plan.setReadonly((Boolean) property.value);
					} else if ("hideHeatmap".equals(property.name)) {
						plan.setHideHeatmap((Boolean) property.value);
					} else if ("hideHeatmapMarker".equals(property.name)) {
						plan.setHideHeatmapMarker((Boolean) property.value);
					} else if ("wallFill".equals(property.name)) {
						plan.setWallFillColor((Integer) property.value);
					}
				}
			} else if ("level".equals(type)) {
				Level forLevel = plan.findLevel(targetId);
				if (forLevel != null) {
					for (FormField property : properties) {
						if ("height".equals(property.name)) {
							forLevel.setHeight((Double) property.value);
						} else if ("ceilingThickness".equals(property.name)) {
							forLevel.setCeilingThickness((Double) property.value);
						} else if ("yOffset".equals(property.name)) {
							forLevel.setOffset((Double) property.value);
						}
					}
				}
				// Runs even when no level matches targetId.
				controller.finishEdit();
			} else if ("room".equals(type)) {
				Room room = findRoom(plan);
				if (room != null) {
					for (FormField property : properties) {
						if ("useArea".equals(property.name)) {
							room.setIgnoreArea(!(Boolean) property.value);
						} else if ("note".equals(property.name)) {
							room.setNote((String) property.value);
						} else if ("showCeiling".equals(property.name)) {
							room.setHideCeiling(!(Boolean) property.value);
						} else if ("loweredCeiling".equals(property.name)) {
							room.setLoweredCeiling((Double) property.value);
						} else if ("raisedFloor".equals(property.name)) {
							room.setRaisedFloor((Double) property.value);
						}
					}
				}
			} else if ("edge".equals(type)) {
				Edge edge = findEdge(plan);
				if (edge != null) {
					for (FormField property : properties) {
						if ("ignoreDim".equals(property.name)) {
							// Only when setIgnoreDimensions returns true are the furniture on the
							// edge's floor document refreshed and each dimension line there asked
							// to refresh if the resolved edge touches it.
							if (edge.setIgnoreDimensions(!(Boolean) property.value)) {
								Level l = edge.getFloor().getDocument();
								l.refreshFurniture();
								for (DimensionLine dimension : l.dimensions) {
									dimension.refreshIfTouched(edge.resolve(plan, l), edge);
								}
							}
						} else if ("note".equals(property.name)) {
							edge.setNote((String) property.value);
						}
					}
				}
			} else if ("wall".equals(type)) {
				Wall wall = findWall(plan);
				if (wall != null) {
					for (FormField property : properties) {
						if ("height".equals(property.name)) {
							wall.setHeight((Double) property.value);
						} else if ("slope".equals(property.name)) {
							wall.setSlope((Double) property.value);
						} else if ("note".equals(property.name)) {
							wall.setNote((String) property.value);
						}
					}
				}
			} else if ("furniture".equals(type)) {
				// The scan does not stop at a match, so every furniture item with targetId on
				// every level gets updated.
				for (Level forLevel : plan) {
					for (Furniture furniture : forLevel.furniture.items()) {
						if (furniture.getId() == targetId) {
							// Collects the fields not handled by name, such as those added by
							// collectPaths, so they can be applied together after the loop.
							List<FormField> markers = new ArrayList<FormField> (properties.size());
							for (FormField property : properties) {
								if ("top".equals(property.name)) {
									furniture.setTop((Double) property.value);
								} else if ("height".equals(property.name)) {
									double thickness = (Double) property.value;
									// Calls setBottomOffset only when the height differs from the
									// current top minus bottom. When top precedes height, as in
									// forFurniture's list, that comparison already uses the new
									// top.
									if (thickness != furniture.getTop() - furniture.getBottom()) {
										furniture.setBottomOffset(thickness);
									}
								} else if ("note".equals(property.name)) {
									furniture.setNote((String) property.value);
								} else if ("tag".equals(property.name)) {
									// A changed tag also invalidates the level's room manager.
									if (!Geometry.sameText(furniture.getTitle(), (String) property.value)) {
										furniture.setTag((String) property.value);
										forLevel.roomManager.invalidate();
									}
								} else if ("customName".equals(property.name)) {
									furniture.setCustName((String) property.value);
								} else {
									markers.add(property);
								}
							}
							if (!markers.isEmpty()) {
								furniture.collectMarkers(markers, forLevel, controller);
							}
							// Runs after every field is applied, whether or not any markers were
							// found.
							furniture.update(forLevel, Editable2.EditAction.PROPERTIES);
						}
					}
				}
			} else if ("door".equals(type)) {
				for (Level forLevel : plan) {
					for (Opening opening : forLevel.walls.list()) {
						if (opening.getId() == targetId) {
							for (FormField property : properties) {
								if ("top".equals(property.name)) {
									double thickness = (Double) property.value;
									// The new top is saved under the opening type's topKey only
									// when setTop returns true.
									if (opening.setTop(thickness)) {
										controller.document.putFloat(opening.getType().topKey, (float) thickness);
									}
								} else if ("height".equals(property.name)) {
									double thickness = (Double) property.value;
									// The height is saved under heightKey only when it changed.
									// The bottom is then always recomputed from the current top,
									// so top 210 with height 200 gives bottom 10.
									if (thickness != opening.getTop() - opening.getBottom()) {
										controller.document.putFloat(opening.getType().heightKey, (float) thickness);
									}
									opening.setBottom(opening.getTop() - (Double) property.value);
								} else if ("note".equals(property.name)) {
									opening.setNote((String) property.value);
								} else if ("tag".equals(property.name)) {
									if (!Geometry.sameText(opening.getTitle(), (String) property.value)) {
										opening.setTag((String) property.value);
										forLevel.roomManager.invalidate();
									}
								} else {
									opening.applyProperty(property.name, property.value, forLevel);
								}
							}
							// Invalidates the host wall and, if present, the geometry wall node
							// after all fields are applied.
							opening.getWall().invalidate();
							Node node = opening.getGeometry(plan, forLevel).getGeometryWall();
							if (node != null) {
								node.invalidate();
							}
							// Only leaves this level's openings loop; other levels are still
							// scanned.
							break;
						}
					}
				}
			}
		} else {
			// A fresh list is built on each run, so repeated executes rebuild the fields from the
			// object's current state.
			controller.addPages(handler.buildProperties(new ArrayList<FormField>(5)), type, targetId, mode, flags);
		}
		return true;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_settings;
	}

	@Override
	public int getLabel() {
		return R.string.command_properties;
	}

	@Override
	public boolean isUndoable(Tool.Trigger trigger) {
		// Only apply commands, which have mode 0, are undoable; page-opening commands pass a title
		// resource as mode.
		return mode == 0;
	}

}
