/*
 * Holds an ordered set of child sprites as a doubly linked list and draws, ticks, validates and
 * removes them as one sprite. The head is firstChild and every walk follows prev, so addChild and
 * sortChildren keep priorities non-decreasing from the head, and children drawn later land on top.
 * drawAt can narrow the shared GameCanvas.clipRect to this container's clip rectangle, fill a
 * background colour, draw its own scene and then each child, dropping children whose render fails,
 * and finally restore the outer clip. Bounds come either from the fixed rectangle given to the
 * four-argument constructor or from the union of the children's bounds.
 */
import javax.microedition.lcdui.Graphics;

public class Container extends Sprite implements Backdrop
{
    /**
     * Head of the child list; following prev from here visits children in rising priority, and
     * next points back toward the head.
     */
    private Sprite firstChild;
    /**
     * Read only by drawAt: with a zero timeout the container is skipped unless this is set and
     * GameCanvas.hidden is true.
     */
    private boolean scrollable;
    private boolean hidden;
    public static int defaultDuration;
    /**
     * Frames left before drawAt stops drawing while GameCanvas.loaded is false; the constructor
     * default 804001 is never counted down.
     */
    public int timeout;
    /**
     * Red, green and blue components passed to Graphics.setColor; null means no fill.
     */
    private int[] background;
    /**
     * Reused result of the private getClipBounds, so each call overwrites the last, and drawAt
     * installs this very array as GameCanvas.clipRect.
     */
    private int[] clipBuffer;
    /**
     * Fixed rectangle from the four-argument constructor; when null, bounds come from the children
     * via updateBounds.
     */
    private int[] bounds;
    private int[] contentBounds;
    /**
     * Rectangle getBounds hands out; layoutAt re-derives its x and y from position and keeps its
     * width and height.
     */
    private int[] screenBounds;
    /**
     * Clip rectangle relative to the draw origin; null turns clipping off in drawAt.
     */
    private int[] clipBounds;
    /**
     * One-shot clip that overrides clipBounds on the next drawAt and is then cleared.
     */
    private int[] pendingClip;
    static final int[] EMPTY_BOUNDS;
    /**
     * Difference between the draw origin and position, used to move the background fill onto
     * getBounds.
     */
    private int offsetX;
    private int offsetY;
    private byte frameCount;

    /**
     * Builds a container with no fixed bounds, so addChild sizes it from its children, and
     * clipping stays off until setClipBounds.
     */
    public Container() {
        this.hidden = false;
        this.timeout = 804001;
        this.background = null;
        this.clipBuffer = new int[4];
        this.clipBounds = null;
        this.screenBounds = null;
    }

    /**
     * Gives the container its own scene and uses the one rectangle as fixed bounds, initial screen
     * bounds and clip, so drawing is clipped to it from the start; each field gets its own array.
     */
    public Container(final int n, final int n2, final int n3, final int n4) {
        super(new Animation());
        this.hidden = false;
        this.timeout = 804001;
        this.background = null;
        this.clipBuffer = new int[4];
        this.clipBounds = null;
        this.screenBounds = null;
        this.bounds = new int[] { n, n2, n3, n4 };
        this.screenBounds = new int[] { n, n2, n3, n4 };
        this.clipBounds = new int[] { n, n2, n3, n4 };
        this.setBounds(new int[] { n, n2, n3, n4 });
    }

    /**
     * The array is kept, not copied, and drawAt reads three components from it.
     */
    public void setBackground(final int[] background) {
        this.background = background;
    }

    public final int[] getBackground() {
        return this.background;
    }

    public final void setBounds(final int[] array) {
        // an empty shared scene gets replaced by an own one before bounds are set
        if (this.scene == Animation.EMPTY) {
            // The listener is set aside during setScene and put back afterwards, so setScene runs
            // with no listener attached.
            final EventHandler listener = this.listener;
            this.listener = null;
            this.setScene(new Animation());
            this.listener = listener;
        }
        this.scene.setCachedBounds(array);
        this.scene.setUnionBounds(array);
    }

    public int[] getBounds() {
        // Moves the x and y of screenBounds to follow position first; the array returned is the
        // live field, so a caller that changes it changes the container.
        this.layoutAt(this.position[0], this.position[1]);
        if (this.screenBounds != null) {
            return this.screenBounds;
        }
        return Container.EMPTY_BOUNDS;
    }

