/*
 * Paints a full-screen backdrop: a solid fill, a vertical colour gradient on every second row, a
 * four-line bevelled frame around the screen edges and another around the box given to the
 * constructor. The constructor precomputes sixteen frame shades stepping from startColors toward
 * endColors. paint then reuses the static channels and steps arrays to walk the gradient row by
 * row. All colour state lives in static fields shared by every instance, so building one backdrop
 * rewrites the shades another paints with. Colours are carried as FixedMath fixed-point values and
 * clamped to 0 to 255.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientBackground
implements Backdrop {
    /**
     * 255 in fixed point, the ceiling for a gradient channel in paint.
     */
    private static final long maxIntensity;
    /**
     * Box edges in screen pixels; bottom and right are y+height and x+width, one past the box.
     */
    private int top;
    private int left;
    private int bottom;
    private int right;
    /**
     * The screen size at construction, not the box; getBounds returns this array itself.
     */
    private int[] bounds = new int[]{0, 0, GameCanvas.width, GameCanvas.height};
    private static int[] startColors;
    private static int[] endColors;
    private static int[] bgColor;
    /**
     * Running fixed-point colour channels, reused by the constructor and by paint.
     */
    private static long[] channels;
    private static long[] steps;
    /**
     * Sixteen RGB shades, index 0 at startColors and each later index one step closer to
     * endColors.
     */
    private static int[][] borderColors;

    public GradientBackground(int x, int y, int width, int height) {
        this.top = y;
        this.left = x;
        this.bottom = y + height;
        this.right = x + width;
        // Each shade step is a sixteenth of the gap: for red (235 - 188) / 16 = 2.9375, so shade
        // 15 has red of about 232.
        GradientBackground.computeSteps(16);
        channels = new long[]{FixedMath.fromInt(startColors[0]), FixedMath.fromInt(startColors[1]), FixedMath.fromInt(startColors[2])};
        // Precompute the 16 shades used for the bevelled frame lines.
        int i = 0;
        while (i < GradientBackground.borderColors.length) {
            int j = 0;
            while (j < 3) {
                GradientBackground.borderColors[i][j] = (int)FixedMath.toInt(channels[j]);
                GradientBackground.channels[j] = GradientBackground.channels[j] + GradientBackground.steps[j];
                ++j;
            }
            // Clamps each finished shade into 0 to 255 in place.
            GradientBackground.borderColors[i] = this.clampColors(GradientBackground.borderColors[i]);
            ++i;
        }
    }

    // Per-channel fixed-point increment to go from the start to the end colour in the given number of steps.
    private static final void computeSteps(int size) {
        int i = 0;
        while (i < 3) {
            // The step is (end - start) / size in fixed point, so size steps carry a channel from
            // its start value to its end value.
            GradientBackground.steps[i] = FixedMath.divide(FixedMath.fromInt(GradientBackground.endColors[i] - GradientBackground.startColors[i]), FixedMath.fromInt(size));
            ++i;
        }
    }

    /**
     * Clamps each of the three channels into 0 to 255 in place and returns the same array; -5
     * becomes 0 and 300 becomes 255.
     */
    private int[] clampColors(int[] colors) {
        int i = 0;
        while (i < 3) {
            int channel = i++;
            int value = colors[channel];
            if (colors[channel] < 0) {
                value = 0;
            }
            int target = channel;
            int clamped = value;
            if (value > 255) {
                clamped = 255;
            }
            colors[target] = clamped;
        }
        return colors;
    }

    @Override
    public final boolean paint(Graphics g, int x, int y) {
        // Solid fill first; since the gradient only touches even rows, odd rows keep this colour
        // and the result is striped.
        g.setColor(GradientBackground.bgColor[0], GradientBackground.bgColor[1], GradientBackground.bgColor[2]);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        int[] startCopy = new int[3];
        startCopy[0] = GradientBackground.startColors[0];
        startCopy[1] = GradientBackground.startColors[1];
        startCopy[2] = GradientBackground.startColors[2];
        GradientBackground.startColors = startCopy;
        GradientBackground.computeSteps(GameCanvas.height);
        int[] endCopy = new int[3];
        endCopy[0] = GradientBackground.endColors[0];
        endCopy[1] = GradientBackground.endColors[1];
        endCopy[2] = GradientBackground.endColors[2];
        GradientBackground.endColors = endCopy;
        // one step for each drawn row, so the rows run from the start to the end colour
        GradientBackground.computeSteps(GameCanvas.height / 2);
        GradientBackground.channels[0] = FixedMath.fromInt(GradientBackground.startColors[0]);
        GradientBackground.channels[1] = FixedMath.fromInt(GradientBackground.startColors[1]);
        GradientBackground.channels[2] = FixedMath.fromInt(GradientBackground.startColors[2]);
        // Vertical gradient, drawn on every second row.
        int j = 0;
        // For a 320-pixel screen: 160 lines at y 0, 2, ..., 318, with red rising by 47 / 160,
        // about 0.29 per line, from 188 to about 235.
        while (j < GameCanvas.height) {
            int red = (int)FixedMath.toInt(GradientBackground.channels[0]);
            int green = (int)FixedMath.toInt(GradientBackground.channels[1]);
            int blue = (int)FixedMath.toInt(GradientBackground.channels[2]);
            g.setColor(red, green, blue);
            g.drawLine(0, j, GameCanvas.width, j);
            int k = 0;
            while (k < 3) {
                long[] values = GradientBackground.channels;
                values[k] = values[k] + GradientBackground.steps[k];
                // Clamping keeps a channel inside the colour range even if rounding overshoots.
                if (GradientBackground.channels[k] < 0) {
                    GradientBackground.channels[k] = 0;
                } else if (GradientBackground.channels[k] > maxIntensity) {
                    GradientBackground.channels[k] = maxIntensity;
                }
                ++k;
            }
            j += 2;
        }
        // Bevelled frame around the screen: top, bottom, left and right edges.
        int topX = 0;
        int topWidth = GameCanvas.width;
        int topY = 0;
        int topLine = 0;
        // Each line moves one pixel in and is two pixels shorter, so adjoining edges meet in
        // mitred corners. The top takes shades 15 to 12, the lightest, and the bottom, in the next
        // loop, shades 0 to 3.
        while (topLine < 4) {
            g.setColor(GradientBackground.borderColors[GradientBackground.borderColors.length - topLine - 1][0], GradientBackground.borderColors[GradientBackground.borderColors.length - topLine - 1][1], GradientBackground.borderColors[GradientBackground.borderColors.length - topLine - 1][2]);
            int topStartY = topY;
            int topEndX = topWidth + topX;
            int topEndY = topY;
            g.drawLine(topX, topStartY, topEndX, topEndY);
            ++topX;
            topWidth -= 2;
            ++topY;
            ++topLine;
        }
        int bottomX = 0;
        int bottomWidth = GameCanvas.width;
        int bottomY = GameCanvas.height - 1;
        int bottomLine = 0;
        while (bottomLine < 4) {
            g.setColor(GradientBackground.borderColors[bottomLine][0], GradientBackground.borderColors[bottomLine][1], GradientBackground.borderColors[bottomLine][2]);
            int bottomStartY = bottomY;
            int bottomEndX = bottomWidth + bottomX;
            int bottomEndY = bottomY;
            g.drawLine(bottomX, bottomStartY, bottomEndX, bottomEndY);
            ++bottomX;
            bottomWidth -= 2;
            --bottomY;
            ++bottomLine;
        }
        int leftX = 0;
        int leftHeight = GameCanvas.height - 1;
        int leftY = 0;
        int leftLine = 0;
        while (leftLine < 4) {
            // Left takes shades 11 to 8 and right 4 to 7, keeping light top-left and darker
            // bottom-right edges for a raised look.
            g.setColor(GradientBackground.borderColors[11 - leftLine][0], GradientBackground.borderColors[11 - leftLine][1], GradientBackground.borderColors[11 - leftLine][2]);
            int leftStartX = leftX;
            int leftStartY = leftY;
            int leftEndX = leftX;
            int leftEndY = leftY + leftHeight;
            g.drawLine(leftStartX, leftStartY, leftEndX, leftEndY);
            ++leftX;
            leftHeight -= 2;
            ++leftY;
            ++leftLine;
        }
        int rightX = GameCanvas.width - 1;
        int rightHeight = GameCanvas.height - 1;
        int rightY = 0;
        int rightLine = 0;
        while (rightLine < 4) {
            g.setColor(GradientBackground.borderColors[rightLine + 4][0], GradientBackground.borderColors[rightLine + 4][1], GradientBackground.borderColors[rightLine + 4][2]);
            int rightStartX = rightX;
            int rightStartY = rightY;
            int rightEndX = rightX;
            int rightEndY = rightY + rightHeight;
            g.drawLine(rightStartX, rightStartY, rightEndX, rightEndY);
            --rightX;
            rightHeight -= 2;
            ++rightY;
            ++rightLine;
        }
        // Bevelled frame around the inner box, growing outwards.
        int innerBottomX = this.left;
        // The inner frame starts just outside the box, bottom at y+height and top at y-1; its
        // shades swap sides against the screen frame, with light shades at bottom and right, so
        // the box looks sunken.
        int innerBottomWidth = this.right - this.left;
        int innerBottomY = this.bottom;
        int innerBottomLine = 0;
        while (innerBottomLine < 4) {
            g.setColor(GradientBackground.borderColors[GradientBackground.borderColors.length - innerBottomLine - 1][0], GradientBackground.borderColors[GradientBackground.borderColors.length - innerBottomLine - 1][1], GradientBackground.borderColors[GradientBackground.borderColors.length - innerBottomLine - 1][2]);
            g.drawLine(innerBottomX, innerBottomY, innerBottomX + innerBottomWidth, innerBottomY);
            --innerBottomX;
            innerBottomWidth += 2;
            ++innerBottomY;
            ++innerBottomLine;
        }
        int innerTopX = this.left - 1;
        int innerTopWidth = this.right - this.left;
        int innerTopY = this.top - 1;
        int innerTopLine = 0;
        while (innerTopLine < 4) {
            g.setColor(GradientBackground.borderColors[innerTopLine][0], GradientBackground.borderColors[innerTopLine][1], GradientBackground.borderColors[innerTopLine][2]);
            g.drawLine(innerTopX, innerTopY, innerTopX + innerTopWidth, innerTopY);
            --innerTopX;
            innerTopWidth += 2;
            --innerTopY;
            ++innerTopLine;
        }
        int innerRightX = this.right;
        int innerRightY = this.top - 1;
        int innerRightHeight = this.bottom - this.top;
        int innerRightLine = 0;
        while (innerRightLine < 4) {
            g.setColor(GradientBackground.borderColors[11 - innerRightLine][0], GradientBackground.borderColors[11 - innerRightLine][1], GradientBackground.borderColors[11 - innerRightLine][2]);
            g.drawLine(innerRightX, innerRightY, innerRightX, innerRightY + innerRightHeight);
            ++innerRightX;
            innerRightHeight += 2;
            --innerRightY;
            ++innerRightLine;
        }
        int innerLeftX = this.left - 1;
        int innerLeftY = this.top - 1;
        int innerLeftHeight = this.bottom - this.top + 1;
        int innerLeftLine = 0;
        while (innerLeftLine < 4) {
            g.setColor(GradientBackground.borderColors[innerLeftLine + 4][0], GradientBackground.borderColors[innerLeftLine + 4][1], GradientBackground.borderColors[innerLeftLine + 4][2]);
            g.drawLine(innerLeftX, innerLeftY, innerLeftX, innerLeftY + innerLeftHeight);
            --innerLeftX;
            innerLeftHeight += 2;
            --innerLeftY;
            ++innerLeftLine;
        }
        return true;
    }

    @Override
    public final int[] getBounds() {
        // Returns the stored screen-size array itself.
        return this.bounds;
    }

    static {
        // Gradient start, gradient end and the colour behind the gradient rows; the constructor
        // and paint read them from here.
        startColors = new int[]{188, 53, 81};
        endColors = new int[]{235, 91, 121};
        bgColor = new int[]{255, 99, 133};
        maxIntensity = FixedMath.fromInt(255);
        channels = new long[3];
        steps = new long[3];
        borderColors = new int[16][3];
    }
}
