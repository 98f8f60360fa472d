// Stand-in for de.lighti.clipper.ClipperBase (Clipper library, not served): the base type of DefaultClipper.
package de.lighti.clipper;

/**
 * Empty; the library's ClipperBase holds the edge logic.
 */
public abstract class ClipperBase implements Clipper {
}
