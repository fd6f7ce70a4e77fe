/**
 * A searcher class that will find the shortest distance moved before
 * coming in contact with a line segment.
 * The dimensions of the ray segment are adjusted to accomodate the diameter of the circle.
 */
public final class PathSearch
{
    private int type;

    private long originX;
    private long originY;
    private long size;

    private LineSegment scratch = new LineSegment();

    public Object owner;
    private long[] bounds = new long[4];

    private long[] lastMin = new long[2];
    private long[] lastMax = new long[2];

    private long[] bestPoint = new long[2];

    /**
     * These are shared by every instance, so calls that reach tryPoint must not overlap across
     * threads.
     */
    private static LineSegment workA = new LineSegment();
    private static LineSegment workB = new LineSegment();
    private static LineSegment workC = new LineSegment();
    private static long[] contactPoint = new long[2];
    private static long[] tmpDelta = new long[2];

    public PathSearch(long startX, long startY, long radius)
    {
        // Allocated but never stored.
        new LineSegment();
        // This is the only assignment to type, so every method takes the circle branch.
        type = 2;
        originX = startX;
        originY = startY;
        size = radius;
    }

    // Retrieves the initial bounds of the search.
    public final long[] getBounds()
    {
        switch (type)
        {
            case 0: return ((LineSegment)null).getBounds();
            case 1: return ((RopeLine)null).getBoundsLong();
            case 2:
                // Square around the circle as x, y, width, height; e.g. origin (10, 20), radius 3
                // gives (7, 17, 6, 6). The same array is returned on every call.
                bounds[0] = originX - size;
                bounds[1] = originY - size;
                bounds[2] = size << 1;
                bounds[3] = size << 1;
                break;
        }
        return bounds;
    }

    public final String toString()
    {
        switch (type)
        {
            case 0: return ((LineSegment)null).toString();
            case 2: return super.toString();
        }

        return super.toString();
    }

    /**
     * Finds the nearest surface along a trajectory of movement.
     * @param startX Starting X of movement path
     * @param startY Starting Y of movement path
     * @param radius Radius of the sphere moved along the path
     * @param dir Vector representing movement direction and speed
     * @param speed Magnitude of speed scalar
     */
    public final long findBest(long startX, long startY
            , long radius, LineSegment dir, long speed)
    {
        switch (type)
        {
            case 0:
                return evaluateCandidate(startX, startY, radius, dir, speed, null);
            case 1:
            {
                RopeLine rope = null;
                long reach = radius;

                lastMax[0] = Long.MAX_VALUE;
                lastMax[1] = Long.MAX_VALUE;
                
                long best = Long.MAX_VALUE;
                long[] bestVector = new long[2];
                lastMin[0] = 0;
                lastMin[1] = 0;

                LineSegment[] segs = rope.getSegments();
                for (int i = 0; i < segs.length; i++)
                {
                    long result;
                    if ((result = evaluateCandidate(startX, startY, reach, dir, speed, segs[i])) >= 0L)
                    {
                        if (result < best)
                        {
                            best = result;
                            bestVector[0] = scratch.getVector()[0];
                            bestVector[1] = scratch.getVector()[1];
                        }
                    }
                }

                if (best < Long.MAX_VALUE && best > 0L)
                {
                    scratch.setVector(bestVector[0], bestVector[1]);
                    return best;
                }
                else
                {
                    return -1L;
                }
            }
            case 2:
                return tryPoint(startX, startY, radius, dir, speed, originX, originY, size);
        }

        return -1;
    }

