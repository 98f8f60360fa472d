/*
 * Checks undo and redo of an edge move, copy and paste of a symbol and of a room, and that a plan
 * is saved when the editor is closed and reopened. Each test opens a new plan with one 400 x 400
 * room through the helper driver. Room extents are read with the room test's bounds helper, whose
 * fourth value is the bottom edge.
 */
package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.chart.shape.Furniture;
import app.floorplan.edge.Level;
import app.floorplan.edge.Room;
import app.symbol.category.SymbolCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.logic.houseplancreator.R;

/** Undo and redo, copy and paste, and saving, in the editor opened from the plan list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorHistoryTest {
	@Test
	public void edgeMoveUndoneAndRedone() {
		EditorDriver d = EditorDriver.openNewPlan();
		// Tapping inside selects the room, so the following drag from its bottom edge at y = 400
		// moves that edge down by 100.
		d.tap(150, 150);
		d.drag(200, 400, 200, 500);
		double moved = EditorRoomTest.bounds(d.plan.getSelectedLevel().rooms.get(0))[3];
		assertTrue(moved > 450);
		d.command(R.string.command_undo);
		// Undo restores the bottom at exactly 400; redo must then give back the same moved value,
		// not merely a value above 450.
		assertEquals(400, EditorRoomTest.bounds(d.plan.getSelectedLevel().rooms.get(0))[3], 0.01);
		d.command(R.string.command_redo);
		assertEquals(moved, EditorRoomTest.bounds(d.plan.getSelectedLevel().rooms.get(0))[3], 0.01);
	}

	@Test
	public void symbolAndRoomCopiedAndPasted() {
		EditorDriver d = EditorDriver.openNewPlan();
		Level level = d.plan.getSelectedLevel();
		d.category(SymbolCategory.GENERAL);
		d.place(6, 200, 250);
		d.command(R.string.clip_copy);
		// The pasted copy of the symbol joins the level, so the level holds two items.
		d.command(R.string.clip_paste);
		assertEquals(2, level.furniture.items().size());
		// A tap far outside the room clears the selection, and the next tap selects the room so
		// that the room itself is copied.
		d.tap(-300, -300);
		d.tap(100, 100);
		d.command(R.string.clip_copy);
		d.command(R.string.clip_paste);
		assertEquals(2, level.rooms.size());
	}

	@Test
	public void planSavedWhenTheEditorIsLeftReopensTheSame() {
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.GENERAL);
		d.place(6, 200, 250);
		d.tap(150, 150);
		d.drag(200, 400, 200, 500);
		double[] bounds = EditorRoomTest.bounds(d.plan.getSelectedLevel().rooms.get(0));
		// Reopening goes through saving and loading, so every value asserted afterwards is read
		// from the reloaded plan objects.
		EditorDriver again = d.reopen();
		Level level = again.plan.getSelectedLevel();
		Room room = level.rooms.get(0);
		assertEquals(bounds[3], EditorRoomTest.bounds(room)[3], 0.01);
		Furniture table = level.furniture.items().iterator().next();
		assertEquals(200, table.getAbsoluteX(), 0.01);
		// The reloaded symbol is still linked to its room, not only kept in the level's list.
		assertTrue(room.furniture.contains(table));
	}
}
