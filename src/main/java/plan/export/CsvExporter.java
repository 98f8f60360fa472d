/*
 * Builds comma-separated text for one floor in a buffer. It writes a floor header, a summary row
 * and a blank row, then a room table and a balcony table. Each table appears only when the floor
 * has such rooms, and each has a header, one row per room and a blank row. Every cell passes
 * through writeField, which escapes the text and tracks the column so rows are padded to the
 * widest row written so far. The buffer is never reset, so a later exportFloor call on the same
 * instance returns the earlier output too.
 */
package plan.export;

import app.drawing.RenderDefaults;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Room;
import app.measure.label.FeatureLabels;
import app.render.AppServices;

import java.util.List;
import java.util.Map;

import pl.logic.houseplancreator.R;

public class CsvExporter {
    /**
     * column counts the cells in the current row. maxColumn is the widest row seen so far and
     * never decreases.
     */
    private int column, maxColumn;
    private StringBuilder buffer = new StringBuilder();

    private void writeCell(String val) {
        writeField(val, false);
    }

    /**
     * Tabs and line breaks collapse to one space. A field holding a comma or quote is wrapped in
     * quotes with inner quotes doubled, so a,"b becomes "a,""b". A row-ending field pads with
     * commas up to maxColumn: after the 12-cell header, writeField("", true) writes 11 commas,
     * which is 12 empty fields. All other fields end with a comma.
     */
    private void writeField(String fieldAsString, boolean newline) {
        fieldAsString = (fieldAsString == null) ? "" : fieldAsString.replaceAll("[\\t\\n\\r]+", " ");
        if ((fieldAsString.indexOf(',') != -1) || (fieldAsString.indexOf('"') != -1)) {
            buffer.append("\"");
            buffer.append(fieldAsString.replaceAll("[\"]", "\"\""));
            buffer.append("\"");
        } else {
            buffer.append(fieldAsString);
        }
        if (++column > maxColumn) maxColumn = column;
        if (newline) {
            while (column++ < maxColumn) {
                buffer.append(",");
            }
            buffer.append("\n");
            column = 0;
        } else {
            buffer.append(",");
        }
    }

    /**
     * walls counts the room's edges that are not locked, while the interior column is the size of
     * room.walls. Doors and windows come from the per-edge opening lists, so an opening listed
     * under two of the room's edges counts once per edge. Areas are divided by 10000 before
     * formatting, so 250000 is shown as 25.
     */
    void writeRoomRow(Room room, Map<Edge, List<Opening>> elementsMap) {
        int windows = 0;
        int doors = 0;
        int walls = 0;
        for (Edge edge : room.edges) {
            if (!edge.isLocked()) {
                walls++;
            }
            List<Opening> elements = JsonExporter.nonNullList(elementsMap.get(edge));
            for (Opening element : elements) {
                if (element.getType().isWindow) windows++; else doors++;
            }
        }
        // The name starts from the balcony or room resource string and is then rendered through
        // FeatureLabels for this room.
        String name = AppServices.Labels.getString(room.isBalcony() ? R.string.selected_balcony : R.string.selected_room);
        name = FeatureLabels.renderLabel(room, name, RenderDefaults.drawMode, room.getDocument());
        writeCell(name);
        writeCell(String.valueOf(walls));
        writeCell(String.valueOf(room.walls.size()));
        writeCell(String.valueOf(doors));
        writeCell(String.valueOf(windows));
        writeCell(RenderDefaults.drawMode.formatLengthWithUnit(room.getMetrics().getWidth(), false));
        writeCell(RenderDefaults.drawMode.formatLengthWithUnit(room.getMetrics().getHeight2(), false));
        writeCell(RenderDefaults.drawMode.formatAreaValue(room.getMetrics().getArea() / 10000, false));
        writeCell(RenderDefaults.drawMode.formatAreaValue(room.getMetrics().getWallArea() / 10000, false));
        writeCell(RenderDefaults.drawMode.formatAreaValue(room.getMetrics().getDoorArea() / 10000, false));
        writeCell(RenderDefaults.drawMode.formatAreaValue(room.getMetrics().getWindowArea() / 10000,false));
        writeField(RenderDefaults.drawMode.formatLengthWithUnit(room.getMetrics().getPerimeter(), false), true);
    }

