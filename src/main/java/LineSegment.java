/**
 * A LineSegment is a vector in the coordinate plane.
 *
 <p>A LineSegment keeps its origin, its vector and its endpoint, both as
 fixed-point values and as integer coordinates. The vector is the endpoint
 minus the origin.</p>
 */
public final class LineSegment
{
	// The fixed-point value of one
	public static final long ONE = FixedMath.fromInt(1);

	// Class members: Do not override or directly use these values.
	private int[] originInt, vectorInt, endpointInt, boundsInt;

	/**
	 * projTemp and tempVec are per-instance scratch space for reflect, so a bounce allocates no
	 * arrays.
	 */
	private long[] origin, vector, endpoint, normal, reverseNormal,
		unitVector, bounds, projTemp, tempVec;

	/**
	 * Meaningful only while lengthDirty is false.
	 */
	private long length;

	/**
	 * A true flag means the matching cached value is stale and its getter recomputes it. intDirty
	 * is set only by scale and rotate, because the other mutators update the integer arrays at
	 * once.
	 */
	private boolean normalDirty, unitDirty, lengthDirty, intDirty,
		boundsDirty;

	// Important fixed-point constants
	private static long angleUnit = FixedMath.divide(FixedMath.PI,
		FixedMath.fromInt(180));

	/**
	 * Creates a new Line with the origin at (0,0) and a
	 * a zero vector.
	 */
	public LineSegment()
	{
		this(0,0,0,0);
	}

	/**
	 * Creates a new Line with a (0,0) origin.
	 * The vector of the Line will be set to (0,0); the
	 * arguments are not used.
	 *
	 * @param x2 The x-vector of the Line.
	 * @param y2 The y-vector of the Line.
	 */
	public LineSegment(final int x2, final int y2)
	{
		this(0,0,0,0);
	}

	/**
	 * Creates a new Line from integer coordinates of its origin
	 * and its endpoint.
	 *
	 * @param x  The x-coordinate of the origin.
	 * @param y  The y-coordinate of the origin.
	 * @param x2 The x-coordinate of the endpoint.
	 * @param y2 The y-coordinate of the endpoint.
	 */
	public LineSegment(final int x, final int y, final int x2, final int y2)
	{
		// Set the members
		this.originInt = new int[] {x, y};
		this.vectorInt = new int[] {x2 - x, y2 - y};
		this.endpointInt = new int[] {x2, y2};
		this.boundsInt = new int[4];

		// Initialize the fixed-point arrays
		this.origin = new long[] {FixedMath.fromInt(x), FixedMath.fromInt(y)};
		this.endpoint = new long[] {FixedMath.fromInt(x2), FixedMath.fromInt(y2)};
		this.vector = new long[] {FixedMath.fromInt(x2 - x), FixedMath.fromInt(y2 - y)};
		this.normal = new long[2];
		this.reverseNormal = new long[2];
		this.unitVector = new long[2];
		this.projTemp = new long[2];
		this.tempVec = new long[2];
		this.bounds = new long[4];

		// Mark all of the derived vectors as invalid
		this.normalDirty = this.unitDirty = this.lengthDirty =
			this.boundsDirty = true;
	}

	/**
	 * Creates a new Line from fixed-point coordinates.
	 *
	 * @param x  The x-coordinate of the origin.
	 * @param y  The y-coordinate of the origin.
	 * @param x2 The x-coordinate of the endpoint.
	 * @param y2 The y-coordinate of the endpoint.
	 */
	public LineSegment(final long x, final long y, final long x2, final long y2)
	{
		// Convert to integers and initialize the integer vectors
		final int ix = (int)FixedMath.toInt(x),
			    ix2 = (int)FixedMath.toInt(x2),
			    iy = (int)FixedMath.toInt(y),
			    iy2 = (int)FixedMath.toInt(y2);

		this.originInt = new int[] {ix, iy};
		// The integer vector is the difference of the converted endpoints, the same rule
		// refreshInts uses, so originInt plus vectorInt equals endpointInt.
		this.vectorInt = new int[] {ix2 - ix, iy2 - iy};
		this.endpointInt = new int[] {ix2, iy2};
		this.boundsInt = new int[4];

		// Initialize the fixed-point arrays
		this.origin = new long[] {x, y};
		this.endpoint = new long[] {x2, y2};
		this.vector = new long[] {x2 - x, y2 - y};
		this.normal = new long[2];
		this.reverseNormal = new long[2];
		this.unitVector = new long[2];
		this.projTemp = new long[2];
		this.tempVec = new long[2];
		this.bounds = new long[4];

		// Mark all of the derived vectors as invalid
		this.normalDirty = this.unitDirty = this.lengthDirty =
			this.boundsDirty = true;
	}

