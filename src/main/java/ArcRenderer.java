/*
 * Draws a trail of arcs that fades from the background colour. Each paint pushes the stored arcs
 * back one row, records the current arc in row 0 and draws them from oldest to newest. setTarget
 * reads background and divides by the row count, so call setBackground and setCount before it.
 */
import javax.microedition.lcdui.Graphics;

public final class ArcRenderer extends RectWidget
{
    private int arcStart;
    private int arcExtent;
	
	public long radius;
	
	private int spacing[] = new int[] { 5, 5, 5 };
	
    private int[][] colors = new int[1][3];
    /**
     * Each row holds x, y, width, height, start angle and extent, and row 0 is the newest.
     */
    public int[][] arcs = new int[1][6];
    
    public ArcRenderer(int x, int y, int width, int height, int arcStart, int arcExtent)
    {
        super(x, y, width, height);
        this.arcStart = arcStart;
        this.arcExtent = arcExtent;
    }
    
    public final void setBackground(int[] col)
    {
        background = col;
        rebuildColors();
    }
    
    public final void setTarget(int[] col)
    {
        for (int i = 0; i < 3; i++)
        {
            // Example: a channel going from 200 to 50 over 4 rows gives 150/4 + 1 = 38 per row.
            spacing[i] = ((background[i] - col[i]) / arcs.length) + 1;
        }
        
        rebuildColors();
    }
    
    private final void rebuildColors()
    {
        int[] working = background;
        
        for (int i = 0; i < colors.length; i++)
        {
            // The rows share the stepped arrays, and row 0 is the background array itself.
            colors[i] = working;
            working = GameCanvas.subtractColor(working, spacing);
        }
    }
    
    public final void setCount(int count)
    {
        int[][] temp = new int[count][arcs[0].length];
        // Kept rows carry over, and added rows start as all-zero arcs. Paint needs a count of at
        // least 1.
        System.arraycopy(arcs, 0, temp, 0, Math.min(count, arcs.length));
        arcs = temp;
        
        colors = new int[count][3];
        
        rebuildColors();
    }
    
    public final boolean paint(Graphics graphics, int dx, int dy) 
    {
        for (int iteration = arcs.length - 1; iteration > 0; iteration--)
        {
            for (int i = 0; i < arcs[0].length; i++)
            {
                //Shift down to make room for new arc.
                System.arraycopy(arcs[iteration - 1], 0, arcs[iteration], 0, 6);
            }
        }

        arcs[0][0] = bounds[0] + dx;
        arcs[0][1] = bounds[1] + dy;
        arcs[0][2] = bounds[2];
        arcs[0][3] = bounds[3];
        arcs[0][4] = arcStart;
        arcs[0][5] = arcExtent;

        // Oldest first, so newer arcs are drawn over older ones.
        for (int i = arcs.length - 1; i >= 0; i--)
        {
            graphics.setColor(colors[i][0], colors[i][1], colors[i][2]);
            
            if (filled) 
            {
                graphics.fillArc(arcs[i][0], arcs[i][1], 
                        arcs[i][2], arcs[i][3], arcs[i][4], arcs[i][5]);
            }
            else
            {
                graphics.drawArc(arcs[i][0], arcs[i][1], 
                        arcs[i][2], arcs[i][3], arcs[i][4], arcs[i][5]);
            }
        }
        
        return true;
    }
}
