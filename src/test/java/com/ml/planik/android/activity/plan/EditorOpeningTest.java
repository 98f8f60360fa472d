/*
 * Exercises free walls and wall openings on a new plan's 400 x 400 room. It places a free wall and
 * drags and deletes it, checks that locking a wall's length changes what is drawn, and puts in a
 * door and a window that it then moves, widens, switches to another symbol and deletes. The
 * level's `walls` collection is where the openings are kept, so its size counts doors and windows.
 * Handles are found through the driver and then dragged from the point it returns.
 */
package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.floorplan.edge.Opening;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import app.symbol.category.SymbolCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.logic.houseplancreator.R;

/** Free walls, doors and windows in the editor opened from the plan list (a new plan's 400 x 400 room). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorOpeningTest {
	@Test
	public void wallAddedDraggedAndDeleted() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		int empty = d.pixel(200, 200);
		d.category(SymbolCategory.STRUCTURE);
		// Symbol 4 of the structure category is a free wall; placed inside the room, it is added
		// to the room's own wall list.
		d.place(4, 200, 200);
		assertEquals(1, room.walls.size());
		Wall wall = room.walls.get(0);
		assertNotEquals(empty, d.pixel(wall.corners[0].getX(), wall.corners[0].getY()));
		double y = wall.getStartY();
		d.drag(200, 200, 200, 300);
		// The drag goes down 100 and the check is for the start moving by about 80, within 25.
		assertEquals(y + 80, wall.getStartY(), 25);
		d.command(R.string.command_deleteWall);
		assertEquals(0, room.walls.size());
	}

	@Test
	public void wallLengthLockedShowsTheLock() {
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.STRUCTURE);
		d.place(4, 200, 200);
		// Full renders of the view are taken before and after the lock, and any differing pixel
		// counts as the lock being shown.
		Bitmap unlocked = Bitmap.createBitmap(d.view.getWidth(), d.view.getHeight(), Bitmap.Config.ARGB_8888);
		d.view.draw(new Canvas(unlocked));
		d.command(R.string.command_lock_length);
		Bitmap locked = Bitmap.createBitmap(d.view.getWidth(), d.view.getHeight(), Bitmap.Config.ARGB_8888);
		d.view.draw(new Canvas(locked));
		assertFalse(locked.sameAs(unlocked));
	}

	@Test
	public void doorAndWindowInsertedDraggedResizedFlippedAndDeleted() {
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.DOORS);
		// Placed at x = 0 on the left wall, this is the window; the door goes onto the top wall at
		// y = 0.
		d.place(1, 0, 200);
		d.place(0, 200, 0);
		assertEquals(2, d.plan.getSelectedLevel().walls.size());
		Opening door = null;
		for (Opening o : d.plan.getSelectedLevel().walls.list()) {
			if (o.getType() == Opening.DoorType.DOOR) {
				door = o;
			} else {
				assertEquals(Opening.DoorType.WINDOW, o.getType());
				// The window's centre, offset plus half its width, only needs to land within 50 of
				// 200, while the door's must land within 1.
				assertEquals(200, o.getOffset() + o.getWidth() / 2, 50);
			}
		}
		assertEquals(200, door.getOffset() + door.getWidth() / 2, 1);
		d.drag(200, 0, 300, 0);
		// After the door is dragged right by 100, its offset only has to exceed 180.
		assertTrue(door.getOffset() > 180);
		double width = door.getWidth();
		// The edge handle is searched for at the door's far end, offset plus width.
		double[] leaf = d.handle(PlanHit.HitType.DOOREDGE, door.getOffset() + width, 30, 60);
		d.drag(leaf[0], leaf[1], leaf[0] + 40, leaf[1]);
		// Dragging that edge 40 outward should widen the door by about 25, within 15.
		assertEquals(width + 25, door.getWidth(), 15);
		boolean symbol = door.use2DSymbol;
		double[] handle = d.handle(PlanHit.HitType.DOORHANDLE, door.getOffset() + 5, -90, 60);
		d.drag(handle[0], handle[1], handle[0], handle[1] + 150);
		// A long drag of the door handle switches which 2D symbol is used, so the flag has to
		// change, whichever value it started with.
		assertNotEquals(symbol, door.use2DSymbol);
		d.command(R.string.command_deleteDoor_door);
		assertEquals(1, d.plan.getSelectedLevel().walls.size());
	}
}
