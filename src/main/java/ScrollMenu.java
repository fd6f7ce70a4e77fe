/**
 * Moves a vertical stack of grid cells as one container and drops it one board row at a time. The
 * stack is either a new three-cell piece or the column above a given row. Setting ticksPerCell
 * above zero starts the drop. canProceed then glides the stack one cell for every ticksPerCell
 * ticks, and at each row boundary it asks game.tryPlace whether the stack lands or keeps falling.
 */
public final class ScrollMenu extends Container 
{
    ColumnsLevel game;
    
    private long exactY;

    int ticksPerCell;
    
    private int tickCount;

    int boardX;
    int boardY;
    
    int cells[];
    Sprite topTile;
    Sprite middleTile;
    Sprite bottomTile;

    public ScrollMenu(ColumnsLevel game, int top, int middle, int bottom) 
    {
    	this.game = game;
    	
    	this.boardX = 5;
    	this.boardY = ColumnsLevel.rowCount - 1;
	    
        cells = new int[3];
        
        // cells run from bottom to top, matching the tile stacking below.
        cells[2] = top;
        cells[1] = middle;
        cells[0] = bottom;
        
        topTile = new Sprite(new Animation(game.sheet.frameAt(top)));
        middleTile = new Sprite(new Animation(game.sheet.frameAt(middle)));
        bottomTile = new Sprite(new Animation(game.sheet.frameAt(bottom)));
        
        topTile.setBottom(middleTile.getBounds()[1]);
        bottomTile.setTop(middleTile.getBottom());
        
        addChild(topTile);
        addChild(middleTile);
        addChild(bottomTile);
	}
    
    public ScrollMenu(ColumnsLevel game, int boardX, int y) 
    {
        this.game = game;
        
        this.cells = new int[ColumnsLevel.rowCount - y];
	    
	    this.boardX = boardX;
	    this.boardY = y - 1;
        
        int i = 0;
        for (; y < ColumnsLevel.rowCount; y++)
        {
            this.cells[i] = game.grid[boardX][y];
            Sprite tile;
            
            // Negative cells are empty and get no sprite.
            if (cells[i] >= 0) 
            {
                tile = new Sprite(new Animation(game.sheet.frameAt(cells[i])));
                
                // Each later row sits one cell higher, relative to the container.
                tile.setBottom(-i * ColumnsLevel.cellHeight);
                addChild(tile);
            }
            
            i++;
        }
        
        refreshAll();
        // Shows the stack at its own row y, while boardY already names the row below, which is the
        // next one it falls into.
        alignY(boardY + 1);
	}

	public final void refreshAll() 
	{
        alignX(boardX);
        alignY(boardY);
	}
	
	public final void alignX(int boardX)
	{
        setLeft(ColumnsLevel.originX + boardX * ColumnsLevel.cellWidth);
	}
	
	public final void alignY(int boardY)
	{
        // Row 0 sits originBottom above the screen bottom. For example, row 3 with 16-pixel cells
        // is 48 pixels higher.
        setBottom(MenuScreen.gameHeight - ColumnsLevel.originBottom - boardY * ColumnsLevel.cellHeight);

        tickCount = 0;
        // Resets the sub-pixel drop so that gliding restarts from the snapped position.
        exactY = FixedMath.fromInt(position[1]);
	}
            
    // Advances the drop by one tick; always returns true.
    public final boolean canProceed()
	{
    	if (ticksPerCell > 0)
		{
    		if (++tickCount == ticksPerCell)
    		{
    			alignY(boardY);
		        // If the stack lands, stop dropping; otherwise aim at the next row down.
		        if (game.tryPlace(this))
		        {
		            ticksPerCell = 0;
		        }
		        else
		        {
			    	boardY--;
		        }
		        tickCount = 0;
    		}
    		else
    		{
		        //Increase last cell position using a constant interval
		        exactY += FixedMath.divide(FixedMath.fromInt(ColumnsLevel.cellHeight)
		                    , FixedMath.fromInt(ticksPerCell));
                // Example: 16-pixel cells over 4 ticks move 4 pixels per tick, and the fourth tick
                // snaps to the row instead.
                position[1] = (int)FixedMath.toInt(exactY);
    		}
		}
		return true;
	}
	
	public final boolean isMoving()
	{
		if (ticksPerCell > 0) return true;
		return false;
	}
}
