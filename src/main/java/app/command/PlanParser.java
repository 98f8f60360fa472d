/*
 * Reads floor plans stored as XML through SAX handlers. PlanHandler builds levels, rooms, edges,
 * walls, doors, shapes, labels, dimensions and markings into a Plan, tracking the open level,
 * room, container and shape as tags start and end. ModelHandler reuses that logic to read a single
 * standalone element together with its children. ModelHeaderHandler reads only the model element's
 * attributes. The static methods choose the handler and how the stream is wrapped, and execute
 * merges a Base64 string into the current plan.
 */
package app.command;

import android.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Edge;
import app.floorplan.edge.EdgeSource;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.Level;
import app.floorplan.edge.Marking;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.Wall;
import app.floorplan.edge.XmlElement;
import app.overlay.path.DimensionLine;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.chart.shape.CurveShape;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.chart.shape.Polygon;
import app.chart.shape.SymbolGroup;
import app.render.AppServices;

public final class PlanParser extends EmptyCommand {
	/**
	 * Base64 text of deflate-compressed XML, merged into the plan by execute.
	 */
	private final String encodedData;

	public PlanParser(String encodedData) {
		this.encodedData = encodedData;
	}

	public static boolean parseStream(InputStream stream, Plan model, IdGenerator context) {
		return parseStreamInternal(stream, model, context, true);
	}