	/**
	 * Converts a degree to a radian. This supplements FixedMath.
	 *
	 * @param degrees The angle in degrees.
	 * @return The angle in radians.
	 */
	public static long toRadians(final long degrees)
	{
		// degrees is fixed-point, so toRadians(FixedMath.fromInt(90)) is about PI/2, within the
		// rounding that angleUnit carries.
		return FixedMath.multiply(degrees, angleUnit);
	}

	/**
	 * Sets the vector of this Line.
	 *
	 * @param newX The new x-vector.
	 * @param newY The new y-vector.
	 */
	public final void setVector(final long newX, final long newY)
	{
			// Set the vector
		this.vector[0] = newX;
		this.vector[1] = newY;

		// Unlike refreshInts, vectorInt is converted here from the fixed-point vector, so it can
		// differ from endpointInt minus originInt when coordinates have fractions. intDirty is
		// left alone, so a refresh still pending after scale or rotate still happens.
		this.vectorInt[0] = (int)FixedMath.toInt(this.vector[0]);
		this.vectorInt[1] = (int)FixedMath.toInt(this.vector[1]);

		// Move the endpoint
		this.endpoint[0] = this.origin[0] + this.vector[0];
		this.endpoint[1] = this.origin[1] + this.vector[1];

		this.endpointInt[0] = (int)FixedMath.toInt(this.endpoint[0]);
		this.endpointInt[1] = (int)FixedMath.toInt(this.endpoint[1]);

		// Mark all of the vectors as changed
		this.normalDirty = this.unitDirty = this.lengthDirty =
			this.boundsDirty = true;
	}

	/**
	 * Changes this Line's length.
	 *
	 * @param newLength This vector's new length.
	 */
	public final void setLength(final long newLength)
	{
			// Get the unit vector
		this.getUnitVector();

		// Resize that vector
		this.setVector(FixedMath.multiply(this.unitVector[0], newLength),
			FixedMath.multiply(this.unitVector[1], newLength));

		// The length is stored directly, so getLength returns newLength exactly rather than the
		// rounded magnitude of the scaled vector. This must come after setVector, which marks the
		// length stale. A negative newLength reverses the direction, and a zero-length line keeps
		// its zero vector because its unit vector is (0,0).
		this.length = newLength;
		this.lengthDirty = false;
	}

	/**
	 * Set this Line's endpoint location.
	 * The length and angle of this Line will be
	 * recalculated.
	 *
	 * @param newX1 The new x-endpoint.
	 * @param newY1 The new y-endpoint.
	 */
	public final void setEndpoint(final long newX1, final long newY1)
	{
		// The origin stays fixed and only the vector changes.
		this.setVector(newX1 - this.origin[0], newY1 - this.origin[1]);
	}

	/**
	 * This allows a user to move the origin
	 * without changing the length of the Line.
	 *
	 * @param newX0 The new x-origin.
	 * @param newY0 The new y-origin.
	 */
	public final void setOrigin(final long newX0, final long newY0)
	{
		// Move the origin
		this.origin[0] = newX0;
		// A translation leaves the vector, length, unit vector and normal unchanged, so only the
		// bounds go stale.
		this.origin[1] = newY0;

		this.originInt[0] = (int)FixedMath.toInt(this.origin[0]);
		this.originInt[1] = (int)FixedMath.toInt(this.origin[1]);

		this.endpoint[0] = this.origin[0] + this.vector[0];
		this.endpoint[1] = this.origin[1] + this.vector[1];

		this.endpointInt[0] = (int)FixedMath.toInt(this.endpoint[0]);
		this.endpointInt[1] = (int)FixedMath.toInt(this.endpoint[1]);

		// Mark the bounding rectangle as needing to be updated
		this.boundsDirty = true;
	}

