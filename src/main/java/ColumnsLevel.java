import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Drop, a Columns game. A column of three tiles (a ScrollMenu) falls into the
 * well; it is moved left and right, its tiles are cycled, and lines of three or
 * more of one colour (across, down or diagonal) are cleared. The tiles above a
 * gap then fall (ScrollMenu's collapse piece) and the board is checked again.
 * Tiles 0-5 are colours; 6-10 are the specials zapper, skull, joker,
 * depthcharge and bomb.
 */
public final class ColumnsLevel extends BaseScreen
{
	public static int columnWidth;
	public static int columnHeight;
	public static int cellWidth;
	public static int cellHeight;
	public static int rowCount;
	public static int originX;
	public static int originBottom;

	static final int COLUMNS = 11;
	static final int COLOURS = 6;
	static final int ZAPPER = 6;
	static final int SKULL = 7;
	static final int JOKER = 8;
	static final int DEPTHCHARGE = 9;
	static final int BOMB = 10;

	private static final int FALL_TICKS = 2;
	private static final short TAG_LEVEL = 3;
	private static final short TAG_END = 21;

	// across, down and both diagonals
	private static final int[] DX = { 1, 0, 1, 1 };
	private static final int[] DY = { 0, 1, 1, -1 };

	static
	{
		columnWidth = 10;
		columnHeight = 10;
		cellWidth = columnWidth;
		cellHeight = columnHeight;
		// 13 rows of 10 px: the well is 130 px tall, its floor 4 px above the bottom of the game
		// area.
		rowCount = 13;
		originX = 9;
		originBottom = 4;
	}

	// set in init(), which runs before the field initialisers: no initialisers here
	Animation sheet;
	private int themeSound;
	private int landSound;
	private int clearSound;
	private int levelupSound;
	private int gameoverSound;
	private int bombSound;

	// grid[x][y]: x = board column, y = height from the bottom; negative = empty
	int[][] grid;
	private Sprite[][] tiles;
	// the falling three-tile column, and every piece still moving
	ScrollMenu piece;
	private Vector pieces;
	private Vector landed;
	private boolean overflow;
	boolean gameOver;

	int score;
	int level;
	int cleared;
	int chain;
	int dropTicks;

	private NumberLabel scoreLabel;
	private NumberLabel levelLabel;
	private Random random = new Random();

	public ColumnsLevel(MenuScreen menu)
	{
		super(menu);
	}

	public void init()
	{
		sheet = new Animation(GameCanvas.createImage("columns.png"), 0, 0, columnWidth, columnHeight, 11, 15, 8);
		themeSound = screen.loadSound("theme");
		landSound = screen.loadSound("land");
		clearSound = screen.loadSound("clear");
		levelupSound = screen.loadSound("levelup");
		gameoverSound = screen.loadSound("gameover");
		bombSound = screen.loadSound("bomb");
	}

	// New game
	public void startNew()
	{
		int[][] g = new int[COLUMNS][rowCount];
		for (int x = 0; x < COLUMNS; x++)
		{
			for (int y = 0; y < rowCount; y++)
			{
				g[x][y] = -1;
			}
		}
		// Score 0, level 1, nothing cleared.
		start(g, 0, 1, 0);
	}

	public void loadGame() throws Exception
	{
		int[] counts = new int[3];
		int[][] g = readRecord(screen.openRecordStream(), counts);
		start(g, counts[0], counts[1], counts[2]);
	}

	public void readState(DataInputStream in) throws IOException
	{
		readRecord(in, new int[3]);
	}

	// Reads a saved game: score, level, cleared into counts, and returns the grid
	static int[][] readRecord(DataInputStream in, int[] counts) throws IOException
	{
		int[][] g = new int[COLUMNS][rowCount];
		for (int i = 0; i < 3; i++)
		{
			counts[i] = in.readInt();
		}
		// Checked before the grid is read: score and cleared at least 0, level at least 1.
		if (counts[0] < 0 || counts[1] < 1 || counts[2] < 0)
		{
			throw new IOException();
		}
		// Column by column, each from the floor up; saveState() writes the same order. readByte()
		// sign-extends, so -1 survives.
		for (int x = 0; x < COLUMNS; x++)
		{
			for (int y = 0; y < rowCount; y++)
			{
				g[x][y] = in.readByte();
				if (g[x][y] < -1 || g[x][y] > BOMB)
				{
					throw new IOException();
				}
			}
		}
		in.close();
		return g;
	}

	private void saveState()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(score);
			out.writeInt(level);
			out.writeInt(cleared);

			// A copy, so the falling tiles put back below do not alter the live grid.
			int[][] g = new int[COLUMNS][];
			for (int x = 0; x < COLUMNS; x++)
			{
				g[x] = new int[rowCount];
				System.arraycopy(grid[x], 0, g[x], 0, rowCount);
			}
			// tiles still falling after a clear go back where they came from
			for (int i = 0; i < pieces.size(); i++)
			{
				ScrollMenu p = (ScrollMenu) pieces.elementAt(i);
				// Landed pieces are skipped, since tryPlace() already wrote them into grid; the
				// player's column is not saved at all.
				if (p != piece && !landed.contains(p))
				{
					for (int j = 0; j < p.cells.length && p.boardY + 1 + j < rowCount; j++)
					{
						if (p.cells[j] >= 0)
						{
							g[p.boardX][p.boardY + 1 + j] = p.cells[j];
						}
					}
				}
			}
			for (int x = 0; x < COLUMNS; x++)
			{
				for (int y = 0; y < rowCount; y++)
				{
					out.writeByte(g[x][y]);
				}
			}
			screen.saveRecord(bytes.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	private void start(int[][] g, int score, int level, int cleared)
	{
		grid = g;
		tiles = new Sprite[COLUMNS][rowCount];
		pieces = new Vector();
		landed = new Vector();
		piece = null;
		gameOver = false;
		overflow = false;
		// chain counts the clearing rounds of one cascade; 1 is the first.
		chain = 1;
		this.score = score;
		this.level = level;
		this.cleared = cleared;
		dropTicks = ticksFor(level);

		setBackground(panelColor);

		// Top of the well: the board's floor sits originBottom px above the bottom of the game
		// area.
		int top = MenuScreen.gameHeight - originBottom - rowCount * cellHeight;
		RectWidget well = new RectWidget(originX, top, COLUMNS * cellWidth, rowCount * cellHeight);
		addChild(new Sprite(new Animation(well)), 0);
		// A one-pixel outline, drawn one pixel outside the well.
		well = new RectWidget(originX - 1, top - 1, COLUMNS * cellWidth + 1, rowCount * cellHeight + 1);
		well.filled = false;
		well.setBackground(stripeColor);
		addChild(new Sprite(new Animation(well)), 0);

		scoreLabel = new NumberLabel(screen.getPropertyOr("G_SCORE", "score"), 6);
		levelLabel = new NumberLabel(screen.getPropertyOr("G_LEVEL", "level"), 2);
		scoreLabel.setLeft(2);
		scoreLabel.setTop(1);
		levelLabel.setRight(MenuScreen.gameWidth - 2);
		levelLabel.setTop(1);
		// If the level label's left edge comes within 2 px of the score label, it moves to the
		// line below.
		if (levelLabel.getBounds()[0] < scoreLabel.getRight() + 2)
		{
			levelLabel.setTop(scoreLabel.getBottom() + 1);
		}
		addChild(scoreLabel, 20);
		addChild(levelLabel, 20);
		updateLabels();

		for (int x = 0; x < COLUMNS; x++)
		{
			for (int y = 0; y < rowCount; y++)
			{
				if (grid[x][y] >= 0)
				{
					addTile(x, y, grid[x][y]);
				}
			}
		}
		playTheme();
	}

	private void updateLabels()
	{
		scoreLabel.setValue(score);
		levelLabel.setValue(level);
	}

	private void addTile(int x, int y, int code)
	{
		// Any old sprite in the cell goes first, so a cell never holds two.
		removeTile(x, y);
		Sprite tile = new Sprite(new Animation(sheet.frameAt(code)));
		tile.setLeft(originX + x * cellWidth);
		tile.setBottom(MenuScreen.gameHeight - originBottom - y * cellHeight);
		addChild(tile, 10);
		tiles[x][y] = tile;
	}

	private void removeTile(int x, int y)
	{
		if (tiles[x][y] != null)
		{
			tiles[x][y].kill();
			tiles[x][y] = null;
		}
	}

	private void addPiece(ScrollMenu p, int ticks)
	{
		p.ticksPerCell = ticks;
		addChild(p, 10);
		pieces.addElement(p);
	}

	// A new column enters the well above the spawn column
	void spawn()
	{
		// Game over when the top cell of the spawn column, column 5, is taken.
		if (grid[COLUMNS / 2][rowCount - 1] >= 0)
		{
			endGame();
			return;
		}
		int[] codes = new int[3];
		for (int i = 0; i < 3; i++)
		{
			codes[i] = random.nextInt(COLOURS);
		}
		// One column in ten gets a single special tile, code 6 to 10, at a random place.
		if (random.nextInt(10) == 0)
		{
			codes[random.nextInt(3)] = ZAPPER + random.nextInt(5);
		}
		piece = new ScrollMenu(this, codes[0], codes[1], codes[2]);
		piece.alignX(piece.boardX);
		piece.alignY(piece.boardY + 1);
		addPiece(piece, dropTicks);
	}

	// Called by a falling piece each time it reaches a cell: lands it if the cell below is taken
	boolean tryPlace(ScrollMenu p)
	{
		int x = p.boardX;
		int y = p.boardY;
		// Still falling while the cell below is empty; on the floor (y 0) it always lands.
		if (y > 0 && grid[x][y - 1] < 0)
		{
			return false;
		}
		for (int i = 0; i < p.cells.length; i++)
		{
			// Cells above the well are lost; only a real tile there, not -1, is an overflow.
			if (y + i < rowCount)
			{
				// Written to grid at once; the sprites follow in the next updateGame() through
				// placeLanded().
				grid[x][y + i] = p.cells[i];
			}
			else if (p.cells[i] >= 0)
			{
				overflow = true;
			}
		}
		landed.addElement(p);
		return true;
	}

	// Landed pieces become board tiles
	private void placeLanded()
	{
		for (int i = 0; i < landed.size(); i++)
		{
			ScrollMenu p = (ScrollMenu) landed.elementAt(i);
			p.kill();
			pieces.removeElement(p);
			for (int j = 0; j < p.cells.length && p.boardY + j < rowCount; j++)
			{
				if (p.cells[j] >= 0)
				{
					addTile(p.boardX, p.boardY + j, p.cells[j]);
				}
			}
		}
		landed.removeAllElements();
	}

	// Starts the tiles above the lowest gap of each column falling; false if there is no gap
	private boolean startCollapse()
	{
		boolean started = false;
		for (int x = 0; x < COLUMNS; x++)
		{
			int top = gapTop(grid, x);
			if (top >= 0)
			{
				ScrollMenu p = new ScrollMenu(this, x, top);
				// Everything from top up, gaps included, leaves the grid and rides the one piece
				// for this column.
				for (int y = top; y < rowCount; y++)
				{
					grid[x][y] = -1;
					removeTile(x, y);
				}
				addPiece(p, FALL_TICKS);
				started = true;
			}
		}
		return started;
	}

	// The lowest tile of column x that has a gap below it, or -1
	static int gapTop(int[][] g, int x)
	{
		// Skips the run of tiles standing on the floor, then the first empty cell. Example: tile,
		// tile, empty, empty, tile gives 4.
		int y = 0;
		while (y < g[x].length && g[x][y] >= 0)
		{
			y++;
		}
		for (y++; y < g[x].length; y++)
		{
			if (g[x][y] >= 0)
			{
				return y;
			}
		}
		return -1;
	}

	public boolean updateGame()
	{
		if (grid == null || gameOver)
		{
			return true;
		}
		// Landed pieces become tiles before the overflow check and before anything is matched.
		placeLanded();
		if (overflow)
		{
			endGame();
			return true;
		}
		// Nothing is matched while any piece moves or a collapse can start; the board is checked
		// only once it is still.
		if (pieces.size() > 0 || startCollapse())
		{
			return true;
		}

		boolean[][] marks = findLines(grid);
		int sound = clearSound;
		// piece is still set only on the first check after the player's column lands, so its
		// specials go off once.
		if (piece != null)
		{
			// the column has just landed: its specials go off
			for (int i = 0; i < 3; i++)
			{
				int v = piece.cells[i];
				markSpecial(grid, piece.boardX, piece.boardY + i, marks);
				if (v == BOMB || v == DEPTHCHARGE)
				{
					sound = bombSound;
				}
			}
			piece = null;
			play(landSound);
		}

		// Nothing cleared ends the cascade: chain resets and the next column comes.
		int n = clear(grid, marks);
		if (n == 0)
		{
			chain = 1;
			spawn();
			return true;
		}
		for (int x = 0; x < COLUMNS; x++)
		{
			for (int y = 0; y < rowCount; y++)
			{
				if (grid[x][y] < 0)
				{
					removeTile(x, y);
				}
			}
		}
		// Each round of a cascade scores more: 3 tiles in the second round give 10 * 3 * 2 = 60.
		score += points(n, chain);
		chain++;
		cleared += n;
		// levelFor() may jump more than one level at once; level follows it.
		if (levelFor(cleared) > level)
		{
			level = levelFor(cleared);
			dropTicks = ticksFor(level);
			sound = levelupSound;
			showPopup(screen.getPropertyOr("G_LEVEL", "level") + " " + level, TAG_LEVEL, 24);
		}
		play(sound);
		updateLabels();
		return true;
	}

	// Marks every line of three or more of one colour; a joker matches any colour
	static boolean[][] findLines(int[][] g)
	{
		int w = g.length;
		int h = g[0].length;
		boolean[][] marks = new boolean[w][h];
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				for (int d = 0; d < 4; d++)
				{
					int colour = -1;
					int n = 0;
					int cx = x;
					int cy = y;
					// Scans from (x, y) while tiles match; the first non-joker sets the colour,
					// specials and empty cells stop it. Three jokers in a row also make a line, as
					// colour stays -1.
					while (cx < w && cy >= 0 && cy < h)
					{
						int v = g[cx][cy];
						if (v != JOKER)
						{
							if (v < 0 || v >= COLOURS || (colour >= 0 && v != colour))
							{
								break;
							}
							colour = v;
						}
						n++;
						cx += DX[d];
						cy += DY[d];
					}
					// A later start inside a longer line marks the same cells again, which is
					// harmless.
					for (int i = 0; n >= 3 && i < n; i++)
					{
						marks[x + i * DX[d]][y + i * DY[d]] = true;
					}
				}
			}
		}
		return marks;
	}

	// Marks what the special tile at (x, y) removes; other tiles mark nothing
	static void markSpecial(int[][] g, int x, int y, boolean[][] marks)
	{
		// Piece cells can lie above the well; those mark nothing.
		if (y < 0 || y >= g[x].length)
		{
			return;
		}
		switch (g[x][y])
		{
		case ZAPPER:
			// every tile of the colour it landed on; on the floor only itself
			marks[x][y] = true;
			// A joker or special below is not a colour, so then only the zapper goes.
			if (y > 0 && g[x][y - 1] >= 0 && g[x][y - 1] < COLOURS)
			{
				int colour = g[x][y - 1];
				for (int i = 0; i < g.length; i++)
				{
					for (int j = 0; j < g[i].length; j++)
					{
						if (g[i][j] == colour)
						{
							marks[i][j] = true;
						}
					}
				}
			}
			break;
		case DEPTHCHARGE:
			// itself and everything below it
			for (int j = 0; j <= y; j++)
			{
				marks[x][j] = true;
			}
			break;
		case BOMB:
			// the 3x3 block around it
			for (int i = x - 1; i <= x + 1; i++)
			{
				for (int j = y - 1; j <= y + 1; j++)
				{
					if (i >= 0 && i < g.length && j >= 0 && j < g[i].length)
					{
						marks[i][j] = true;
					}
				}
			}
			break;
		}
	}

	// Empties the marked cells; returns how many tiles went
	static int clear(int[][] g, boolean[][] marks)
	{
		int n = 0;
		for (int x = 0; x < g.length; x++)
		{
			for (int y = 0; y < g[x].length; y++)
			{
				// Marked empty cells, such as those around a bomb, are not counted.
				if (marks[x][y] && g[x][y] >= 0)
				{
					g[x][y] = -1;
					n++;
				}
			}
		}
		return n;
	}

	static int points(int n, int chain)
	{
		return 10 * n * chain;
	}

	// a level every 30 cleared tiles
	static int levelFor(int cleared)
	{
		// Example: 29 cleared is level 1, 30 is level 2.
		return 1 + cleared / 30;
	}

	// ticks per cell of a falling column
	static int ticksFor(int level)
	{
		// Level 1 falls at 12 ticks per cell; from level 11 on, at 2.
		return Math.max(2, 13 - level);
	}

	private void endGame()
	{
		gameOver = true;
		play(gameoverSound);
		screen.resetRecord();
		showPopup(screen.getPropertyOr("G_GAME_OVER", "game over"), TAG_END, 48);
	}

	public void onSpriteFinished(Sprite sprite)
	{
		if (sprite.timers[2] == TAG_END)
		{
			returnToMenu();
		}
		else if (sprite.timers[2] == TAG_LEVEL)
		{
			dismissPopup();
		}
	}

	private void play(int id)
	{
		MenuScreen.playSound(id, 1);
	}

	public void keyPressed(int keyCode)
	{
		int key = screen.getGameAction(keyCode);
		if (key == 15 || key == 17)
		{
			screen.pause();
			return;
		}
		// Moves act only while the player's column is falling.
		if (piece == null || !piece.isMoving())
		{
			return;
		}
		switch (key)
		{
		case 2:
			shift(-1);
			break;
		case 5:
			shift(1);
			break;
		case 1:
		case 8:
			cycle();
			break;
		case 6:
			// hard drop
			piece.ticksPerCell = 1;
			piece.alignY(piece.boardY + 1);
			break;
		}
	}

	private void shift(int dx)
	{
		int x = piece.boardX + dx;
		if (x >= 0 && x < COLUMNS && grid[x][piece.boardY] < 0)
		{
			piece.boardX = x;
			piece.alignX(x);
		}
	}

	// The bottom tile goes to the top, the others move down
	private void cycle()
	{
		// cells is the piece's own array, so the tile sprites are reset to match. Example: a, b, c
		// becomes b, c, a.
		int[] cells = piece.cells;
		int bottom = cells[0];
		cells[0] = cells[1];
		cells[1] = cells[2];
		cells[2] = bottom;
		piece.bottomTile.setScene(new Animation(sheet.frameAt(cells[0])));
		piece.middleTile.setScene(new Animation(sheet.frameAt(cells[1])));
		piece.topTile.setScene(new Animation(sheet.frameAt(cells[2])));
	}

	public void keyReleased(int keyCode)
	{
	}

	public void setPaused(boolean paused)
	{
		super.setPaused(paused);
		if (paused)
		{
			// endGame() resets the record, so a finished game is not saved again.
			if (grid != null && !gameOver)
			{
				saveState();
			}
			GameCanvas.audio.release();
			return;
		}
		refreshPanel();
		playTheme();
	}

	public void playTheme()
	{
		MenuScreen.playSound(themeSound, 0);
	}

	public int getScore()
	{
		if (state == -1)
		{
			return 0;
		}
		return score;
	}

	public boolean isDone()
	{
		return gameOver;
	}

	public void releaseResources()
	{
		sheet.clear();
	}

	public void returnToMenu()
	{
		screen.markSwitchPending();
	}

	public Backdrop createBackdrop()
	{
		return new RectWidget(0, 0, GameCanvas.width, GameCanvas.height);
	}
}
