/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package app.drawing;

public final class Placeholder {
}