	/**
	 * This allows a user to move the origin without
	 * changing the endpoint position.
	 *
	 * @param newX0 The new x-origin.
	 * @param newY0 The new y-origin.
	 */
	public final void setOriginKeepEndpoint(final long newX0, final long newY0)
	{
		// The new vector must come from the old endpoint before setOrigin runs, because setOrigin
		// moves the endpoint along with the origin.
		final long newVecX = this.endpoint[0] - newX0;
		final long newVecY = this.endpoint[1] - newY0;

		this.setOrigin(newX0, newY0);
		this.setVector(newVecX, newVecY);
	}

	/**
	 * Makes this Line identical to a given Line.
	 *
	 * @param other The Line to copy.
	 */
	public final void copyFrom(final LineSegment other)
	{
			// Copy the base vectors
		System.arraycopy(other.originInt, 0, this.originInt, 0, 2);
		// Values are copied into this line's own arrays, so arrays already returned by its getters
		// stay valid and show the new values, and no array is shared with other.
		System.arraycopy(other.vectorInt, 0, this.vectorInt, 0, 2);
		System.arraycopy(other.endpointInt, 0, this.endpointInt, 0, 2);

		System.arraycopy(other.origin, 0, this.origin, 0, 2);
		System.arraycopy(other.vector, 0, this.vector, 0, 2);
		System.arraycopy(other.endpoint, 0, this.endpoint, 0, 2);

		// Copy the derived vectors
		System.arraycopy(other.normal, 0, this.normal, 0, 2);
		// Cached values are copied together with their dirty flags, so each one is exactly as
		// valid or stale as it is in other. The scratch arrays are not copied.
		System.arraycopy(other.reverseNormal, 0, this.reverseNormal, 0, 2);
		System.arraycopy(other.unitVector, 0, this.unitVector, 0, 2);
		System.arraycopy(other.bounds, 0, this.bounds, 0, 4);
		System.arraycopy(other.boundsInt, 0, this.boundsInt, 0, 4);

		// Copy the stored value
		this.length = other.length;

		// Copy the dirty flags
		this.normalDirty = other.normalDirty;
		this.unitDirty = other.unitDirty;
		this.lengthDirty = other.lengthDirty;
		this.intDirty = other.intDirty;
		this.boundsDirty = other.boundsDirty;
	}

	/**
	 * Scales the Line by a fixed-point factor.
	 * Both the origin and endpoint are scaled.
	 *
	 * @param factor The scale factor, expressed in a Fixed value.
	 */
	public final void scale(final long factor)
	{
		// Scaling is about (0,0), so a line away from the origin also moves. Only the length,
		// integer and bounds flags are set; the unit vector and normal keep their cached values.
		this.origin[0] = FixedMath.multiply(this.origin[0], factor);
		this.origin[1] = FixedMath.multiply(this.origin[1], factor);

		this.endpoint[0] = FixedMath.multiply(this.endpoint[0], factor);
		this.endpoint[1] = FixedMath.multiply(this.endpoint[1], factor);

		// The vector is rebuilt from the scaled endpoints, so origin plus vector equals endpoint.
		this.vector[0] = this.endpoint[0] - this.origin[0];
		this.vector[1] = this.endpoint[1] - this.origin[1];

		// Invalidate the length, the integer coordinates and the bounds
		this.lengthDirty = this.intDirty = this.boundsDirty = true;
	}

