/*
 * A railing item, drawn both as a plan symbol and as a 3D model: posts stand evenly along its
 * width, with infill bars between them. countPosts and spacingFor turn mainSpacing, width and
 * height into a post count and a step between post left edges. drawShape and writeStyle both use
 * these, so the plan and the model put posts in the same places. subSpacing sets the bar step, and
 * horizontal switches between vertical balusters in each bay and long horizontal bars. The values
 * are edited through collectPaths and collectMarkers and saved as "ms", "ss" and "hor".
 */
package app.chart.shape;

import app.command.PlanController;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pl.logic.houseplancreator.R;

/**
 * Creates the "Railing" shape
 */
class Railing extends Furniture {
    private double mainSpacing = 150;
    private double subSpacing = 10;
    private boolean horizontal;

    Railing(int id_draw) {
        super(id_draw);
    }

    /**
     * The spacing is raised to at least twice the post width (height), and the free length width -
     * height is divided by it and rounded. The result is at least 1, so there are at least two
     * posts. Example: width 320, height 10, mainSpacing 150 gives 310 / 150, which rounds to 2, so
     * 3 posts.
     */
    private int countPosts() {
        double m = mainSpacing < 2 * height ? 2 * height : mainSpacing;
        int posts = (int) Math.round((width - height) / (m == 0 ? 1 : m));
        if (posts < 1) posts = 1;
        return posts + 1;
    }

