/*
 * Generates the triangles of an elliptic cylinder centred on the local origin, spanning Y from
 * -height/2 to +height/2, with X radius width and Z radius depth. Callers set the extents through
 * the setters, then call render, which reads the current matrix from the stack and emits up to
 * three face groups: the side wall (slot 2), the top cap (slot 0) and the bottom cap (slot 1),
 * each only if its visible flag is set. Each triangle is written into the scratch rows xs, ys and
 * zs at row index, then passed to emitStrip or emitSmoothStrip. reset zeroes every extent but
 * keeps the segment count.
 */
package app.render.mesh;

/**
 * Renderer-side cylinder primitive.
 *
 * <p>{@code Cylinder} emits side, top, and bottom ring faces into the shared
 * triangle buffers.  When an inner cap ring is set, the caps are drawn as
 * rings between the inner and the outer extents instead of full discs.
 */
public class Cylinder extends ShadingRenderer.Shape {

    /** Radius-like extent on the local X axis. */
    private double width;
    /** Radius-like extent on the local Z axis. */
    private double depth;
    /** Inner cap ring X extent; caps are full discs when this is not positive. */
    private double taper;
    /** Inner cap ring Z extent. */
    private double offset;
    /** Vertical extent. */
    private double height;
    /** Number of radial steps around the local Y axis. Defaults to 10. */
    private int    segments = 10;

    /**
     * @param vertices       shared renderer vertex store
     * @param triangles      shared renderer triangle store
     * @param geometryHelper helper used to compute geometry from the transform stack
     */
    Cylinder(FloorplanMesh.Mesh vertices,
             FloorplanMesh.Mesh triangles,
             GeometryMath geometryHelper)
    {
        super(vertices, triangles, 3, geometryHelper);  // 3 face slots: side + top + bottom
        // Starts every extent at zero, so render emits nothing until a positive height is set.
        reset();
    }

    /**
     * @return nominal cylinder depth/diameter on the local Z axis
     */
    @Override
    public double getDepth()
    {
        // width and depth hold half-extents, so the reported size doubles them; a depth of 0.5
        // reports 1.0.
        return depth * 2.0;
    }

    /**
     * @return cylinder height
     */
    @Override public double getHeight()
    {
        return height;
    }

    /**
     * @return nominal cylinder width/diameter
     */
    @Override public double getWidth()
    {
        return width * 2.0;
    }

    /**
     * Reset cylinder parameters while preserving segment count.
     */
    @Override
    public void reset()
    {
        super.reset();
        // segments is not touched here, so a count set earlier survives reset; only the field
        // initializer gives the default of 10.
        height = offset = taper = depth = width = 0;
    }