	/**
	 * Rotates this Line about (0,0).
	 *
	 * @param newSin The sin of the rotation angle.
	 * @param newCos The cos of the rotation angle.
	 */
	public final void rotate(final long newSin, final long newCos)
	{
		// Gets the new origin position
		long newX = FixedMath.multiply(newCos, this.origin[0]) -
			FixedMath.multiply(newSin, this.origin[1]);

		long newY = FixedMath.multiply(newSin, this.origin[0]) +
			FixedMath.multiply(newCos, this.origin[1]);

		// newX and newY stay in locals until both are computed, because newY needs the old
		// origin[0].
		this.origin[0] = newX;
		this.origin[1] = newY;

		// Gets the new endpoint position
		newX = FixedMath.multiply(newCos, this.endpoint[0]) -
			FixedMath.multiply(newSin, this.endpoint[1]);

		newY = FixedMath.multiply(newSin, this.endpoint[0]) +
			FixedMath.multiply(newCos, this.endpoint[1]);

		this.endpoint[0] = newX;
		this.endpoint[1] = newY;

		// Rotation keeps the magnitude, so lengthDirty is not set; only the direction caches are.
		this.vector[0] = this.endpoint[0] - this.origin[0];
		this.vector[1] = this.endpoint[1] - this.origin[1];

		// Invalidate the normal, unit vector, integer coordinates and bounds
		this.normalDirty = this.unitDirty = this.intDirty =
			this.boundsDirty = true;
	}

	/**
	 * Refresh the integer coordinate vectors. This is called
	 * when the integer coordinates are requested after they
	 * were invalidated.
	 */
	private final void refreshInts()
	{
		this.originInt[0] = (int)FixedMath.toInt(this.origin[0]);
		this.originInt[1] = (int)FixedMath.toInt(this.origin[1]);

		this.endpointInt[0] = (int)FixedMath.toInt(this.endpoint[0]);
		this.endpointInt[1] = (int)FixedMath.toInt(this.endpoint[1]);

		// Taking the difference of the converted endpoints keeps originInt plus vectorInt equal to
		// endpointInt.
		this.vectorInt[0] = this.endpointInt[0] - this.originInt[0];
		this.vectorInt[1] = this.endpointInt[1] - this.originInt[1];

		this.intDirty = false;
	}

	/**
	 * Returns the dot product of this vector and another.
	 *
	 * @param other The vector to dot with this Line.
	 * @return The dot product.
	 */
	public final long dot(final LineSegment other)
	{
		return this.dot(other.vector);
	}

	/**
	 * Calculates the dot product of this vector against another.
	 *
	 * @param normalVec The vector to dot with this Line.
	 * @return The dot product.
	 */
	private long dot(final long[] normalVec)
	{
		// This uses the raw vector, not the unit vector, so the result scales with this line's
		// length.
		return FixedMath.multiply(this.vector[0], normalVec[0]) +
			FixedMath.multiply(this.vector[1], normalVec[1]);
	}

	/**
	 * Projects this vector onto a Line.
	 *
	 * @param other The Line to project against.
	 * @return The projected vector, as an (x,y) array.
	 */
	public final long[] projectOnto(final LineSegment other)
	{
		// Make sure we have a non-zero length
		long length = this.getLength();

		// A new array is returned on every call, unlike the getters. A zero-length line gives
		// (0,0), and so does a zero-length other, because its unit vector is (0,0).
		final long[] result = new long[2];

		if(length == 0)
			return result;

		// Dot this vector against the other vector, and use the result
		//  to extend the other Line's unit vector
		final long[] unitVec = other.getUnitVector();

		final long dot = this.dot(unitVec);

		// The result is (v·u)u with u as other's unit vector; for example, (3,4) projected onto
		// the x axis gives (3,0).
		result[0] = FixedMath.multiply(dot, unitVec[0]);
		result[1] = FixedMath.multiply(dot, unitVec[1]);

		return result;
	}