	/**
	 * Wraps the input in an InflaterInputStream, so it must be zlib-compressed XML. Any exception
	 * is printed and yields false, and elements read before the failure stay in the model. When
	 * the inflater exists, it is closed on both paths.
	 */
	public static boolean parseStreamInternal(InputStream stream, Plan model, IdGenerator context, boolean reset) {
		InflaterInputStream myStream = null;

		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			myStream = new InflaterInputStream(stream);
			if(reset) {
				// The reset runs before any element is read, and only when asked for; parseStream
				// asks, execute does not.
				context.reset();
			}

			parser.parse(myStream, new PlanHandler(model, context));
			myStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if(myStream == null) {
				return false;
			} else {
				try {
					myStream.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}

				return false;
			}
		}
	}

	/**
	 * Decodes the text with the app's byte encoder, inflates it and reads only the model element's
	 * attributes into a new Plan that has no levels filled in. Returns null on any error.
	 */
	public static Plan fromString(String data64) {
		InflaterInputStream stream = null;

		try {
			Plan model = new Plan(null);
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			stream = new InflaterInputStream(new ByteArrayInputStream(AppServices.BytesEncoder.decode(data64)));

			parser.parse(stream, new ModelHeaderHandler(model));
			stream.close();
			return model;
		} catch (Exception e) {
			e.printStackTrace();
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}

			return null;
		}
	}

	/**
	 * Unlike the other readers, this one does not inflate the stream. It returns the first element
	 * read, or null on any error. The stream is closed after parsing and again in finally.
	 */
	public static XmlElement parseLevelStream(InputStream stream, Plan model, IdGenerator context) {
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			ModelHandler handler = new ModelHandler(model, context);
			parser.parse(stream, handler);
			stream.close();
			// Shape ids collected during parsing are remapped through the context, and loadExtras
			// receives this remapped map.
			Map<Integer, Object> shapes = context.remap(handler.shapesById);
			// Anything but a whole level is inserted into the selected level
			boolean intoSelected = !(handler.result instanceof Level);
			// A whole level is the owner of its own furniture, while any other element is loaded
			// against the plan's selected level.
			Level level = intoSelected?model.getSelectedLevel():(Level)handler.result;

			for (Object shape : shapes.values()) {
				if(shape instanceof Furniture) {
					((Furniture)shape).loadExtras(level, shapes, intoSelected);
				}
			}

			return handler.result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}

		}

		return null;
	}

	@Override
	public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
		// Flag 2 is Android's Base64.NO_WRAP, so the text carries no line breaks.
		Base64InputStream stream = new Base64InputStream(new ByteArrayInputStream(this.encodedData.getBytes()), 2);
		// Merges without resetting the id generator. The parse result is ignored, so the view is
		// invalidated and true returned even when parsing failed.
		parseStreamInternal(stream, plan, IdGenerator.DEFAULT, false);
		renderer.invalidate(true);
		return true;
	}

	// Reads a single element (level, room, door, shape or label); its children go to the regular handler
	private static final class ModelHandler extends PlanHandler {
		/**
		 * The first element read. Once it is set, every later tag goes through PlanHandler's logic
		 * using the level, room or group set up here.
		 */
		XmlElement result;

		ModelHandler(Plan model, IdGenerator context) {
			super(model, context);
			// Starts on the selected level, so a room, shape or label read without an enclosing
			// level attaches to it.
			this.currentLevel = model.getSelectedLevel();
		}

		@Override
		public void startElement(String name, String localName, String container, Attributes set) {
			this.readAttributes(set);
			// Attributes are read first because each branch below builds from this.attributes.
			if(this.result != null) {
				super.startElement(name, localName, container, set);
			} else if("level".equals(container)) {
				Level level = new Level(this.attributes, this.model, this.context);
				this.currentLevel = level;
				this.currentContainer = level;
				this.result = level;
			} else if("room".equals(container)) {
				Room room = new Room(this.attributes, this.context, this.currentLevel);
				this.currentRoom = room;
				this.currentContainer = room;
				this.result = room;
			} else if("door".equals(container)) {
				// A door read alone has no owning wall; it is only returned, not added anywhere.
				this.result = new Opening(null, this.attributes, this.context);
			} else if("symbolgroup".equals(container)) {
				SymbolGroup group = new SymbolGroup(this.currentLevel, this.currentLevel.furnitureList, this.attributes, this.context);
				// Pushed onto the group stack so nested shapes get it as parent; PlanHandler's
				// endElement finishes and pops it.
				this.symbolGroups.add(group);
				this.result = group;
			} else if("shape".equals(container)) {
				// A top-level shape is parented to the level's furniture list rather than to
				// currentParent.
				this.result = this.currentShape = Furniture.FurnitureType.createFromMap(this.currentLevel.furnitureList, this.attributes, this.context);
				this.shapesById.put(this.currentShape.getId(), this.currentShape);
			} else if("lineshape".equals(container)) {
				// Only shape elements are recorded in shapesById, not line, curve or polygon
				// shapes, as in PlanHandler.
				this.result = this.currentShape = new LineItem(this.currentLevel.furnitureList, this.attributes, this.context);
			} else if("curveshape".equals(container)) {
				this.result = this.currentShape = new CurveShape(this.currentLevel.furnitureList, this.attributes, this.context);
			} else if("polygonshape".equals(container)) {
				this.result = this.currentShape = new Polygon(this.currentLevel.furnitureList, this.attributes, this.context);
			} else if("styledLabel".equals(container)) {
				RoomGeometry labels = this.currentLevel.labels;
				StyledLabel label = new StyledLabel(labels, this.attributes, this.context);
				if(!label.isEmpty()) {
					// An empty label is still returned as the result but is not added to the
					// level's labels.
					labels.getFeatures().add(label);
				}

				this.result = label;
			}

		}
	}

	/**
	 * Reads only the model element's attributes; every other element is ignored, so no levels or
	 * rooms are built.
	 */
	private static class ModelHeaderHandler extends DefaultHandler {
		private final Plan model;

		private ModelHeaderHandler(Plan model) {
			this.model = model;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// External entities are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String name, String localName, String container, Attributes set) {
			// Builds a fresh map for each element, unlike PlanHandler, which refills one shared
			// map.
			Map<String, String> attributes = new HashMap<>();

			for(int i = 0; i < set.getLength(); ++i) {
				attributes.put(set.getQName(i), set.getValue(i));
			}

			if("model".equals(container)) {
				this.model.snapEnabled = false;
				this.model.fromAttributes(attributes);
			}

		}
	}

	/**
	 * Holds the parse position in fields: currentLevel, currentRoom and currentContainer follow
	 * the open elements, lastWall is the latest edge or wall for following doors, and symbolGroups
	 * is a stack of nested groups. Edges and walls use currentRoom, so they rely on an enclosing
	 * room tag.
	 */
	private static class PlanHandler extends DefaultHandler {
		protected final Plan model;
		protected final IdGenerator context;
		protected final List<SymbolGroup> symbolGroups = new ArrayList<>();
		protected final Map<Integer, Object> shapesById = new HashMap<>();
		/**
		 * Cleared and refilled on every start tag, so its contents hold only until the next tag.
		 */
		protected final Map<String, String> attributes = new HashMap<>();
		protected EdgeSource currentContainer;
		protected Level currentLevel;
		protected Room currentRoom;
		protected Edge currentEdge;
		protected Node lastWall;
		protected Furniture currentShape;

		PlanHandler(Plan model, IdGenerator context) {
			this(null, model, context);
		}

		private PlanHandler(ImageCache cache, Plan model, IdGenerator context) {
			this.model = model;
			this.context = context;
		}

		// Shapes belong to the innermost open symbol group, else to the current room, else to the level
		private Canvas2 currentParent() {
			if(!this.symbolGroups.isEmpty()) {
				return this.symbolGroups.get(this.symbolGroups.size() - 1);
			}

			return this.currentRoom == null?this.currentLevel.furnitureList:this.currentRoom;
		}

		protected void readAttributes(Attributes set) {
			this.attributes.clear();

			for(int i = 0; i < set.getLength(); ++i) {
				this.attributes.put(set.getQName(i), set.getValue(i));
			}

		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// External entities are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void endElement(String name, String localName, String container) {
			// A room is added to the level only if it has more than two corners after rebuilding;
			// otherwise it is dropped.
			if("room".equals(container)) {
				this.currentRoom.rebuildCorners();
				if(this.currentRoom.corners.size() > 2) {
					this.currentLevel.addRoom(this.currentRoom);
				}

				this.currentRoom = null;
				// After a room closes, markings attach to the level again.
				this.currentContainer = this.currentLevel;
			} else if(!"shape".equals(container) && !"lineshape".equals(container) && !"polygonshape".equals(container) && !"curveshape".equals(container)) {
				if("symbolgroup".equals(container)) {
					int i = this.symbolGroups.size() - 1;
					// finishLayout runs on the innermost group before it is popped from the stack.
					this.symbolGroups.get(i).finishLayout();
					this.symbolGroups.remove(i);
				} else if("model".equals(container)) {
					// finishLoading receives the ids of all shape elements seen in the document.
					this.model.finishLoading(this.shapesById);
				} else if("wall".equals(container) || "edge".equals(container)) {
					// Closing a wall or edge hands marking targets back to the enclosing room.
					this.currentContainer = this.currentRoom;
				}
			} else {
				// Clearing the shape makes later labels attach to the room or level.
				this.currentShape = null;
			}

		}

		@Override
		public void startElement(String name, String localName, String container, Attributes set) {
			this.readAttributes(set);
			if("model".equals(container)) {
				this.model.snapEnabled = false;
				this.model.fromAttributes(this.attributes);
			} else if("level".equals(container)) {
				this.currentLevel = new Level(this.attributes, this.model, this.context);
				this.model.addLevel(this.currentLevel, false);
				this.currentContainer = this.currentLevel;
			} else if("room".equals(container)) {
				// Rooms outside any level tag go into a new level 0. It is created once and reused
				// for later rooms.
				if(this.currentLevel == null) {
					this.currentLevel = new Level(0, "Ground floor", this.model);
					this.model.addLevel(this.currentLevel, true);
				}

				this.currentContainer = this.currentRoom = new Room(this.attributes, this.context, this.currentLevel);
			} else if("edge".equals(container)) {
				// The edge becomes lastWall, so a following door attaches to it.
				this.lastWall = this.currentEdge = new Edge(this.currentRoom, this.attributes, this.context);
				this.currentContainer = this.currentEdge;
				this.currentRoom.addEdge(this.currentEdge);
			} else if("door".equals(container)) {
				// A door that appears before any edge or wall is dropped.
				if(this.lastWall != null) {
					Opening opening = new Opening(this.lastWall, this.attributes, this.context);
					this.lastWall.getOwner().add(opening, this.lastWall);
				}
			} else if("symbolgroup".equals(container)) {
				this.symbolGroups.add(new SymbolGroup(this.currentLevel, this.currentParent(), this.attributes, this.context));
			} else if("shape".equals(container)) {
				this.currentShape = Furniture.FurnitureType.createFromMap(this.currentParent(), this.attributes, this.context);
				this.shapesById.put(this.currentShape.getId(), this.currentShape);
			} else if("lineshape".equals(container)) {
				this.currentShape = new LineItem(this.currentParent(), this.attributes, this.context);
			} else if("curveshape".equals(container)) {
				this.currentShape = new CurveShape(this.currentParent(), this.attributes, this.context);
			} else if("polygonshape".equals(container)) {
				this.currentShape = new Polygon(this.currentParent(), this.attributes, this.context);
			} else if("wall".equals(container)) {
				Wall wall = new Wall(this.currentRoom, this.attributes, this.context);
				// A locked wall is not added and changes neither lastWall nor currentContainer, so
				// its doors go to the previous lastWall and its markings to the current container.
				if(!wall.isLocked()) {
					this.currentRoom.addWall(wall);
					this.lastWall = wall;
					this.currentContainer = wall;
				}
			} else if("styledLabel".equals(container)) {
				// A label belongs to the open shape if there is one, otherwise to the open room,
				// otherwise to the level's labels.
				RoomGeometry owner = this.currentShape != null?this.currentShape:(this.currentRoom != null?this.currentRoom:this.currentLevel.labels);
				StyledLabel label = new StyledLabel(owner, this.attributes, this.context);
				if(!label.isEmpty()) {
					owner.getFeatures().add(label);
				}
			} else if("dim".equals(container)) {
				this.currentLevel.dimensions.add(new DimensionLine(this.attributes, this.context, this.model, this.currentLevel));
			} else if("marking".equals(container) && this.currentContainer != null) {
				Marking marking = new Marking(this.attributes, this.context, this.currentContainer);
				if(!marking.isEmpty()) {
					this.currentContainer.collectEdges(true).add(marking);
				}
			}

		}
	}
}
