/*
 * Slides a coloured bar along one edge of the play field under player input, with a reel sprite at
 * each end and a rider sprite standing on top. The constructor fixes the axis, the travel range
 * and the starting point from mode. canProceed runs each frame to turn input into velocity, move
 * the fixed-point position, ease width toward targetWidth and pin the reels to the bar's ends.
 * render and drawAt paint the reels and the layered colour bands, which cycle with frameCount.
 * applyState spawns one-shot sprites where the reels were, kills the reels and sets targetWidth to
 * zero, which stops input handling in canProceed. getBounds and getFixedBounds report the bar's
 * box including a WHEEL_WIDTH cap at each end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ColorWheel extends Container{
	
	/**
	 * Counts canProceed calls; drawAt divides it by 2 to step through the palettes, so each colour
	 * lasts two frames.
	 */
	private int frameCount = 0;
	
	/**
	 * Outermost band colours for drawAt; each palette holds seven RGB triples, one per value of
	 * (frameCount / 2) % 7, so all four palettes must keep exactly seven rows.
	 */
	private int[][] paletteA = {{21, 255, 0}, 	{0, 255, 115}, 	{0, 255, 250}, 	{0, 123, 255}, {13, 0, 255}, 	{98, 0, 255}, 	{157, 255, 0}};
	private int[][] paletteB = {{0, 255, 167}, 	{0, 205, 255}, 	{0, 70, 255}, 	{67, 0, 255},  {201, 0, 255}, 	{255, 0, 222}, 	{0, 255, 32}};
	private int[][] paletteC = {{0, 83, 255}, 	{53, 0, 255},  	{188, 0, 255}, 	{255, 0, 184}, {255, 0, 49},  	{255, 36, 0}, 	{0, 219, 255}};
	private int[][] paletteD = {{23, 0, 255},  	{158, 0, 255}, 	{255, 0, 214}, 	{255, 0, 79},  {255, 57, 0}, 	{255, 141, 0}, 	{0, 113, 255}};
	
	/**
	 * Start and target colours handed to both end arcs in the constructor.
	 */
	private static int[] highlightColor = {184, 0, 255};
	private static int[] shadowColor = {3, 0, 63};
		
	/**
	 * Gradient end colours for colorSteps: baseColor at the outer rows, stepping toward glowColor
	 * at the middle row.
	 */
	private static int[] glowColor = {101, 195, 255}; //blue
	private static int[] baseColor = {0, 107, 177};
	
	/**
	 * Static, so every new ColorWheel overwrites it with BaseScreen.scale for all instances;
	 * drawAt picks its band layout from it and the clip box is sized from it.
	 */
	private static int tileSize;
	
	private Sprite leftReel;
	private Sprite rightReel;
	private int height;
	/**
	 * Drawn length of the bar along its axis, without the end caps; canProceed moves it one pixel
	 * per frame toward targetWidth.
	 */
	private int width = BounceGame2.WHEEL_MIN_WIDTH;
	private int targetWidth = width;
	/**
	 * Travel range of pos along the bar's axis: field height for modes 0 and 1, field width for
	 * modes 2 and 3.
	 */
	private int minPos;
	private int maxPos;

	/**
	 * Selects edge and axis: 0 and 1 travel along y, 2 and 3 along x.
	 */
	private int mode;
	
	/**
	 * Integer centre of the bar along its axis, rounded from fixedPos each frame it moves.
	 */
	private int pos;
	
	private BounceGame2 host;
	
	private ArcRenderer leftEdge;
	private ArcRenderer rightEdge;
	
	/** the current velocity of the slider */
	private long velocity;
  /** the current, accurate location of the slider */
	private long fixedPos;
	
	/**
	 * One RGB row per pixel of height, filled in the constructor.
	 */
	private int[][] colorSteps;
	
	/**
	 * Child sprite on top of the bar; render swaps its image when the bar crosses the middle of
	 * the screen.
	 */
	Cannon rider;
	
	public ColorWheel(BounceGame2 game, Animation animation, int option)
	{		
		tileSize = BaseScreen.scale;
		this.host = game;
		// The option argument is not consulted; mode 3 puts the reels on the bottom edge and moves
		// the bar along x.
		mode = 3;
		leftReel = new Sprite();
		rightReel = new Sprite();
		// Index 3 of the union bounds is taken as the bar's pixel height, which sizes colorSteps
		// and the bands in drawAt.
		this.height = animation.getUnionBounds()[3];
		timers[2] = (short) 1;
		colorSteps = new int[height][3];
		
		int[] delta = new int[3];
		for(int i=0; i<3; i++){
			// Per-channel step from base to glow over half the height, plus one so a small
			// difference never rounds to a zero step; e.g. height 16 gives (101-0)/8+1 = 13,
			// (195-107)/8+1 = 12 and (255-177)/8+1 = 10. A height below 2 makes height/2 zero and
			// this division throws ArithmeticException.
			delta[i] = (glowColor[i] - baseColor[i]) / ((height/2) ) + 1;
		}
		
		int[] currentColor = baseColor;
		// Fills rows 0 to height/2 from the top edge inward, brightening by delta each row.
		for (int i = 0; i <= height / 2; i++)
		{
			colorSteps[i] = currentColor;
			currentColor = GameCanvas.addColor(currentColor, delta);
		}
		
				currentColor = baseColor;
				// Fills from the bottom row back to height/2 with the same steps, so the gradient
				// is mirrored; this loop writes the middle row last, replacing the first loop's
				// value there.
				for (int i = height - 1; i >= height / 2; i--)
				{
					colorSteps[i] = currentColor;
					currentColor = GameCanvas.addColor(currentColor, delta);
				}
		
		// Both arcs share one box centred on the origin; one starts at 90 and the other at 270
		// degrees, each spanning 180, so together they cover the full circle.
		leftEdge = new ArcRenderer(0 - BounceGame2.WHEEL_WIDTH / 2 - 1, 0 - BounceGame2.WHEEL_WIDTH / 2 - 1, BounceGame2.WHEEL_WIDTH - 1, BounceGame2.WHEEL_WIDTH - 1, 90, 180);
		leftEdge.setCount(4);
		leftEdge.filled = false;
		leftEdge.setBackground(highlightColor);
		leftEdge.setTarget(shadowColor);

		rightEdge = new ArcRenderer(0 - BounceGame2.WHEEL_WIDTH / 2 - 1, 0 - BounceGame2.WHEEL_WIDTH / 2 - 1, BounceGame2.WHEEL_WIDTH - 1, BounceGame2.WHEEL_WIDTH - 1, 270, 180);
		rightEdge.setCount(4);
		rightEdge.filled = false;
		rightEdge.setBackground(highlightColor);
		rightEdge.setTarget(shadowColor);
		
		// Only the current mode's branch runs: it picks the reel frames (2 and 3 for travel along
		// y, 0 and 1 along x), pins the reels to that field edge, sets the travel range, starts
		// pos at the field's middle and puts the other coordinate half a WHEEL_WIDTH inside the
		// edge.
		switch (mode)
		{
		case 0:
			leftReel.setScene(new Animation(animation.frameAt(2)));
			rightReel.setScene(new Animation(animation.frameAt(3)));
			leftReel.setLeft(0);
			rightReel.setLeft(0);
			minPos = 0;
			maxPos = BounceGame2.fieldHeight;
			pos = BounceGame2.fieldHeight / 2;
			position[0] = BounceGame2.WHEEL_WIDTH / 2;
			break;
		case 1:
			leftReel.setScene(new Animation(animation.frameAt(2)));
			rightReel.setScene(new Animation(animation.frameAt(3)));
			leftReel.setRight(BounceGame2.fieldWidth);
			rightReel.setRight(BounceGame2.fieldWidth);
			minPos = 0;
			maxPos = BounceGame2.fieldHeight;
			pos = BounceGame2.fieldHeight / 2;
			position[0] = BounceGame2.fieldWidth - BounceGame2.WHEEL_WIDTH / 2;
			break;
		case 2:
			leftReel.setScene(new Animation(animation.frameAt(0)));
			rightReel.setScene(new Animation(animation.frameAt(1)));
			leftReel.setTop(0);
			rightReel.setTop(0);
			minPos = 0;
			maxPos = BounceGame2.fieldWidth;
			pos = BounceGame2.fieldWidth / 2;
			position[1] = BounceGame2.WHEEL_WIDTH / 2;
			break;
		case 3:
			leftReel.setScene(new Animation(animation.frameAt(0)));
			rightReel.setScene(new Animation(animation.frameAt(1)));
			leftReel.setBottom(BounceGame2.fieldHeight);
			rightReel.setBottom(BounceGame2.fieldHeight);
			minPos = 0;
			maxPos = BounceGame2.fieldWidth;
			pos = BounceGame2.fieldWidth / 2;
			position[1] = BounceGame2.fieldHeight - BounceGame2.WHEEL_WIDTH / 2;
			break;
		}
		
		int[][] points = null;
		
		// Outline of the bar plus both caps as five corners, the last repeating the first to close
		// the shape; modes 0 and 1 lay it along y, 2 and 3 along x.
		switch (mode)
		{
		case 0:
		case 1:
	      points = new int[][] {{0 - BounceGame2.WHEEL_WIDTH / 2, 0 - width / 2 - BounceGame2.WHEEL_WIDTH}, {BounceGame2.WHEEL_WIDTH / 2, 0 - width / 2 - BounceGame2.WHEEL_WIDTH},
	              {BounceGame2.WHEEL_WIDTH / 2, width / 2 + BounceGame2.WHEEL_WIDTH}, {0 - BounceGame2.WHEEL_WIDTH / 2, width / 2 + BounceGame2.WHEEL_WIDTH}, {0 - BounceGame2.WHEEL_WIDTH / 2, 0 - width / 2 - BounceGame2.WHEEL_WIDTH}};
	      break;
	    case 2:
	    case 3:
	      points = new int[][] {{0 - width / 2 - BounceGame2.WHEEL_WIDTH, 0 - BounceGame2.WHEEL_WIDTH / 2}, {width / 2 + BounceGame2.WHEEL_WIDTH, 0 - BounceGame2.WHEEL_WIDTH / 2},
	              {width / 2 + BounceGame2.WHEEL_WIDTH, BounceGame2.WHEEL_WIDTH / 2}, {0 - width / 2 - BounceGame2.WHEEL_WIDTH, BounceGame2.WHEEL_WIDTH / 2}, {0 - width / 2 - BounceGame2.WHEEL_WIDTH, 0 - BounceGame2.WHEEL_WIDTH / 2}};
	      break;
		}
		
	    new RopeLine(points);
	    
	    
	    // fixedPos holds the sub-pixel position in FixedMath's 24-bit format; canProceed adds
	    // velocity to it and rounds back into pos.
	    this.fixedPos = FixedMath.fromInt(pos);
	    position[0] = pos;
	    
	    this.rider = new Cannon(game, game.hostRightImage);
	    // drawAt centres the bar on its origin, so a bottom at -height/2 stands the rider on the
	    // bar's top edge.
	    this.rider.setBottom(0 - height/2);
	    addChild(rider);
	    // Square clip of eight tiles centred on the origin; e.g. tileSize 12 gives x and y of -48
	    // and a 96 by 96 box.
	    setClipBounds(0-(tileSize<<2), 0-(tileSize<<2), tileSize << 3, tileSize << 3);
	}
	
	/**
	 * Plays the given animation once at each reel's spot as separate host sprites, removes the
	 * reels and sets targetWidth to zero, after which canProceed ignores input and width shrinks
	 * by one each frame; the rider then gets a TimerCounter as its vertical effect, starting from
	 * its current y in GameCanvas fixed point.
	 */
	public final void applyState(Animation state)
	{
		Animation clone = state.copy();
		clone.setMaxLoops(1);
		host.addChild(new Sprite(leftReel.position[0], leftReel.position[1], clone));
		Animation clone2 = state.copy();
		clone2.setMaxLoops(1);
		host.addChild(new Sprite(rightReel.position[0], rightReel.position[1], clone2));
		
		targetWidth = 0;
		rightReel.kill();
		leftReel.kill();
		
		final TimerCounter c = new TimerCounter(rider);
    // The value is BaseScreen.scale divided by 18, in GameCanvas fixed point.
    c.setAttribute(21100210, GameCanvas.fixedDiv(GameCanvas.toFixed(BaseScreen.scale), GameCanvas.toFixed(18)));
		c.setAttribute(10220220, 0);
    c.setAttribute(21100213, GameCanvas.toFixed(rider.position[1]));
    c.setAttribute(21100214, 0);
    c.setAttribute(4, 10);
		rider.setVerticalEffect(c);
		rider.setHorizontalEffect(rider.target);
		rider.scheduleEvent(0, (byte) 0);
		setTimer((short)256);
	}
	
	/**
	 * Lowers the target by WHEEL_SHRINK_STEP but never below WHEEL_MIN_WIDTH and always reports
	 * true; the visible width catches up one pixel per frame.
	 */
	public final boolean shrink()
	{
		targetWidth -= BounceGame2.WHEEL_SHRINK_STEP;
		if (targetWidth < BounceGame2.WHEEL_MIN_WIDTH)
		{
			targetWidth = BounceGame2.WHEEL_MIN_WIDTH;
		}
		return true;
	}
	public final void expand()
	{
		// The check comes before the add, so the target can pass WHEEL_MAX_WIDTH by up to
		// WHEEL_GROW_STEP minus one; e.g. max 60, step 8 and target 56 give 64.
		if (targetWidth < BounceGame2.WHEEL_MAX_WIDTH) targetWidth += BounceGame2.WHEEL_GROW_STEP;
	}
	
	/**
	 * Paints the bar over what super.drawAt draws as nested colour bands centred on (x, y); every
	 * band spans the full width and the bands differ only in vertical inset.
	 */
	public final boolean drawAt(int x, int y, Graphics graphics)
	{
		super.drawAt(x, y, graphics);
		
		// Example: frameCount 15 gives 7 % 7 = 0, back to the first palette row.
		int colorPos = (frameCount / 2) % 7;
		
		int x1 = x - width / 2;
		int y1 = y - height / 2;
		// Inset for the default layout; e.g. height 24 gives 3, so bands A, B, C and D are 24, 18,
		// 12 and 6 pixels tall, each starting 3 pixels lower than the one before.
		int segmentHeight = height/8;
		
		switch(tileSize){
		
		case 8:
			
			graphics.setColor(paletteA[colorPos][0], paletteA[colorPos][1], paletteA[colorPos][2]);
			graphics.fillRect(x1, y1, width, height);
			
			// Palette B covers all of A except its top and bottom pixel.
			graphics.setColor(paletteB[colorPos][0], paletteB[colorPos][1], paletteB[colorPos][2]);
			graphics.fillRect(x1, y1 + 1, width, height-2);
			break;
			
		case 12:
			
			graphics.setColor(paletteA[colorPos][0], paletteA[colorPos][1], paletteA[colorPos][2]);
			graphics.fillRect(x1, y1, width, height);
			
			graphics.setColor(paletteB[colorPos][0], paletteB[colorPos][1], paletteB[colorPos][2]);
			graphics.fillRect(x1, y1 + 1, width, height-2);
			
			// Palette C adds a two-pixel strip starting two pixels below the top.
			graphics.setColor(paletteC[colorPos][0], paletteC[colorPos][1], paletteC[colorPos][2]);
			graphics.fillRect(x1, y1 + 2, width, 2);
			break;
		default:
			
			switch(tileSize){
			case 18:
				// At tile size 18 the whole band stack is drawn one pixel higher.
				y1--;
	    		break;
			}
			
			graphics.setColor(paletteA[colorPos][0], paletteA[colorPos][1], paletteA[colorPos][2]);
			graphics.fillRect(x1, y1, width, height);
			
			graphics.setColor(paletteB[colorPos][0], paletteB[colorPos][1], paletteB[colorPos][2]);
			graphics.fillRect(x1, y1 + segmentHeight, width, height - ((segmentHeight) << 1));
			
			graphics.setColor(paletteC[colorPos][0], paletteC[colorPos][1], paletteC[colorPos][2]);
			graphics.fillRect(x1, y1 + ((segmentHeight) << 1), width, height - ((segmentHeight) << 2));
			
			graphics.setColor(paletteD[colorPos][0], paletteD[colorPos][1], paletteD[colorPos][2]);
			graphics.fillRect(x1, y1 + (segmentHeight) *3, width, height - (segmentHeight) *6);
			
			break;
		}
			
		return true;
	}
	public final void kill()
	{
		// The reels are separate sprites drawn by render, so they are killed together with the
		// bar.
		leftReel.kill();
		rightReel.kill();
		super.kill();
	}
	/**
	 * Per-frame update that always returns true: counts frames, then, unless targetWidth is zero
	 * or the host has ballAppearing set, turns input into velocity, moves and clamps the bar and
	 * writes pos into its axis coordinate; finally it eases width and re-pins the reels.
	 */
	public final boolean canProceed()
	{
		frameCount++;
		
		if (targetWidth != 0 && !host.ballAppearing)
		{
			// In modes 2 and 3 these host values act both as direction requests, nonzero meaning
			// pressed, and as positions the bar will not pass while moving that way.
			int min = host.getLeftInput();
			int max = host.getRightInput();
			
			if (mode == 2 || mode == 3)
			{
				// Left wins when both are nonzero; each frame pressed adds acceleration up to
				// ±maxVelocity, and with neither, friction brings velocity toward zero without
				// crossing it.
				if ((mode == 2 || mode==3) && min != 0)
				{
					velocity -= BounceGame2.acceleration;
					if (velocity < 0 - BounceGame2.maxVelocity)
					{
						velocity = 0 - BounceGame2.maxVelocity;
					}
				}
				else if ((mode == 2 || (mode == 3)) && max != 0)
				{
					velocity += BounceGame2.acceleration;
					if (velocity > BounceGame2.maxVelocity)
					{
						velocity = BounceGame2.maxVelocity;
					}
				}
				else
				{
					if (velocity < 0)
					{
						velocity += BounceGame2.friction;
						if (velocity > 0) velocity = 0;
					}
					else if (velocity > 0)
					{
						velocity -= BounceGame2.friction;
						if (velocity < 0) velocity = 0;
					}
				}
			}
			else if (mode == 0 || mode == 1)
			{
				// Modes 0 and 1 read the up and down keys instead, with the same acceleration, cap
				// and friction.
				if (GameCanvas.instance.isKeyDown(Canvas.UP))
				{
					velocity -= BounceGame2.acceleration;
					if (velocity < 0 - BounceGame2.maxVelocity)
					{
						velocity = 0 - BounceGame2.maxVelocity;
					}
				}
				else if (GameCanvas.instance.isKeyDown(Canvas.DOWN))
				{
					velocity += BounceGame2.acceleration;
					if (velocity > BounceGame2.maxVelocity)
					{
						velocity = BounceGame2.maxVelocity;
					}
				}
				else
				{
					if (velocity < 0)
					{
						velocity += BounceGame2.friction;
						if (velocity > 0) velocity = 0;
					}
					else if (velocity > 0)
					{
						velocity -= BounceGame2.friction;
						if (velocity < 0) velocity = 0;
					}
				}
			}
			
			// moving towards higher positions
			if (velocity > 0)
			{
				// advance, then clamp to the play area and the host's upper limit
				fixedPos += velocity;
				pos = (int)FixedMath.toInt(fixedPos);
				
				// Keeps the bar's far end and cap inside the field; e.g. maxPos 240, width 40 and
				// WHEEL_WIDTH 8 cap pos at 212. fixedPos is reset so its fraction cannot carry
				// past the limit next frame.
				if (pos > maxPos - (width / 2 + BounceGame2.WHEEL_WIDTH))
				{
					pos = maxPos - (width / 2 + BounceGame2.WHEEL_WIDTH);
					fixedPos = FixedMath.fromInt(pos);
				}
				// Reaching the host's limit also zeroes velocity, while the field clamp above
				// keeps it.
				if (max != 0 && pos > max)
				{
					velocity = 0;
					pos = max;
					fixedPos = FixedMath.fromInt(pos);
				}
			}
			else if (velocity < 0)
			{
				// advance, then clamp to the play area and the host's lower limit
				fixedPos += velocity;
				pos = (int)FixedMath.toInt(fixedPos);
			
				// The same for the near end: with width 40 and WHEEL_WIDTH 8, pos cannot drop
				// below minPos + 28.
				if (pos < minPos + width / 2 + BounceGame2.WHEEL_WIDTH)
				{
					pos = minPos + width / 2 + BounceGame2.WHEEL_WIDTH;
					fixedPos = FixedMath.fromInt(pos);
				}
				
				if (min != 0 && pos < min)
				{
					velocity = 0;
					pos = min;
					fixedPos = FixedMath.fromInt(pos);
				}
			}
			// Only the travel axis is written; the other coordinate stays as the constructor set
			// it.
			switch (mode)
			{
			case 0:
			case 1:
				position[1] = pos;
				break;
			case 2:
			case 3:
				position[0] = pos;
			}
		}
		
		// Cleared every frame, whether or not input was handled.
		host.lastKeyCode = 0;
		// Width follows targetWidth by one pixel per frame, so a change of 16 takes 16 frames to
		// show.
		if (targetWidth > width)
		{
			width ++;
		}
		else if (targetWidth < width)
		{
			width --;
		}
		
		// The first reel ends where the bar starts and the second begins where it ends.
		switch (mode)
		{
		case 0:
		case 1:
			leftReel.setBottom(pos - width / 2);
			rightReel.setTop(pos + width / 2);
			break;
		case 2:
		case 3:
			leftReel.setRight(pos - width / 2);
			rightReel.setLeft(pos + width / 2);
			break;
		}
		
		return true;
	}
	public final int getCurrentWidth()
	{
		return width;
	}
	/**
	 * Length including both caps; e.g. width 40 and WHEEL_WIDTH 8 give 56.
	 */
	public final int getWidth()
	{
		return width + (BounceGame2.WHEEL_WIDTH << 1);
	}
	
	public final int getMode()
	{
		return mode;
	}
	public final boolean render(int x, int y, Graphics graphics)
	{
		super.render(x, y, graphics);
		
		// Compares this frame's x with lastPosition so the image changes only on the frame the bar
		// crosses half of gameWidth, not every frame.
		if(position[0] < (MenuScreen.gameWidth/2) && lastPosition[0] >= (MenuScreen.gameWidth/2)){
			rider.setSource(host.hostLeftImage);
		} else if(position[0] >= (MenuScreen.gameWidth/2) && lastPosition[0] < (MenuScreen.gameWidth/2)){
			rider.setSource(host.hostRightImage);
		}
		
		// Repeats canProceed's placement so the reels match the current pos and width, then draws
		// them at the same offset as the bar.
		switch (mode)
		{
		case 0:
		case 1:
			leftReel.setBottom(pos - width / 2);
			rightReel.setTop(pos + width / 2);
			break;
		case 2:
		case 3:
			leftReel.setRight(pos - width / 2);
			rightReel.setLeft(pos + width / 2);
			break;
		}
		
		leftReel.render(x, y, graphics);
		rightReel.render(x, y, graphics);
		
		return true;
	}
	/**
	 * Reused on every call, so an array a caller holds is overwritten by the next call.
	 */
	private long[] fixedBounds = new long[4];
	public final long[] getFixedBounds()
	{
		// Same box as getBounds in FixedMath's 24-bit format: left edge includes the cap, y is
		// taken as is, width includes both caps and height is WHEEL_HEIGHT.
		fixedBounds[0] = FixedMath.fromInt(position[0] - width / 2 - BounceGame2.WHEEL_WIDTH);
		fixedBounds[1] = FixedMath.fromInt(position[1]);
		fixedBounds[2] = FixedMath.fromInt(width + (BounceGame2.WHEEL_WIDTH << 1));
		fixedBounds[3] = FixedMath.fromInt(BounceGame2.WHEEL_HEIGHT);
		return fixedBounds;
	}
	
	private int[] bounds = new int[4];
	public final int[] getBounds()
	{
		// Centre minus half the width minus one cap; e.g. x 100, width 40 and WHEEL_WIDTH 8 give
		// 72. The array is reused between calls like fixedBounds.
		bounds[0] = position[0] - width / 2 - BounceGame2.WHEEL_WIDTH;
		bounds[1] = position[1];
		bounds[2] = width + (BounceGame2.WHEEL_WIDTH << 1);
		bounds[3] = BounceGame2.WHEEL_HEIGHT;
		
		return bounds;
	}
	
	public final int[] getDefaultBounds()
	{
		return getBounds();
	}
}