	/**
	 * Projects this vector onto the normal of a Line.
	 *
	 * @param other The Line to project against.
	 * @return The projected vector, as an (x,y) array.
	 */
	public final long[] projectOntoNormal(final LineSegment other)
	{
		// Make sure we have a non-zero length
		long length = this.getLength();

		final long[] result = new long[2];

		if(length == 0)
			return result;

		// Dot this vector against the other vector, and use the result
		//  to extend the other Line's normal vector
		final long[] normalVec = other.getNormal();

		// With n as other's unit normal, the result is (v·n)n, the part of this vector that
		// crosses other.
		final long dot = this.dot(normalVec);

		result[0] = FixedMath.multiply(dot, normalVec[0]);
		result[1] = FixedMath.multiply(dot, normalVec[1]);

		return result;
	}

	// Normalized getters

	/**
	 * Returns the unit vector of this Line.
	 *
	 * @return A 2D array of the unit vector.
	 */
	public final long[] getUnitVector()
	{
		// For a zero length, unitDirty stays true, so (0,0) is written again on each call until
		// the vector changes.
		if(this.unitDirty)
		{
			// Store the length
			final long length = this.getLength();

			// If the length is 0, use a (0,0) vector.
			if(length == 0)
			{
				this.unitVector[0] = 0;
				this.unitVector[1] = 0;
			}
			else
			{
				// For example, a vector of (3,4) has length 5 and unit vector (0.6, 0.8).
				this.unitVector[0] = FixedMath.divide(this.vector[0], length);
				this.unitVector[1] = FixedMath.divide(this.vector[1], length);

				this.unitDirty = false;
			}
		}

		// This is the internal array, and it is overwritten on the next recompute.
		return this.unitVector;
	}

	// Getters

	/**
	 * Returns the vector of this Line.
	 *
	 * @return The internal array of the vector.
	 */
	public final long[] getVector()
	{
		// Writing into this array changes the vector without moving the endpoint or marking caches
		// stale, whereas setVector does both.
		return this.vector;
	}

	/**
	 * Returns the origin of this Line.
	 *
	 * @return The internal array of the origin.
	 */
	public final int[] getOriginInt()
	{
		if(this.intDirty)
			this.refreshInts();

		// Refreshed lazily only after scale or rotate, because the other mutators keep it current.
		return this.originInt;
	}

	/**
	 * Returns the origin of this Line.
	 *
	 * @return The internal array of the origin.
	 */
	public final long[] getOrigin()
	{
		// Writing into this array bypasses the endpoint and bounds updates that setOrigin
		// performs.
		return this.origin;
	}

	/**
	 * Returns the endpoint of this Line.
	 *
	 * @return The internal array of the endpoint.
	 */
	public final int[] getEndpointInt()
	{
		if(this.intDirty)
			this.refreshInts();

		return this.endpointInt;
	}

	/**
	 * Returns the endpoint of this Line.
	 *
	 * @return The internal array of the endpoint.
	 */
	public final long[] getEndpoint()
	{
		return this.endpoint;
	}

	/**
	 * Returns the normal of this Line.
	 *
	 * @return The internal array of the normal.
	 */
	public final long[] getNormal()
	{
		// If the normal needs to be calculated, calculate it. Otherwise, return the last normal.
		if(this.normalDirty)
		{
			// The normal is (-uy, ux) and the reverse normal (uy, -ux), refreshed together; a unit
			// vector of (1,0) gives normal (0,1) and reverse (0,-1).
			final long[] unitVec = this.getUnitVector();

			// Use the normalized vector to get a normal
			this.normal[0] = 0 - unitVec[1];
			this.normal[1] = unitVec[0];
			this.reverseNormal[0] = unitVec[1];
			this.reverseNormal[1] = 0 - unitVec[0];

			// Mark the normal as valid
			this.normalDirty = false;
		}

		return this.normal;
	}

