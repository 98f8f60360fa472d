/*
 * Supplies shared code with Android strings, by resource id or by dotted key, and starts the plan
 * controller's background-image mode. setContext must be called first. setOptions opens the image
 * chooser only when that context is the plan activity.
 */
package com.ml.planik.android;

import android.content.Context;

import app.command.BackgroundCommand;
import app.command.PlanController;
import app.chart.shape.TransparentItem;
import app.render.StringFormatter;

import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

public class ResourceTextProvider implements StringFormatter {

    private Context context;

    @Override
    public void setOptions(PlanController controller) {
        // The selected level's background cast to TransparentItem. Class.cast passes null through,
        // so a level without a background yields null.
        TransparentItem item = TransparentItem.class.cast(controller.getCanvasHolder().getCanvas().model.getSelectedLevel().furniture.background);
        // With no background and the plan activity as context, the image chooser opens and the
        // mode is left unchanged. With any other context the code falls through and starts the
        // mode with initialState false.
        if (item == null && context instanceof PlanMieszkaniaActivity) {
            // no background yet: the user picks an image first
            ((PlanMieszkaniaActivity) context).showImageChooser();
            return;
        }
        // initialState is true only when the background's image file in the image directory
        // decodes to a positive width.
        boolean initialState = item != null && ImageFiles.readImageBounds(ImageFiles.getImageDir(context, item.getUrl())).outWidth > 0;
        controller.setMode(new BackgroundCommand(initialState));
    }

    @Override
    public String format(int id, Object... arguments) {
        return context.getString(id, arguments);
    }

    @Override
    public String quote(String identifier) {
        // The same lookup as for dotted resource keys: dots become underscores, and an unknown key
        // returns identifier itself.
        int resId = context.getResources().getIdentifier(identifier.replace('.', '_'), "string", PlanMieszkaniaActivity.RESOURCE_PACKAGE);
        if (resId > 0) {
            return context.getResources().getString(resId);
        } else {
            return identifier;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
