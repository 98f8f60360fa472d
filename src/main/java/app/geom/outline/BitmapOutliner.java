package app.geom.outline;

import java.util.ArrayList;
import java.util.List;

public class BitmapOutliner {

    private final int width;
    private final int height;
    private final byte[] pixels;

    public BitmapOutliner(int width, int height, byte[] pixels) {
        this.width=width;
        this.height=height;
        this.pixels=pixels;
    }

    /**
     * Coordinates are 1-based corner positions, so anything off the bitmap reads as empty and the
     * border counts as a perimeter.
     */
    private boolean isFilled(int x, int y) {
        if (x <= 0 || x > width || y <= 0 || y > height) {
            return false;
        }

        // Corner (1, 1) maps to pixels[0].
        return pixels[(y - 1) * width + (x - 1)] != 0x00;
    }

    /**
     * Return a value 0-15 representing the filled corners of a one-pixel square
     * where the supplied coordinates point to the square's top-left corner.
     */
    private int cornerMask(int x, int y) {
        // Bit 0x1 is the pixel up and left of the corner, 0x2 up-right, 0x4 down-left, 0x8
        // down-right; e.g. only up-left filled gives 0x1.
        return (isFilled(x, y) ? 0x1 : 0x0) |
            (isFilled(x + 1, y) ? 0x2 : 0x0) |
            (isFilled(x, y + 1) ? 0x4 : 0x0) |
            (isFilled(x + 1, y + 1) ? 0x8 : 0x0);
    }

    /**
     * Beginning from the first set pixel encountered, return the outline as
     * a sequence of coordinates.
     *
     * Coordinates are in "bitmap space", where +x is pointing right and +y
     * is pointing down.
     */
    public List<int[]> traceOutline() {
        OutlinePath p=findStart();
        ArrayList<int[]> ret=new ArrayList<>();

        if (p == null) {
            return ret;
        }

        // The y is negated here while the traced steps are added unchanged, so the points follow
        // the stored Direction offsets.
        int[] curPt={p.getStartX(), -p.getStartY()};
        ret.add(curPt);
        List<Direction> l=p.getSegmentList();

        for (Direction d: l) {
            curPt=new int[] { curPt[0] + d.dx, curPt[1] + d.dy };
            ret.add(curPt);
        }
        return ret;
    }

    /**
     * Scan the bitmap for set (non-zero) pixels
     * and trace the first set perimeter found.
     *
     * @return a shape's outline traced in terms of a start point and a sequence
     * of offsets describing line segments in "bitmap space". Returns null if
     * no pixels are set.
     */
    public OutlinePath findStart() {
        int size=width * height;

        for (int ix=0; ix < size; ++ix) {
            if (pixels[ix] != 0x00) {
                // The index gives 0-based pixel coordinates, which as a 1-based corner is the
                // top-left corner of that pixel, whose up-left neighbour is always empty.
                return traceFrom(ix % width, ix / width);
            }
        }

        return null;
    }

    /**
     * Build a polygon by tracing the perimeter of a set of pixels
     * starting from an initial given coordinate.
     *
     * @param x x coordinate of a point lying along the perimeter.
     * @param y y coordinate of a point lying along the perimeter.
     * @return a polygon describing the pixel set
     * @throws IllegalArgumentException if the supplied coordinates do not lie on a perimeter.
     */
    public OutlinePath traceFrom(int x, int y) {
        // Clamping keeps the start on the corner grid from 0 to width and 0 to height.
        if (x < 0) {
            x=0;
        }

        if (x > width) {
            x=width;
        }

        if (y < 0) {
            y=0;
        }

        if (y > height) {
            y=height;
        }

        // Corner mask values 0 and 15 never lie along a perimeter
        if (cornerMask(x, y) == 0x0 || cornerMask(x, y) == 0xF) {
            throw new IllegalArgumentException(
                String.format("Supplied initial coordinates (%d, %d) do not lie on a perimeter.", x, y));
        }

        ArrayList<Direction> segments=new ArrayList<>();
        Direction segment=null;
        int curX=x;
        int curY=y;

        // The loop runs until it comes back to the start corner, so the path is closed; a start
        // point off this loop would never end.
        do {
            int mask=cornerMask(curX, curY);

            switch (mask) {
            // Single corner filled

            case 0x01:
                segment=Direction.N;
                break;

            case 0x02:
                segment=Direction.E;
                break;

            case 0x04:
                segment=Direction.W;
                break;

            case 0x08:
                segment=Direction.S;
                break;

            // Two corners filled
            case 0x03:
                segment=Direction.E;
                break;

            case 0x0A:
                segment=Direction.S;
                break;

            case 0x0C:
                segment=Direction.W;
                break;

            case 0x05:
                segment=Direction.N;
                break;

            case 0x06:
                // Diagonal corners: the direction depends on the previous step
                if (segment == Direction.N) {
                    segment=Direction.W;
                } else {
                    segment=Direction.E;
                }

                break;

            case 0x09:
                // Diagonal corners: the direction depends on the previous step
                if (segment == Direction.E) {
                    segment=Direction.N;
                } else {
                    segment=Direction.S;
                }

                break;

            // Three corners filled
            case 0x0B:
                segment=Direction.S;
                break;

            case 0x07:
                segment=Direction.E;
                break;

            case 0x0E:
                segment=Direction.W;
                break;

            case 0x0D:
                segment=Direction.N;
                break;

            default:
                // Masks 0 and 15 cannot be reached from a perimeter corner.
                throw new IllegalStateException();
            }

            segments.add(segment);
            curX=curX + segment.dx;
            curY=curY + segment.dy;
        } while (curX != x || curY != y);

        // The start y is stored negated, to match traceOutline.
        return new OutlinePath(x, -y, segments);
    }
}