    /**
     * Walks from the head and puts the sprite just on the head side of the first child whose
     * priority is strictly greater, or at the tail when there is none, so equal priorities keep
     * insertion order. With children 3 and 5, a sprite of 4 lands between them and a sprite of 2
     * becomes the new head.
     */
    public final void addChild(final Sprite sprite, final int priority) {
        sprite.priority = priority;
        if (this.firstChild != null) {
            for (Sprite child = this.firstChild; child != null; child = child.prev) {
                if (child.priority > priority) {
                    sprite.prev = child;
                    sprite.next = child.next;
                    if (sprite.next != null) {
                        ((Sprite)sprite.next).prev = sprite;
                    }
                    child.next = sprite;
                    // Inserting ahead of the head makes the sprite the new head.
                    if (this.firstChild == child) {
                        this.firstChild = sprite;
                        break;
                    }
                    break;
                }
                else if (child.prev == null) {
                    child.prev = sprite;
                    sprite.next = child;
                    sprite.prev = null;
                    break;
                }
            }
        }
        else {
            this.firstChild = sprite;
            sprite.prev = null;
            sprite.next = null;
        }
        // A container without fixed bounds grows to cover the newly added child.
        if (this.bounds == null) {
            this.updateBounds();
        }
        // This flag is set on add and cleared again by removeChild.
        sprite.flags |= 0x800;
    }

    public final void addChild(final Sprite sprite) {
        this.addChild(sprite, sprite.priority);
    }

    /**
     * Detaches the container, then detaches and unlinks each child with the child's own listener;
     * prev is read first because removeChild nulls it.
     */
    final void detach(final EventHandler eventHandler) {
        super.detach(eventHandler);
        Sprite prev;
        for (Sprite child = this.firstChild; child != null; child = prev) {
            prev = child.prev;
            child.detach(child.listener);
            this.removeChild(child);
        }
    }

    /**
     * Unlinks the sprite from its neighbours and, if it was the head, hands the head on to the
     * next child along prev.
     */
    public final void removeChild(final Sprite sprite) {
        if (sprite.next != null) {
            ((Sprite)sprite.next).prev = sprite.prev;
        }
        if (sprite.prev != null) {
            ((Sprite)sprite.prev).next = sprite.next;
        }
        if (this.firstChild == sprite) {
            this.firstChild = sprite.prev;
        }
        sprite.prev = null;
        sprite.next = null;
        sprite.flags &= 0xFFFFF7FF;
    }

    /**
     * Only children carrying both the 0x100 and 0x400 flags are validated; their results are
     * ignored and the container's own result is returned.
     */
    public final boolean validate(final byte b) {
        for (Sprite child = this.firstChild; child != null; child = child.prev) {
            if ((child.flags & 0x100) > 0 && (child.flags & 0x400) > 0) {
                child.validate(b);
            }
        }
        return super.validate(b);
    }

    /**
     * Ticks each child carrying flag 0x400, head to tail, before ticking the container itself.
     */
    public final boolean tick(final byte b) {
        for (Sprite child = this.firstChild; child != null; child = child.prev) {
            if ((child.flags & 0x400) > 0) {
                child.tick(b);
            }
        }
        return super.tick(b);
    }

    /**
     * Drops every link and the head; each node's prev is read before it is nulled so the walk can
     * continue.
     */
    public void clear() {
        Sprite child = this.firstChild;
        while (child != null) {
            final Sprite sprite = child;
            child = child.prev;
            sprite.next = null;
            sprite.prev = null;
        }
        this.firstChild = null;
    }

