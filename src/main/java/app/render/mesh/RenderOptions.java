/*
 * Global mutable switch, on by default, and a counter starting at zero.
 */
package app.render.mesh;

public class RenderOptions {
    public static boolean enabled = true;
    public static int count = 0;
}
