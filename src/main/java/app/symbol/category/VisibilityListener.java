/*
 * Two callbacks: one reports that the underlying data changed, and the other sets visibility.
 */
package app.symbol.category;

public interface VisibilityListener {
    void notifyDataSetChanged();

    void setVisible(boolean visible);
}
