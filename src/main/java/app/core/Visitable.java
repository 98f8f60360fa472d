/*
 * A match test that hands itself to a visitor. accept runs the visitor first and onStart after it,
 * so code in an overriding onStart runs once the walk is over.
 */
package app.core;

/**
 * A test applied to each item that a {@link Visitor} hands it; the visitor decides which items
 * to walk and may stop when {@link #matches} returns true.
 */
public abstract class Visitable<T> {
    public interface Visitor<T> {
        void visit(Visitable<T> visitable);
    }

    public abstract boolean matches(T item);

    public void accept(Visitor<T> visitor) {
        visitor.visit(this);
        onStart();
    }

    /** Called once after the visitor has walked the items. */
    public void onStart() {
    }
}