	/**
	 * Returns the length of this vector.
	 *
	 * @return The magnitude of this Line's vector.
	 */
	public final long getLength()
	{
		// If the length needs to be calculated, calculate it. Otherwise, return the last length.
		if(this.lengthDirty)
		{
				// Don't use a root if the vector itself consists of all zeroes
			if(this.vector[0] == 0 && this.vector[1] == 0)
			{
				// The zero case skips the square root. For example, (3,4) gives sqrt(9 + 16) = 5
				// on the other path.
				this.length = 0;
				this.lengthDirty = false;
			}
			else
			{
				// The length is the root of the sum of the squares of the coordinates
				this.length = FixedMath.sqrt(FixedMath.multiply(this.vector[0], this.vector[0]) +
					FixedMath.multiply(this.vector[1], this.vector[1]));

				// Mark the length as valid
				this.lengthDirty = false;
			}
		}

		return this.length;
	}

	/**
	 * Returns a simple bounding rectangle for the Line.
	 * The returned Rectangle will always have a positive
	 * width and height.
	 *
	 * @return A 4-element array depicting the bounding Rectangle;
	 *         the first two values are interpreted as the (x,y)  origin of the Rectangle, while the last two
	 *         are interpreted as the (x,y) dimensions of the Rectangle.
	 */
	public final long[] getBounds()
	{
		if(this.boundsDirty)
		{
			// Set the coordinates of the rectangle
			this.bounds[0] = this.origin[0] < this.endpoint[0] ? this.origin[0] : this.endpoint[0];
			this.bounds[1] = this.origin[1] < this.endpoint[1] ? this.origin[1] : this.endpoint[1];
			// Width and height come from the absolute vector; origin (5,2) and endpoint (1,6) give
			// bounds (1,2,4,4).
			this.bounds[2] = Math.abs(this.vector[0]);
			this.bounds[3] = Math.abs(this.vector[1]);

			// Calculate the integer coordinates
			this.boundsInt[0] = (int)FixedMath.toInt(this.bounds[0]);
			this.boundsInt[1] = (int)FixedMath.toInt(this.bounds[1]);
			this.boundsInt[2] = (int)FixedMath.toInt(this.bounds[2]);
			this.boundsInt[3] = (int)FixedMath.toInt(this.bounds[3]);

			// Mark the bounds as valid
			this.boundsDirty = false;
		}

		return this.bounds;
	}

	/**
	 * Returns a human-readable representation of this LineSegment.
	 */
	public final String toString()
	{
		final StringBuffer buffer = new StringBuffer();

		// The output starts with a newline.
		buffer.append("\n");

		buffer.append("Origin\t[" + FixedMath.toString(this.origin[0]) +
			", " + FixedMath.toString(this.origin[1]) + "]\n");

		buffer.append("Vector\t[" + FixedMath.toString(this.vector[0]) +
			", " + FixedMath.toString(this.vector[1]) + "]\n");

		buffer.append("Endpoint\t[" + FixedMath.toString(this.endpoint[0]) +
			", " + FixedMath.toString(this.endpoint[1]) + "]");

		return buffer.toString();
	}

