/*
 * Describes an item made of indexed sub-items, each with its own lock state, status, length unit
 * and progress value. It can be matched against another Renderable to find a tool, and it can
 * create per-index Targets that supply a painter, adjust to a progress value and apply their
 * result to a level.
 */
package app.floorplan.edge;

import app.command.Settings2;
import app.command.Tool;
import app.drawing.ItemPainter;
import app.floorplan.edge.Plan.LengthUnit;
import app.floorplan.edge.Editable2.EditAction;
import app.floorplan.hit.PlanHit;

public interface Renderable {
	int getCount();

	Tool findMatch(Renderable other, int index);

	void update(Level level, EditAction actions);

	boolean isLocked(int index);

	Status getState(int index);

	PlanHit getPaint();

	LengthUnit getStatus(int index);

	double getProgress(int index);

	boolean isEnabled2();

	Target createTarget(Plan plan, Settings2 options, int index);

	int getSize();

	public enum Status {OK, LOCKED, LOCKED_OTHER}

	interface Target {
		ItemPainter getPainter();

		void adjust(double progress, Plan plan, Level wall);

		void apply(Level level2);

	}
}
