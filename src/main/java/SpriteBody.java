/*
 * Simulates a ball that moves and collides in fixed-point coordinates. Each canProceed call
 * applies any pending impulse, then takes one of two paths. A targeted ball rides its wheel. Any
 * other ball gets friction and capped gravity, then a swept move against path segments in the
 * world's grid rows. When segments are hit, the ball advances to the earliest hit, reflects off
 * every tied segment and recurses with the rest of the step. If nothing is hit, it moves freely,
 * tests wheels and walls, and reports loss. posX/posY are the master position, and position[] is
 * resynced from them after each step.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteBody extends Sprite {

    private BounceGame2 world;
    /**
     * Start of the current sweep, used only to build the swept bounding box.
     */
    private long prevX, prevY;
    /**
     * Fixed-point position; position[] holds the integer copy written back after each frame.
     */
    private long posX, posY;
    /**
     * Counts segment and wheel hits while in mode 1, where the fifth hit removes the ball;
     * attachTarget lowers it by one.
     */
    int hitCount;
    /**
     * The vector is the velocity per full step, and the origin is moved to the current position
     * after each free step.
     */
    private LineSegment velocity;
    private long radius;
    private Animation sprites;
    /**
     * Segments tied for the earliest hit fraction in the current sweep; it is cleared at each
     * sweep and on every new minimum.
     */
    private Vector contacts;
    private ColorWheel target;
    /**
     * Horizontal offset from the wheel's position, clamped to half the wheel's width either way.
     */
    private int targetOffsetX;
    public static final int FLAG_TARGETED = 0x0200;
    /**
     * Per-ball fixed-point friction and gravity, defaulting to the world's constants.
     */
    public long frictionX = BounceGame2.FRICTION_X, gravityY = BounceGame2.GRAVITY_Y;
    public int stuckCount = 0;

    static {
        FixedMath.parse("1");
        new LineSegment(0, 0);
        new LineSegment();
        new LineSegment();
    }
    
    public SpriteBody(BounceGame2 world, Animation sprite) {
        super(sprite);
        new LineSegment();
        new LineSegment();
        this.world = world;
        velocity = new LineSegment(0, 0);
        new Vector();
        contacts = new Vector();
        hitCount = 0;
        
        // The radius is half the union bounds width; for example, a width of 16 gives r=8, and the
        // outline disc spans -8 with size 15.
        final int r = sprite.getUnionBounds()[2] / 2;
        radius = FixedMath.fromInt(r);
        ArcRenderer discSprite 
            = new ArcRenderer(-r, -r, (r << 1) - 1, (r << 1) - 1, 0, 360);
        discSprite.setBackground(new int[] { 0x15, 0x3a, 0x5b });
        discSprite.filled = false;
        discSprite.setCount(6);
        discSprite.setTarget(new int[] { 0x08, 0x16, 0x4a });        
        velocity.setVector(posX, posY);
        sprites = new Animation(discSprite);
        timers[2] = 0;       
    }

    /**
     * The impulse is only stored here. The next canProceed applies it as the new velocity length
     * and keeps the direction; values of zero or below are ignored.
     */
    public final void setImpulse(long impulse) {
        pendingImpulse = impulse;
    }
    
    private int mode = 0;
    private long pendingImpulse;
    
    public final void setMode(int mode) {
        this.mode = mode;
    }
    
    public final int getMode() { return mode; }
  
    public final boolean drawAt(int offset,
                                   int offset2, Graphics g) {

        return super.drawAt(offset, offset2, g);
    }    
    
    public final void attachTarget(ColorWheel target) {
        setFlag(FLAG_TARGETED, true);
        this.target = target;
        // Example: a wheel 20 wide with the ball 14 pixels right of it clamps the offset to 10.
        targetOffsetX = position[0] - target.position[0];
        hitCount--;
        if (targetOffsetX < -(target.getWidth() / 2)) {
            targetOffsetX = -(target.getWidth() / 2);
        } else if (targetOffsetX > (target.getWidth() / 2)) {
            targetOffsetX = (target.getWidth() / 2);
        }
    }
    
    public final void setPosition(long x, long y) {
        posX = x;
        posY = y;
    }
    
    /**
     * Always returns true; the impulse is applied before friction and gravity so it takes effect
     * this frame.
     */
    public final boolean canProceed() {
        if (pendingImpulse > 0) {
            velocity.setLength(pendingImpulse);
            pendingImpulse = 0;
        }

        if (hasFlag(FLAG_TARGETED)) {
            position[0] = target.position[0] + targetOffsetX;
            // Puts the ball's bottom on the wheel's bounds index 1, then rebuilds the fixed-point
            // position from the integer one so free motion resumes from here.
            setBottom(target.getBounds()[1]);
            posX = FixedMath.fromInt(position[0]);
            posY = FixedMath.fromInt(position[1]);
        } else {

            long[] vector = velocity.getVector();
            // Friction pulls vx toward zero without crossing it; for example, vx=3 with friction 5
            // gives -2, which is clamped to 0. vx=0 takes the else branch and stays 0.
            if (vector[0] > 0) {
                vector[0] -= frictionX;
                if (vector[0] < 0) { vector[0] = 0; }
            } else {
                vector[0] += frictionX;
                if (vector[0] > 0) { vector[0] = 0; }
            }
            // Only downward (positive y) speed is capped; upward speed is unbounded.
            vector[1] += gravityY;
            if (vector[1] > BounceGame2.MAX_FALL_SPEED) {
                vector[1] = BounceGame2.MAX_FALL_SPEED;
            }
            velocity.setVector(vector[0], vector[1]);
            // LineSegment.ONE is the full frame's travel as a fixed-point fraction.
            this.moveWithCollision(LineSegment.ONE);
            position[0] = (int)FixedMath.toInt(posX);
            position[1] = (int)FixedMath.toInt(posY);
            velocity.setOrigin(posX, posY);
        }
        return true;
    }

    public final String toString() {
        return "x=" + FixedMath.toString(posX)
                + ", y=" + FixedMath.toString(posY)
                + "  vx=" + FixedMath.toString(velocity.getVector()[0])
                + ", vy=" + FixedMath.toString(velocity.getVector()[1]);
    }

    /**
     * vel is the fraction of the step still to travel. Each hit recurses with the remainder, so
     * one frame can bounce several times.
     */
    private final void moveWithCollision(long vel) {
        long[] v = velocity.getVector();
        prevX = posX;
        prevY = posY;
        long newX = posX + FixedMath.multiply(v[0], vel);
        long newY = posY + FixedMath.multiply(v[1], vel);

        // The box covers the circle at both start and end, plus one unit of margin on every side.
        long minX = prevX - radius < newX - radius
            ? prevX - radius - LineSegment.ONE
            : newX - radius - LineSegment.ONE;
        long minY = prevY - radius < newY - radius
            ? prevY - radius - LineSegment.ONE
            : newY - radius - LineSegment.ONE;
        long maxX = prevX + radius > newX + radius
            ? prevX + radius + LineSegment.ONE
            : newX + radius + LineSegment.ONE;
        long maxY = prevY + radius > newY + radius
            ? prevY + radius + LineSegment.ONE
            : newY + radius + LineSegment.ONE;

        // Segments are only searched when the swept box overlaps the world bounds; otherwise the
        // ball moves freely.
        if (maxY >= world.boundsTop && minY <= world.boundsBottom &&
            maxX >= world.boundsLeft && minX <= world.boundsRight)
        {
            long firstH = Long.MAX_VALUE;
            PathSearch firstS = null;
            // The row range is clamped to 0..NUM_ROWS-1 so edge-of-grid boxes still index valid
            // rows.
            int gridStart = BounceGame2.rowAt(minY);
            if (gridStart <= 0) { gridStart = 0; }
            int gridEnd = BounceGame2.rowAt(maxY);
            if (gridEnd >= BounceGame2.NUM_ROWS - 1) {
                gridEnd = BounceGame2.NUM_ROWS - 1;
            }
            Vector rowsVec = world.getRows();
            contacts.removeAllElements();

            for (int row = gridStart; row <= gridEnd; row++) {
                Enumeration enm1 =
                    ((Vector) rowsVec.elementAt(row)).elements();
                while (enm1.hasMoreElements()) {
                    PathSearch s2 = (PathSearch) enm1.nextElement();
                    long[] bds = s2.getBounds();
                    if (overlaps(minX, minY, maxX - minX, maxY - minY,
                                 bds[0], bds[1], bds[2], bds[3]))
                    {
                        // A negative result means no hit. The smallest non-negative fraction wins,
                        // and equal fractions are all kept so a corner reflects off each segment.
                        long h = s2.findBest(posX, posY, radius,
                                             velocity, vel);
                        if (h >= 0 && h < firstH) {
                            firstH = h;
                            firstS = s2;
                            contacts.removeAllElements();
                            contacts.addElement(s2);
                        } else if (h >= 0 && h == firstH) {
                            contacts.addElement(s2);
                        }
                    }
                }
            }

            if (firstS != null) {
                // Advances by fraction firstH of the velocity, which places the ball at the
                // contact point.
                posX += FixedMath.multiply(v[0], firstH);
                posY += FixedMath.multiply(v[1], firstH);
                Enumeration enm2 = contacts.elements();
                while (enm2.hasMoreElements()) {
                    PathSearch s3 = (PathSearch) enm2.nextElement();
                    // Mode 0 always reflects. Other modes reflect only when the segment owner's
                    // timers[2] is 18, but the collide callback fires for each contact regardless.
                    if (mode == 0 || ((Sprite) s3.owner).timers[2] == 18) {
                        s3.reflect(velocity);
                    }
                    world.onBallCollide(this, s3);
                    // Each contact counts separately, so two tied segments add two hits.
                    if (mode == 1) {
                        hitCount++;
                        if (hitCount >= 5) {
                            world.onBallRemoved(this);
                            return;
                        }
                    }
                }
                // Continues with the reflected velocity for the remaining fraction vel - firstH.
                moveWithCollision(vel - firstH);
                return;
            }
        }

        // This is the collision-free path: full move, then wheels, then walls.
        posX += FixedMath.multiply(v[0], vel);
        posY += FixedMath.multiply(v[1], vel);
        checkHazards();
        // Side walls clamp the centre one radius inside the field and mirror vx.
        if (posX < radius) {
            posX = radius;
            velocity.setVector(0 - velocity.getVector()[0],
                               velocity.getVector()[1]);
        } else if (posX > FixedMath.fromInt(BounceGame2.fieldWidth) - radius) {
            posX = FixedMath.fromInt(BounceGame2.fieldWidth) - radius;
            velocity.setVector(0 - velocity.getVector()[0],
                               velocity.getVector()[1]);
        }
        // At the top wall, vy flips and a random jitter of up to ONE/10, with random sign, is
        // added to vx and subtracted from the new vy.
        if (posY < radius) {
            posY = radius;
            int virk = (int)LineSegment.ONE / 10;
            virk = GameCanvas.randomInt(virk);
            virk *= GameCanvas.randomInt(2) > 0 ? 1 : -1;
            velocity.setVector(velocity.getVector()[0] + virk,
                               0 - velocity.getVector()[1] - virk);
        }

        // The ball is lost once its top is below fieldHeight or its bottom is above 0.
        if (getBounds()[1] > BounceGame2.fieldHeight||getBottom() < 0) {
            world.onBallLost(this);
        }
    }
    
    /**
     * Only the first wheel with nonzero width whose box overlaps the ball's square is handled.
     * getMode picks the face the ball is pushed out of (0 right, 1 left, 2 below, 3 above). A
     * reference point bounceOffset behind the ball on that axis, aligned with the wheel's centre
     * on the other axis, sets the new direction.
     */
    public final void checkHazards() {
        Vector ps = world.getWheels();
        Enumeration enm1 = ps.elements();
        while (enm1.hasMoreElements()) {
            ColorWheel blt = (ColorWheel)enm1.nextElement();
            long[] hit = blt.getFixedBounds();
            if (blt.getCurrentWidth() > 0 && overlaps(posX - radius,
                         posY - radius, radius << 1, radius << 1,
                         hit[0], hit[1], hit[2], hit[3]))
            {           
                int side = blt.getMode();
                long newX = 0, newY = 0;
                switch (side) {
                    case 0: posX = hit[0] + hit[2] + radius;
                        newX = posX - BounceGame2.bounceOffset;
                        newY = FixedMath.fromInt(blt.position[1]);
                        break;
                    case 1: posX = hit[0] - radius;
                        newX = posX + BounceGame2.bounceOffset;
                        newY = FixedMath.fromInt(blt.position[1]);
                        break;
                    case 2: posY = hit[1] + hit[3] + radius;
                        newX = FixedMath.fromInt(blt.position[0]);
                        newY = posY - BounceGame2.bounceOffset;
                        break;
                    case 3: posY = hit[1] - radius;
                        newX = FixedMath.fromInt(blt.position[0]);
                        newY = posY + BounceGame2.bounceOffset;
                        break;

                }
                world.onBallHitWheel(this, blt);
                // With no enemies left, the ball stops and docks instead of bouncing.
                if (world.getEnemyCount() == 0) {
                    velocity.setVector(0, 0);
                    world.onBallDocked(this, blt);
                    return;
                } else if (mode == 1) {
                    hitCount++;
                    if (hitCount >= 5) {
                        world.onBallRemoved(this);
                        return;
                    }
                }
                // The new velocity is the unit vector from the reference point to the ball times
                // bounceScale. For example, in mode 0 with the ball level with the wheel centre,
                // it points straight right.
                long dx = posX - newX, dy = posY - newY;
                long magnitude = FixedMath.sqrt(
                                                FixedMath.multiply(dx, dx)
                                              + FixedMath.multiply(dy, dy));
                long nX, nY;
                dx = FixedMath.divide(dx, magnitude);
                dy = FixedMath.divide(dy, magnitude);
                nX = FixedMath.multiply(dx, BounceGame2.bounceScale);
                nY = FixedMath.multiply(dy, BounceGame2.bounceScale);
                velocity.setVector(nX, nY);
                
                return;
            }
        }
    }

    /**
     * Zeroes every entry of the arcs table of the first frame's ArcRenderer.
     */
    public final void clearTrail() {
        ArcRenderer rnd = (ArcRenderer)sprites.frameAt(0);
        for (int a = 0; a < rnd.arcs.length; a++) {
            for (int b = 0; b < rnd.arcs[a].length; b++) {
                rnd.arcs[a][b] = 0;
            }
        }
    }
    
    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping.
     */
    private static boolean overlaps(long rectX, long rectY,
                                   long rectW, long rectH,
                                   long otherX, long otherY,
                                   long otherW, long otherH)
    {
        if (otherX + otherW >= rectX && otherX <= rectX + rectW)
        {
            if (otherY + otherH >= rectY && otherY <= rectY + rectH) {
                return true;
            }
        }
        return false;
    }
        
}