    public String exportFloor(Level floor) {
        int rooms = 0;
        int balconies = 0;
        int windows = 0;
        int doors = 0;
        // Unit suffixes for the length and area headers, taken from the current draw mode.
        String sfx1 = " [" + RenderDefaults.drawMode.suffix + "]";
        String sfx2 = " [" + RenderDefaults.drawMode.areaSuffix() + "]";
        writeCell("Floor name");
        writeCell("Rooms");
        writeCell("Balconies");
        writeCell("Doors");
        writeCell("Windows");
        writeCell("Height" + sfx1);
        writeCell("Gross area" + sfx2);
        writeCell("Area" + sfx2);
        writeCell("Wall area" + sfx2);
        writeCell("Door area" + sfx2);
        writeCell("Window area" + sfx2);
        writeField("Rooms perimeter" + sfx1, true);
        // These counts decide which tables are written below. Doors and windows here are counted
        // over all of the floor's openings, not per room.
        for (Room room : floor.rooms) {
            if (room.isBalcony()) {
                ++balconies; } else {
                ++rooms; }
        }
        for (Opening element : floor.walls.list()) {
            if (element.getType().isWindow) {
                ++windows; } else {
                ++doors; }
        }
        writeCell(floor.getText());
        writeCell(String.valueOf(rooms));
        writeCell(String.valueOf(balconies));
        writeCell(String.valueOf(doors));
        writeCell(String.valueOf(windows));
        writeCell(RenderDefaults.drawMode.formatLengthWithUnit(floor.getHeight(), false));
        writeCell(RenderDefaults.drawMode.formatAreaValue((floor.getGrossArea()) / 10000, false));
        writeCell(RenderDefaults.drawMode.formatAreaValue((floor.getFloorArea()) / 10000, false));
        writeCell(RenderDefaults.drawMode.formatAreaValue((floor.getWallArea()) / 10000, false));
        writeCell(RenderDefaults.drawMode.formatAreaValue((floor.getLowerWallArea()) / 10000, false));
        writeCell(RenderDefaults.drawMode.formatAreaValue((floor.getUpperWallArea()) / 10000, false));
        writeField(RenderDefaults.drawMode.formatLengthWithUnit(floor.getWallLength(), false), true);
        writeField("", true);
        // One index serves both tables and is built from all of the floor's openings.
        Map<Edge, List<Opening>> elementsMap = JsonExporter.mapElementsByRoom(floor);
        if (rooms > 0) {
            writeCell("Room name");
            writeCell("Walls");
            writeCell("Interior walls");
            writeCell("Doors");
            writeCell("Windows");
            writeCell("Width" + sfx1);
            writeCell("Length" + sfx1);
            writeCell("Area" + sfx2);
            writeCell("Wall area" + sfx2);
            writeCell("Door area" + sfx2);
            writeCell("Window area" + sfx2);
            writeField("Perimeter", true);
            for (Room room : floor.rooms) {
                if (room.isBalcony()) continue;
                writeRoomRow(room, elementsMap);
            }
            writeField("", true);
        }
        if (balconies > 0) {
            writeCell("Balcony name");
            writeCell("Edges");
            writeCell("Interior walls");
            writeCell("Doors");
            writeCell("Windows");
            writeCell("Width" + sfx1);
            writeCell("Length" + sfx1);
            writeCell("Area" + sfx2);
            writeCell("Wall area" + sfx2);
            writeCell("Door area" + sfx2);
            writeCell("Window area" + sfx2);
            writeField("Perimeter", true);
            for (Room room : floor.rooms) {
                if (!room.isBalcony()) continue;
                writeRoomRow(room, elementsMap);
            }
            writeField("", true);
        }
        return buffer.toString();
    }
}