    /**
     * Always returns true, both after drawing and on the early exit.
     */
    public boolean drawAt(final int x, final int y, final Graphics graphics) {
        // While GameCanvas.loaded is false, a zero timeout skips drawing unless scrollable is set
        // and GameCanvas.hidden is true; other positive timeouts count down by one per call.
        if (!GameCanvas.loaded) {
            if (this.timeout == 0 && (!this.scrollable || !GameCanvas.hidden)) {
                return true;
            }
            if (this.timeout != 804001 && this.timeout > 0) {
                --this.timeout;
            }
        }
        this.offsetX = x - this.position[0];
        this.offsetY = y - this.position[1];
        // The outer clip is saved so it can be restored once the children are drawn.
        final int[] clipRect = GameCanvas.clipRect;
        if (this.clipBounds != null) {
            final int[] array;
            // A pending clip is copied before offsetting, leaving the caller's array untouched;
            // otherwise the shared clipBuffer is filled.
            if (this.pendingClip == null) {
                array = this.getClipBounds(x, y);
            }
            else {
                array = new int[4];
                System.arraycopy(this.pendingClip, 0, array, 0, 4);
                array[0] += x;
                array[1] += y;
            }
            // intersect with the current clip, clamping negative values to zero
            final int[] clipRect2 = GameCanvas.clipRect;
            // Example: own clip {10, 10, 100, 50} inside outer clip {0, 20, 80, 100} gives left
            // 10, top 20, width 80 − 10 = 70 and height 60 − 20 = 40; rectangles that miss each
            // other give a negative size, clamped to zero.
            int n3 = (array[0] > clipRect2[0]) ? array[0] : clipRect2[0];
            int n4 = (array[1] > clipRect2[1]) ? array[1] : clipRect2[1];
            int n5 = (array[0] + array[2] < clipRect2[0] + clipRect2[2]) ? (array[0] + array[2] - n3) : (clipRect2[0] + clipRect2[2] - n3);
            int n6 = (array[1] + array[3] < clipRect2[1] + clipRect2[3]) ? (array[1] + array[3] - n4) : (clipRect2[1] + clipRect2[3] - n4);
            array[0] = (n3 > 0) ? n3 : 0;
            array[1] = (n4 > 0) ? n4 : 0;
            array[2] = (n5 > 0) ? n5 : 0;
            array[3] = (n6 > 0) ? n6 : 0;
            // The narrowed clip becomes the global one, so nested containers intersect with it in
            // turn.
            GameCanvas.clipRect = array;
            graphics.setClip(array[0], array[1], array[2], array[3]);
            this.pendingClip = null;
            if (this.background != null) {
                graphics.setColor(this.background[0], this.background[1], this.background[2]);
                graphics.fillRect(array[0], array[1], array[2], array[3]);
            }
        }
        // Without a clip, the background fill covers getBounds moved by the offset between draw
        // origin and position.
        if (this.background != null && this.screenBounds != null && this.clipBounds == null) {
            final int[] bounds = this.getBounds();
            graphics.setColor(this.background[0], this.background[1], this.background[2]);
            graphics.fillRect(bounds[0] + this.offsetX, bounds[1] + this.offsetY, bounds[2], bounds[3]);
        }
        if (this.scene != Animation.EMPTY) {
            super.drawAt(x, y, graphics);
        }
        // Children draw head to tail, lowest priority first; a child whose render returns false is
        // aborted and removed, which is why prev is saved beforehand.
        Sprite child = this.firstChild;
        while (child != null) {
            final Sprite prev = child.prev;
            if (!child.render(x, y, graphics)) {
                child.abort();
                this.removeChild(child);
            }
            child = prev;
        }
        // Restores the saved outer clip so siblings drawn afterwards are not cut by this
        // container's clip.
        if (this.clipBounds != null) {
            GameCanvas.clipRect = clipRect;
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
        return true;
    }

    /**
     * Kept without copying and read relative to the draw origin by the next drawAt only.
     */
    public final void setPendingClip(final int[] pendingClip) {
        this.pendingClip = pendingClip;
    }

    /**
     * Makes the union of all children's bounds the scene bounds and screen bounds. With no
     * children it returns early, leaving the arrays allocated but unchanged, all zero the first
     * time.
     */
    public final void updateBounds() {
        if (this.contentBounds == null) {
            this.contentBounds = new int[4];
            this.screenBounds = new int[4];
        }
        final Sprite firstChild = this.firstChild;
        if (firstChild == null) {
            return;
        }
        System.arraycopy(firstChild.getBounds(), 0, this.contentBounds, 0, 4);
        for (Sprite prev = firstChild.prev; prev != null; prev = prev.prev) {
            this.contentBounds = GameCanvas.unionRect(this.contentBounds, prev.getBounds());
        }
        System.arraycopy(this.contentBounds, 0, this.screenBounds, 0, 4);
        this.setBounds(GameCanvas.makeRect(this.contentBounds[0], this.contentBounds[1], this.contentBounds[2], this.contentBounds[3]));
        // Shifts the screen bounds' origin to the current position.
        this.layoutAt(this.position[0], this.position[1]);
    }

    /**
     * Each call installs a fresh array, so a rectangle earlier returned by getClipBounds keeps its
     * values.
     */
    public final void setClipBounds(final int n, final int n2, final int n3, final int n4) {
        this.clipBounds = new int[4];
        this.clipBounds[0] = n;
        this.clipBounds[1] = n2;
        this.clipBounds[2] = n3;
        this.clipBounds[3] = n4;
    }

    public final int[] getClipBounds() {
        return this.clipBounds;
    }

    /**
     * Offsets the clip to the draw origin inside the shared clipBuffer; clip {5, 5, 40, 20} at
     * (100, 50) yields {105, 55, 40, 20}.
     */
    private int[] getClipBounds(final int n, final int n2) {
        if (this.clipBounds == null) {
            return null;
        }
        this.clipBuffer[0] = this.clipBounds[0] + n;
        this.clipBuffer[1] = this.clipBounds[1] + n2;
        this.clipBuffer[2] = this.clipBounds[2];
        this.clipBuffer[3] = this.clipBounds[3];
        return this.clipBuffer;
    }

    /**
     * Adds the position to the fixed bounds' origin, or else to the children's union, writing only
     * x and y of screenBounds; with neither, nothing changes.
     */
    private void layoutAt(final int n, final int n2) {
        if (this.bounds != null) {
            this.screenBounds[0] = this.bounds[0] + n;
            this.screenBounds[1] = this.bounds[1] + n2;
        }
        else if (this.contentBounds != null) {
            this.screenBounds[0] = this.contentBounds[0] + n;
            this.screenBounds[1] = this.contentBounds[1] + n2;
        }
    }

    public final Sprite getFirstChild() {
        return this.firstChild;
    }

    /**
     * Insertion sort over the list, starting at the second node, that restores non-decreasing
     * priority from the head after priorities change in place. With head A(2), then B(5), then
     * C(3), C is moved to just behind A, giving A, C, B.
     */
    public final void sortChildren() {
        Sprite firstChild = this.firstChild;
        if (firstChild == null) {
            return;
        }
        Sprite sprite = firstChild.prev;
        while (sprite != null) {
            final Sprite prev = sprite.prev;
            // A node with a lower priority than its head-side neighbour is out of place; the walk
            // finds the first node toward the head whose priority is not greater.
            if (sprite.next.priority > sprite.priority) {
                Sprite next;
                for (next = sprite.next; next != null && next.priority > sprite.priority; next = next.next) {}
                ((Sprite)sprite.next).prev = sprite.prev;
                if (sprite.prev != null) {
                    ((Sprite)sprite.prev).next = sprite.next;
                }
                // No such node exists, so the sprite becomes the new head.
                if (next == null) {
                    sprite.next = null;
                    sprite.prev = this.firstChild;
                    ((Sprite)this.firstChild).next = sprite;
                    this.firstChild = sprite;
                }
                else {
                    // Otherwise it is linked in just behind that node, so equal priorities keep
                    // their old order.
                    sprite.prev = next.prev;
                    sprite.next = next;
                    next.prev = sprite;
                    ((Sprite)sprite.prev).next = sprite;
                }
                // Continue from the node that followed the moved sprite.
                sprite = prev;
            }
            else {
                sprite = sprite.prev;
            }
        }
    }

    /**
     * Clears the scene of every descendant, deepest first, but not the container's own scene.
     */
    public final void flush() {
        for (Sprite sprite = this.firstChild; sprite != null; sprite = sprite.prev) {
            if (sprite instanceof Container) {
                ((Container)sprite).flush();
            }
            sprite.scene.clear();
        }
    }

    /**
     * Advances frameCount, which wraps as a byte, ticks the whole tree with the canvas tick value,
     * then draws at the given origin plus position.
     */
    public boolean paint(final Graphics graphics, final int n, final int n2) {
        ++this.frameCount;
        this.tick(GameCanvas.instance.tick);
        return this.drawAt(n + this.position[0], n2 + this.position[1], graphics);
    }

    static {
        Container.defaultDuration = 1;
        EMPTY_BOUNDS = new int[] { 0, 0, 0, 0 };
    }
}