    /**
     * Emit side faces and optional top/bottom caps.
     *
     * @param stack renderer matrix stack
     */
    public void render(MatrixStack stack)
    {
        // Nothing is emitted for a cylinder without height.
        if ( this.height <= 0 ) return;

        // The same matrix is passed to every emit call below, so all three face groups share one
        // transform.
        float[] matrix = stack.currentMatrix();

        // The transformed origin is subtracted from each transformed normal below, so stored
        // normals are relative to the origin.
        float[] origin = geometry.transformFromOrigin(matrix);

        float ox = origin[0];
        float oy = origin[1];
        float oz = origin[2];

        // reversed[index] makes mirror -1, which points every side and cap normal the other way
        // without changing vertex positions.
        double mirror = reversed[index] ? -1 : 1;
        boolean flip = stack.isFlipped();

        if ( visible[ index ][ 2 ] )
        {
            // Each face group first emits its slot's index, then that group's triangles.
            emitIndex( indices[ index ][ 2 ] );

            // previousSweep starts at segments - 1, so the first pass joins the last spoke to
            // spoke 0 and closes the ring; with segments 4 the pairs are (3,0), (0,1), (1,2),
            // (2,3). If segments is zero or negative the loop body never runs.
            for ( int sweep = 0, previousSweep = segments - 1; sweep < segments; previousSweep = sweep++ )
            {
                // Spokes are evenly spaced; with the default 10 segments each step is 2π/10, about
                // 0.628 radians or 36 degrees.
                double currentRadian = ( sweep ) * Math.PI * 2.0 / segments;
                double previousRadian = ( previousSweep ) * Math.PI * 2.0 / segments;

                double currentCos = Math.cos( currentRadian ), currentSin = Math.sin( currentRadian );
                // For a point (width·cos, depth·sin) on the ellipse, the outward normal is
                // proportional to (depth·cos, width·sin), so the radii swap axes here; with width
                // equal to depth this is simply the radial direction.
                double nx = depth * mirror * currentCos;
                double ny = 0;
                double nz = width * mirror * currentSin;
                float[] normal = geometry.normalizeDirection(matrix, nx, ny, nz, true);

                // nx0..nz0 belong to the current spoke and nx1..nz1 to the previous one; each
                // vertex takes the normal of its own spoke, which gives smooth shading around the
                // wall.
                float nx0 = normal[0] - ox;
                float ny0 = normal[1] - oy;
                float nz0 = normal[2] - oz;

                double previousCos = Math.cos( previousRadian ), previousSin = Math.sin( previousRadian );
                nx = depth * mirror * previousCos;
                ny = 0;
                nz = width * mirror * previousSin;
                normal = geometry.normalizeDirection(matrix, nx, ny, nz, true);

                float nx1 = normal[0] - ox;
                float ny1 = normal[1] - oy;
                float nz1 = normal[2] - oz;

                // Triangle 1
                xs[ index ][ 0 ] = (float) ( previousCos * width );
                // First half of the wall quad: previous spoke bottom, previous spoke top, current
                // spoke top.
                ys[ index ][ 0 ] = (float) ( -height / 2.0 );
                zs[ index ][ 0 ] = (float) ( previousSin * depth );
                normalXs[ index ][ 0 ] = nx1;
                normalYs[ index ][ 0 ] = ny1;
                normalZs[ index ][ 0 ] = nz1;

                xs[ index ][ 1 ] = (float) ( previousCos * width );
                ys[ index ][ 1 ] = (float) ( height / 2.0 );
                zs[ index ][ 1 ] = (float) ( previousSin * depth );
                normalXs[ index ][ 1 ] = nx1;
                normalYs[ index ][ 1 ] = ny1;
                normalZs[ index ][ 1 ] = nz1;

                xs[ index ][ 2 ] = (float) ( currentCos * width );
                ys[ index ][ 2 ] = (float) ( height / 2.0 );
                zs[ index ][ 2 ] = (float) ( currentSin * depth );
                normalXs[ index ][ 2 ] = nx0;
                normalYs[ index ][ 2 ] = ny0;
                normalZs[ index ][ 2 ] = nz0;
                // The smooth variant is used because the normals arrays were filled per vertex;
                // the cap code below fills only positions and calls emitStrip.
                emitSmoothStrip(matrix, flip, false, false);

                // Triangle 2
                xs[ index ][ 0 ] = (float) ( currentCos * width );
                // Second half of the quad: current top, current bottom, previous bottom, which
                // shares the diagonal from previous bottom to current top with the first triangle.
                ys[ index ][ 0 ] = (float) ( height / 2.0 );
                zs[ index ][ 0 ] = (float) ( currentSin * depth );
                normalXs[ index ][ 0 ] = nx0;
                normalYs[ index ][ 0 ] = ny0;
                normalZs[ index ][ 0 ] = nz0;

                xs[ index ][ 1 ] = (float) ( currentCos * width );
                ys[ index ][ 1 ] = (float) ( -height / 2.0 );
                zs[ index ][ 1 ] = (float) ( currentSin * depth );
                normalXs[ index ][ 1 ] = nx0;
                normalYs[ index ][ 1 ] = ny0;
                normalZs[ index ][ 1 ] = nz0;

                xs[ index ][ 2 ] = (float) ( previousCos * width );
                ys[ index ][ 2 ] = (float) ( -height / 2.0 );
                zs[ index ][ 2 ] = (float) ( previousSin * depth );
                normalXs[ index ][ 2 ] = nx1;
                normalYs[ index ][ 2 ] = ny1;
                normalZs[ index ][ 2 ] = nz1;
                emitSmoothStrip(matrix, flip, false, false);
            }
        }

        //Top = 0
        if ( visible[ index ][ 0 ] )
        {
            //Top Polygon
            emitIndex( indices[ index ][ 0 ] );

            // The top cap normal is +Y, negated when mirror is -1, and is computed once for the
            // whole cap.
            float[] normal = geometry.normalizeDirection(matrix, 0, mirror, 0, false);

            float nx0 = normal[0];
            float ny0 = normal[1];
            float nz0 = normal[2];

            // One normal vertex is added to target before the cap triangles, so every triangle of
            // the top cap shares it.
            target.addVertex( nx0 - ox, ny0 - oy, nz0 - oz );

            for ( int sweep = 0, previousSweep = segments - 1; sweep < segments; previousSweep = sweep++ )
            {
                double currentRadian = ( sweep ) * Math.PI * 2.0 / segments;
                double previousRadian = ( previousSweep ) * Math.PI * 2.0 / segments;

                double currentCos = Math.cos( currentRadian ), currentSin = Math.sin( currentRadian );
                double previousCos = Math.cos( previousRadian ), previousSin = Math.sin( previousRadian );

                // Only taper is tested; offset takes effect only inside this branch. With taper
                // 0.5, offset 0.5, width 1 and depth 1, the cap becomes a flat ring from radius
                // 0.5 to 1.
                if ( taper > 0.0 )
                {
                    // Triangle 1
                    xs[ index ][ 0 ] = (float) ( taper * currentCos );
                    // Each ring segment is the quad inner-current, outer-current, outer-previous,
                    // inner-previous, split into two triangles that share the inner-current to
                    // outer-previous diagonal.
                    ys[ index ][ 0 ] = (float) ( height / 2.0 );
                    zs[ index ][ 0 ] = (float) ( offset * currentSin );

                    xs[ index ][ 1 ] = (float) ( currentCos * width );
                    ys[ index ][ 1 ] = (float) ( height / 2.0 );
                    zs[ index ][ 1 ] = (float) ( currentSin * depth );

                    xs[ index ][ 2 ] = (float) ( width * previousCos );
                    ys[ index ][ 2 ] = (float) ( height / 2.0 );
                    zs[ index ][ 2 ] = (float) ( previousSin * depth );
                    emitStrip(matrix, false, flip);

                    // Triangle 2
                    xs[ index ][ 0 ] = (float) ( currentCos * taper );
                    ys[ index ][ 0 ] = (float) ( height / 2.0 );
                    zs[ index ][ 0 ] = (float) ( currentSin * offset );

                    xs[ index ][ 1 ] = (float) ( width * previousCos );
                    ys[ index ][ 1 ] = (float) ( height / 2.0 );
                    zs[ index ][ 1 ] = (float) ( depth * previousSin );

                    xs[ index ][ 2 ] = (float) ( previousCos * taper );
                    ys[ index ][ 2 ] = (float) ( height / 2.0 );
                    zs[ index ][ 2 ] = (float) ( previousSin * offset );
                    emitStrip(matrix, false, flip);
                }
                else
                {
                    // Without an inner ring the cap is a fan: each segment is one triangle from
                    // the centre to the current and previous outer points.
                    xs[index][0] = 0;
                    ys[index][0] = (float) (height / 2.0);
                    zs[index][0] = 0;

                    xs[index][1] = (float) (currentCos * width);
                    ys[index][1] = (float) (height / 2.0);
                    zs[index][1] = (float) (currentSin * depth);

                    xs[index][2] = (float) (previousCos * width);
                    ys[index][2] = (float) (height / 2.0);
                    zs[index][2] = (float) (previousSin * depth);
                    emitStrip(matrix, false, flip);
                }
            }
        }

        if ( visible[ index ][ 1 ] )
        {
            //Bottom Polygon
            emitIndex( indices[ index ][ 1 ] );

            // The bottom cap normal is the top cap normal reversed, -Y when mirror is 1.
            float[] normal = geometry.normalizeDirection(matrix, 0, -mirror, 0, false);

            float nx0 = normal[0];
            float ny0 = normal[1];
            float nz0 = normal[2];

            // As on the top cap, a single normal vertex is added to target before the bottom
            // triangles.
            target.addVertex( nx0 - ox, ny0 - oy, nz0 - oz );

            for ( int sweep = 0, previousSweep = segments - 1; sweep < segments; previousSweep = sweep++ )
            {
                double currentRadian = ( sweep ) * Math.PI * 2.0 / segments;
                double previousRadian = ( previousSweep ) * Math.PI * 2.0 / segments;

                double currentCos = Math.cos( currentRadian ), currentSin = Math.sin( currentRadian );
                double previousCos = Math.cos( previousRadian ), previousSin = Math.sin( previousRadian );

                if ( taper > 0.0 )
                {
                    // Triangle 1
                    xs[ index ][ 0 ] = (float) ( taper * currentCos );
                    ys[ index ][ 0 ] = (float) ( -height / 2.0 );
                    zs[ index ][ 0 ] = (float) ( offset * currentSin );

                    // Previous and current outer points are in the opposite order from the top
                    // cap, which reverses the winding so the bottom faces down.
                    xs[ index ][ 1 ] = (float) ( previousCos * width );
                    ys[ index ][ 1 ] = (float) ( -height / 2.0 );
                    zs[ index ][ 1 ] = (float) ( previousSin * depth );

                    xs[ index ][ 2 ] = (float) ( width * currentCos );
                    ys[ index ][ 2 ] = (float) ( -height / 2.0 );
                    zs[ index ][ 2 ] = (float) ( currentSin * depth );
                    emitStrip(matrix, false, flip);

                    // Triangle 2
                    xs[ index ][ 0 ] = (float) ( currentCos * taper );
                    ys[ index ][ 0 ] = (float) ( -height / 2.0 );
                    zs[ index ][ 0 ] = (float) ( currentSin * offset );

                    // The second ring triangle also swaps its last two vertices compared with the
                    // top cap, keeping both halves of each bottom quad wound the same way.
                    xs[ index ][ 1 ] = (float) ( taper * previousCos );
                    ys[ index ][ 1 ] = (float) ( -height / 2.0 );
                    zs[ index ][ 1 ] = (float) ( offset * previousSin );

                    xs[ index ][ 2 ] = (float) ( width * previousCos );
                    ys[ index ][ 2 ] = (float) ( -height / 2.0 );
                    zs[ index ][ 2 ] = (float) ( previousSin * depth );
                    emitStrip(matrix, false, flip);
                }
                else
                {
                    xs[index][0] = 0;
                    ys[index][0] = (float) (-height / 2.0);
                    zs[index][0] = 0;

                    // The bottom fan also lists the previous point before the current one, the
                    // reverse of the top fan.
                    xs[index][1] = (float) (previousCos * width);
                    ys[index][1] = (float) (-height / 2.0);
                    zs[index][1] = (float) (previousSin * depth);

                    xs[index][2] = (float) (currentCos * width);
                    ys[index][2] = (float) (-height / 2.0);
                    zs[index][2] = (float) (depth * currentSin);
                    emitStrip(matrix, false, flip);
                }
            }
        }
    }

