/*
 * Receives the pieces of one menu row as each PlanItem's addTo calls it: icon and label resource
 * ids, a furniture part or text with a style, a style image, a title and a keyed toggle.
 * Subclasses decide how these are shown.
 */
package app.symbol.category;

import app.chart.shape.Furniture;
import app.editor.snap.Modifier;
import app.render.Canvas2;

public abstract class MenuBuilder
{
    public abstract void addIcon(final int iconResId);
    
    public abstract void addLabel(final int labelResId);
    
    public abstract void addPart(final Furniture.FurnitureType type, final Modifier style);
    
    public abstract void addStyle(final Canvas2.Bitmap2 image);
    
    public abstract void addText(final String text, final Modifier style);
    
    public abstract void addTitle(final String title);
    
    public abstract void addToggle(final String key, final boolean enabled);
}
