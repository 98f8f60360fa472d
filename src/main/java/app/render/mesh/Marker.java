/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.render.mesh;

class Marker {

}
