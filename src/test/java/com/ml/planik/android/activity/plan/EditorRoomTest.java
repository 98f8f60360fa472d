/*
 * Drives the editor through EditorDriver the way a user does, with palette drops, taps, strokes,
 * toolbar commands and broadcast lengths, then checks the selected level's rooms by their corner
 * bounds, corner counts or pixels read back from the plan view. Every test starts from a freshly
 * opened new plan. Taps that select a room come before the edge, corner or handle actions that
 * depend on that selection.
 */
package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.floorplan.edge.Joint;
import app.floorplan.edge.Room;
import app.floorplan.hit.PlanHit;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;

import pl.logic.houseplancreator.R;

/** Rooms, edges and corners edited in the editor opened from the plan list (a new plan's 400 x 400 room). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRoomTest {
	/**
	 * Gives the box around a room's corners as {minX, minY, maxX, maxY}. The extreme start values
	 * let the first corner set all four entries; a room with no corners would return them
	 * unchanged.
	 */
	static double[] bounds(Room room) {
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Joint j : room.corners) {
			b[0] = Math.min(b[0], j.posX);
			b[1] = Math.min(b[1], j.posY);
			b[2] = Math.max(b[2], j.posX);
			b[3] = Math.max(b[3], j.posY);
		}
		return b;
	}

	@Test
	public void squareRoomFromThePaletteCutsTheRoomItOverlaps() {
		EditorDriver d = EditorDriver.openNewPlan();
		// The colour at (500, 200), outside the starting room, is read first as a baseline for the
		// final comparison.
		int empty = d.pixel(500, 200);
		// Palette row 0 dropped at (300, 200) lands on the room's right half, which is expected to
		// leave two rooms.
		d.place(0, 300, 200);
		List<Room> rooms = d.plan.getSelectedLevel().rooms;
		assertEquals(2, rooms.size());
		// Either room may come first in the list, so the test accepts either one ending left of x
		// = 101.
		assertTrue(bounds(rooms.get(0))[2] < 101 || bounds(rooms.get(1))[2] < 101);
		// The new room now covers (500, 200), so the view must draw a different colour there than
		// before the drop.
		assertNotEquals(empty, d.pixel(500, 200));
	}

	@Test
	public void pressedCornerAndRotateHandleLeaveTheCanvasAsTheyFoundIt() {
		EditorDriver d = EditorDriver.openNewPlan();
		// a press that has not moved yet draws its angle over the plan
		for (PlanHit.HitType type : new PlanHit.HitType[] { PlanHit.HitType.CORNER, PlanHit.HitType.ROOMROTATE }) {
			// The tap inside the room selects it, so that its corner and rotate handles are there
			// for the press that follows.
			d.tap(150, 150);
			d.view.setCacheMode(true);
			// The corner is looked for within 20 of (400, 400); the rotate handle, below the room,
			// gets a wider search radius of 100 around (200, 450).
			double[] at = type == PlanHit.HitType.CORNER ? d.handle(type, 400, 400, 20) : d.handle(type, 200, 450, 100);
			float[] p = d.screen(at[0], at[1]);
			d.send(d.view, MotionEvent.ACTION_DOWN, p[0], p[1]);
			// drawn live, as the frames of a drag are
			d.view.setCacheMode(false);
			Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
			d.view.draw(canvas);
			// A new Canvas has a save count of 1, so any save made while drawing the pressed
			// handle and left unrestored would raise it.
			assertEquals(1, canvas.getSaveCount());
			// Lifting the finger ends the press before the next handle type is tried.
			d.send(d.view, MotionEvent.ACTION_UP, p[0], p[1]);
			d.idle();
		}
	}

	@Test
	public void roomDrawnFreehand() {
		EditorDriver d = EditorDriver.openNewPlan();
		// The tapped palette row sets the tool that the following stroke uses.
		d.tapRow(4);
		// A closed square path 200 on a side, centred on (-200, -200), well clear of the existing
		// room.
		d.stroke(-300, -300, -100, -300, -100, -100, -300, -100, -300, -300);
		List<Room> rooms = d.plan.getSelectedLevel().rooms;
		assertEquals(2, rooms.size());
		double[] b = bounds(rooms.get(1));
		assertEquals(-200, (b[0] + b[2]) / 2, 10);
		// The new room's width is accepted anywhere from 150 to 190, and its centre within 10 of
		// the stroke's centre.
		assertEquals(170, b[2] - b[0], 20);
	}

	@Test
	public void edgeAndCornerMoved() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		d.tap(150, 150);
		// Drags the bottom edge from its midpoint 100 units down; the room's new maxY must come
		// out between 450 and 490.
		d.drag(200, 400, 200, 500);
		assertEquals(470, bounds(room)[3], 20);
		d.tap(150, 150);
		// Drags the corner at (400, 0) by (50, -50); the new minY is accepted between -50 and -10.
		d.drag(400, 0, 450, -50);
		assertEquals(-30, bounds(room)[1], 20);
	}

	@Test
	public void edgeSplitAndCornerDeleted() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		d.tap(150, 150);
		// After the room tap, this tap on the top edge's midpoint selects the edge so that the
		// split command is offered; splitting adds one corner, giving 5.
		d.tap(200, 0);
		d.command(R.string.command_split);
		assertEquals(5, room.corners.size());
		// The split leaves a corner at (200, 0), which this tap selects for deletion, bringing the
		// count back to 4.
		d.tap(200, 0);
		d.command(R.string.command_deleteCorner);
		assertEquals(4, room.corners.size());
	}

	@Test
	public void roomRotatedMirroredAndDeleted() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		d.tap(150, 150);
		double[] handle = d.handle(PlanHit.HitType.ROOMROTATE, 200, 440, 40);
		// The stroke swings the handle round and turns the room by about 30 degrees; a rotated 400
		// square is then 400 * (cos 30 + sin 30), about 546, wide, accepted within 40.
		d.stroke(handle[0], handle[1], 260, 430, 320, 408);
		double[] b = bounds(room);
		assertEquals(400 * (Math.cos(Math.PI / 6) + Math.sin(Math.PI / 6)), b[2] - b[0], 40);
		// This is the first corner mirrored across the vertical line through the box centre, 2 *
		// centreX - x, at the same y, which is where a horizontal flip must put one corner.
		double x = 2 * (b[0] + b[2]) / 2 - room.corners.get(0).posX;
		double y = room.corners.get(0).posY;
		d.tap(200, 200);
		d.command(R.string.command_mirror);
		boolean mirrored = false;
		for (Joint j : room.corners) {
			// A corner within 2 of that mirrored point counts as proof that the mirror happened.
			mirrored |= Math.hypot(j.posX - x, j.posY - y) < 2;
		}
		assertTrue(mirrored);
		// The mirrored room is still selected, so deleting it leaves the level with no rooms.
		d.command(R.string.command_deleteRoom);
		assertEquals(0, d.plan.getSelectedLevel().rooms.size());
	}

	@Test
	public void roomMeasuredByItsEdgeLengths() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		d.tap(150, 150);
		d.command(R.string.command_measureRoom);
		// the lengths come from the laser meter, as the Bluetooth service hands them on
		for (double length : new double[] { 500, 300, 500, 300 }) {
			// Each broadcast carries one length under "value"; idling after each lets the receiver
			// apply it before the next one arrives.
			LocalBroadcastManager.getInstance(d.activity).sendBroadcast(new Intent(BluetoothService.VALUE_FILTER.getAction(0)).putExtra("value", length));
			d.idle();
		}
		double[] b = bounds(room);
		// Lengths of 500, 300, 500 and 300 along the edges must give a 500 by 300 rectangle, so
		// its box area must be 150000, within 1.
		assertEquals(500 * 300, (b[2] - b[0]) * (b[3] - b[1]), 1);
	}
}
