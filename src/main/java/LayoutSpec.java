public final class LayoutSpec
{
    int originX;
    public int originY;
    public int width;
    private int flags;
    private int alignMask;
    private int anchorMask;
    private int fillMask;

    public LayoutSpec(final int n, final int n2, final int n3, final int width) {
        this.alignMask = 3;
        this.anchorMask = 12;
        this.fillMask = 48;
        this.originX = n;
        this.originY = n2;
        this.flags = n3;
        if (width <= 0) {
            this.width = Integer.MAX_VALUE;
        }
        else {
            this.width = width;
        }
    }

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
