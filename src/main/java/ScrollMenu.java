public final class ScrollMenu extends Container 
{
    ColumnsLevel game;
    
    private long lastTick;

    int pending;
    
    private int tickCount;

    int row;
    int lastCol;
    
    int cells[];
    Sprite slotA;
    Sprite slotB;
    Sprite slotC;

    public ScrollMenu(ColumnsLevel game, int first, int second, int third) 
    {
    	this.game = game;
    	
    	this.row = 5;
    	this.lastCol = ColumnsLevel.colCount - 1;
	    
        cells = new int[3];
        
        cells[2] = first;
        cells[1] = second;
        cells[0] = third;
        
        slotA = new Sprite(new Animation(game.sheet.frameAt(first)));
        slotB = new Sprite(new Animation(game.sheet.frameAt(second)));
        slotC = new Sprite(new Animation(game.sheet.frameAt(third)));
        
        slotA.setBottom(slotB.getBounds()[1]);
        slotC.setTop(slotB.getBottom());
        
        addChild(slotA);
        addChild(slotB);
        addChild(slotC);
	}
    
    public ScrollMenu(ColumnsLevel game, int row, int col) 
    {
        this.game = game;
        
        this.cells = new int[ColumnsLevel.colCount - col];
	    
	    this.row = row;
	    this.lastCol = col - 1;
        
        int i = 0;
        for (; col < ColumnsLevel.colCount; col++)
        {
            this.cells[i] = game.grid[row][col];
            Sprite slot;
            
            // Negative cells are empty and get no sprite.
            if (cells[i] >= 0) 
            {
                slot = new Sprite(new Animation(game.sheet.frameAt(cells[i])));
                
                slot.setBottom(-i * ColumnsLevel.cellHeight);
                addChild(slot);
            }
            
            i++;
        }
        
        refreshAll();
        alignCol(lastCol + 1);
	}

	public final void refreshAll() 
	{
        alignRow(row);
        alignCol(lastCol);
	}
	
	public final void alignRow(int row)
	{
        setLeft(ColumnsLevel.originX + row * ColumnsLevel.cellWidth);
	}
	
	public final void alignCol(int col)
	{
        setBottom(MenuScreen.gameHeight - ColumnsLevel.originBottom - col * ColumnsLevel.cellHeight);

        tickCount = 0;
        lastTick = FixedMath.fromInt(position[1]);
	}
            
    // Advances the drop by one tick; always returns true.
    public final boolean canProceed()
	{
    	if (pending > 0)
		{
    		if (++tickCount == pending)
    		{
    			alignCol(lastCol);
		        if (game.tryPlace(this))
		        {
		            pending = 0;
		        }
		        else
		        {
			    	lastCol--;
		        }
		        tickCount = 0;
    		}
    		else
    		{
		        //Increase last cell position using a constant interval
		        lastTick += FixedMath.divide(FixedMath.fromInt(ColumnsLevel.cellHeight)
		                    , FixedMath.fromInt(pending));
                position[1] = (int)FixedMath.toInt(lastTick);
    		}
		}
		return true;
	}
	
	public final boolean isMoving()
	{
		if (pending > 0) return true;
		return false;
	}
}