    private double spacingFor(int posts) {
        // The first post starts at 0 and the last ends at width. For 3 posts, width 320 and height
        // 10, the step is 310 / 2 = 155, so posts stand at 0, 155 and 310. posts is at least 2, so
        // the divisor is never zero.
        return (this.width - this.height) / (posts - 1.0);
    }

    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 110;
    }

    @Override
    protected void readProperties(Map<String, String> props) {
        mainSpacing = Geometry.parseDouble(props.get("ms"));
        subSpacing = Geometry.parseDouble(props.get("ss"));
        horizontal = "1".equals(props.get("hor"));
    }

    @Override
    public void writeStyle(ShadingRenderer renderer, MatrixStack system, double zSize) {
        // A 3-unit slab covers the whole footprint. Then a second box, shortened by one post width
        // at each end, is drawn with faces 2 and 3 hidden.
        system.setShape(renderer.frontStack);
        renderer.frontStack.setWidth(getWidth2());
        renderer.frontStack.setDepth(getHeight3());
        renderer.frontStack.setHeight(3);
        renderer.frontStack.render(system.duplicate().alignBottom(0));
        renderer.frontStack.setWidth(getWidth2() - getHeight3() * 2);
        renderer.frontStack.setFaceVisible(false, 2);
        renderer.frontStack.setFaceVisible(false, 3);
        renderer.frontStack.render(system.duplicate().alignTop(10).alignLeft(getHeight3()));

        int posts = countPosts();
        double spacing = spacingFor(posts);

        //drawing pillars
        renderer.frontStack.setWidth(getHeight3());
        // Posts rise from the 3-unit base and keep the depth set for the base box. There is one
        // post at each i * spacing.
        renderer.frontStack.setHeight(zSize - 3);
        renderer.frontStack.setFlags(true, true, false, true, true, true);
        for (int i = 0; i < posts; i++) {
            renderer.frontStack.render(system.duplicate().alignTop(0).alignLeft(i * spacing));
        }

        //drawing rails
        system.setShape(renderer.tubeStack);
        renderer.tubeStack.setWidth(1);
        renderer.tubeStack.setDepth(1);
        renderer.tubeStack.setSegments(3);
        renderer.tubeStack.setFaceVisible(false, 0);
        renderer.tubeStack.setFaceVisible(false, 1);

        if (horizontal) {
            // Horizontal bars span between the two end posts and are spread over zSize - 16.
            // Example: zSize 110 and subSpacing 10 give 94 / 10, which rounds to 9, minus 1, so 8
            // bars 94 / 9 ≈ 10.4 apart.
            renderer.tubeStack.setHeight(width - height - height);
            double mainRailHeight = zSize - 3 - 3 - 10;
            double subSpacing = this.subSpacing == 0 ? 1 : this.subSpacing;
            int segments = (int) Math.round(mainRailHeight / subSpacing) - 1;
            if (segments == 0) {
                return;
            }
            double step = mainRailHeight / (segments + 1.0);
            for (int i = 1; i <= segments; i++) {
                // Each tube is rotated 90 degrees about Z so it lies along the railing, starting
                // at height - 1.
                renderer.tubeStack.render(system.duplicate().alignBottom(3 + i * step)
                        .alignLeft(this.height - 1)
                        .rotateAroundZ(90, 0, -renderer.tubeStack.getHeight() / 2));
            }
        } else {
            renderer.tubeStack.setHeight(zSize - 3 - 3 - 10);
            // Balusters fill the gap spacing - height between neighbouring posts. Example: spacing
            // 155, height 10 and subSpacing 10 give 145 / 10, which rounds to 15, minus 1, so 14
            // balusters 145 / 15 ≈ 9.7 apart.
            double segmentZSpacing = spacing - this.height;
            double subSpacing = this.subSpacing == 0 ? 1 : this.subSpacing;
            int segments = (int) Math.round(segmentZSpacing / subSpacing) - 1;
            if (segments == 0) {
                return;
            }
            segmentZSpacing = spacing - this.height;
            double step = segmentZSpacing / (segments + 1.0);
            // The first baluster sits one step past the post edge. The outer loop shifts by one
            // post step per bay, and the inner loop adds step for each baluster.
            double coord_x = this.height - 1;
            coord_x += step;
            for (int i = 0; i < posts - 1; i++) {
                double coord_y = coord_x + i * spacing;
                for (int j = 0; j < segments; j++, coord_y += step) {
                    renderer.tubeStack.render(system.duplicate().alignBottom(3).alignLeft(coord_y));
                }
            }
        }
    }

    @Override
    public double computeExtent() {
        return 30;
    }

    @Override
    protected void onCopied(Furniture item) {
        // Spacing and bar direction are copied only from another Railing.
        if (item instanceof Railing) {
            Railing source = (Railing) item;
            this.mainSpacing = source.mainSpacing;
            this.subSpacing = source.subSpacing;
            this.horizontal = source.horizontal;
        }
    }

    @Override
    protected void drawShape(RenderStyle buffer) {
        //Making base rectangle
        addSquare(this.rightPoint, this.bottomPoint, this.leftPoint, this.topPoint, 0.0, true);
        addSquare(this.rightPoint, this.bottomPoint, this.leftPoint, this.topPoint, 0.0, false);
        finishAll();

        int posts = countPosts();
        double spacing = spacingFor(posts);

        // Both edges of each post are marked, except the first post's left edge and the last
        // post's right edge, which lie on the outline drawn above.
        for (int i = 0; i < posts; i++) {
            double coord_x = spacing * i;
            if (i > 0) {
                startPoint(setPoint(this.tempPoint, coord_x, 0.0, 0.0, 0.0, 0.0, 0.0));
                moveTo(setPoint(this.tempPoint, coord_x, 0.0, 0.0, 0.0, 0.0, 1.0));
            }
            if (i < posts - 1) {
                startPoint(setPoint(this.tempPoint, coord_x + this.height, 0.0, 0.0, 0.0, 0.0, 0.0));
                moveTo(setPoint(this.tempPoint, coord_x + this.height, 0.0, 0.0, 0.0, 0.0, 1.0));
            }
        }
    }

    @Override
    public void collectPaths(ArrayList<FormField> inputs) {
        inputs.add(new FormField(FieldType.LENGTH, "mainSpacing", mainSpacing, R.string.command_stuff_railing_main, new FieldValue.RangeValue(5, 5000)));
        inputs.add(new FormField(FieldType.LENGTH, "subSpacing", subSpacing, R.string.command_stuff_railing_sub, new FieldValue.RangeValue(5, 5000)));
        inputs.add(new FormField(FieldType.BOOL, "horizontal", horizontal, R.string.command_stuff_railing_sub_horizontal, new FieldValue.NullValue()));
    }

    @Override
    public void collectMarkers(List<FormField> markers, Level level, PlanController controller) {
        // Only a change to mainSpacing, tested with Geometry.isZero, sets the flag that calls
        // invalidate.
        boolean f = false;
        for (FormField v : markers) {
            if ("mainSpacing".equals(v.name)) {
                double d = (double) v.value;
                f |= !Geometry.isZero(d - this.mainSpacing);
                this.mainSpacing = d;
            } else if ("subSpacing".equals(v.name)) {
                this.subSpacing = (double) v.value;
            } else if ("horizontal".equals(v.name)) {
                this.horizontal = (Boolean) v.value;
            }
        }
        if (f) {
            invalidate();
        }
    }

    @Override
    public void readAttributes(Map<String, String> map) {
        super.readAttributes(map);
        map.put("ms", Geometry.formatDouble(this.mainSpacing));
        map.put("ss", Geometry.formatDouble(this.subSpacing));
        // An empty string stands for false, and readProperties reads anything other than "1" as
        // false.
        map.put("hor", this.horizontal ? "1" : "");
    }

    @Override
    public double getMaxHeight() {
        return 50;
    }

    @Override
    public double getMinHeight() {
        return 1;
    }

    @Override
    public double getMinWidth() {
        return 20;
    }
}