	/**
	 * Intersects this LineSegment against another.
	 *
	 * @param hit The array to store the hit point in.
	 * @param other The other LineSegment to check against.
	 * @param overshoot Factor applied to this line's vector when it is below ONE.
	 * @return The intersection parameter along this line, or -1 if the
	 *         segments do not intersect.
	 */
	public final long intersect(final long[] hit,
		final LineSegment other, final long overshoot)
	{
		// Scale this line, if appropriate
		long vector1_0, vector1_1;

		// overshoot shortens only this line's vector; values of ONE or more leave it as is, and
		// the hit point uses the scaled vector.
		if(overshoot < ONE)
		{
			vector1_0 = FixedMath.multiply(this.vector[0], overshoot);
			vector1_1 = FixedMath.multiply(this.vector[1], overshoot);
		}
		else
		{
			vector1_0 = this.vector[0];
			vector1_1 = this.vector[1];
		}

		// This solves origin1 + t*v1 = origin2 + s*v2. The denominator is v1.x*v2.y - v1.y*v2.x,
		// which is also zero when either vector is zero, so collinear overlapping segments report
		// no hit.
		final long vector2_0 = other.vector[0];
		final long vector2_1 = other.vector[1];

		// Get the denominator for the parameterized equations. It will
		// only be "0" if the vectors are parallel
		final long denom = FixedMath.multiply(0 - vector2_0, vector1_1) +
			FixedMath.multiply(vector1_0, vector2_1);

		// If the denominator is zero, then the lines are parallel
		//  and are not treated as intersecting
		if(denom == 0)
			return -1;

		// The numerators of the two parameters
		final long numer1 = FixedMath.multiply(0 - vector1_1,
			(this.origin[0] - other.origin[0])) +
			FixedMath.multiply(vector1_0, this.origin[1] - other.origin[1]);

		// numer2 yields t, the parameter along this line, and numer1 yields s, the parameter along
		// other.
		final long numer2 = FixedMath.multiply(vector2_0,
			this.origin[1] - other.origin[1]) -
			FixedMath.multiply(vector2_1, this.origin[0] - other.origin[0]);

		// Get the intersect points
		final long paramOne = FixedMath.divide(numer1, denom);
		// For this line (0,0)+(2,0) and other (1,-1)+(0,2): denom is 4 and both numerators are 2,
		// so both parameters are 0.5 and the hit is (1,0).
		final long paramTwo = FixedMath.divide(numer2, denom);

		// Both parameters must be between 0.0 and 1.0 for an
		//  overlap to occur
		if(paramTwo < 0 || paramTwo > ONE ||
			paramOne < 0 || paramOne > ONE)
		{
			// The range check is inclusive, so touching at an endpoint counts as a hit.
			return -1;
		}

		// Otherwise, find the hit point along this line
		hit[0] = this.origin[0] + FixedMath.multiply(
			paramTwo, vector1_0);
		hit[1] = this.origin[1] + FixedMath.multiply(
			paramTwo, vector1_1);

		// The result lies in 0 to ONE along this line, so -1 cannot be confused with a hit.
		return paramTwo;
	}

	/**
	 * Reflects this vector as caused by a bounce.
	 *
	 * @param reflectVec The array used to hold the reflection.
	 * @param normalVec The Line to reflect off.
	 */
	public final void reflect(final long[] reflectVec,
		final LineSegment normalVec)
	{
				// Get the normal of the other Line and its unit vector
		final long[] normal = normalVec.getNormal();
		// getNormal already refreshed other's unit vector. Only reflectVec is written, and this
		// line keeps its vector.
		final long[] unitVec = normalVec.getUnitVector();

		// Get the normal line's dot product with this line
		final long bDotA1 = this.dot(unitVec);

		// Do the projection of this line onto the tangent
		this.projTemp[0] = FixedMath.multiply(bDotA1, unitVec[0]);
		this.projTemp[1] = FixedMath.multiply(bDotA1, unitVec[1]);

		// Get the vector half of the bounce by projecting this
		//  vector onto the normal and multiplying by -1
		final long bDotA2 = this.dot(normal);

		// The tangent part is kept and the normal part negated; against a surface along the x
		// axis, (3,-4) becomes (3,4).
		this.tempVec[0] = FixedMath.multiply(bDotA2, normal[0]);
		this.tempVec[1] = FixedMath.multiply(bDotA2, normal[1]);

		this.tempVec[0] = 0 - this.tempVec[0];
		this.tempVec[1] = 0 - this.tempVec[1];

		// Add the two vector to get the full reflected vector
		reflectVec[0] = this.projTemp[0] + this.tempVec[0];
		reflectVec[1] = this.projTemp[1] + this.tempVec[1];
	}

	/**
	 * Tells if two rectangles overlap. The first is given by
	 * the first four parameters and the second by the last four, each
	 * as left, top, right and bottom. Rectangles that only share
	 * an edge do not overlap.
	 */
	public static boolean overlaps(final long left1, final long top1, final long right1,
		final long bottom1, final long left2, final long top2, final long right2, final long bottom2)
	{
		// These are edge coordinates, not the width and height layout of getBounds; the strict
		// comparisons make shared edges not overlap.
		if(right2 > left1 && bottom2 > top1 && left2 < right1 && top2 < bottom1)
			return true;

		else
			return false;
	}
}
