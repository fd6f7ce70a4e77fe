/**
 * Holds text layout settings: letter spacing, line spacing, a maximum width and a flag word split
 * into three two-bit fields read through masks 3, 12 and 48. Flags 33, for example, give 1, 0 and
 * 32.
 */
public final class LayoutSpec
{
    int letterSpacing;
    public int lineSpacing;
    public int width;
    private int flags;
    private int alignMask;
    private int anchorMask;
    private int fillMask;

    public LayoutSpec(final int letterSpacing, final int lineSpacing, final int flags, final int width) {
        this.alignMask = 3;
        this.anchorMask = 12;
        this.fillMask = 48;
        this.letterSpacing = letterSpacing;
        this.lineSpacing = lineSpacing;
        this.flags = flags;
        // A zero or negative width means no limit, stored as Integer.MAX_VALUE.
        if (width <= 0) {
            this.width = Integer.MAX_VALUE;
        }
        else {
            this.width = width;
        }
    }

    /**
     * Like the other getters, returns the bits in place without shifting them down.
     */
    public final int getHorizontalAlign() {
        return this.flags & this.alignMask;
    }

    public final int getVerticalAlign() {
        return this.flags & this.anchorMask;
    }

    public final int getFillMode() {
        return this.flags & this.fillMask;
    }
}