    /**
     * Finds the closest contact between a trajectory and a LineSegment.
     *
     * @param startY Point from which the LineSegment is moved.
     * @param radius Cross-section of arc of matching intersections
     * @param dir Vector representing the direction and speed of movements.
     * @param speed Speed scalar of the movement.
     * @param obstacle LineSegment to be evaluated as a point/line restriction.
     */
    private long evaluateCandidate(long startX, long startY
            , long radius, LineSegment dir, long speed, LineSegment obstacle)
    {
        long[] start = obstacle.getOrigin();
        long[] end = obstacle.getEndpoint();
        
        long min_x;
        long max_x;
        if (start[0] <= end[0])
        {
            min_x = start[0];
            max_x = end[0];
        }
        else
        {
            min_x = end[0];
            max_x = start[0];
        }
        
        long min_y;
        long max_y;
        if (start[1] <= end[1])
        {
            min_y = start[1];
            max_y = end[1];
        }
        else
        {
            min_y = end[1];
            max_y = start[1];
        }
        
        // Box covering the circle over the whole move; each side grows only in the direction the
        // vector points. E.g. start (0, 0), radius 2, vector (5, -3) spans x -2..7 and y -5..2.
        long bounds_x = startX - radius;
        long bounds_right = startX + radius;
        long bounds_y = startY - radius;
        long bounds_bottom = startY + radius;
        
        if (dir != null)
        {
            long[] vector = dir.getVector();
            
            if (vector[0] < 0)
            {
                bounds_x += vector[0];
            }
            else if (vector[0] > 0)
            {
                bounds_right += vector[0];
            }
            if (vector[1] < 0)
            {
                bounds_y += vector[1];
            }
            else if (vector[1] > 0)
            {
                bounds_bottom += vector[1];
            }
        }

        // If the segment's box misses the swept box, no contact is possible.
        if (!LineSegment.overlaps(min_x, min_y, max_x, max_y, bounds_x, bounds_y, bounds_right, bounds_bottom))
        {
            return -1;
        }

        long[] projectedPoint = dir.projectOntoNormal(obstacle);
        long best = -1L;
        long mag_hypot = 0;
        // A zero-length projection skips the line test, and best stays -1, so only the endpoints
        // can produce a hit.
        if ((mag_hypot = FixedMath.sqrt(FixedMath.multiply(projectedPoint[0], projectedPoint[0]) + FixedMath.multiply(projectedPoint[1], projectedPoint[1]))) != 0)
        {
            //Translate the ray's position to the overlapping projected point.
            projectedPoint[0] = FixedMath.multiply(FixedMath.divide(projectedPoint[0], mag_hypot), radius);
            projectedPoint[1] = FixedMath.multiply(FixedMath.divide(projectedPoint[1], mag_hypot), radius);

            // This moves the caller's direction segment to the edge of the circle that faces the
            // obstacle, and the change remains after return.
            dir.setOrigin(startX + projectedPoint[0], startY + projectedPoint[1]);
            best = dir.intersect(new long[2], obstacle, speed);
        }

        long result;

        // For a hit on the line itself, the surface is the segment; endpoint hits replace it with
        // the normal that tryPoint leaves in scratch.
        bestPoint[0] = obstacle.getVector()[0];
        bestPoint[1] = obstacle.getVector()[1];

        final int margin = 0;

        // lastMax holds the previous segment's endpoint, so a vertex shared by consecutive
        // segments is tested only once. A point result is taken if it is an earlier non-negative
        // hit, or if there is no hit yet.
        if ((obstacle.getOrigin()[0] != lastMax[0] || obstacle.getOrigin()[1] != lastMax[1])
                && ((result = tryPoint(startX, startY, radius, dir, speed, obstacle.getOrigin()[0], obstacle.getOrigin()[1], margin)) < best && result >= 0L || best < 0))
        {
            best = result;
            bestPoint[0] = scratch.getVector()[0];
            bestPoint[1] = scratch.getVector()[1];
        }
        
        long[] end_ = obstacle.getEndpoint();
        lastMax[0] = end_[0];
        lastMax[1] = end_[1];
        if ((result = tryPoint(startX, startY, radius, dir, speed, end_[0], end_[1], margin)) < best && result >= 0L || best < 0)
        {
            best = result;
            bestPoint[0] = scratch.getVector()[0];
            bestPoint[1] = scratch.getVector()[1];
        }

        // scratch is left holding the surface that reflect bounces off.
        scratch.setVector(bestPoint[0], bestPoint[1]);
        return best;
    }
    
    /**
     * Returns the share of the allowed movement that is covered before the circle
     * touches the given point, or -1 if the point is not touched.
     */
    private long tryPoint(long startX, long startY
            , long radius, LineSegment direction, long excess
            , long origin_x, long origin_y, long safeArea)
    {
        // Longest distance allowed this call: path length scaled by the speed scalar.
        long extent = FixedMath.multiply(direction.getLength(), excess);
        long radius_ = radius + safeArea;

        workA.setVector(origin_x - startX, origin_y - startY);
        long hypot;

        long[] normal = workA.getNormal();
        // scratch is overwritten here even when the point is then rejected.
        scratch.setVector(normal[0], normal[1]);

        long[] extended_point = workA.projectOnto(direction);

        // workC runs from the foot of the perpendicular on the path to the point, so its length is
        // the point's distance from the line of movement.
        workC.setOriginKeepEndpoint(startX + extended_point[0], startY + extended_point[1]);
        workC.setEndpoint(origin_x, origin_y);

        long delta;
        //The point must lie within the enlarged radius around the line of movement.
        if ((delta = radius_ - workC.getLength()) < 0L)
        {
            return -1L;
        }

        //Generate the separating axis and its orthogonal foot.
        hypot = FixedMath.sqrt(FixedMath.multiply(radius_, radius_)
                - FixedMath.multiply(workC.getLength(), workC.getLength()));
        contactPoint[0] = startX + extended_point[0] - FixedMath.multiply(direction.getUnitVector()[0], hypot);
        contactPoint[1] = startY + extended_point[1] - FixedMath.multiply(direction.getUnitVector()[1], hypot);
        
        workB.setVector(contactPoint[0] - startX, contactPoint[1] - startY);
        //The distance from the starting point to this point must be less than the total traversable distance.
        if (workB.getLength() > extent)
        {
            return -1L;
        }

        //Die if movement is in the reverse direction.
        if (workB.dot(direction) < 0)
        {
            return -1L;
        }

        //Distance from the starting point to the contact point.
        tmpDelta[0] = contactPoint[0] - startX;
        tmpDelta[1] = contactPoint[1] - startY;

        long impactDistance = FixedMath.sqrt(FixedMath.multiply(tmpDelta[0], tmpDelta[0])
                + FixedMath.multiply(tmpDelta[1], tmpDelta[1]));

        long accuracy;

        // A zero extent would divide by zero; it counts as contact at the start.
        if (extent == 0L)
        {
            accuracy = 0L;
        }
        else
        {
            // Fraction of the allowed move used before touching, in FixedMath units; e.g. 3 of 12
            // gives 0.25.
            accuracy = FixedMath.divide(impactDistance, extent);
        }

        return accuracy;
    }

    /**
     * Uses the surface left in scratch by the last findBest, so call it only after that.
     */
    public final void reflect(LineSegment segment)
    {
        long[] newPoint = new long[2];
        segment.reflect(newPoint, scratch);
        segment.setVector(newPoint[0], newPoint[1]);
    }
}
