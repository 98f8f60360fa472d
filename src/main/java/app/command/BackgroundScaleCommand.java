/*
 * Rescales a background image from a length the user enters for a line drawn over it. execute adds
 * a horizontal dimension line over the background, installs a SelectionView on the renderer and
 * replaces the first hit with a background entry. onPress and onDrag move the line's endpoints,
 * and update turns the entered length into a factor stored in scale. The line's unit system and
 * BackgroundItem read that field live, and finish applies it to the background and removes the
 * line. execute must run first, because it sets the controller and plan fields the other steps
 * use.
 */
package app.command;

import app.chart.shape.TransparentItem;
import app.core.Geometry;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Renderable;
import app.floorplan.edge.BaseHandler;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import app.render.Actions;
import app.render.AppServices;
import ui.renderer.SelectionView;
import pl.logic.houseplancreator.R;

public final class BackgroundScaleCommand extends BaseCommand {
    private final TransparentItem background;
    private DimensionLine scaleLine;
    /**
     * Endpoint coefficients captured at press time; every onDrag step passes them back to moveTo,
     * so each move starts from that state.
     */
    private EndpointSegment.Coefficients dragStart;
    /**
     * Offset from the pointer to the grabbed endpoint, taken at press, so the handle keeps its
     * distance from the pointer instead of jumping under it; a handle at (10, 5) pressed at (12,
     * 6) gives offsets -2 and -1.
     */
    private double offsetX2;
    private double offsetY2;
    private EndpointSegment dragHandle;
    /**
     * Factor applied on finish; it is 1.0 until update receives a length.
     */
    private double scale;
    /**
     * Line length when the length was last entered or confirmed; the confirm step compares the
     * current line against it.
     */
    private double referenceLength;
    /**
     * Only when this is true does finish call stopMoves.
     */
    private boolean keepSelection;
    private MapRenderer controller;
    private SelectionView calibrationTool;
    private Level plan;

    public BackgroundScaleCommand(final TransparentItem background) {
        this.background = background;
    }

    @Override
    public void finish(final Level level, final PlanController planController) {
        level.dimensions.remove(scaleLine);
        // Both sides use the same factor, so the aspect ratio is kept; with scale 1.5 a 1000 by
        // 600 background becomes 1500 by 900.
        background.setSize(background.getWidth2() * scale, background.getHeight3() * scale);
        background.invalidate();
        background.updateGeometry();
        controller.setStrategy(null);
        if (keepSelection) {
            planController.stopMoves();
        }
    }

    @Override
    public boolean onTap(final PlanController planController) {
        // With the factor back at 1.0, a later finish multiplies the size by one and leaves the
        // background as it was.
        scale = 1.0;
        planController.applyStyle(null, true);
        return true;
    }

    @Override
    public boolean onPress(final Plan model, final Level level, final MapRenderer renderer, final double x, final double y,
                           final int screenX, final int screenY) {
        // Hit-tests the screen position; only an EndpointSegment owner starts an endpoint drag,
        // and anything else goes to the base press handling.
        final PlanHit hit = renderer.buildOverlay(screenX, screenY, PlanHit.PointerAction.PRESS, null);
        if (hit != null) {
            final Editable2 target = hit.owner;
            if (target instanceof EndpointSegment) {
                dragHandle = (EndpointSegment) target;
                // The first endpoint is highlighted as the left side and the other as the right,
                // matching the handle being dragged.
                calibrationTool.setSelected(dragHandle.isFirst ? SelectionView.Side.LEFT : SelectionView.Side.RIGHT);
                renderer.refresh(true, false);
                dragStart = new EndpointSegment.Coefficients(dragHandle);
                offsetX2 = dragHandle.getX() - x;
                offsetY2 = dragHandle.getY() - y;
                return false;
            }
        }
        // With both fields cleared, onDrag defers to the base class until a new endpoint is
        // grabbed.
        dragHandle = null;
        dragStart = null;
        return super.onPress(model, level, renderer, x, y, screenX, screenY);
    }

    @Override
    public boolean onPress(final PlanController planController, final Plan model, final Level level, final MapRenderer renderer, final double x, final double y) {
        renderer.refresh(false, false);
        calibrationTool.clearSelection();
        // An endpoint drag ends here without the event being passed on; with no drag in progress
        // the base class handles it.
        if (dragHandle != null) {
            dragHandle = null;
            return false;
        }
        return super.onPress(planController, model, level, renderer, x, y);
    }

    @Override
    public boolean keepsMapMode() {
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.command_background_scale;
    }

    @Override
    public PlanHit.HitType[] getFilter() {
        return new PlanHit.HitType[]{PlanHit.HitType.DIM_POINT};
    }

    @Override
    public boolean isUndoable(final Tool.Trigger trigger) {
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_calibrate;
    }

