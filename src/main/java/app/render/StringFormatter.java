/*
 * Text service behind AppServices.editor: formats resource ids with arguments, maps text, and
 * receives a PlanController.
 */
package app.render;

import app.command.PlanController;

public interface StringFormatter {
    String format(int resId, Object... args);

    String quote(String text);

    void setOptions(PlanController controller);
}
