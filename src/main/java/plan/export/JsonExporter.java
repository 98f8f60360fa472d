/*
 * Turns a plan into org.json structures. floorsToJson writes each level with its rooms, their
 * openings and labels, and optionally the level's measurement points. Openings reach rooms through
 * mapElementsByRoom, which indexes each opening by the edges it touches; CsvExporter uses the same
 * index and nonNullList. Lengths are written multiplied by 10 and areas multiplied by 0.0001. A
 * JSONException is printed and stops the work, so the caller receives whatever was built before
 * it.
 */
package plan.export;

import app.chart.shape.Furniture;
import app.chart.shape.MeasurementPoint;
import app.core.Geometry;
import app.document.model.MoisturePointPresenter;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.measure.label.StyledLabel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonExporter {
    /**
     * Maps a measurement field key to the name written in each detail entry. Only keys listed here
     * get an export name.
     */
    private static final Map<String, String> jsonKeys = new HashMap<String, String>();
    /**
     * Display names keyed like jsonKeys. This class only fills the map.
     */
    public static final Map<String, String> customFieldNames = new HashMap<String, String>();

    static {
        jsonKeys.put("rh", "percentrh");
        jsonKeys.put("cm", "percentcm");
        jsonKeys.put("note", "note");
        jsonKeys.put("dewTemp", "dewtemperature");
        jsonKeys.put("ah", "user_def20");
        jsonKeys.put("digit", "digit");
        jsonKeys.put("value", "user_def2");
        jsonKeys.put("unit", "user_def21");
        jsonKeys.put("wme", "user_def22");
        jsonKeys.put("hcl", "weightperarea");
        jsonKeys.put("temp", "temperature");
        jsonKeys.put("speed", "distancepertime");

        customFieldNames.put("rh", "Cf_Percentrh");
        customFieldNames.put("cm", "Cf_Percentcm");
        customFieldNames.put("note", "Cf_Note");
        customFieldNames.put("dewTemp", "Cf_Dewtemperature");
        customFieldNames.put("ah", "Cf_Absolute_Humidity");
        customFieldNames.put("digit", "Cf_Digit");
        customFieldNames.put("value", "Cf_Value");
        customFieldNames.put("unit", "Cf_Unit");
        customFieldNames.put("wme", "Cf_Wme");
        customFieldNames.put("hcl", "Cf_Weightperarea");
        customFieldNames.put("temp", "Cf_Temperature");
        customFieldNames.put("speed", "Cf_Distancepertime");
    }

    /**
     * Only Edge walls are indexed; anything else, null included, is ignored. An edge's list is
     * created with its first opening, so edges without openings have no entry and callers go
     * through nonNullList.
     */
    private static void indexByRoom(Opening element, Node wall, Map<Edge, List<Opening>> elementsMap) {
        if (wall instanceof Edge) {
            Edge edge = (Edge) wall;
            List<Opening> list = elementsMap.get(edge);
            if (list == null) {
                list = new ArrayList<Opening>();
                elementsMap.put(edge, list);
            }
            list.add(element);
        }
    }

    /**
     * Each floor gets its own opening index. Room height repeats the floor height. Each door or
     * window becomes an object with its width and its top minus bottom, and is sorted by the
     * opening type's isWindow flag. Labels are rendered with the MM unit, and blank ones are
     * dropped. With useMoistore, the floor takes only the measurementPoints array from
     * measurementsToJson.
     */
    public static JSONArray floorsToJson(Plan model, boolean useMoistore) {
        Iterator<Room> roomIt;
        JSONArray jsonFloors = new JSONArray();
        // The try wraps the whole floor loop, so one JSONException drops the current floor and
        // every later one.
        try {
            for (Level floor : model.getLevels()) {
                Map<Edge, List<Opening>> elementsMap = mapElementsByRoom(floor);
                JSONObject jsonFloor = new JSONObject();
                jsonFloor.put("id", floor.getId());
                jsonFloor.put("order", floor.getIndex());
                jsonFloor.put("name", floor.getText());
                jsonFloor.put("height", floor.getHeight() * 10d);
                jsonFloor.put("id", floor.getId());
                JSONArray jsonRooms = new JSONArray();
                roomIt = floor.rooms.iterator();
                while (roomIt.hasNext()) {
                    Room room = roomIt.next();
                    JSONObject jsonRoom = new JSONObject();
                    jsonRoom.put("id", room.getId());
                    jsonRoom.put("balcony", room.isBalcony());
                    jsonRoom.put("width", room.getMetrics().getWidth() * 10d);
                    jsonRoom.put("length", room.getMetrics().getHeight2() * 10d);
                    jsonRoom.put("height", floor.getHeight() * 10d);
                    jsonRoom.put("circumference", room.getMetrics().getPerimeter() * 10d);
                    jsonRoom.put("area", room.getMetrics().getArea() * 0.0001d);
                    JSONArray jsonDoors = new JSONArray();
                    JSONArray jsonWindows = new JSONArray();
                    for (Iterator<Edge> wallIt = room.edges.iterator(); wallIt.hasNext(); ) {
                        Edge edge = wallIt.next();
                        List<Opening> elements = nonNullList(elementsMap.get(edge));
                        Iterator<Opening> elemIt = elements.iterator();
                        while (elemIt.hasNext()) {
                            Opening element = elemIt.next();
                            JSONObject jsonDoor = new JSONObject();
                            jsonDoor.put("width", element.getWidth() * 10d);
                            jsonDoor.put("height", (element.getTop() - element.getBottom()) * 10d);
                            if (element.getType().isWindow) jsonWindows.put(jsonDoor); else jsonDoors.put(jsonDoor);
                        }
                    }
                    jsonRoom.put("doors", jsonDoors);
                    jsonRoom.put("windows", jsonWindows);
                    JSONArray jsonLabels = new JSONArray();
                    for (StyledLabel label : room.labels) {
                        String labelText = label.getDisplayText(Plan.LengthUnit.MM, floor);
                        if (!Geometry.isBlank(labelText)) {
                            jsonLabels.put(labelText);
                        }
                    }
                    jsonRoom.put("labels", jsonLabels);
                    jsonRooms.put(jsonRoom);
                }
                jsonFloor.put("rooms", jsonRooms);
                if (useMoistore) {
                    JSONObject measurements = measurementsToJson(floor);
                    // If measurementsToJson stopped on an exception, its result has no
                    // measurementPoints key, so this get throws and ends the export as well.
                    jsonFloor.put("measurementPoints", measurements.get("measurementPoints"));
                }
                jsonFloors.put(jsonFloor);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonFloors;
    }

    /**
     * Each opening is indexed under its own wall and under the wall its geometry collides with, so
     * one opening may sit in two edges' lists.
     */
    public static Map<Edge, List<Opening>> mapElementsByRoom(Level model) {
        Map<Edge, List<Opening>> elementsMap = new HashMap<Edge, List<Opening>>();
        Iterator<Opening> elementIt = model.walls.list().iterator();
        while (elementIt.hasNext()) {
            Opening element = elementIt.next();
            indexByRoom(element, element.getWall(), elementsMap);
            indexByRoom(element, element.getGeometry(model.plan, model).getCollidingWall(), elementsMap);
        }
        return elementsMap;
    }

    public static JSONObject measurementsToJson(Level floor) {
        JSONObject result = new JSONObject();
        JSONArray measurements = new JSONArray();
        // Dates are written as year-month-day in the default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            for (Furniture f : floor.furniture.items()) {
                if (f instanceof MeasurementPoint) {
                    MeasurementPoint mp = (MeasurementPoint) f;
                    // Points without stored measurement data are skipped entirely rather than
                    // written with an empty list.
                    if (mp.getMeasurementJson() == null) continue;

                    JSONObject data = new JSONObject();
                    // The point's level index serves as its id.
                    data.put("id", mp.getLevelIndex());
                    JSONArray jsonArray = new JSONArray();

                    // The stored JSON is parsed again here. material, method and place are
                    // required: a missing one throws JSONException, which skips the put after the
                    // loop, so the result is an empty object. depth and height default to 0.
                    JSONObject header = new JSONObject(mp.getMeasurementJson());
                    String type = header.getString("material");
                    String type2 = header.optString("materialOther");
                    String method = header.getString("method");
                    String place = header.getString("place");
                    double depth = header.optDouble("depth", 0.0d);
                    double height = header.optDouble("height", 0.0d);

                    JSONArray mArray = header.optJSONArray("m");
                    if (mArray != null) {
                        for (int i = 0; i < mArray.length(); i++) {
                            JSONObject m = mArray.getJSONObject(i);
                            JSONObject measurement = new JSONObject();
                            // An "other" material with a non-blank materialOther is exported under
                            // that text. The field specs below are still looked up with the raw
                            // material.
                            measurement.put("type", ("other".equals(type) && !Geometry.isBlank(type2))?type2:type);
                            measurement.put("method", method);
                            measurement.put("sign", m.get("sign"));
                            measurement.put("place", place);
                            measurement.put("depth", depth);
                            measurement.put("height", height);
                            measurement.put("date", df.format(new Date(m.getLong("date"))));
                            JSONArray mDetails = new JSONArray();
                            // The material-method pair selects which keys become details. Each
                            // detail carries its export name from jsonKeys and the measurement's
                            // value for that key, and the note detail is always appended after
                            // them.
                            for (String fs : MoisturePointPresenter.fieldSpecs.get(type + "-" + method).keys) {
                                JSONObject jo = new JSONObject();
                                jo.put("name", jsonKeys.get(fs));
                                jo.put("value", m.opt(fs));
                                mDetails.put(jo);
                            }
                            JSONObject jo = new JSONObject();
                            jo.put("name", "note");
                            jo.put("value", m.opt("note"));
                            mDetails.put(jo);
                            measurement.put("details", mDetails);
                            jsonArray.put(measurement);
                        }
                    }
                    data.put("measurements", jsonArray);
                    measurements.put(data);
                }
            }
            result.put("measurementPoints", measurements);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a fresh empty list for null so callers can iterate without checks. Nothing added to
     * that list is kept.
     */
    public static List<Opening> nonNullList(List<Opening> list) {
        return (list == null) ? new ArrayList<Opening>(0) : list;
    }
}
