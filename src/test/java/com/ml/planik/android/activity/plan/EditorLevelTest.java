/*
 * Runs one long scenario on a new plan's levels through the level panel. It adds a level, renames
 * it through a text dialog, clones it, moves the clone down, selects a level from the panel's list
 * and deletes it. Each command acts on the plan's selected level, so every step depends on the
 * selection that the step before it left, and the steps cannot be reordered.
 */
package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.logic.houseplancreator.R;

/** Levels of a new plan from the plan list, through the editor's level panel and its toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLevelTest {
	@Test
	public void levelsAddedRenamedDuplicatedReorderedSwitchedAndDeleted() {
		EditorDriver d = EditorDriver.openNewPlan();
		Plan plan = d.plan;
		Level ground = plan.getSelectedLevel();
		// Opens the level panel so that its list view and level commands exist; idle lets the
		// panel finish appearing.
		d.activity.findViewById(R.id.levels_button).performClick();
		d.idle();
		// Adding a level selects the new one, and the rename and clone that follow act on it.
		d.command(R.string.command_level_add);
		Level upper = plan.getSelectedLevel();
		assertEquals(2, plan.getLevelCount());
		assertNotSame(ground, upper);
		d.command(R.string.command_renameLevel);
		d.answer("Attic");
		assertEquals("Attic", upper.getText());
		ListView list = d.activity.findViewById(R.id.level_list);
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Row labels are joined with a trailing ';' each, so the contains check matches a
			// label that ends in "Attic" and is not just a prefix of a longer name.
			names += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.level_row_label)).getText() + ";";
		}
		assertTrue(names, names.contains("Attic;"));
		d.command(R.string.command_stuff_clone);
		assertEquals(3, plan.getLevelCount());
		Level copy = plan.getSelectedLevel();
		// The clone starts selected, and moving it down leaves it at index 1 of three, between the
		// ground level and the renamed one.
		d.command(R.string.command_level_down);
		assertEquals(1, plan.getLevels().indexOf(copy));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by item id against the level id, so the click finds the ground
			// level whatever its position in the list.
			if (list.getAdapter().getItemId(i) == ground.getId()) {
				shadowOf(list).performItemClick(i);
			}
		}
		d.idle();
		assertSame(ground, plan.getSelectedLevel());
		d.command(R.string.command_level_delete);
		assertEquals(2, plan.getLevelCount());
		// Deleting removes the selected level, which is now the ground level, leaving the other
		// two.
		assertEquals(-1, plan.getLevels().indexOf(ground));
	}
}
