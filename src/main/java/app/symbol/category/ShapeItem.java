/*
 * A quick-shape entry: each ShapeKind pairs an icon, a label and a factory for a RoomCutTool.
 * Pressing sets that tool as the controller's mode, and the menu row shows the kind's label and
 * icon.
 */
package app.symbol.category;

import app.command.PlanController;
import app.command.RoomCutTool;
import app.command.Tool;
import pl.logic.houseplancreator.R;

public class ShapeItem extends PlanItem
{
    private final ShapeKind shape;
    
    ShapeItem(final ShapeKind shape) {
        super(null, 0);
        this.shape = shape;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        // Each press builds a new tool, and the factories ignore the pressed coordinates.
        planController.setMode(this.shape.createShape(n, n2));
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        menuBuilder.addLabel(this.shape.labelResId);
        menuBuilder.addIcon(this.shape.iconResId);
    }
    
    public enum ShapeKind
    {
        SQUARE(R.drawable.ic_q_square, R.string.plan_add_square, new ShapeFactory() {
            @Override
            public Tool create(double n, double n2) {
                // Passes a null outline and 0.0, unlike the other kinds.
                return new RoomCutTool(null, 0.0);
            }
        }),
        L(R.drawable.ic_q_l, R.string.plan_add_lshape, new ShapeFactory() {
            @Override
            public Tool create(double n, double n2) {
                // Outline vertices in unit-square units, in boundary order. The region covers x 0
                // to 0.5 for all y, plus y 0.5 to 1 for all x, which cuts out the corner x 0.5 to
                // 1, y 0 to 0.5.
                return new RoomCutTool(new double[][] { { 0.0, 0.0 }, { 0.5, 0.0 }, { 0.5, 0.5 }, { 1.0, 0.5 }, { 1.0, 1.0 }, { 0.0, 1.0 } }, 0.25);
            }
        }),
        U(R.drawable.ic_q_u, R.string.plan_add_ushape, new ShapeFactory() {
            @Override
            public Tool create(double n, double n2) {
                // The unit square minus the strip x 0.4 to 0.6, y 0 to 0.5, traced as eight
                // vertices.
                return new RoomCutTool(new double[][] { { 0.0, 0.0 }, { 0.4, 0.0 }, { 0.4, 0.5 }, { 0.6, 0.5 }, { 0.6, 0.0 }, { 1.0, 0.0 }, { 1.0, 1.0 }, { 0.0, 1.0 } }, 0.25);
            }
        }),
        T(R.drawable.ic_q_t, R.string.plan_add_tshape, new ShapeFactory() {
            @Override
            public Tool create(double n, double n2) {
                // A bar over y 0 to 0.5 across the full width and a stem over x 0.2 to 0.8, y 0.5
                // to 1. The second argument is 0.0 here, against 0.25 for L and U.
                return new RoomCutTool(new double[][] { { 0.0, 0.0 }, { 1.0, 0.0 }, { 1.0, 0.5 }, { 0.8, 0.5 }, { 0.8, 1.0 }, { 0.2, 1.0 }, { 0.2, 0.5 }, { 0.0, 0.5 } }, 0.0);
            }
        });
        
        final int iconResId;
        final int labelResId;
        final ShapeFactory factory;
        
        private ShapeKind(final int iconResId, final int labelResId, final ShapeFactory factory) {
            this.iconResId = iconResId;
            this.labelResId = labelResId;
            this.factory = factory;
        }
        
        Tool createShape(final double n, final double n2) {
            return this.factory.create(n, n2);
        }
        
        private interface ShapeFactory
        {
            Tool create(final double x, final double y);
        }
    }
}