    /**
     * Set vertical extent.
     *
     * @param height  height
     */
    public void setHeight( double height )
    {
        // render returns at once for a height of zero or below.
        this.height = height;
    }

    /**
     * Set primary radius on local X.
     *
     * @param width radius width
     */
    public void setWidth( double width )
    {
        // Half-extent on X; used for vertex X positions and as the Z factor of the side normals.
        this.width = width;
    }

    /**
     * Set inner cap ring extent on local X.
     *
     * @param taper inner cap ring X extent
     */
    public void setTaper( double taper )
    {
        // A value of zero or below makes both caps full fans; a positive value turns both into
        // rings.
        this.taper = taper;
    }

    /**
     * Set primary radius on local Z.
     *
     * @param depth radius depth
     */
    public void setDepth( double depth )
    {
        // Half-extent on Z; used for vertex Z positions and as the X factor of the side normals.
        this.depth = depth;
    }

    /**
     * Set inner cap ring extent on local Z.
     *
     * @param offset inner cap ring Z extent
     */
    public void setOffset( double offset )
    {
        // Read only when taper is positive, and then it sets the inner ring's Z half-extent on
        // both caps.
        this.offset = offset;
    }

    /**
     * Set radial segment count.
     *
     * @param segments segment count
     */
    public void setSegments( int segments )
    {
        // Every loop in render runs this many times and divides the full circle by it, so each
        // face group gets this many segments.
        this.segments = segments;
    }
}
