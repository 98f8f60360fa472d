// Stand-in for de.lighti.clipper.Paths (Clipper library, not served).
package de.lighti.clipper;

import java.util.ArrayList;

public class Paths extends ArrayList<Path> {
}
