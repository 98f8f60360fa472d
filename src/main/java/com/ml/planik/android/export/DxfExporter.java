/*
 * Writes the selected level as DXF. It first builds an export surface, which sets up the shared
 * canvas, and then creates a DxfWriter over the level bounds. The writer is fed, in order:
 * dimension lines, the level outline, furniture, openings, room and level labels, and the canvas
 * mode outline for visible multi-level plans. One writer is shared by every step, and the entities
 * header is written only after all drawing calls.
 */
package com.ml.planik.android.export;

import android.content.Context;

import app.core.Visitable;
import app.drawing.BoundingBox;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.export.dxf.Exportable;
import app.export.dxf.LineBatch;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.overlay.path.DimensionLine;
import app.chart.shape.Furniture;
import app.chart.shape.Mountable;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.render.Canvas2.Host;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * DXF exporter.
 */
class DxfExporter extends Exporter {
	DxfExporter(Context context, OutputStream stream, Plan project) {
		// NoneStyle is non-null, so the base constructor computes bounds, which export() needs for
		// the surface and the writer.
		super(context, stream, project, new RenderStyle.NoneStyle());
	}

	private void drawStructures(DxfWriter writer, Level level, Plan.LengthUnit unit,
								RoomGeometry label) throws IOException {
		// Each feature text of the geometry is drawn with its frame, in list order.
		List<StyledLabel> structures = label.getFeatures();
		for (StyledLabel st : structures) {
			st.drawTextWithFrame(writer, unit, level);
		}
	}

	private void drawElements(DxfWriter writer, Level level, List<Exportable> elements) throws IOException {
		// Each exportable is prepared with the global draw mode; an empty list writes nothing.
		for (Exportable e : elements)
			e.prepare(writer, RenderDefaults.drawMode, level);
	}

	/**
	 * @see Exporter#export()
	 */
	@Override
	Exporter export() throws IOException {

		// Creating the surface also assigns the canvas field, so it must come before
		// updateViewport and every canvas.getProjection call below; width and height are the
		// bounds truncated to int.
		final Host surface = createSurface((int) bounds.getWidth(),
				(int) bounds.getHeight());
		canvas.updateViewport();

		BoundingBox canvasBounds = new BoundingBox();
		settings.extendBounds(canvasBounds, surface, canvas.getProjection());
		// The metric flag passed to the writer is the inverse of the draw mode's imperial flag.
		final DxfWriter writer = new DxfWriter(bounds, stream, context.getAssets(), !RenderDefaults.drawMode.imperial, canvas.getProjection());
		final Level level = project.getSelectedLevel();

		writer.writeAll(new Visitable.Visitor<DimensionLine>() {
			@Override
			public void visit(Visitable<DimensionLine> storage) {

				// Dimension lines are offered to the writer's storage: the level's own first, then
				// the wall manager's when axes are shown.
				for (DimensionLine pl : level.dimensions)
					storage.matches(pl);

				if (RenderDefaults.showAxes) {
					for (DimensionLine dl : level.wallManager.getDimensionLines())
						storage.matches(dl);
				}
			}
		}, RenderDefaults.drawMode);

		level.getOutline().getPaint(null).drawSegments(writer, null);


		if (RenderDefaults.showSymbols) {
			if (canvas.session != null) {
				// Session furniture is cast to Mountable, so every item there must be one; only
				// mounted items are written, with a solid outline and, if present, a dashed colour
				// scheme.
				for (Furniture aPfi : canvas.session.furniture.items()) {
					Mountable m = (Mountable) aPfi;
					if (m.isMounted()) {
						m.getOutline().getCommand(null).drawSegments(writer, DxfWriter.LineType.SOLID);
						LineBatch cs = m.getColorScheme();
						if (cs != null) {
							cs.writeStyled(writer, RenderDefaults.drawMode, level, 0, DxfWriter.LineType.DASHED);
						}
					}
				}
			}
			for (Furniture pfi : level.furniture.items()) {
				// Background and multicolour items are skipped; the others write their elements
				// and then their labels.
				if (pfi.isBackground() || pfi.isMultiColor()) continue;
				drawElements(writer, level, pfi.getElements(null, settings, canvas.getProjection()));
				drawStructures(writer, level, RenderDefaults.drawMode, pfi);
			}
		}

		for (Room room : level.rooms) {
			for (Edge edge : room.edges) {
				// Openings are reached through the owners of both room edges and walls, and each
				// opening's furniture elements are written.
				for (Opening o : edge.getOwner().all()) {
					drawElements(writer, level,
							o.getGeometry(project, level).furniture.getElements(null, settings, canvas.getProjection()));
				}
			}
			for (Wall wall : room.walls) {
				for (Opening o : wall.getOwner().all()) {
					drawElements(writer, level,
							o.getGeometry(project, level).furniture.getElements(null, settings, canvas.getProjection()));
				}
			}
			drawStructures(writer, level, RenderDefaults.drawMode, room);
		}
		// Level labels are written after all rooms.
		drawStructures(writer, level, RenderDefaults.drawMode, level.labels);

		// The canvas mode outline is added, dashed, only for multi-level plans that have a mode
		// set and a visible style.
		if (project.isMultiLevel() && canvas.mode != null
				&& settings.isVisible())
			canvas.mode.getPaint(null).drawSegments(writer, DxfWriter.LineType.DASHED);

		// Called only after every entity has been passed to the writer.
		writer.writeEntitiesHeader();

		return this;
	}
}
