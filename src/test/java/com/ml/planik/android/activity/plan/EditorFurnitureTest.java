/*
 * Drives a freshly opened editor through a helper driver to place, move, rotate, resize, mirror,
 * group, lock and delete symbols, and to draw lines and curves. Every test starts from a new plan
 * whose single room spans 0 to 400 on both axes. Results are checked two ways: on the level and
 * room model objects, and by sampling rendered pixels through the driver. Pixel colours taken
 * before an item is placed act as the empty-floor reference for later comparisons.
 */
package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import app.chart.shape.CurveShape;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.chart.shape.SymbolGroup;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Room;
import app.floorplan.hit.PlanHit;
import app.symbol.category.SymbolCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.logic.houseplancreator.R;

/** Furniture and symbols in the editor opened from the plan list (a new plan's 400 x 400 room). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFurnitureTest {
	/**
	 * Returns the item met last while walking the level's furniture, or null when the level has
	 * none; the tests treat it as the most recently placed symbol.
	 */
	static Furniture last(EditorDriver d) {
		Furniture last = null;
		for (Furniture f : d.plan.getSelectedLevel().furniture.items()) {
			last = f;
		}
		return last;
	}

	@Test
	public void symbolPlacedMovedRotatedAndResized() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		// Sampled before anything is placed, so it gives the floor colour that the new symbol must
		// cover.
		int empty = d.pixel(200, 250);
		d.category(SymbolCategory.GENERAL);
		d.place(6, 200, 250);
		Furniture table = last(d);
		// A symbol dropped inside the room's outline is recorded in that room's furniture as well
		// as on the level.
		assertTrue(room.furniture.contains(table));
		assertEquals(200, table.getAbsoluteX(), 1);
		assertNotEquals(empty, d.pixel(200, 250));
		d.drag(200, 250, 250, 200);
		// The drag moves the pointer 50 to the right but only about 40 is asserted, with a
		// tolerance of 15.
		assertEquals(240, table.getAbsoluteX(), 15);
		// The corner handle is looked up from a point 70 below the symbol's centre, and the point
		// returned is where the rotating stroke begins.
		double[] rotate = d.handle(PlanHit.HitType.FURNITURE_CORNER, table.getAbsoluteX(), table.getAbsoluteY() + 70, 40);
		d.stroke(rotate[0], rotate[1], rotate[0] + 100, rotate[1] - 50, 350, table.getAbsoluteY());
		// The stroke sweeps the corner up and to the right, which should leave the symbol turned a
		// quarter turn clockwise (minus pi/2), within 0.2 radians.
		assertEquals(-Math.PI / 2, table.getAngle(), 0.2);
		double height = table.outline.getHeight();
		// Tapping the symbol again before the edge lookup keeps its edge handles on offer.
		d.tap(table.getAbsoluteX(), table.getAbsoluteY());
		// With the quarter turn applied, the edge handle is searched for half the outline height
		// above the centre.
		double[] edge = d.handle(PlanHit.HitType.FURNITURE_EDGE, table.getAbsoluteX(), table.getAbsoluteY() - height / 2, 40);
		d.drag(edge[0], edge[1], edge[0], edge[1] - 40);
		// The edge is dragged up by 40 and the check is for about 25 extra height, within 15.
		assertEquals(height + 25, table.outline.getHeight(), 15);
	}

	@Test
	public void symbolsMirroredGroupedUngroupedLockedAndDeleted() {
		EditorDriver d = EditorDriver.openNewPlan();
		Level level = d.plan.getSelectedLevel();
		d.category(SymbolCategory.KITCHEN);
		d.place(16, 100, 100);
		Furniture cabinet = last(d);
		// Mirror acts on the cabinet, which is still selected after being placed, and sets its
		// horizontal reversal flag.
		d.command(R.string.command_mirror);
		assertTrue(cabinet.isReversedX());
		d.place(0, 250, 250);
		Furniture other = last(d);
		// Group mode starts with the just-placed item selected, and tapping the cabinet at 100,
		// 100 adds it to the group; leaving the mode with the no-command step completes the group.
		d.command(R.string.command_symbol_group);
		d.tap(100, 100);
		d.command(R.string.command_nocommand);
		SymbolGroup group = null;
		// Keeps the last SymbolGroup found among the level's items; this stays null if grouping
		// left none, and the assertion below would then fail with a NullPointerException.
		for (Furniture f : level.furniture.items()) {
			group = f instanceof SymbolGroup ? (SymbolGroup) f : group;
		}
		assertTrue(group.containsItem(cabinet) && group.containsItem(other));
		d.command(R.string.command_symbol_ungroup);
		// Ungrouping removes the group object from the level's furniture.
		assertFalse(level.furniture.items().contains(group));
		d.tap(100, 100);
		d.command(R.string.command_lock_move);
		d.drag(100, 100, 200, 200);
		// After the move lock, dragging from 100, 100 to 200, 200 has to leave the cabinet where
		// it was.
		assertEquals(100, cabinet.getAbsoluteX(), 1);
		d.command(R.string.command_stuff_delete);
		assertFalse(level.furniture.items().contains(cabinet));
	}

	@Test
	public void symbolDroppedOutsideAnyRoomStaysOnTheLevel() {
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.GENERAL);
		// 700 lies outside the 400 x 400 room, so the symbol is kept on the level with an exact x
		// and is not added to the room.
		d.place(6, 700, 200);
		Furniture table = last(d);
		assertEquals(700, table.getAbsoluteX(), 1);
		assertTrue(d.plan.getSelectedLevel().rooms.get(0).furniture.isEmpty());
	}

	@Test
	public void polylineAndCurveDrawn() {
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.ANNOTATION);
		// Row 12 of the annotation list starts a line drawn by a stroke; the three stroke points
		// produce a two-segment polyline.
		d.tapRow(12);
		d.stroke(50, 50, 150, 50, 150, 150);
		assertTrue(last(d) instanceof LineItem);
		d.place(15, 300, 100);
		assertTrue(last(d) instanceof CurveShape);
		// along the top wall the first line takes the guide one snap spacing (20) out, the second the next
		for (int i = 0; i < 2; i++) {
			d.tapRow(12);
			d.stroke(100, -40, 300, -40);
		}
		// The y of the second line's first handle ends up at -77, not at the -40 where the stroke
		// was made.
		assertEquals(-77, ((LineItem) last(d)).getHandlePosition(0)[1], 0.01);
	}

	@Test
	public void symbolsLinesAndDoorSwingDrawWhereTheirPointsLie() {
		EditorDriver d = EditorDriver.openNewPlan();
		int floor = d.pixel(100, 200);
		// the toilet within its outline
		d.category(SymbolCategory.BATHROOM);
		d.place(8, 200, 200);
		// The toilet is placed at 200, 200, so its centre changes colour while points 100 away in
		// either direction still show the floor.
		assertNotEquals(floor, d.pixel(200, 200));
		assertEquals(floor, d.pixel(100, 200));
		assertEquals(floor, d.pixel(200, 300));
		d.category(SymbolCategory.GENERAL);
		d.place(23, 300, 300);
		// the head, a smooth ring in the hair's colour
		assertTrue(Color.red(d.pixel(300, 297)) < 128);
		d.category(SymbolCategory.ANNOTATION);
		d.place(8, 100, 100);
		assertNotEquals(floor, d.pixel(100, 100));
		// The annotation symbol covers its own point, but 75 to its left the floor still shows.
		assertEquals(floor, d.pixel(25, 100));
		d.category(SymbolCategory.DOORS);
		d.place(0, 200, 0);
		// The door placed on the top wall is the first entry in the level's openings, which is why
		// it can be taken from index 0.
		Opening door = d.plan.getSelectedLevel().walls.list().get(0);
		double[] handle = d.handle(PlanHit.HitType.DOORHANDLE, door.getOffset() + 5, -90, 60);
		// Dragging the door handle 150 downward changes the way the door is drawn, so the swing
		// can be sampled below.
		d.drag(handle[0], handle[1], handle[0], handle[1] + 150);
		// The tap inside the room moves the selection away from the door before any pixels are
		// read.
		d.tap(200, 200);
		// the leaf stands at 45 degrees; its swing keeps the leaf's 70 from the hinge at 235, -13.5
		for (double a = Math.PI * 25 / 32; a < Math.PI; a += Math.PI / 16) {
			boolean drawn = false;
			for (double r = 69; r <= 71; r++) {
				drawn |= d.pixel(235 + r * Math.cos(a), -13.5 + r * Math.sin(a)) != floor;
			}
			assertTrue(a + "", drawn);
		}
	}
}
