/*
 * Holds a sprite's position, its Animation scene and optional horizontal and vertical Effects, and
 * is advanced by tick and drawn by render. Each tick saves the previous position, counts down the
 * lifetime and event timers, applies the enabled effects, asks the listener whether to go on,
 * advances or chains the scene, then applies the edge mode of each axis. Bit 0x40 of flags marks
 * the sprite as alive: detach clears it, drops the effects and listener and reports the end to the
 * listener. The bounds getters fill reused arrays, so a caller must copy one result before another
 * bounds call overwrites it.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Indexes 0 and 1 hold the horizontal and vertical edge modes, 2 and 3 the blink counter and
     * interval, 5 the last tick argument and 6 the event code passed to onSpriteEvent.
     */
    private byte[] state = new byte[7];
    /**
     * Index 0 is a lifetime countdown that ends the sprite on reaching zero, index 1 counts down
     * to a scheduled event, and index 2 holds the id from setId.
     */
    public short[] timers = new short[3];
    public Sprite prev;
    public Sprite next;
    public Animation scene;
    public Effect horizontalEffect;
    public Effect verticalEffect;
    private int[] boundsCache = { 0, 0, 0, 0 };
    /**
     * Left, top, right, bottom; created lazily by setLimits or setEdgeMode, so an edge mode set
     * without setLimits works against all-zero limits.
     */
    private int[] limits;
    public final int[] position = { 0, 0 };
    public final int[] lastPosition = { 0, 0 };
    public int priority = Integer.MAX_VALUE;
    int flags = 4396353;
    public Object userData;
    public EventHandler listener;
    /**
     * Position recorded by the last layout call.
     */
    private int[] snapshot = new int[2];
    private int[] worldBounds = { 0, 0, 0, 0 };
    private int[] defaultBounds = new int[4];

    public Sprite() {
        this(0, 0, Animation.EMPTY);
    }

    public Sprite(final Animation scene) {
        this(0, 0, scene);
    }

    public Sprite(final int x, final int y) {
        this(x, y, Animation.EMPTY);
    }

    public Sprite(final int x, final int y, final Animation animation) {
        position[0] = x;
        position[1] = y;
        lastPosition[0] = x;
        lastPosition[1] = y;
        scene = animation;
        horizontalEffect = null;
        verticalEffect = null;
        scene.updateCachedBounds();
    }

    public void setScene(final Animation scene) {
        this.scene = scene;
    }

    public final void setFlag(final int flag, final boolean enabled) {
        if (enabled) {
            flags |= flag;
        }
        else {
            flags &= ~flag;
        }
    }

    public final boolean hasFlag(final int flag) {
        return (flags & flag) > 0;
    }

    public boolean render(final int offsetX, final int offsetY, final Graphics graphics) {
        boolean keep = true;
        // A sprite that is no longer alive is neither drawn nor blinked, and reports false.
        if ((flags & 0x40) == 0x0) {
            return false;
        }
        // With a blink interval of 3 the counter reaches 3, 6, 9 and the visible bit 0x1 flips at
        // each of those calls.
        if (state[3] > 0) {
            state[2]++;
            if (state[2] % state[3] == 0) {
                if ((flags & 0x1) > 0) {
                    flags &= 0xFFFFFFFE;
                }
                else {
                    flags |= 0x1;
                }
            }
        }
        // A hidden sprite skips drawing but keep stays true, so it is not detached.
        if ((flags & 0x1) > 0) {
            keep = this.drawAt(position[0] + offsetX, position[1] + offsetY, graphics);
        }
        if (!keep) {
            this.detach(listener);
        }
        return keep;
    }

    public boolean drawAt(final int x, final int y, final Graphics graphics) {
        // A false result from the scene ends the sprite through abort.
        final boolean painted = scene.paint(graphics, x, y);
        if (!painted) {
            return abort();
        }
        return painted;
    }

    boolean tick(final byte b) {
        state[5] = b;
        if ((flags & 0x40) == 0x0) {
            return false;
        }
        // The result is discarded; the call only refreshes the shared default bounds from the
        // position before it moves this tick.
        this.getDefaultBounds();
        // Saved before effects and edge modes move the sprite, so getDeltaX measures this tick's
        // movement.
        lastPosition[0] = position[0];
        lastPosition[1] = position[1];
        // The pre-decrement means setTimer(2) survives one tick and aborts on the second; a value
        // of 0 means no limit.
        if (timers[0] > 0 && --timers[0] <= 0) {
            return abort();
        }
        // Without a listener the event countdown is not decremented, so it stays pending.
        if (listener != null && timers[1] > 0 && --timers[1] <= 0) {
            listener.onSpriteEvent(this, state[6]);
        }
        if (horizontalEffect != null && (flags & 0x10000) > 0) {
            horizontalEffect.apply();
        }
        if (verticalEffect != null && (flags & 0x20000) > 0) {
            verticalEffect.apply();
        }
        if (listener != null && !listener.onSpriteUpdate(this)) {
            return abort();
        }
        if (!canProceed()) {
            return abort();
        }
        // When the current scene finishes, the next one in the chain is rewound and takes over;
        // with none left the sprite ends. A paused scene is not ticked at all.
        if (!scene.paused && !scene.tick(b)) {
            final Animation nextScene;
            if ((nextScene = scene.next) == null) {
                return abort();
            }
            nextScene.rewind();
            this.setScene(nextScene);
        }
        // limit modes: 7 wraps around, 9 clamps, 19 removes the sprite when outside
        switch (state[0]) {
            // Wrap: with limits 0 to 100, x = -5 becomes 95; lastPosition shifts by the same span
            // so the delta is not a jump of 100.
            case 7: {
                if (position[0] < limits[0]) {
                    position[0] = position[0] + (limits[2] - limits[0]);
                    lastPosition[0] += limits[2] - limits[0];
                    break;
                }
                if (position[0] > limits[2]) {
                    position[0] = position[0] - (limits[2] - limits[0]);
                    lastPosition[0] -= limits[2] - limits[0];
                    break;
                }
                break;
            }
            // Clamp: the position is held at the limit, while lastPosition keeps its unclamped
            // value.
            case 9: {
                if (position[0] < limits[0]) {
                    position[0] = limits[0];
                    break;
                }
                if (position[0] > limits[2]) {
                    position[0] = limits[2];
                    break;
                }
                break;
            }
            // Remove: any position past either limit ends the sprite.
            case 19: {
                if (position[0] < limits[0] || position[0] > limits[2]) {
                    return abort();
                }
                break;
            }
        }
        // Same three modes on the vertical axis, using top and bottom limits.
        switch (state[1]) {
            case 7: {
                if (position[1] < limits[1]) {
                    position[1] = position[1] + (limits[3] - limits[1]);
                    lastPosition[1] += limits[3] - limits[1];
                    break;
                }
                if (position[1] > limits[3]) {
                    position[1] = position[1] - (limits[3] - limits[1]);
                    lastPosition[1] -= limits[3] - limits[1];
                    break;
                }
                break;
            }
            case 9: {
                if (position[1] < limits[1]) {
                    position[1] = limits[1];
                    break;
                }
                if (position[1] > limits[3]) {
                    position[1] = limits[3];
                    break;
                }
                break;
            }
            case 19: {
                if (position[1] < limits[1] || position[1] > limits[3]) {
                    return abort();
                }
                break;
            }
        }
        return true;
    }

    final boolean abort() {
        this.detach(listener);
        return false;
    }

    public boolean canProceed() {
        return true;
    }

    public final void setHorizontalEffect(final Effect effect) {
        // An invalid effect is rejected; the previous effect is invalidated before the new one is
        // applied once at once.
        if (effect != null && !effect.isValid()) {
            throw new NullPointerException();
        }
        if (this.horizontalEffect != null) {
            this.horizontalEffect.invalidate();
        }
        this.horizontalEffect = effect;
        if (this.horizontalEffect != null) {
            this.horizontalEffect.apply();
        }
    }

    public final void setVerticalEffect(final Effect effect) {
        if (effect != null && !effect.isValid()) {
            throw new NullPointerException();
        }
        if (this.verticalEffect != null) {
            this.verticalEffect.invalidate();
        }
        this.verticalEffect = effect;
        if (this.verticalEffect != null) {
            this.verticalEffect.apply();
        }
    }

    public final void setLeft(final int n) {
        // Offset is how far the bounds' left edge sits from the position; with bounds starting 4
        // left of x, setLeft(10) puts x at 14.
        final int offset = this.getBounds()[0] - position[0];
        position[0] = n - offset;
    }

    public final void setRight(final int n) {
        // The same idea using the right edge, that is bounds left plus width.
        final int offset = this.getBounds()[0] + this.getBounds()[2] - position[0];
        position[0] = n - offset;
    }

    public final void setTop(final int n) {
        final int offset = this.getBounds()[1] - position[1];
        position[1] = n - offset;
    }

    public final void setBottom(final int n) {
        final int offset = this.getBounds()[1] + this.getBounds()[3] - position[1];
        position[1] = n - offset;
    }

    public final void setLimits(final int left, final int top, final int right, final int bottom) {
        if (limits == null) {
            limits = new int[4];
        }
        limits[0] = left;
        limits[1] = top;
        limits[2] = right;
        limits[3] = bottom;
    }

    /**
     * Builds boundsCache as the span between the effects' attributes 1 and 0, widened by the
     * margins between position and bounds; an axis without an effect just copies the current
     * bounds.
     */
    public final void layout() {
        int left = position[0];
        int right = position[0];
        if (horizontalEffect != null) {
            left = horizontalEffect.getAttribute(1);
            right = horizontalEffect.getAttribute(0);
        }
        int top = position[1];
        int bottom = position[1];
        if (verticalEffect != null) {
            top = verticalEffect.getAttribute(1);
            bottom = verticalEffect.getAttribute(0);
        }
        final int offsetLeft = position[0] - this.getBounds()[0];
        final int offsetTop = position[1] - this.getBounds()[1];
        final int offsetRight = this.getRight() - position[0];
        final int offsetBottom = this.getBottom() - position[1];
        // Example: position 20, bounds 16 to 30, effect range 10 to 50 gives left 6 and width 58.
        boundsCache[0] = left - offsetLeft;
        boundsCache[1] = top - offsetTop;
        boundsCache[2] = right + offsetRight - boundsCache[0];
        boundsCache[3] = bottom + offsetBottom - boundsCache[1];
        if (horizontalEffect == null) {
            boundsCache[0] = this.getBounds()[0];
            boundsCache[2] = this.getBounds()[2];
        }
        if (verticalEffect == null) {
            boundsCache[1] = this.getBounds()[1];
            boundsCache[3] = this.getBounds()[3];
        }
        snapshot[0] = position[0];
        snapshot[1] = position[1];
    }

    boolean validate(final byte b) {
        if ((flags & 0x40) == 0x0) {
            return false;
        }
        boolean keep = true;
        if (listener != null) {
            keep = listener.onSpriteValidate(this);
        }
        if (!keep) {
            return abort();
        }
        return true;
    }

    /**
     * The field is cleared first, but the listener passed in is the one told onSpriteFinished, and
     * only after effects are invalidated and the alive bit is cleared.
     */
    void detach(final EventHandler listener) {
        this.listener = null;
        if (horizontalEffect != null) {
            horizontalEffect.invalidate();
            horizontalEffect = null;
        }
        if (verticalEffect != null) {
            verticalEffect.invalidate();
            verticalEffect = null;
        }
        // Clearing 0x40 makes render, tick, validate and overlaps treat the sprite as gone.
        flags &= 0xFFFFFFBF;
        if (listener != null) {
            listener.onSpriteFinished(this);
        }
    }

    public int[] getBounds() {
        final int[] frame;
        // Uses the scene's union frame shifted by the position, falling back to its cached bounds
        // when no union is available.
        if ((frame = scene.getUnionBounds()) == null) {
            return this.getDefaultBounds();
        }
        worldBounds[0] = frame[0] + position[0];
        worldBounds[1] = frame[1] + position[1];
        worldBounds[2] = frame[2];
        worldBounds[3] = frame[3];
        return worldBounds;
    }

    public final int getRight() {
        return this.getBounds()[0] + this.getBounds()[2];
    }

    public final int getBottom() {
        return this.getBounds()[1] + this.getBounds()[3];
    }

    public final int getDeltaX() {
        final int[] defaultBounds;
        // Left edge of the default bounds moved back by this tick's horizontal motion: left 50
        // after moving from 40 to 45 gives 45.
        return (defaultBounds = this.getDefaultBounds())[0] + (lastPosition[0] - position[0]);
    }

    public final void setEdgeMode(final byte mode) {
        if (limits == null) {
            limits = new int[4];
        }
        // Only the vertical mode is set here; the limits array is created so the mode can read it.
        state[1] = mode;
    }

    public int[] getDefaultBounds() {
        // Like getBounds but always from the scene's cached bounds, which the constructor
        // refreshes.
        final int[] bounds = scene.cachedBounds;
        defaultBounds[0] = bounds[0] + position[0];
        defaultBounds[1] = bounds[1] + position[1];
        defaultBounds[2] = bounds[2];
        defaultBounds[3] = bounds[3];
        return defaultBounds;
    }

    public final boolean overlaps(final Sprite sprite) {
        // Both sprites must still be alive before their default bounds are tested for
        // intersection.
        return (flags & 0x40) != 0x0 && (sprite.flags & 0x40) != 0x0 && GameCanvas.intersects(this.getDefaultBounds(), sprite.getDefaultBounds());
    }

    public final void show() {
        // Makes the sprite visible and stops any blinking by zeroing the interval.
        flags |= 0x1;
        state[3] = 0;
        flags |= 0x1000;
    }

    public final void setBlink(final int interval) {
        state[2] = 0;
        // The interval is truncated to a byte; 0 turns blinking off.
        state[3] = (byte)interval;
        flags |= 0x1;
    }

    public final void hide() {
        flags &= 0xFFFFFFFE;
        state[3] = 0;
        flags &= 0xFFFFEFFF;
    }

    public void kill() {
        // Detaches first, then sets bit 0x400.
        this.detach(listener);
        flags |= 0x400;
    }

    public final void setId(final short id) {
        timers[2] = id;
    }

    public void onKeyDown(final int keyCode) {
    }

    public void onKeyUp(final int keyCode) {
    }

    public final void setTimer(final short n) {
        // A zero request becomes 1, so the sprite ends on the very next tick instead of living
        // forever.
        if (n == 0) {
            timers[0] = 1;
        }
        else {
            timers[0] = n;
        }
    }

    public final void scheduleEvent(final int ticks, final byte event) {
        // Ticks are truncated to a short; the event code is stored for the onSpriteEvent call in
        // tick.
        timers[1] = (short)ticks;
        state[6] = event;
    }
}