    @Override
    public boolean isSelectable(final int targetCount) {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean execute(final PlanController planController, final Plan model, final Level level, final MapRenderer renderer,
                           final PlanHit[] hits) {
        controller = renderer;
        plan = level;
        scale = 1.0;
        // The replacement hit's action shows the length labels, and its prepare step checks
        // whether the entered length is still current.
        hits[0] = new PlanHit(0.0, PlanHit.HitType.BACKGROUND, new BackgroundItem(),
                new NoCommand() {
                    @Override
                    public boolean execute(final PlanController planController, final Plan model, final Level level, final MapRenderer renderer,
                                           final PlanHit[] hits) {
                        AppServices.Labels.show(planController);
                        return true;
                    }

                    @Override
                    public boolean prepare(final PlanController controller, final PlanHit[] hits1) {
                        final double length = Math.sqrt(scaleLine.getLengthSquared());
                        // The entered length matches the line only if the line was not dragged
                        // since; a difference that Geometry.isZero accepts lets the step go ahead
                        // at once.
                        if (Geometry.isZero(length - referenceLength)) {
                            return true;
                        }
                        // the line was changed after the length was entered
                        AppServices.codec.showConfirmDialog(R.string.command_background_scale_warn_message,
                                R.string.command_background_scale_warn_no,
                                R.string.command_background_scale_warn_yes, new Actions.Callback<Boolean>() {
                                    @Override
                                    public void onResult(final Boolean isNewScale) {
                                        if (isNewScale) {
                                            // Accepting makes the current line length the
                                            // reference, so the next check passes, and then shows
                                            // the labels again.
                                            referenceLength = length;
                                            AppServices.Labels.show(controller);
                                        } else {
                                            this.onCancel();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        controller.setStatus(0);
                                    }
                                });
                        return false;
                    }
                });
        // addScaleLine adds to plan.dimensions and zooms through controller, so it must follow the
        // two assignments above; it must also come before the SelectionView, which takes the new
        // line.
        addScaleLine();
        calibrationTool = new SelectionView(model, renderer, this.background, scaleLine, new RenderStyle.DoubleLineStyle());
        renderer.setStrategy(calibrationTool);
        renderer.zoomToTrail(this.background.outline, 0.0);
        keepSelection = planController.hasMoves();
        return false;
    }

    @Override
    public boolean onDrag(final Plan model, final Level level, final MapRenderer renderer, final double x, final double y,
                          final int screenX, final int screenY) {
        if (dragHandle != null) {
            // Puts the handle at the pointer plus the press offset; dragging from (12, 6) to (20,
            // 6) moves a handle at (10, 5) to (18, 5).
            dragHandle.moveTo(dragStart, offsetX2 + x, y + offsetY2);
            renderer.invalidate(false);
            return false;
        }
        return super.onDrag(model, level, renderer, x, y, screenX, screenY);
    }

    @Override
    public boolean update(final Plan model, final Level level, final MapRenderer renderer, final PlanController planController, final double x) {
        // scale factor is the entered length over the drawn line length
        referenceLength = Math.sqrt(scaleLine.getLengthSquared());
        // A drawn line of 800 with an entered length of 1200 gives a scale of 1.5.
        scale = x / referenceLength;
        renderer.invalidate(false);
        return false;
    }

    @Override
    public Tool.Outcome onPointerMove(final Plan model, final Level level, final MapRenderer renderer, final PlanController planController,
                                      final PlanHit hit) {
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    private void addScaleLine() {
        final double x = background.getAbsoluteX();
        final double y = background.getAbsoluteY();
        // The line reaches 0.4 of the width on each side of the background's absolute position; a
        // width of 1000 gives a line from x - 400 to x + 400, 800 long.
        final double size = background.getWidth2() * 0.4;
        // The larger side divided by 30, truncated; 1000 by 600 gives 33.
        final int count = (int) (Math.max(background.getWidth2(), background.getHeight3()) / 30.0);
        scaleLine = new DimensionLine(0, x - size, y, x + size, y, null, null, new DimensionLine.UnitSystem() {
            @Override
            public double convertLength(final double value) {
                // Both conversions multiply by the live scale field, so the line's label shows the
                // length it will have after finish.
                return value * scale;
            }

            @Override
            public double getSin() {
                return 0.0;
            }

            @Override
            public double getCos() {
                return 0.0;
            }

            @Override
            public String formatLength(final double value) {
                return RenderDefaults.drawMode.formatLength(value * scale);
            }
        }, DimensionLine.Mode.MARKER, count);
        plan.dimensions.add(scaleLine);
        controller.zoomToTrail(background.outline, 0.0);
        controller.invalidate(false);
    }

    private class BackgroundItem extends BaseHandler implements Renderable {
        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Target createTarget(final Plan model, final Settings2 settings, final int index) {
            throw new IllegalStateException();
        }

        @Override
        public boolean isEnabled2() {
            return true;
        }

        @Override
        public int getSize() {
            return -1;
        }

        @Override
        public boolean isLocked(final int index) {
            return false;
        }

        @Override
        public PlanHit getPaint() {
            return null;
        }

        @Override
        public Tool findMatch(final Renderable other, final int relation) {
            return null;
        }

        @Override
        public Plan.LengthUnit getStatus(final int index) {
            return null;
        }

        @Override
        public double getProgress(final int index) {
            // While the line is unchanged this equals the entered length: scale 1.5 on an 800 line
            // gives 1200, and dragging the line to 400 then gives 600.
            return scale * Math.sqrt(scaleLine.getLengthSquared());
        }

        @Override
        public Status getState(int index) {
            return Status.OK;
        }
    }
}
