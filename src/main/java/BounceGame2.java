/*
 * Runs one bounce-and-break game screen: a ball launched from the player's wheel hits invader
 * cells laid out in a staggered grid, and each hit can score, drop a falling item or finish the
 * level. A static initializer picks sprite-sheet rectangles, grid geometry and fixed-point physics
 * values for the current BaseScreen.scale. resetGame builds the animations and effect paths,
 * loadLevel reads a level map into cellList and rowList, and resetLevel puts a fresh wheel and one
 * ball in play. Callbacks from balls, the wheel and finished, updated or validated sprites drive
 * play by switching on the tag each sprite holds in timers[2]. Invaders and their links are
 * painted into one off-screen image shown as a single sprite and patched locally as cells die,
 * while score, level and lives are saved as three ints and read back by loadGame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bounce game screen: balls bounced off the player's wheel break a grid of
 * invaders. Sprite sheet layout values are static so other classes can read them.
 */
public final class BounceGame2 extends BaseScreen
{
    /**
     * Key codes for the two steering directions; getLeftInput and getRightInput compare them both
     * with the keys currently held and with lastKeyCode.
     */
    protected static final int GESTURE_LEFT = 2;
    protected static final int GESTURE_RIGHT = 5;
    /**
     * Lives given by startNew; addScore only adds to lives, so a long game can go above this
     * count.
     */
    protected static final int MAX_LIVES = 5;

    /**
     * When true, init loads only the theme sound and returns at once, so the other sound IDs keep
     * the -1 they start with.
     */
    private static boolean useThemeSound = true;
    // true while the theme sound is playing
    private boolean themePlaying = false;
    /**
     * Sound handles returned by screen.loadSound in init and passed to MenuScreen.playSound; each
     * stays -1 until init loads it.
     */
    private static int themeSoundID = -1;
    private static int lostlifeSoundID = -1;
    private static int levelupSoundID = -1;
    private static int bonusSoundID = -1;
    private static int invaderSoundID = -1;
    private static int bombSoundID = -1;
    private static int gameoverSoundID = -1;
    private static int fallSoundID = -1;
    /**
     * Raised only through addScore during play and set directly by loadGame; saveState writes it
     * first of the three saved ints.
     */
    private int score;
    private int lives;
    /**
     * Three-component colour arrays handed to the line and ring effects; the same array objects
     * are used by every effect that names them.
     */
    private static int[] f2AxisYellow = { 255, 255, 0 };
    private static int[] f2AxisRed = { 230, 0, 0 };
    private static int[] f2AxisPurple = { 207, 0, 230 };
    private static int[] f2AxisGreen = { 22, 230, 0 };
    private static int[] f2AxisOrange = { 230, 109, 0 };
    private static int[] f2AxisPink = { 215, 83, 134 };
    private static int[] f2AxisDarkPink = { 207, 69, 111 };
    /**
     * End and fade colour for most effects, and the target colour onSpriteUpdate gives the growing
     * ring.
     */
    private static int[] f2AxisMaroon = { 49, 0, 18 };

    // Sprite sheet regions (bounce.png), chosen by tile size
    private static int WHEEL_X;
    /**
     * The sheet rectangles are plain statics, filled once by the static initializer for the scale
     * in force when the class loads.
     */
    private static int WHEEL_Y;
    public static int WHEEL_WIDTH;
    public static int WHEEL_HEIGHT;
    public static int INVADER_X;
    public static int INVADER_Y;
    public static int INVADER_WIDTH;
    public static int INVADER_HEIGHT;
    private static int BALL_X;
    private static int BALL_Y;
    private static int BALL_WIDTH;
    private static int BALL_HEIGHT;
    private static int FIRE_BALL_X;
    private static int FIRE_BALL_Y;
    private static int FIRE_BALL_WIDTH;
    private static int FIRE_BALL_HEIGHT;
    public static int BAT_X;
    public static int BAT_Y;
    public static int BAT_WIDTH;
    public static int BAT_HEIGHT;
    private static int EXPLOSION_X;
    private static int EXPLOSION_Y;
    private static int EXPLOSION_WIDTH;
    private static int EXPLOSION_HEIGHT;
    private static int BURST_X;
    private static int BURST_Y;
    private static int BURST_WIDTH;
    private static int BURST_HEIGHT;
    public static int BOOM_X;
    public static int BOOM_Y;
    public static int BOOM_WIDTH;
    public static int BOOM_HEIGHT;
    private static int BOOM_BLAST_X;
    private static int BOOM_BLAST_Y;
    private static int BOOM_BLAST_WIDTH;
    private static int BOOM_BLAST_HEIGHT;
    private static int MULTIPLIER_X;
    private static int MULTIPLIER_Y;
    private static int MULTIPLIER_WIDTH;
    private static int MULTIPLIER_HEIGHT;
    private static int DIGITS_X;
    private static int DIGITS_Y;
    private static int DIGITS_WIDTH;
    private static int DIGITS_HEIGHT;
    private static int ONE_UP_X;
    private static int ONE_UP_Y;
    private static int ONE_UP_WIDTH;
    private static int ONE_UP_HEIGHT;
    private static int H_LINK_X;
    private static int H_LINK_Y;
    private static int H_LINK_WIDTH;
    private static int H_LINK_HEIGHT;
    private static int V_LINK_X;
    private static int V_LINK_Y;
    private static int V_LINK_WIDTH;
    private static int V_LINK_HEIGHT;
    public static int BONUS_ITEM_X;
    public static int BONUS_ITEM_Y;
    public static int BONUS_ITEM_SIZE;
    /**
     * Height companions of the square item sizes; they feed the Y of the rows laid out below the
     * item row.
     */
    private static int BONUS_ITEM_HEIGHT;
    public static int SPELL_ITEM_X;
    public static int SPELL_ITEM_Y;
    public static int SPELL_ITEM_SIZE;
    public static int EXPAND_ITEM_X;
    public static int EXPAND_ITEM_Y;
    public static int EXPAND_ITEM_SIZE;
    private static int SPARE_ITEM_X;
    private static int SPARE_ITEM_Y;
    private static int SPARE_ITEM_SIZE;
    public static int DANGER_ITEM_X;
    public static int DANGER_ITEM_Y;
    public static int DANGER_ITEM_SIZE;
    private static int DANGER_ITEM_HEIGHT;
    private static int ALT_WHEEL_X;
    private static int ALT_WHEEL_Y;
    private static int ALT_WHEEL_SIZE;
    private static int ALT_WHEEL_HEIGHT;
    // Invader grid
    private static int GRID_TOP;
    /**
     * Left edge of column 0 in even rows; positionCell shifts odd rows a further two CELL_GAPs to
     * the right.
     */
    private static int GRID_LEFT;
    private static int CELL_GAP;
    /**
     * First dimension of cellList; parseLevel and drawCell loop columns up to this bound.
     */
    private static int NUM_COLUMNS;
    /**
     * Second dimension of cellList and the number of per-row vectors loadLevel puts in rowList.
     */
    public static int NUM_ROWS;

    // Fixed-point tuning values
    private static long ringGrowth;
    /**
     * Scale-dependent tuning read by other classes; bounceScale is also the impulse given to a
     * ball that hits a boom invader.
     */
    public static long bounceOffset;
    public static long bounceScale;
    public static long maxVelocity;
    public static long acceleration;
    public static long MAX_FALL_SPEED;
    public static long friction;
    /**
     * Vertical gravity and horizontal friction that onBallHitWheel gives a normal-mode ball; fire
     * and spell balls get zero for both.
     */
    public static long GRAVITY_Y;
    public static long FRICTION_X;
    /**
     * Limits and steps for the wheel width, all derived from BaseScreen.scale with integer
     * division; at scale 12 the width runs from 24 to 48 with a shrink step of 4 and a grow step
     * of 6.
     */
    public static int WHEEL_MIN_WIDTH;
    public static int WHEEL_SHRINK_STEP;
    public static int WHEEL_MAX_WIDTH;
    public static int WHEEL_GROW_STEP;

    /**
     * Cached by loadBounceImage and dropped again by releaseResources.
     */
    private Image bounceImage;
    /**
     * Off-screen playfield of fieldWidth by fieldHeight; invaders and links are drawn into it
     * through offGraphics and shown by playfieldSprite.
     */
    private Image offImage;
    /**
     * Background picture loaded from bounce_bg.png; parseLevel paints it whole and
     * drawBackdropRegion copies parts of it back over erased cells.
     */
    private Image shipImage;
    /**
     * Loaded in buildAnimations and left package-visible for other classes of the game.
     */
    Image hostLeftImage;
    Image hostRightImage;
    private Graphics offGraphics;
    /**
     * Fixed-point point lists for line effects; each is built in resetGame at the size used for
     * scale 18 and rescaled in place by scalePath.
     */
    private long[][] dropPath;
    private long[][] spellPath;
    private long[][] ballPath;
    private long[][] bombPath;
    private long[][] bonusPath;
    private long[][] weaponPath;

    /**
     * Built from the fixed BAT rectangle in buildAnimations and kept public for other classes.
     */
    public Animation batAnim;
    private Animation bgAnim;
    private Animation wheelAnim;
    public Animation invaderAnim;
    /**
     * Three explosion strips; onBallCollide uses index 0 for the first hit on a tough invader,
     * index 1 for the second and index 2 for a kill.
     */
    private Animation[] explosionBallAnim;
    private Animation burstAnim;
    private Animation playfieldAnim;
    private Animation digitsAnim;
    private Animation multiplierAnim;
    private Animation ballAnim;
    private Animation horizontalLinkAnim;
    private Animation verticalLinkAnim;
    public Animation bonusItemAnim;
    public Animation spellBallAnim;
    public Animation expandItemAnim;
    public Animation dangerItemAnim;
    private Animation spareItemAnim;
    private Animation altWheelAnim;
    public Animation boomInvaderAnim;
    private Animation boomBlastAnim;
    private Animation oneUpAnim;
    private Animation fireBallAnim;

    /**
     * Single sprite that shows offImage, so the whole invader grid costs one draw per frame.
     */
    private Sprite playfieldSprite;
    /**
     * Reusable sprites moved around by drawCell; emptyCell is never added to the screen and only
     * supplies the bounds of an empty grid slot.
     */
    private Sprite horizontalLink;
    private Sprite verticalLink;
    private Sprite emptyCell;

    /**
     * Cleared on every loadLevel together with pendingList.
     */
    private Vector effectList;
    /**
     * Element 0 is the player's wheel; most callbacks fetch it with elementAt(0), so they rely on
     * resetLevel having added one.
     */
    private Vector wheelList;
    /**
     * Balls currently in play, each also counted in ballCount; onBallRemoved keeps the two in
     * step.
     */
    private Vector ballList;
    private Vector pendingList;
    /**
     * One vector per grid row holding the collision circles of that row's invaders; getRows hands
     * out this live vector, and a killed invader's circle is removed from it.
     */
    private Vector rowList;
    /**
     * Holds at most one flash effect, because spawnFlash and spawnEffectAt kill the existing one
     * before adding theirs.
     */
    private Vector flashList;
    /**
     * Cell sprite at [column][row], or null for an empty slot; rebuilt by every loadLevel.
     */
    private Sprite[][] cellList;

    /**
     * Counts only the '0', '1' and '2' cells of the map, so boom invaders never block a level from
     * ending; checkLevelClear needs it at zero.
     */
    private int enemyCount;
    /**
     * Balls counted as in play; resetLevel restarts it at one and onBallRemoved treats zero as a
     * lost life.
     */
    private int ballCount;
    private int level;
    /**
     * Bonus items caught in a row; each catch scores 25 times the new count, and it returns to
     * zero when a bonus item falls away or a level is reset.
     */
    private int bonusCount;
    /**
     * True from resetLevel until the appearing spark finishes; while it is set, the end of the
     * level-number popup does not show the fire prompt.
     */
    boolean ballAppearing;
    // the next dropped item after a danger item is an expand item
    private boolean forceExpandNext = false;
    /**
     * Pixel bounding box of the placed cells, gathered by parseLevel and copied into the
     * fixed-point bounds fields.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Fixed-point copy of the grid's bounding box, kept public for other classes.
     */
    public long boundsLeft;
    public long boundsRight;
    public long boundsTop;
    public long boundsBottom;

    // Drop chances, adjusted on each new level
    private int chanceItem = 100;
    /**
     * Values handed to GameCanvas.chance when an invader dies; advanceLevel moves them a little on
     * every level.
     */
    private int chanceBall = 70;
    private int chanceSpell = 90;
    private int chanceExpand = 90;
    private int chanceDanger = 50;
    private int chanceBonus = 50;

    /**
     * Size of the playfield image, copied from MenuScreen when the class loads.
     */
    public static int fieldWidth;
    public static int fieldHeight;
    /**
     * Last key pressed; keyReleased leaves it unchanged, so a direction keeps being reported by
     * the input getters until another key is pressed.
     */
    protected int lastKeyCode;
    /**
     * Scratch column and row pair reused by drawCell while it tests neighbours.
     */
    private int[] neighbour = new int[2];
    /**
     * Floating score and life sprites managed by trackEffect, which keeps at most three of them.
     */
    private Vector recentEffects = new Vector();

    static {
        // Runs once when the class loads, so MenuScreen sizes and BaseScreen.scale must already be
        // set; every later layout and physics value comes from here.
        fieldWidth = MenuScreen.gameWidth;
        fieldHeight = MenuScreen.gameHeight;
        // Sets the shared BaseScreen panel colours, which affects anything else that reads those
        // statics.
        BaseScreen.stripeColor = new int[] { 238, 93, 120 };
        BaseScreen.panelColor = new int[] { 226, 84, 114 };
        BaseScreen.borderColor = new int[] { 74, 115, 207 };
        BaseScreen.innerBorderColor = new int[] { 108, 108, 108 };
        // Each case lays the sheet out top to bottom: explosions at y 0, invaders under them, then
        // the wheel, digit, multiplier and one-up row, then the ball and item row, links,
        // alternate wheel and boom invader. At scale 12 this gives invaders at y 16, the wheel row
        // at y 28 and the ball row at y 35; any scale without a case uses the default layout.
        switch (BaseScreen.scale) {
            case 8:
                EXPLOSION_X = 0;
                EXPLOSION_Y = 0;
                EXPLOSION_WIDTH = 11;
                EXPLOSION_HEIGHT = 11;
                INVADER_X = 0;
                INVADER_Y = EXPLOSION_HEIGHT;
                INVADER_WIDTH = 9;
                INVADER_HEIGHT = 9;
                // Burst frames start after the three invader frames that invaderAnim reads from
                // the same row.
                BURST_X = INVADER_WIDTH * 3;
                BURST_Y = INVADER_Y;
                BURST_WIDTH = INVADER_WIDTH;
                BURST_HEIGHT = INVADER_HEIGHT;
                WHEEL_X = 0;
                WHEEL_Y = INVADER_Y + INVADER_HEIGHT;
                WHEEL_WIDTH = 4;
                WHEEL_HEIGHT = 4;
                // Digits start after the four wheel frames that wheelAnim reads.
                DIGITS_X = WHEEL_WIDTH << 2;
                DIGITS_Y = WHEEL_Y;
                DIGITS_WIDTH = 5;
                DIGITS_HEIGHT = 7;
                // The multiplier sign follows the ten digit frames; at scale 8 that is 16 + 5 * 10
                // = 66, and the one-up image then starts at 71.
                MULTIPLIER_X = DIGITS_X + DIGITS_WIDTH * 10;
                MULTIPLIER_Y = DIGITS_Y;
                MULTIPLIER_WIDTH = DIGITS_WIDTH;
                MULTIPLIER_HEIGHT = DIGITS_HEIGHT;
                ONE_UP_X = MULTIPLIER_X + MULTIPLIER_WIDTH;
                ONE_UP_Y = MULTIPLIER_Y;
                ONE_UP_WIDTH = 7;
                ONE_UP_HEIGHT = MULTIPLIER_HEIGHT;
                BALL_X = 0;
                // At this scale the ball row starts one pixel below the digit row, at y 28.
                BALL_Y = MULTIPLIER_Y + DIGITS_HEIGHT + 1;
                BALL_WIDTH = 6;
                BALL_HEIGHT = 6;
                // Two ball widths are skipped because the normal ball and the fire ball share this
                // row first; at scale 8 the bonus item starts at x 12.
                BONUS_ITEM_X = BALL_WIDTH << 1;
                BONUS_ITEM_Y = BALL_Y;
                BONUS_ITEM_SIZE = BALL_WIDTH;
                BONUS_ITEM_HEIGHT = BALL_HEIGHT;
                // Each item has two frames, so the next item starts two sizes further along; at
                // scale 8 the spell, expand, spare and danger items start at x 24, 36, 48 and 60.
                SPELL_ITEM_X = BONUS_ITEM_X + (BONUS_ITEM_SIZE << 1);
                SPELL_ITEM_Y = BALL_Y;
                SPELL_ITEM_SIZE = BALL_WIDTH;
                EXPAND_ITEM_X = SPELL_ITEM_X + (SPELL_ITEM_SIZE << 1);
                EXPAND_ITEM_Y = BALL_Y;
                EXPAND_ITEM_SIZE = BALL_WIDTH;
                SPARE_ITEM_X = EXPAND_ITEM_X + (EXPAND_ITEM_SIZE << 1);
                SPARE_ITEM_Y = BALL_Y;
                SPARE_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_X = SPARE_ITEM_X + (SPARE_ITEM_SIZE << 1);
                DANGER_ITEM_Y = BALL_Y;
                DANGER_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_HEIGHT = BALL_HEIGHT;
                V_LINK_X = 0;
                // At this scale the link pieces sit directly under the wheel row, whereas the
                // other cases place them under the ball row.
                V_LINK_Y = WHEEL_Y + WHEEL_HEIGHT;
                V_LINK_WIDTH = 1;
                V_LINK_HEIGHT = 4;
                H_LINK_X = V_LINK_WIDTH;
                H_LINK_Y = V_LINK_Y;
                H_LINK_WIDTH = 3;
                H_LINK_HEIGHT = 1;
                // The alternate wheel row sits under the item row, one ball width in.
                ALT_WHEEL_X = BALL_WIDTH;
                ALT_WHEEL_Y = DANGER_ITEM_Y + DANGER_ITEM_HEIGHT;
                ALT_WHEEL_SIZE = WHEEL_WIDTH;
                ALT_WHEEL_HEIGHT = WHEEL_HEIGHT;
                BOOM_X = 0;
                BOOM_Y = ALT_WHEEL_Y + ALT_WHEEL_HEIGHT;
                BOOM_WIDTH = INVADER_WIDTH;
                BOOM_HEIGHT = INVADER_HEIGHT;
                // The boom blast strip starts after the four alternate-wheel frames.
                BOOM_BLAST_X = ALT_WHEEL_X + (ALT_WHEEL_SIZE << 2);
                BOOM_BLAST_Y = BONUS_ITEM_Y + BONUS_ITEM_HEIGHT;
                BOOM_BLAST_WIDTH = EXPLOSION_WIDTH;
                BOOM_BLAST_HEIGHT = EXPLOSION_HEIGHT;
                FIRE_BALL_X = 0 + BALL_WIDTH;
                FIRE_BALL_Y = BALL_Y;
                FIRE_BALL_WIDTH = BALL_WIDTH;
                FIRE_BALL_HEIGHT = BALL_HEIGHT;
                // The bat rectangle is given in absolute sheet pixels for each scale rather than
                // derived from the other regions.
                BAT_X = 54;
                BAT_Y = 47;
                BAT_WIDTH = 24;
                BAT_HEIGHT = 8;
                GRID_TOP = 2;
                GRID_LEFT = 11;
                CELL_GAP = 3;
                NUM_COLUMNS = 9;
                NUM_ROWS = 9;
                // Factor applied to a ring's radius on every update in onSpriteUpdate.
                ringGrowth = FixedMath.parse("1.1");
                bounceOffset = FixedMath.fromInt(MenuScreen.scale << 1);
                // The bounce impulse is slightly larger on canvases at least 150 pixels tall.
                bounceScale = GameCanvas.height >= 150 ? FixedMath.parse("5.75") : FixedMath.parse("5.5");
                maxVelocity = FixedMath.parse("1.6");
                acceleration = FixedMath.parse("1");
                MAX_FALL_SPEED = FixedMath.parse("5");
                friction = FixedMath.fromInt(4L);
                GRAVITY_Y = FixedMath.parse("0.11");
                FRICTION_X = FixedMath.parse("0.008");
                // At scale 8 the wheel ranges from 16 to 32 pixels, moving 4 pixels per shrink or
                // grow.
                WHEEL_MIN_WIDTH = BaseScreen.scale << 1;
                WHEEL_SHRINK_STEP = BaseScreen.scale / 2;
                WHEEL_MAX_WIDTH = BaseScreen.scale << 2;
                WHEEL_GROW_STEP = BaseScreen.scale / 2;
                break;
            case 12:
                EXPLOSION_X = 0;
                EXPLOSION_Y = 0;
                EXPLOSION_WIDTH = 16;
                EXPLOSION_HEIGHT = 16;
                INVADER_X = 0;
                INVADER_Y = EXPLOSION_HEIGHT;
                INVADER_WIDTH = 12;
                INVADER_HEIGHT = 12;
                BURST_X = INVADER_WIDTH * 3;
                BURST_Y = INVADER_Y;
                BURST_WIDTH = INVADER_WIDTH;
                BURST_HEIGHT = INVADER_HEIGHT;
                WHEEL_X = 0;
                WHEEL_Y = INVADER_Y + INVADER_HEIGHT;
                WHEEL_WIDTH = 6;
                WHEEL_HEIGHT = 6;
                DIGITS_X = WHEEL_WIDTH << 2;
                DIGITS_Y = WHEEL_Y;
                DIGITS_WIDTH = 6;
                DIGITS_HEIGHT = 7;
                MULTIPLIER_X = DIGITS_X + DIGITS_WIDTH * 10;
                MULTIPLIER_Y = DIGITS_Y;
                MULTIPLIER_WIDTH = DIGITS_WIDTH;
                MULTIPLIER_HEIGHT = DIGITS_HEIGHT;
                ONE_UP_X = MULTIPLIER_X + MULTIPLIER_WIDTH;
                ONE_UP_Y = MULTIPLIER_Y;
                ONE_UP_WIDTH = 7;
                ONE_UP_HEIGHT = MULTIPLIER_HEIGHT;
                BALL_X = 0;
                BALL_Y = MULTIPLIER_Y + DIGITS_HEIGHT;
                BALL_WIDTH = 8;
                BALL_HEIGHT = 8;
                BONUS_ITEM_X = BALL_WIDTH << 1;
                BONUS_ITEM_Y = BALL_Y;
                BONUS_ITEM_SIZE = BALL_WIDTH;
                BONUS_ITEM_HEIGHT = BALL_HEIGHT;
                SPELL_ITEM_X = BONUS_ITEM_X + (BONUS_ITEM_SIZE << 1);
                SPELL_ITEM_Y = BALL_Y;
                SPELL_ITEM_SIZE = BALL_WIDTH;
                EXPAND_ITEM_X = SPELL_ITEM_X + (SPELL_ITEM_SIZE << 1);
                EXPAND_ITEM_Y = BALL_Y;
                EXPAND_ITEM_SIZE = BALL_WIDTH;
                SPARE_ITEM_X = EXPAND_ITEM_X + (EXPAND_ITEM_SIZE << 1);
                SPARE_ITEM_Y = BALL_Y;
                SPARE_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_X = SPARE_ITEM_X + (SPARE_ITEM_SIZE << 1);
                DANGER_ITEM_Y = BALL_Y;
                DANGER_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_HEIGHT = BALL_HEIGHT;
                V_LINK_X = 0;
                V_LINK_Y = BALL_Y + BALL_HEIGHT;
                V_LINK_WIDTH = 2;
                V_LINK_HEIGHT = 5;
                H_LINK_X = V_LINK_WIDTH;
                H_LINK_Y = V_LINK_Y;
                H_LINK_WIDTH = 4;
                H_LINK_HEIGHT = 2;
                ALT_WHEEL_X = BALL_WIDTH;
                ALT_WHEEL_Y = DANGER_ITEM_Y + DANGER_ITEM_HEIGHT;
                ALT_WHEEL_SIZE = WHEEL_WIDTH;
                ALT_WHEEL_HEIGHT = WHEEL_HEIGHT;
                BOOM_X = 0;
                BOOM_Y = ALT_WHEEL_Y + ALT_WHEEL_HEIGHT;
                BOOM_WIDTH = INVADER_WIDTH;
                BOOM_HEIGHT = INVADER_HEIGHT;
                BOOM_BLAST_X = ALT_WHEEL_X + (ALT_WHEEL_SIZE << 2);
                BOOM_BLAST_Y = BONUS_ITEM_Y + BONUS_ITEM_HEIGHT;
                BOOM_BLAST_WIDTH = EXPLOSION_WIDTH;
                BOOM_BLAST_HEIGHT = EXPLOSION_HEIGHT;
                FIRE_BALL_X = 0 + BALL_WIDTH;
                FIRE_BALL_Y = BALL_Y;
                FIRE_BALL_WIDTH = BALL_WIDTH;
                FIRE_BALL_HEIGHT = BALL_HEIGHT;
                BAT_X = 60;
                BAT_Y = 59;
                BAT_WIDTH = 36;
                BAT_HEIGHT = 11;
                GRID_TOP = 6;
                GRID_LEFT = 18;
                CELL_GAP = 4;
                NUM_COLUMNS = 9;
                NUM_ROWS = 9;
                ringGrowth = FixedMath.parse("1.1");
                bounceOffset = FixedMath.fromInt(MenuScreen.scale << 1);
                bounceScale = FixedMath.parse("8.5");
                maxVelocity = FixedMath.parse("2.6");
                acceleration = FixedMath.parse("2");
                MAX_FALL_SPEED = FixedMath.parse("7");
                friction = FixedMath.fromInt(7L);
                GRAVITY_Y = FixedMath.parse("0.17");
                FRICTION_X = FixedMath.parse("0.013");
                WHEEL_MIN_WIDTH = BaseScreen.scale << 1;
                WHEEL_SHRINK_STEP = BaseScreen.scale / 3;
                WHEEL_MAX_WIDTH = BaseScreen.scale << 2;
                WHEEL_GROW_STEP = BaseScreen.scale / 2;
                break;
            case 24:
                EXPLOSION_X = 0;
                EXPLOSION_Y = 0;
                EXPLOSION_WIDTH = 32;
                EXPLOSION_HEIGHT = 32;
                INVADER_X = 0;
                INVADER_Y = EXPLOSION_HEIGHT;
                INVADER_WIDTH = 24;
                INVADER_HEIGHT = 24;
                BURST_X = INVADER_WIDTH * 3;
                BURST_Y = INVADER_Y;
                BURST_WIDTH = INVADER_WIDTH;
                BURST_HEIGHT = INVADER_HEIGHT;
                WHEEL_X = 0;
                WHEEL_Y = INVADER_Y + INVADER_HEIGHT;
                WHEEL_WIDTH = 12;
                WHEEL_HEIGHT = 12;
                DIGITS_X = WHEEL_WIDTH << 2;
                DIGITS_Y = WHEEL_Y;
                DIGITS_WIDTH = 12;
                DIGITS_HEIGHT = 14;
                MULTIPLIER_X = DIGITS_X + DIGITS_WIDTH * 10;
                MULTIPLIER_Y = DIGITS_Y;
                MULTIPLIER_WIDTH = DIGITS_WIDTH;
                MULTIPLIER_HEIGHT = DIGITS_HEIGHT;
                ONE_UP_X = MULTIPLIER_X + MULTIPLIER_WIDTH;
                ONE_UP_Y = MULTIPLIER_Y;
                ONE_UP_WIDTH = 14;
                ONE_UP_HEIGHT = MULTIPLIER_HEIGHT;
                BALL_X = 0;
                BALL_Y = MULTIPLIER_Y + DIGITS_HEIGHT;
                BALL_WIDTH = 16;
                BALL_HEIGHT = 16;
                BONUS_ITEM_X = BALL_WIDTH << 1;
                BONUS_ITEM_Y = BALL_Y;
                BONUS_ITEM_SIZE = BALL_WIDTH;
                BONUS_ITEM_HEIGHT = BALL_HEIGHT;
                SPELL_ITEM_X = BONUS_ITEM_X + (BONUS_ITEM_SIZE << 1);
                SPELL_ITEM_Y = BALL_Y;
                SPELL_ITEM_SIZE = BALL_WIDTH;
                EXPAND_ITEM_X = SPELL_ITEM_X + (SPELL_ITEM_SIZE << 1);
                EXPAND_ITEM_Y = BALL_Y;
                EXPAND_ITEM_SIZE = BALL_WIDTH;
                SPARE_ITEM_X = EXPAND_ITEM_X + (EXPAND_ITEM_SIZE << 1);
                SPARE_ITEM_Y = BALL_Y;
                SPARE_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_X = SPARE_ITEM_X + (SPARE_ITEM_SIZE << 1);
                DANGER_ITEM_Y = BALL_Y;
                DANGER_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_HEIGHT = BALL_HEIGHT;
                V_LINK_X = 0;
                V_LINK_Y = BALL_Y + BALL_HEIGHT;
                V_LINK_WIDTH = 4;
                V_LINK_HEIGHT = 10;
                H_LINK_X = V_LINK_WIDTH;
                H_LINK_Y = V_LINK_Y;
                H_LINK_WIDTH = 8;
                H_LINK_HEIGHT = 4;
                ALT_WHEEL_X = BALL_WIDTH;
                ALT_WHEEL_Y = DANGER_ITEM_Y + DANGER_ITEM_HEIGHT;
                ALT_WHEEL_SIZE = WHEEL_WIDTH;
                ALT_WHEEL_HEIGHT = WHEEL_HEIGHT;
                BOOM_X = 0;
                BOOM_Y = ALT_WHEEL_Y + ALT_WHEEL_HEIGHT;
                BOOM_WIDTH = INVADER_WIDTH;
                BOOM_HEIGHT = INVADER_HEIGHT;
                BOOM_BLAST_X = ALT_WHEEL_X + (ALT_WHEEL_SIZE << 2);
                BOOM_BLAST_Y = BONUS_ITEM_Y + BONUS_ITEM_HEIGHT;
                BOOM_BLAST_WIDTH = EXPLOSION_WIDTH;
                BOOM_BLAST_HEIGHT = EXPLOSION_HEIGHT;
                FIRE_BALL_X = 0 + BALL_WIDTH;
                FIRE_BALL_Y = BALL_Y;
                FIRE_BALL_WIDTH = BALL_WIDTH;
                FIRE_BALL_HEIGHT = BALL_HEIGHT;
                BAT_X = 120;
                BAT_Y = 118;
                BAT_WIDTH = 72;
                BAT_HEIGHT = 22;
                GRID_TOP = 12;
                // Centres a fixed-width grid span horizontally; a game width of 480 gives a left
                // edge of 100.
                GRID_LEFT = (MenuScreen.gameWidth - 280) / 2;
                CELL_GAP = 8;
                // This scale uses an 18 by 18 grid instead of the 9 by 9 grid of the smaller
                // tiles.
                NUM_COLUMNS = 18;
                NUM_ROWS = 18;
                ringGrowth = FixedMath.parse("1.1");
                bounceOffset = FixedMath.fromInt(MenuScreen.scale << 1);
                // The bounce impulse depends on game height at this scale: 17 up to a height of
                // 420, 19.5 above it.
                bounceScale = MenuScreen.gameHeight <= 420 ? FixedMath.parse("17") : FixedMath.parse("19.5");
                maxVelocity = FixedMath.parse("5.2");
                acceleration = FixedMath.parse("4");
                MAX_FALL_SPEED = FixedMath.parse("14");
                friction = FixedMath.fromInt(14L);
                GRAVITY_Y = FixedMath.parse("0.34");
                FRICTION_X = FixedMath.parse("0.026");
                WHEEL_MIN_WIDTH = BaseScreen.scale << 1;
                WHEEL_SHRINK_STEP = BaseScreen.scale / 3;
                WHEEL_MAX_WIDTH = BaseScreen.scale << 2;
                WHEEL_GROW_STEP = BaseScreen.scale / 2;
                break;
            case 36:
                EXPLOSION_X = 0;
                EXPLOSION_Y = 0;
                EXPLOSION_WIDTH = 48;
                EXPLOSION_HEIGHT = 48;
                INVADER_X = 0;
                INVADER_Y = EXPLOSION_HEIGHT;
                INVADER_WIDTH = 36;
                INVADER_HEIGHT = 36;
                BURST_X = INVADER_WIDTH * 3;
                BURST_Y = INVADER_Y;
                BURST_WIDTH = INVADER_WIDTH;
                BURST_HEIGHT = INVADER_HEIGHT;
                WHEEL_X = 0;
                WHEEL_Y = INVADER_Y + INVADER_HEIGHT;
                WHEEL_WIDTH = 18;
                WHEEL_HEIGHT = 18;
                DIGITS_X = WHEEL_WIDTH << 2;
                DIGITS_Y = WHEEL_Y;
                DIGITS_WIDTH = 16;
                DIGITS_HEIGHT = 20;
                MULTIPLIER_X = DIGITS_X + DIGITS_WIDTH * 10;
                MULTIPLIER_Y = DIGITS_Y;
                MULTIPLIER_WIDTH = DIGITS_WIDTH;
                MULTIPLIER_HEIGHT = DIGITS_HEIGHT;
                ONE_UP_X = MULTIPLIER_X + MULTIPLIER_WIDTH;
                ONE_UP_Y = MULTIPLIER_Y;
                ONE_UP_WIDTH = 26;
                ONE_UP_HEIGHT = MULTIPLIER_HEIGHT;
                BALL_X = 0;
                BALL_Y = MULTIPLIER_Y + DIGITS_HEIGHT;
                BALL_WIDTH = 24;
                BALL_HEIGHT = 24;
                BONUS_ITEM_X = BALL_WIDTH << 1;
                BONUS_ITEM_Y = BALL_Y;
                BONUS_ITEM_SIZE = BALL_WIDTH;
                BONUS_ITEM_HEIGHT = BALL_HEIGHT;
                SPELL_ITEM_X = BONUS_ITEM_X + (BONUS_ITEM_SIZE << 1);
                SPELL_ITEM_Y = BALL_Y;
                SPELL_ITEM_SIZE = BALL_WIDTH;
                EXPAND_ITEM_X = SPELL_ITEM_X + (SPELL_ITEM_SIZE << 1);
                EXPAND_ITEM_Y = BALL_Y;
                EXPAND_ITEM_SIZE = BALL_WIDTH;
                SPARE_ITEM_X = EXPAND_ITEM_X + (EXPAND_ITEM_SIZE << 1);
                SPARE_ITEM_Y = BALL_Y;
                SPARE_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_X = SPARE_ITEM_X + (SPARE_ITEM_SIZE << 1);
                DANGER_ITEM_Y = BALL_Y;
                DANGER_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_HEIGHT = BALL_HEIGHT;
                V_LINK_X = 0;
                V_LINK_Y = BALL_Y + BALL_HEIGHT;
                V_LINK_WIDTH = 4;
                V_LINK_HEIGHT = 16;
                H_LINK_X = V_LINK_WIDTH;
                H_LINK_Y = V_LINK_Y;
                H_LINK_WIDTH = 12;
                H_LINK_HEIGHT = 4;
                ALT_WHEEL_X = BALL_WIDTH;
                ALT_WHEEL_Y = DANGER_ITEM_Y + DANGER_ITEM_HEIGHT;
                ALT_WHEEL_SIZE = WHEEL_WIDTH;
                ALT_WHEEL_HEIGHT = WHEEL_HEIGHT;
                BOOM_X = 0;
                BOOM_Y = ALT_WHEEL_Y + ALT_WHEEL_HEIGHT;
                BOOM_WIDTH = INVADER_WIDTH;
                BOOM_HEIGHT = INVADER_HEIGHT;
                BOOM_BLAST_X = ALT_WHEEL_X + (ALT_WHEEL_SIZE << 2);
                BOOM_BLAST_Y = BONUS_ITEM_Y + BONUS_ITEM_HEIGHT;
                BOOM_BLAST_WIDTH = EXPLOSION_WIDTH;
                BOOM_BLAST_HEIGHT = EXPLOSION_HEIGHT;
                FIRE_BALL_X = 0 + BALL_WIDTH;
                FIRE_BALL_Y = BALL_Y;
                FIRE_BALL_WIDTH = BALL_WIDTH;
                FIRE_BALL_HEIGHT = BALL_HEIGHT;
                BAT_X = 180;
                BAT_Y = 176;
                BAT_WIDTH = 108;
                BAT_HEIGHT = 32;
                // The grid starts just below one ball height, at 26 pixels for this scale.
                GRID_TOP = BALL_HEIGHT + 2;
                GRID_LEFT = 30;
                CELL_GAP = 12;
                NUM_COLUMNS = 9;
                NUM_ROWS = 9;
                ringGrowth = FixedMath.parse("1.1");
                bounceOffset = FixedMath.fromInt(MenuScreen.scale << 1);
                // Each physics value here is the default case's value shifted left by one, which
                // doubles it, since this tile size is twice the default's 18.
                bounceScale = FixedMath.fromInt(13L) << 1;
                maxVelocity = FixedMath.parse("4") << 1;
                acceleration = FixedMath.parse("3") << 1;
                MAX_FALL_SPEED = FixedMath.parse("14") << 1;
                friction = FixedMath.fromInt(10L) << 1;
                GRAVITY_Y = FixedMath.parse("0.25") << 1;
                FRICTION_X = FixedMath.parse("0.02") << 1;
                WHEEL_MIN_WIDTH = BaseScreen.scale << 1;
                WHEEL_SHRINK_STEP = BaseScreen.scale / 3;
                WHEEL_MAX_WIDTH = BaseScreen.scale << 2;
                WHEEL_GROW_STEP = BaseScreen.scale / 2;
                break;
            case 48:
                EXPLOSION_X = 0;
                EXPLOSION_Y = 0;
                EXPLOSION_WIDTH = 64;
                EXPLOSION_HEIGHT = 64;
                INVADER_X = 0;
                INVADER_Y = EXPLOSION_HEIGHT;
                INVADER_WIDTH = 48;
                INVADER_HEIGHT = 48;
                BURST_X = INVADER_WIDTH * 3;
                BURST_Y = INVADER_Y;
                BURST_WIDTH = INVADER_WIDTH;
                BURST_HEIGHT = INVADER_HEIGHT;
                WHEEL_X = 0;
                WHEEL_Y = INVADER_Y + INVADER_HEIGHT;
                WHEEL_WIDTH = 24;
                WHEEL_HEIGHT = 24;
                DIGITS_X = WHEEL_WIDTH << 2;
                DIGITS_Y = WHEEL_Y;
                DIGITS_WIDTH = 24;
                DIGITS_HEIGHT = 28;
                MULTIPLIER_X = DIGITS_X + DIGITS_WIDTH * 10;
                MULTIPLIER_Y = DIGITS_Y;
                MULTIPLIER_WIDTH = DIGITS_WIDTH;
                MULTIPLIER_HEIGHT = DIGITS_HEIGHT;
                ONE_UP_X = MULTIPLIER_X + MULTIPLIER_WIDTH;
                ONE_UP_Y = MULTIPLIER_Y;
                ONE_UP_WIDTH = 28;
                ONE_UP_HEIGHT = MULTIPLIER_HEIGHT;
                BALL_X = 0;
                BALL_Y = MULTIPLIER_Y + DIGITS_HEIGHT;
                BALL_WIDTH = 32;
                BALL_HEIGHT = 32;
                BONUS_ITEM_X = BALL_WIDTH << 1;
                BONUS_ITEM_Y = BALL_Y;
                BONUS_ITEM_SIZE = BALL_WIDTH;
                BONUS_ITEM_HEIGHT = BALL_HEIGHT;
                SPELL_ITEM_X = BONUS_ITEM_X + (BONUS_ITEM_SIZE << 1);
                SPELL_ITEM_Y = BALL_Y;
                SPELL_ITEM_SIZE = BALL_WIDTH;
                EXPAND_ITEM_X = SPELL_ITEM_X + (SPELL_ITEM_SIZE << 1);
                EXPAND_ITEM_Y = BALL_Y;
                EXPAND_ITEM_SIZE = BALL_WIDTH;
                SPARE_ITEM_X = EXPAND_ITEM_X + (EXPAND_ITEM_SIZE << 1);
                SPARE_ITEM_Y = BALL_Y;
                SPARE_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_X = SPARE_ITEM_X + (SPARE_ITEM_SIZE << 1);
                DANGER_ITEM_Y = BALL_Y;
                DANGER_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_HEIGHT = BALL_HEIGHT;
                V_LINK_X = 0;
                V_LINK_Y = BALL_Y + BALL_HEIGHT;
                V_LINK_WIDTH = 8;
                V_LINK_HEIGHT = 20;
                H_LINK_X = V_LINK_WIDTH;
                H_LINK_Y = V_LINK_Y;
                H_LINK_WIDTH = 16;
                H_LINK_HEIGHT = 8;
                ALT_WHEEL_X = BALL_WIDTH;
                ALT_WHEEL_Y = DANGER_ITEM_Y + DANGER_ITEM_HEIGHT;
                ALT_WHEEL_SIZE = WHEEL_WIDTH;
                ALT_WHEEL_HEIGHT = WHEEL_HEIGHT;
                BOOM_X = 0;
                BOOM_Y = ALT_WHEEL_Y + ALT_WHEEL_HEIGHT;
                BOOM_WIDTH = INVADER_WIDTH;
                BOOM_HEIGHT = INVADER_HEIGHT;
                BOOM_BLAST_X = ALT_WHEEL_X + (ALT_WHEEL_SIZE << 2);
                BOOM_BLAST_Y = BONUS_ITEM_Y + BONUS_ITEM_HEIGHT;
                BOOM_BLAST_WIDTH = EXPLOSION_WIDTH;
                BOOM_BLAST_HEIGHT = EXPLOSION_HEIGHT;
                FIRE_BALL_X = 0 + BALL_WIDTH;
                FIRE_BALL_Y = BALL_Y;
                FIRE_BALL_WIDTH = BALL_WIDTH;
                FIRE_BALL_HEIGHT = BALL_HEIGHT;
                BAT_X = 240;
                BAT_Y = 236;
                BAT_WIDTH = 144;
                BAT_HEIGHT = 44;
                GRID_TOP = 24;
                GRID_LEFT = (MenuScreen.gameWidth - 560) / 2;
                CELL_GAP = 16;
                NUM_COLUMNS = 18;
                NUM_ROWS = 18;
                ringGrowth = FixedMath.parse("1.1");
                bounceOffset = FixedMath.fromInt(MenuScreen.scale << 1);
                bounceScale = MenuScreen.gameHeight <= 840 ? FixedMath.parse("34") : FixedMath.parse("39");
                // These physics values are the scale-24 values doubled by a left shift, matching
                // the doubled tile size.
                maxVelocity = FixedMath.parse("5.2") << 1;
                acceleration = FixedMath.parse("4") << 1;
                MAX_FALL_SPEED = FixedMath.parse("14") << 1;
                friction = FixedMath.fromInt(14L) << 1;
                GRAVITY_Y = FixedMath.parse("0.34") << 1;
                FRICTION_X = FixedMath.parse("0.026") << 1;
                WHEEL_MIN_WIDTH = BaseScreen.scale << 1;
                WHEEL_SHRINK_STEP = BaseScreen.scale / 3;
                WHEEL_MAX_WIDTH = BaseScreen.scale << 2;
                WHEEL_GROW_STEP = BaseScreen.scale / 2;
                break;
            default:
                // Used for scale 18 and for any scale without its own case; the effect paths are
                // also designed for this tile size.
                EXPLOSION_X = 0;
                EXPLOSION_Y = 0;
                EXPLOSION_WIDTH = 24;
                EXPLOSION_HEIGHT = 24;
                INVADER_X = 0;
                INVADER_Y = EXPLOSION_HEIGHT;
                INVADER_WIDTH = 18;
                INVADER_HEIGHT = 18;
                BURST_X = INVADER_WIDTH * 3;
                BURST_Y = INVADER_Y;
                BURST_WIDTH = INVADER_WIDTH;
                BURST_HEIGHT = INVADER_HEIGHT;
                WHEEL_X = 0;
                WHEEL_Y = INVADER_Y + INVADER_HEIGHT;
                WHEEL_WIDTH = 9;
                WHEEL_HEIGHT = 9;
                DIGITS_X = WHEEL_WIDTH << 2;
                DIGITS_Y = WHEEL_Y;
                DIGITS_WIDTH = 8;
                DIGITS_HEIGHT = 10;
                MULTIPLIER_X = DIGITS_X + DIGITS_WIDTH * 10;
                MULTIPLIER_Y = DIGITS_Y;
                MULTIPLIER_WIDTH = DIGITS_WIDTH;
                MULTIPLIER_HEIGHT = DIGITS_HEIGHT;
                ONE_UP_X = MULTIPLIER_X + MULTIPLIER_WIDTH;
                ONE_UP_Y = MULTIPLIER_Y;
                ONE_UP_WIDTH = 13;
                ONE_UP_HEIGHT = MULTIPLIER_HEIGHT;
                BALL_X = 0;
                BALL_Y = MULTIPLIER_Y + DIGITS_HEIGHT;
                BALL_WIDTH = 12;
                BALL_HEIGHT = 12;
                BONUS_ITEM_X = BALL_WIDTH << 1;
                BONUS_ITEM_Y = BALL_Y;
                BONUS_ITEM_SIZE = BALL_WIDTH;
                BONUS_ITEM_HEIGHT = BALL_HEIGHT;
                SPELL_ITEM_X = BONUS_ITEM_X + (BONUS_ITEM_SIZE << 1);
                SPELL_ITEM_Y = BALL_Y;
                SPELL_ITEM_SIZE = BALL_WIDTH;
                EXPAND_ITEM_X = SPELL_ITEM_X + (SPELL_ITEM_SIZE << 1);
                EXPAND_ITEM_Y = BALL_Y;
                EXPAND_ITEM_SIZE = BALL_WIDTH;
                SPARE_ITEM_X = EXPAND_ITEM_X + (EXPAND_ITEM_SIZE << 1);
                SPARE_ITEM_Y = BALL_Y;
                SPARE_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_X = SPARE_ITEM_X + (SPARE_ITEM_SIZE << 1);
                DANGER_ITEM_Y = BALL_Y;
                DANGER_ITEM_SIZE = BALL_WIDTH;
                DANGER_ITEM_HEIGHT = BALL_HEIGHT;
                V_LINK_X = 0;
                V_LINK_Y = BALL_Y + BALL_HEIGHT;
                V_LINK_WIDTH = 2;
                V_LINK_HEIGHT = 8;
                H_LINK_X = V_LINK_WIDTH;
                H_LINK_Y = V_LINK_Y;
                H_LINK_WIDTH = 6;
                H_LINK_HEIGHT = 2;
                ALT_WHEEL_X = BALL_WIDTH;
                ALT_WHEEL_Y = DANGER_ITEM_Y + DANGER_ITEM_HEIGHT;
                ALT_WHEEL_SIZE = WHEEL_WIDTH;
                ALT_WHEEL_HEIGHT = WHEEL_HEIGHT;
                BOOM_X = 0;
                BOOM_Y = ALT_WHEEL_Y + ALT_WHEEL_HEIGHT;
                BOOM_WIDTH = INVADER_WIDTH;
                BOOM_HEIGHT = INVADER_HEIGHT;
                BOOM_BLAST_X = ALT_WHEEL_X + (ALT_WHEEL_SIZE << 2);
                BOOM_BLAST_Y = BONUS_ITEM_Y + BONUS_ITEM_HEIGHT;
                BOOM_BLAST_WIDTH = EXPLOSION_WIDTH;
                BOOM_BLAST_HEIGHT = EXPLOSION_HEIGHT;
                FIRE_BALL_X = 0 + BALL_WIDTH;
                FIRE_BALL_Y = BALL_Y;
                FIRE_BALL_WIDTH = BALL_WIDTH;
                FIRE_BALL_HEIGHT = BALL_HEIGHT;
                BAT_X = 90;
                BAT_Y = 88;
                BAT_WIDTH = 54;
                BAT_HEIGHT = 16;
                GRID_TOP = BALL_HEIGHT + 1;
                GRID_LEFT = 15;
                CELL_GAP = 6;
                NUM_COLUMNS = 9;
                NUM_ROWS = 9;
                ringGrowth = FixedMath.parse("1.1");
                bounceOffset = FixedMath.fromInt(MenuScreen.scale << 1);
                bounceScale = FixedMath.fromInt(13L);
                maxVelocity = FixedMath.parse("4");
                acceleration = FixedMath.parse("3");
                MAX_FALL_SPEED = FixedMath.parse("14");
                friction = FixedMath.fromInt(10L);
                GRAVITY_Y = FixedMath.parse("0.25");
                FRICTION_X = FixedMath.parse("0.02");
                WHEEL_MIN_WIDTH = BaseScreen.scale << 1;
                WHEEL_SHRINK_STEP = BaseScreen.scale / 3;
                WHEEL_MAX_WIDTH = BaseScreen.scale << 2;
                WHEEL_GROW_STEP = BaseScreen.scale / 2;
                break;
        }
    }

    /**
     * Loads the sprite sheet once and caches it; if loading throws, the error is printed, null is
     * returned and the next call tries again.
     */
    private Image loadBounceImage() {
        if (bounceImage == null) {
            try {
                bounceImage = GameCanvas.createImage("bounce.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bounceImage;
    }

    /**
     * Only links the screen to its menu; the game itself is built later by startNew or loadGame.
     */
    public BounceGame2(MenuScreen menu) {
        super(menu);
    }

    /**
     * Recreates every list, the animations, the playfield sprite, the score and lives labels and
     * the effect paths; loadLevel and resetLevel use these, so it must run before them. The path
     * arrays are rebuilt here each time, so scalePath scales each set only once.
     */
    private void resetGame() {
        effectList = new Vector();
        wheelList = new Vector();
        ballList = new Vector();
        pendingList = new Vector();
        rowList = new Vector();
        flashList = new Vector();

        buildAnimations();

        // Sprite showing the off-screen playfield
        playfieldSprite = new Sprite(playfieldAnim);
        // The playfield sprite is added at position 0 of the child list, ahead of the sprites
        // added later.
        addChild(playfieldSprite, 0);
        // Tag 9 has no case in this class's sprite callbacks, so any event for it goes to the base
        // class.
        playfieldSprite.timers[2] = (short) 9;
        playfieldSprite.setTop(0);
        // Horizontally centred on the field, with its top at y 0.
        playfieldSprite.position[0] = fieldWidth / 2;

        horizontalLink = new Sprite(horizontalLinkAnim);
        verticalLink = new Sprite(verticalLinkAnim);
        emptyCell = new Sprite(invaderAnim);

        // Labels are keyed by the localized caption text; addScore and setLives look them up with
        // the same property, so captions and lookups must match.
        addLabel(screen.getProperty("G_SCORE"), 7);
        addLabel(screen.getProperty("G_LIVES"), 1);

        // Closed outline whose last point repeats the first; used for the item-catch effects and
        // the level-complete effect.
        dropPath = new long[][] {
                { FixedMath.fromInt(-20L), FixedMath.fromInt(-5L) },
                { FixedMath.fromInt(20L), FixedMath.fromInt(-5L) },
                { FixedMath.fromInt(-15L), FixedMath.fromInt(20L) },
                { FixedMath.fromInt(0L), FixedMath.fromInt(-20L) },
                { FixedMath.fromInt(15L), FixedMath.fromInt(20L) },
                { FixedMath.fromInt(-20L), FixedMath.fromInt(-5L) },
        };
        // Scaled in place right after creation so the shape matches the current tile size.
        scalePath(dropPath);

        spellPath = new long[][] {
                { FixedMath.fromInt(-5L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(15L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(15L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(-15L) },
        };
        scalePath(spellPath);

        ballPath = new long[][] {
                { FixedMath.fromInt(-5L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(0L), FixedMath.fromInt(-5L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(-15L) },
        };
        scalePath(ballPath);

        // Lightning effect
        bombPath = new long[][] {
                { FixedMath.fromInt(-15L), FixedMath.fromInt(-5L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(15L), FixedMath.fromInt(-5L) },
                { FixedMath.fromInt(-15L), FixedMath.fromInt(5L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(15L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(15L) },
                { FixedMath.fromInt(15L), FixedMath.fromInt(5L) },
                { FixedMath.fromInt(-10L), FixedMath.fromInt(5L) },
                { FixedMath.fromInt(-10L), FixedMath.fromInt(-5L) },
                { FixedMath.fromInt(10L), FixedMath.fromInt(5L) },
                { FixedMath.fromInt(10L), FixedMath.fromInt(-5L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(10L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(10L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(-10L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(-10L) },
        };
        // Sixteen points passed to RopeLine.fromPoints for the appearing spark in resetLevel and
        // for the flashes in spawnFlash.
        scalePath(bombPath);

        // Starts and ends at the origin; addScore draws it at the wheel when an extra life is
        // earned.
        bonusPath = new long[][] {
                { FixedMath.fromInt(0L), FixedMath.fromInt(0L) },
                { FixedMath.fromInt(-10L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(-20L), FixedMath.fromInt(-25L) },
                { FixedMath.fromInt(-20L), FixedMath.fromInt(-35L) },
                { FixedMath.fromInt(-10L), FixedMath.fromInt(-40L) },
                { FixedMath.fromInt(-5L), FixedMath.fromInt(-40L) },
                { FixedMath.fromInt(0L), FixedMath.fromInt(-30L) },
                { FixedMath.fromInt(5L), FixedMath.fromInt(-40L) },
                { FixedMath.fromInt(10L), FixedMath.fromInt(-40L) },
                { FixedMath.fromInt(20L), FixedMath.fromInt(-35L) },
                { FixedMath.fromInt(20L), FixedMath.fromInt(-25L) },
                { FixedMath.fromInt(10L), FixedMath.fromInt(-15L) },
                { FixedMath.fromInt(0L), FixedMath.fromInt(0L) }
        };
        scalePath(bonusPath);

        weaponPath = new long[][] {
                { FixedMath.fromInt(-9L), FixedMath.fromInt(0L) },
                { FixedMath.fromInt(-4L), FixedMath.fromInt(-9L) },
                { FixedMath.fromInt(-4L), FixedMath.fromInt(-9L) },
                { FixedMath.fromInt(9L), FixedMath.fromInt(0L) },
                { FixedMath.fromInt(4L), FixedMath.fromInt(9L) },
                { FixedMath.fromInt(-4L), FixedMath.fromInt(9L) },
                { FixedMath.fromInt(-9L), FixedMath.fromInt(0L) },
        };
        scalePath(weaponPath);

        // Gives an existing overlay the default container duration when a game is set up.
        if (BaseScreen.overlay != null) {
            BaseScreen.overlay.timeout = Container.defaultDuration;
        }
    }

    /**
     * Returns Integer.MIN_VALUE while the left key is held or was the last key pressed, otherwise
     * 0.
     */
    public final int getLeftInput() {
        wheelList.elementAt(0);
        if (!screen.isKeyDown(GESTURE_LEFT) && lastKeyCode != GESTURE_LEFT) {
            return 0;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Mirror of getLeftInput: Integer.MAX_VALUE while the right key is held or was the last key
     * pressed, otherwise 0.
     */
    public final int getRightInput() {
        wheelList.elementAt(0);
        if (!screen.isKeyDown(GESTURE_RIGHT) && lastKeyCode != GESTURE_RIGHT) {
            return 0;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the live wheel list, not a copy, so callers see wheels added or removed later.
     */
    public final Vector getWheels() {
        return wheelList;
    }

    public final Vector getRows() {
        return rowList;
    }

    private final void buildAnimations() {
        // Creates a fresh playfield image each time, so earlier drawings are discarded when a game
        // is reset.
        offImage = GameCanvas.createBlankImage(fieldWidth, fieldHeight, 0);
        offGraphics = offImage.getGraphics();
        playfieldAnim = new Animation(offImage);
        Image image = null;
        // Image loads share one try block: if any of them throws, the remaining loads are skipped
        // and image may stay null for every sheet animation below.
        try {
            shipImage = GameCanvas.createImage("bounce_bg.png");
            bgAnim = new Animation(shipImage);
            image = loadBounceImage();
            hostLeftImage = GameCanvas.createImage("host_2_left.png");
            hostRightImage = GameCanvas.createImage("host_2_right.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every sheet animation takes its rectangle from the statics chosen for the current scale;
        // the last argument is the frame count read from consecutive tiles.
        batAnim = new Animation(image, BAT_X, BAT_Y, BAT_WIDTH, BAT_HEIGHT, 1);
        wheelAnim = new Animation(image, 0, WHEEL_Y, WHEEL_WIDTH, WHEEL_HEIGHT, 4);
        invaderAnim = new Animation(image, 0, INVADER_Y, INVADER_WIDTH, INVADER_HEIGHT, 3);
        boomInvaderAnim = new Animation(image, 0, BOOM_Y, BOOM_WIDTH, BOOM_HEIGHT, 1);
        if (BaseScreen.scale <= 18) {
            digitsAnim = new Animation(image, DIGITS_X, DIGITS_Y, DIGITS_WIDTH, DIGITS_HEIGHT, 10);
        } else {
            // Large screens draw the digits with a font instead
            LayoutSpec digitLayout = new LayoutSpec(screen.getLetterSpacing(), 0, 58, BaseScreen.scale);
            digitsAnim = new Animation(false);
            // Frame i holds the digit i, the same order as the sheet strip used on smaller scales.
            for (int i = 0; i < 10; i++) {
                TextWidget digit = new TextWidget(screen.getFont(), digitLayout, String.valueOf(i), null);
                digitsAnim.addFrame(digit);
            }
        }
        multiplierAnim = new Animation(image, MULTIPLIER_X, MULTIPLIER_Y, MULTIPLIER_WIDTH, MULTIPLIER_HEIGHT, 1);
        oneUpAnim = new Animation(image, ONE_UP_X, ONE_UP_Y, ONE_UP_WIDTH, ONE_UP_HEIGHT, 1);
        ballAnim = new Animation(image, 0, BALL_Y, BALL_WIDTH, BALL_HEIGHT, 1);
        fireBallAnim = new Animation(image, FIRE_BALL_X, FIRE_BALL_Y, FIRE_BALL_WIDTH, FIRE_BALL_HEIGHT, 1);
        horizontalLinkAnim = new Animation(image, H_LINK_X, H_LINK_Y, H_LINK_WIDTH, H_LINK_HEIGHT, 1);
        verticalLinkAnim = new Animation(image, 0, V_LINK_Y, V_LINK_WIDTH, V_LINK_HEIGHT, 1);
        // Each falling item has two frames shown with a frame delay of 2.
        bonusItemAnim = new Animation(image, BONUS_ITEM_X, BONUS_ITEM_Y, BONUS_ITEM_SIZE, BONUS_ITEM_SIZE, 2);
        bonusItemAnim.setFrameDelay(2);
        spellBallAnim = new Animation(image, SPELL_ITEM_X, SPELL_ITEM_Y, SPELL_ITEM_SIZE, SPELL_ITEM_SIZE, 2);
        spellBallAnim.setFrameDelay(2);
        expandItemAnim = new Animation(image, EXPAND_ITEM_X, EXPAND_ITEM_Y, EXPAND_ITEM_SIZE, EXPAND_ITEM_SIZE, 2);
        expandItemAnim.setFrameDelay(2);
        dangerItemAnim = new Animation(image, DANGER_ITEM_X, DANGER_ITEM_Y, DANGER_ITEM_SIZE, DANGER_ITEM_SIZE, 2);
        dangerItemAnim.setFrameDelay(2);
        spareItemAnim = new Animation(image, SPARE_ITEM_X, SPARE_ITEM_Y, SPARE_ITEM_SIZE, SPARE_ITEM_SIZE, 2);
        spareItemAnim.setFrameDelay(2);
        altWheelAnim = new Animation(image, ALT_WHEEL_X, ALT_WHEEL_Y, ALT_WHEEL_SIZE, ALT_WHEEL_SIZE, 4);
        altWheelAnim.setFrameDelay(2);

        explosionBallAnim = new Animation[3];
        // The three explosion strips start at x 0, two widths and four widths, since each strip
        // has two frames.
        explosionBallAnim[0] = new Animation(image, 0, 0, EXPLOSION_WIDTH, EXPLOSION_HEIGHT, 2);
        explosionBallAnim[0].setMode(1);
        explosionBallAnim[1] = new Animation(image, 0 + (EXPLOSION_WIDTH << 1), 0, EXPLOSION_WIDTH, EXPLOSION_HEIGHT, 2);
        explosionBallAnim[1].setMode(1);
        explosionBallAnim[2] = new Animation(image, 0 + (EXPLOSION_WIDTH << 2), 0, EXPLOSION_WIDTH, EXPLOSION_HEIGHT, 2);
        explosionBallAnim[2].setMode(1);

        boomBlastAnim = new Animation(image, BOOM_BLAST_X, BOOM_BLAST_Y, BOOM_BLAST_WIDTH, BOOM_BLAST_HEIGHT, 2);
        boomBlastAnim.setMode(1);

        // Five burst frames; onBallCollide chains this after the kill explosion.
        burstAnim = new Animation(image, BURST_X, BURST_Y, BURST_WIDTH, BURST_HEIGHT, 5);
        burstAnim.setFrameDelay(2);
    }

    private final void drawBackdropRegion(int[] bounds) {
        // Passes the entries of a getBounds result as x, y, width and height.
        drawBackdropRegion(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    // Repaints a part of the background image onto the playfield
    private final void drawBackdropRegion(int tx, int ty, int cw, int ch) {
        // Maps playfield coordinates to background-image coordinates: the image is centred
        // horizontally and aligned to the bottom of the game area. With a game width of 240 and an
        // image 200 wide the offset is 20, so playfield x 50 reads image x 30.
        int counterX = 0;
        if (shipImage != null) {
            counterX = (MenuScreen.gameWidth - shipImage.getWidth()) / 2;
        }
        // With an image 300 tall and a game height of 320, counterY is ty - 20; for ty 10 it is
        // -10, so the copy starts at image row 0 and its height shrinks by 10.
        int counterY = ty + (shipImage.getHeight() - MenuScreen.gameHeight);
        // Negative x or y values are clamped to 0 at the destination and the copied size is
        // reduced by the overshoot; anchor 20 is TOP plus LEFT.
        offGraphics.drawRegion(shipImage, tx - counterX, counterY < 0 ? 0 : counterY, tx < 0 ? cw + tx : cw,
                counterY < 0 ? ch + counterY : ch, 0, tx < 0 ? 0 : tx, ty < 0 ? 0 : ty, 20);
    }

    // Draws a grid cell and the links to its neighbours; an empty cell gets its background back
    private final void drawCell(int col, int row, boolean repaintBackground) {
        // cellSprite is either the live cell or emptyCell moved into the slot, so the link
        // positions below are worked out the same way in both cases. Background is repaired only
        // when repaintBackground is true, which is how a killed cell and its links are erased.
        Sprite cellSprite;
        if (cellList[col][row] != null) {
            // Repainting a live cell into offImage is how its new frame becomes visible, because
            // cells exist only as pixels there.
            cellList[col][row].render(0, 0, offGraphics);
            cellSprite = cellList[col][row];
        } else {
            cellSprite = emptyCell;
            positionCell(emptyCell, col, row);
            if (repaintBackground) {
                drawBackdropRegion(cellSprite.getBounds());
            }
        }

        // Link to the row above
        verticalLink.position[0] = cellSprite.position[0];
        // In this staggered grid a cell in an odd row lies under columns col and col+1 of the row
        // above, and a cell in an even row under columns col-1 and col. Row 3 column 4 tests cells
        // (4, 2) and (5, 2); row 2 column 4 tests (3, 1) and (4, 1). The link is drawn only when
        // both exist.
        verticalLink.setBottom(cellSprite.getBounds()[1]);
        boolean linked = false;
        // Row 0 has no row above, and an empty cell draws no links.
        if (cellList[col][row] != null && row > 0) {
            neighbour[0] = row % 2 == 1 ? col : col - 1;
            neighbour[1] = row - 1;
            if (isInBounds(neighbour[0], neighbour[1]) && cellList[neighbour[0]][neighbour[1]] != null) {
                neighbour[0] = row % 2 == 1 ? col + 1 : col;
                neighbour[1] = row - 1;
                linked = isInBounds(neighbour[0], neighbour[1]) && cellList[neighbour[0]][neighbour[1]] != null;
            }
        }
        if (linked) {
            verticalLink.render(0, 0, offGraphics);
        } else if (repaintBackground) {
            drawBackdropRegion(verticalLink.getBounds());
        }

        // Link to the row below
        verticalLink.position[0] = cellSprite.position[0];
        // The link below uses the same two-neighbour test against the next row; the last row has
        // none.
        verticalLink.setTop(cellSprite.getBottom());
        linked = false;
        if (cellList[col][row] != null && row < NUM_ROWS - 1) {
            neighbour[0] = row % 2 == 1 ? col : col - 1;
            neighbour[1] = row + 1;
            if (isInBounds(neighbour[0], neighbour[1]) && cellList[neighbour[0]][neighbour[1]] != null) {
                neighbour[0] = row % 2 == 1 ? col + 1 : col;
                neighbour[1] = row + 1;
                linked = isInBounds(neighbour[0], neighbour[1]) && cellList[neighbour[0]][neighbour[1]] != null;
            }
        }
        if (linked) {
            verticalLink.render(0, 0, offGraphics);
        } else if (repaintBackground) {
            drawBackdropRegion(verticalLink.getBounds());
        }

        // Link to the left
        horizontalLink.position[1] = cellSprite.position[1];
        // The left link needs only the neighbour at col-1 in the same row; the repair covers the
        // whole CELL_GAP-wide strip beside the cell, at invader height.
        horizontalLink.setRight(cellSprite.getBounds()[0]);
        if (cellList[col][row] != null && col > 0 && cellList[col - 1][row] != null) {
            horizontalLink.render(0, 0, offGraphics);
        } else if (repaintBackground) {
            drawBackdropRegion(horizontalLink.getBounds()[0], cellSprite.getBounds()[1], CELL_GAP, INVADER_HEIGHT);
        }

        // Link to the right
        horizontalLink.position[1] = cellSprite.position[1];
        // Same rule to the right; the early return skips the background repair once the link is
        // drawn.
        horizontalLink.setLeft(cellSprite.getRight());
        if (cellList[col][row] != null && col < NUM_COLUMNS - 1 && cellList[col + 1][row] != null) {
            horizontalLink.render(0, 0, offGraphics);
            return;
        }
        if (repaintBackground) {
            drawBackdropRegion(horizontalLink.getBounds()[0], cellSprite.getBounds()[1], CELL_GAP, INVADER_HEIGHT);
        }
    }

    private static boolean isInBounds(int col, int row) {
        // Accepts columns 0 to NUM_COLUMNS-1 and rows 0 to NUM_ROWS-1, so a neighbour left of
        // column 0 or right of the last column counts as absent.
        if (col >= 0 && col <= NUM_COLUMNS - 1 && row >= 0 && row <= NUM_ROWS - 1) {
            return true;
        }
        return false;
    }

    public final void onBallCollide(SpriteBody ball, PathSearch target) {
        // The target is the collision circle built in parseLevel, whose owner is the invader's
        // sprite; the tag in timers[2] selects what the hit does.
        Sprite cell = (Sprite) target.owner;
        short tileCode = cell.timers[2];

        // A fire ball kills any invader at once
        if (ball.getMode() == 1 && tileCode != 18) {
            // A ball in mode 1 retags any cell except a boom invader as 6, so the kill case below
            // handles it even if the invader was tougher.
            tileCode = cell.timers[2] = (short) 6;
        }

        switch (tileCode) {
            // Kill: enemyCount drops, an explosion chained to a burst plays at the cell, the cell
            // is taken off the grid and an item may drop.
            case 6: {
                enemyCount--;
                Animation blast = explosionBallAnim[2].copy();
                blast.setMaxLoops(1);
                Animation burst = burstAnim.copy();
                burst.setMaxLoops(1);
                blast.setNext(burst);
                spawnEffect(cell.position[0], cell.position[1], blast);
                for (int row = 0; row < NUM_ROWS; row++) {
                    for (int col = 0; col < NUM_COLUMNS; col++) {
                        if (cellList[col][row] == cell) {
                            // The grid is searched for this sprite by identity; its circle is
                            // removed from the row vector so later collision tests skip it, and
                            // the slot is redrawn with background repair to erase the cell and its
                            // links.
                            PathSearch circle = (PathSearch) cell.userData;
                            ((Vector) rowList.elementAt(row)).removeElement(circle);
                            cellList[col][row] = null;
                            drawCell(col, row, true);
                        }
                    }
                }

                // Choose what the killed invader drops
                boolean normalBallInPlay = false;
                // If no ball tagged 0 is in play, the kill always drops a new normal ball, so the
                // player is never left with only spell or fire balls. Spell balls carry tag 22 and
                // do not count.
                Enumeration en = ballList.elements();
                while (en.hasMoreElements()) {
                    Sprite inPlay = (Sprite) en.nextElement();
                    if (inPlay.timers[2] == 0) {
                        normalBallInPlay = true;
                        break;
                    }
                }
                int dropType;
                if (!normalBallInPlay) {
                    dropType = 0;
                } else if (forceExpandNext) {
                    forceExpandNext = false;
                    dropType = 15;
                } else if (!GameCanvas.chance(chanceItem)) {
                    if (GameCanvas.chance(chanceBall)) {
                        dropType = 0;
                    } else if (GameCanvas.chance(chanceSpell)) {
                        dropType = 14;
                    } else if (GameCanvas.chance(chanceExpand)) {
                        ColorWheel wheel = (ColorWheel) wheelList.elementAt(0);
                        // An expand item drops only while the wheel is narrower than its maximum
                        // width; at full width a bonus item drops instead.
                        dropType = wheel.getCurrentWidth() < WHEEL_MAX_WIDTH ? 15 : 13;
                    } else if (GameCanvas.chance(chanceDanger)) {
                        forceExpandNext = true;
                        dropType = 17;
                    } else {
                        GameCanvas.chance(chanceBonus);
                        dropType = 13;
                    }
                } else {
                    dropType = 13;
                }

                int x = cell.position[0];
                int y = cell.position[1];
                Sprite drop = null;
                switch (dropType) {
                    case 0: {
                        // The new ball starts at the dead cell's position and is added to both
                        // ballList and ballCount, keeping onBallRemoved's bookkeeping in step.
                        SpriteBody extraBall = new SpriteBody(this, ballAnim);
                        extraBall.setPosition(FixedMath.fromInt(x), FixedMath.fromInt(y));
                        extraBall.priority = 95;
                        ballList.addElement(extraBall);
                        ballCount++;
                        addChild(extraBall);
                        break;
                    }
                    case 13:
                        drop = new Sprite(x, y, bonusItemAnim);
                        break;
                    case 14: {
                        // A spell ball is put in mode 1 with tag 22 and no friction, so it passes
                        // through invaders and is not counted as a normal ball by the drop choice.
                        SpriteBody spellBall = new SpriteBody(this, spellBallAnim);
                        spellBall.setPosition(FixedMath.fromInt(x), FixedMath.fromInt(y));
                        spellBall.priority = 95;
                        spellBall.setMode(1);
                        spellBall.timers[2] = (short) 22;
                        ballList.addElement(spellBall);
                        spellBall.frictionX = 0L;
                        ballCount++;
                        addChild(spellBall);
                        break;
                    }
                    case 15:
                        drop = new Sprite(x, y, expandItemAnim);
                        break;
                    // Tags 16 and 17 share the danger image; onSpriteValidate tells them apart by
                    // tag.
                    case 16:
                    case 17:
                        drop = new Sprite(x, y, dangerItemAnim);
                        break;
                    default:
                        break;
                }
                if (drop != null) {
                    // The tag lets onSpriteValidate recognise the item when it meets the wheel.
                    // The lower limit adds the item's own height so it leaves the field completely
                    // before edge mode 19 applies.
                    drop.timers[2] = (short) dropType;
                    drop.listener = this;
                    drop.priority = 92;
                    drop.setLimits(0, 0, fieldWidth, fieldHeight + drop.getBounds()[3]);
                    drop.setEdgeMode((byte) 19);
                    TimerCounter timer = new TimerCounter(drop);
                    // The falling motion's attribute is given a random value bounded by half the
                    // tile size, converted with GameCanvas.toFixed.
                    timer.setAttribute(21100212, GameCanvas.randomInt(GameCanvas.toFixed(BaseScreen.scale / 2)));
                    timer.setAttribute(3, 0);
                    drop.setVerticalEffect(timer);
                    addChild(drop);
                }
                // A kill counts towards the ball's combo like any other hit.
                ball.hitCount++;
                MenuScreen.playSound(invaderSoundID, 1);
                break;
            }
            case 7: {
                // Second hit on a tough invader: frame 2 and tag 6, so the next hit kills it; it
                // is redrawn into offImage because only the image shows it.
                cell.scene.setFrame(2);
                cell.timers[2] = (short) 6;
                cell.render(0, 0, offGraphics);
                Animation blast = explosionBallAnim[1].copy();
                blast.setMaxLoops(1);
                spawnEffect(cell.position[0], cell.position[1], blast);
                ball.hitCount++;
                MenuScreen.playSound(bombSoundID, 1);
                break;
            }
            case 8: {
                // First hit on the toughest invader: frame 1 and tag 7. A '2' cell therefore takes
                // three hits, going from tag 8 to 7 to 6 and then off the grid.
                cell.scene.setFrame(1);
                cell.timers[2] = (short) 7;
                cell.render(0, 0, offGraphics);
                Animation blast = explosionBallAnim[0].copy();
                blast.setMaxLoops(1);
                spawnEffect(cell.position[0], cell.position[1], blast);
                ball.hitCount++;
                MenuScreen.playSound(bombSoundID, 1);
                break;
            }
            case 18: {
                Animation blast = boomBlastAnim.copy();
                blast.setMaxLoops(1);
                spawnEffect(cell.position[0], cell.position[1], blast);
                // A boom invader is never destroyed: the ball loses gravity and friction and gets
                // the bounce impulse until its next wheel touch restores them in onBallHitWheel.
                // It scores 50 times one more than the hit count, so 150 at hitCount 2.
                ball.gravityY = 0L;
                ball.frictionX = 0L;
                ball.setImpulse(bounceScale);
                addScore(50 * (ball.hitCount + 1));
                spawnReadout(cell.position[0], cell.position[1], 50 * (ball.hitCount + 1));
                MenuScreen.playSound(bombSoundID, 1);
                // Returns early, so a boom hit neither raises hitCount nor earns the combo score
                // below.
                return;
            }
            default:
                break;
        }

        // From the second hit since the ball last touched the wheel, a readout of the hit count
        // with the multiplier sign to its left floats up from the cell.
        if (ball.hitCount > 1) {
            // Combo: show the hit count next to the multiplier sign
            Container combo = new Container();
            Readout number = createReadout(0, 0, ball.hitCount, 32767);
            number.enableVariableWidth(0);
            number.setLeft(0);
            combo.addChild(number);
            Sprite times = new Sprite(multiplierAnim);
            times.setRight(0);
            times.position[1] = number.position[1];
            combo.addChild(times);
            combo.position[0] = cell.position[0];
            combo.position[1] = cell.position[1];
            addChild(combo);
            trackEffect(combo);
        }

        // Every non-boom hit adds five times the hit count, so the first hit is worth 5 and the
        // fourth 20.
        addScore(5 * ball.hitCount);
    }

    private final void advanceLevel() {
        // Each limit is tested before changing, so the values settle: chanceItem falls from 100 by
        // 4 until it reaches 8, chanceBall stops at 10, chanceSpell and chanceExpand reach 10,
        // chanceDanger rises to 70 and chanceBonus to 100. loadGame replays this method once per
        // saved level to rebuild them.
        if (chanceItem > 10) {
            chanceItem -= 4;
        }
        if (chanceBall > 10) {
            chanceBall -= 3;
        }
        if (chanceSpell > 10) {
            chanceSpell -= 2;
        }
        if (chanceExpand > 10) {
            chanceExpand -= 2;
        }
        if (chanceDanger < 70) {
            chanceDanger += 2;
        }
        if (chanceBonus < 100) {
            chanceBonus += 2;
        }
        level++;
    }

    public final void onBallHitWheel(SpriteBody ball, ColorWheel wheel) {
        // Touching the wheel ends the ball's combo.
        ball.hitCount = 0;
        // A normal-mode ball gets gravity and friction back; a mode 1 ball stays weightless.
        if (ball.getMode() == 0) {
            ball.frictionX = FRICTION_X;
            ball.gravityY = GRAVITY_Y;
        } else {
            ball.gravityY = 0L;
            ball.frictionX = 0L;
            // A spell ball turns into a fire ball on its first wheel touch, marked by a red
            // outline at the wheel.
            if (ball.scene == spellBallAnim) {
                ball.setScene(fireBallAnim);
                spawnEffectAt(wheel.position[0], wheel.position[1], dropPath, f2AxisRed);
            }
        }
        // Each wheel touch scores one point per ball in play, so 3 points with three balls.
        addScore(ballList.size());
        MenuScreen.playSound(bombSoundID, 1);
        wheel.rider.blink();
    }

    public final void onBallRemoved(SpriteBody ball) {
        // Removes the ball from the list and the screen, then checks whether it was the last one.
        ballList.removeElement(ball);
        ball.kill();
        ballCount--;
        if (ballCount == 0) {
            // When the last ball goes with no lives left, the game ends: the saved record is reset
            // and the game-over popup (tag 21) is shown.
            if (lives <= 0) {
                MenuScreen.playSound(gameoverSoundID, 1);
                try {
                    screen.resetRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showPopup(screen.getProperty("G_GAME_OVER"), (short) 21, 48);
                return;
            }
            MenuScreen.playSound(lostlifeSoundID, 1);
            // Otherwise a life is taken, the lost-life popup (tag 10) is shown and the reduced
            // lives are saved, so reloading cannot restore the lost life.
            setLives(lives - 1);
            showPopup(screen.getProperty("G_LOST_LIFE"), (short) 10, 48);
            try {
                saveState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // While other balls remain, losing one can still complete the level if every invader
            // is gone and the rest are docked.
            checkLevelClear();
        }
    }

    public final int getEnemyCount() {
        return enemyCount;
    }

    private final void spawnEffect(int x, int y, Animation anim) {
        // Effect sprites sit at priority 80; callers limit the animation to one loop before
        // passing it.
        Sprite effect = new Sprite(x, y, anim);
        effect.priority = 80;
        addChild(effect);
    }

    private final Readout createReadout(int x, int y, int value, int maxValue) {
        // Builds a number readout from the digit frames, centred through setAlign(1) and shown at
        // priority 100.
        Readout readout = new Readout(x, y, 4, digitsAnim);
        readout.setAlign(1);
        readout.enableVariableWidth(2);
        readout.priority = 100;
        readout.setValue(value);
        readout.setTimer((short) 32767);
        readout.setFlag(1024, true);
        return readout;
    }

    private final Sprite spawnReadout(int x, int y, int value) {
        // Adds the readout and lets trackEffect float it upwards.
        Readout readout = createReadout(x, y, value, 32767);
        addChild(readout);
        trackEffect(readout);
        return readout;
    }

    // Lets a sprite float upwards; at most three of them at a time
    private final void trackEffect(Sprite sprite) {
        // Once three are tracked, the oldest is killed before the new one is added, so at most
        // three float at a time.
        if (recentEffects.size() == 3) {
            Sprite oldest = (Sprite) recentEffects.elementAt(0);
            oldest.kill();
            recentEffects.removeElementAt(0);
        }
        Effect mover = new BoundedMover(sprite, 16);
        // The upward step is a quarter tile per update, and the limits start one tile above the
        // top, so edge mode 19 applies once the sprite has risen off screen.
        mover.setAttribute(3, 0 - BaseScreen.scale / 4);
        mover.setAttribute(10220222, 0);
        mover.setAttribute(4, 10);
        sprite.setVerticalEffect(mover);
        sprite.setLimits(0, 0 - BaseScreen.scale, GameCanvas.width, 32767);
        sprite.setEdgeMode((byte) 19);
        // Tag 11 has no case here, so its events reach the base class.
        sprite.timers[2] = (short) 11;
        recentEffects.addElement(sprite);
    }

    private void saveState() throws Exception {
        // Writes score, level and lives as three ints in that order; loadGame and readState read
        // them back in the same order.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(score);
        o.writeInt(level);
        o.writeInt(lives);
        o.close();
        screen.saveRecord(b.toByteArray());
    }

    public final void loadGame() throws Exception {
        // The record is read before any game objects exist; if a read throws, the stream is still
        // closed and the method exits before resetGame.
        DataInputStream in = screen.openRecordStream();
        level = 0;
        score = 0;
        int savedScore, savedLevel;
        try {
            savedScore = in.readInt();
            savedLevel = in.readInt();
            lives = in.readInt();
        } finally {
            in.close();
        }

        // resetGame adds new labels, so the score label is set only after it has run.
        resetGame();

        score = savedScore;
        setLabelValue(screen.getProperty("G_SCORE"), score);
        setLives(lives);

        // Starting from level 0, advanceLevel is replayed up to the saved level so the drop
        // chances match it.
        while (level < savedLevel) {
            advanceLevel();
        }

        // Then the same sequence as startNew: load the map, place the wheel and ball, show the
        // level number and start the theme.
        loadLevel();
        resetLevel();
        showLevelText();
        playTheme();
    }

    private void loadLevel() {
        // Cleared so the playTheme call after a level load can start the theme again.
        themePlaying = false;
        try {
            // Saved before the map is read, so the stored level is the one about to be played.
            saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }

        effectList.removeAllElements();
        pendingList.removeAllElements();
        rowList.removeAllElements();
        // One fresh vector per row; parseLevel adds each invader's collision circle to its row.
        for (int i = 0; i < NUM_ROWS; i++) {
            rowList.addElement(new Vector());
        }

        enemyCount = 0;

        // After level 80 the last ten levels repeat
        int levelIndex = level;
        // Levels 0 to 79 are read directly; from 80 the index cycles through 70 to 79, so level 80
        // loads 70, 89 loads 79 and 90 loads 70 again.
        if (levelIndex >= 80) {
            levelIndex = (levelIndex - 80) % 10 + 70;
        }

        cellList = new Sprite[NUM_COLUMNS][NUM_ROWS];

        try {
            InputStream in;
            // The map is an entry of the levels_bounce.bin resource, named by the index padded to
            // three places plus ".txt".
            byte[] data = MenuScreen.readResourceEntry(in = Resources.getResourceAsStream("/levels_bounce.bin"),
                    GameCanvas.padNumber(levelIndex, 3) + ".txt");
            // On an IOException the error is printed and the grid stays empty with enemyCount at
            // 0.
            parseLevel(new String(data));
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void resetLevel() {
        // Previous wheels and balls are killed and the lists emptied, so exactly one wheel and one
        // ball remain and ballCount ends at 1.
        bonusCount = 0;
        ballCount = 0;

        for (Enumeration en = wheelList.elements(); en.hasMoreElements();) {
            ((Sprite) en.nextElement()).kill();
        }
        for (Enumeration en = ballList.elements(); en.hasMoreElements();) {
            ((Sprite) en.nextElement()).kill();
        }

        wheelList.removeAllElements();
        ballList.removeAllElements();

        ColorWheel g = new ColorWheel(this, wheelAnim, 3);
        g.priority = 90;
        addChild(g);
        wheelList.addElement(g);

        SpriteBody b = new SpriteBody(this, ballAnim);
        b.position[0] = g.position[0];
        b.priority = 95;
        addChild(b);
        ballList.addElement(b);
        // The ball starts attached to the wheel and at the wheel's x, waiting for the fire key.
        b.attachTarget(g);
        ballCount++;

        Sprite wheel = (ColorWheel) wheelList.elementAt(0);
        // The spark added below carries tag 19; when it finishes, onSpriteFinished clears this
        // flag and shows the fire prompt.
        ballAppearing = true;

        // Lightning shown when the ball appears on the wheel
        RopeLine p = RopeLine.fromPoints(bombPath);
        p.setColor(f2AxisPink);
        p.setDepth(4);
        p.setEndColor(f2AxisDarkPink);
        p.setFade(f2AxisDarkPink, 24);
        p.setAngle(FixedMath.fromInt(15L));
        p.setSwing(0L, Long.MAX_VALUE, 0L - LineSegment.ONE / 2L);

        Sprite spark = new Sprite(wheel.position[0], wheel.position[1], new Animation(p));
        // Tag 19 routes the spark's end to the fire prompt in onSpriteFinished.
        spark.timers[2] = (short) 19;
        spark.priority = 70;
        spark.listener = this;
        addChild(spark);
    }

    public final void onBallDocked(SpriteBody ball, ColorWheel wheel) {
        // Re-attaching the ball may be the last condition for clearing the level.
        ball.attachTarget(wheel);
        checkLevelClear();
    }

    private final boolean checkLevelClear() {
        // A level is complete only when no invader remains and every ball has FLAG_TARGETED set,
        // which means it is docked on the wheel.
        if (enemyCount > 0) {
            return false;
        }

        for (Enumeration en = ballList.elements(); en.hasMoreElements();) {
            SpriteBody b = (SpriteBody) en.nextElement();
            if (!b.hasFlag(SpriteBody.FLAG_TARGETED)) {
                return false;
            }
        }

        // Sets state 1 and shows the level-complete popup; the outline effect below carries tag 5,
        // and its end advances to the next level in onSpriteFinished.
        state = 1;
        showPopup(screen.getProperty("G_LEVEL_COMPLETE"), (short) 0, 48);

        ColorWheel g = (ColorWheel) wheelList.elementAt(0);

        RopeLine p = new RopeLine(dropPath);
        p.setColor(f2AxisPink);
        p.setDepth(4);
        p.setEndColor(f2AxisDarkPink);
        p.setFade(f2AxisDarkPink, 48);
        p.setSwing(LineSegment.ONE, Long.MAX_VALUE, LineSegment.ONE / 4L);
        p.startPhase(LineSegment.ONE, LineSegment.ONE / 4L);

        Sprite po = new Sprite(g.position[0], g.position[1], new Animation(p));
        po.timers[2] = (short) 5;
        po.listener = this;
        po.priority = 70;
        addChild(po);

        // Returns true so keyPressed knows the fire key must not launch the balls.
        g.rider.blink();

        return true;
    }

    private final void showPressFire() {
        // State 2 is the only state in which keyPressed reacts to the fire keys.
        state = 2;
        showPopup(screen.getProperty("G_PRESS_FIRE"), (short) 4, 48);
    }

    private final void showLevelText() {
        // Tag 3 on the popup brings up the fire prompt when it ends, unless the ball is still
        // appearing; the level shown is level + 1, so numbering starts at 1.
        state = 4;
        showPopup(screen.getProperty("G_LEVEL") + " " + (level + 1), (short) 3, 48);
    }

    // Level map: one line per row; '0', '1', '2' are invaders, 'X' a boom invader, '-' an empty cell
    private final void parseLevel(String levelMap) {
        // The map is read a row at a time: the inner loop consumes characters until a newline, and
        // the outer loop stops at the end of the string, after NUM_ROWS rows or at a line that
        // starts with a newline. Each row must end with a newline, and no row may hold more than
        // NUM_COLUMNS cells; "-0-" puts one easy invader at column 1.
        int curY = 0;
        int curX = 0;

        // Bounds start at the opposite extremes so the first cell sets all four; with no cells
        // they keep these values.
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;

        // Any cells left from a previous parse are dropped.
        for (int col = 0; col < NUM_COLUMNS; col++) {
            for (int row = 0; row < NUM_ROWS; row++) {
                cellList[col][row] = null;
            }
        }

        char c;
        for (int i = 0; i < levelMap.length() && curY < NUM_ROWS && (c = levelMap.charAt(i)) != '\n'; i++) {
            for (; c != '\n'; c = levelMap.charAt(i)) {
                // Characters other than the four cell codes and '-' are skipped without moving the
                // column, so carriage returns or spaces in the map do no harm.
                if (c != '0' && c != 'X' && c != '1' && c != '2') {
                    if (c == '-') {
                        curX++;
                    }
                } else {
                    Animation anim = null;
                    int type = 0;
                    switch (c) {
                        // '0' is the easy invader: tag 6 and frame 2, killed by one hit.
                        case '0':
                            type = 6;
                            anim = invaderAnim.copy();
                            anim.setFrame(2);
                            enemyCount++;
                            break;
                        // '1' takes two hits: tag 7 and frame 1.
                        case '1':
                            type = 7;
                            anim = invaderAnim.copy();
                            anim.setFrame(1);
                            enemyCount++;
                            break;
                        // '2' takes three hits: tag 8 and the animation's first frame.
                        case '2':
                            type = 8;
                            anim = invaderAnim.copy();
                            enemyCount++;
                            break;
                        // 'X' is a boom invader: tag 18 and not counted in enemyCount.
                        case 'X':
                            type = 18;
                            anim = boomInvaderAnim.copy();
                            break;
                        default:
                            break;
                    }

                    Sprite b = new Sprite(anim);
                    b.timers[2] = (short) type;
                    positionCell(b, curX, curY);
                    cellList[curX][curY] = b;

                    // The collision circle is centred on the cell with a radius of half the
                    // invader width; the owner and userData links let the collision code find the
                    // sprite from the circle and the kill code find the circle from the sprite.
                    PathSearch circle = new PathSearch(FixedMath.fromInt(b.position[0]), FixedMath.fromInt(b.position[1]),
                            FixedMath.fromInt(INVADER_WIDTH / 2));
                    ((Vector) rowList.elementAt(curY)).addElement(circle);
                    circle.owner = b;
                    b.userData = circle;
                    curX++;

                    // The bounding box grows to include each placed cell.
                    if (b.getBounds()[0] < minX) {
                        minX = b.getBounds()[0];
                    }
                    if (b.getRight() > maxX) {
                        maxX = b.getRight();
                    }
                    if (b.getBounds()[1] < minY) {
                        minY = b.getBounds()[1];
                    }
                    if (b.getBottom() > maxY) {
                        maxY = b.getBottom();
                    }
                }
                i++;
            }
            curY++;
            curX = 0;
        }

        // Redraw the playfield so the links between cells are correct
        new Sprite(invaderAnim);
        // The background is painted whole, centred horizontally and aligned to the bottom, then
        // every slot is drawn without per-slot repair since nothing needs erasing yet.
        offGraphics.drawImage(shipImage, (MenuScreen.gameWidth - shipImage.getWidth()) / 2,
                MenuScreen.gameHeight - shipImage.getHeight(), 20);
        for (int row = 0; row < NUM_ROWS; row++) {
            for (int col = 0; col < NUM_COLUMNS; col++) {
                drawCell(col, row, false);
            }
        }

        // With an empty map the box keeps its starting extremes, so boundsLeft comes from
        // Integer.MAX_VALUE and boundsRight from Integer.MIN_VALUE.
        boundsLeft = FixedMath.fromInt(minX);
        boundsRight = FixedMath.fromInt(maxX);
        boundsTop = FixedMath.fromInt(minY);
        boundsBottom = FixedMath.fromInt(maxY);
    }

    public static int rowAt(long y) {
        // Converts a fixed-point y to a grid row, using the invader width as the row pitch; cells
        // are square in every layout. At scale 12 a y of 30 gives (30 - 6) / 12 = 2, and a y just
        // above GRID_TOP still gives row 0 because integer division truncates toward zero.
        int index = (int) FixedMath.toInt(y);
        index = index - GRID_TOP;
        return index / INVADER_WIDTH;
    }

    // Odd rows are shifted to the right
    private static void positionCell(Sprite cell, int col, int row) {
        // x is GRID_LEFT plus col times (width + gap) and y is GRID_TOP plus row times height,
        // with no vertical gap. At scale 12 row 1 column 2 gets left 18 + 8 + 2 * 16 = 58 and top
        // 6 + 12 = 18.
        if (row % 2 == 0) {
            cell.setLeft(GRID_LEFT + col * (INVADER_WIDTH + CELL_GAP));
        } else {
            cell.setLeft(GRID_LEFT + (CELL_GAP << 1) + col * (INVADER_WIDTH + CELL_GAP));
        }
        cell.setTop(GRID_TOP + row * INVADER_HEIGHT);
    }

    public final void onSpriteFinished(Sprite sprite) {
        // Dispatches on the tag each finished sprite carries; tags without a case here go to the
        // base class.
        switch (sprite.timers[2]) {
            case 3:
                // End of the level-number popup: the fire prompt appears now unless the ball is
                // still appearing, in which case the spark's own end shows it.
                if (!ballAppearing) {
                    showPressFire();
                    return;
                }
                break;
            case 4:
                // End of the fire prompt popup keeps the game in state 2, waiting for the fire
                // key.
                state = 2;
                return;
            // End of the level-complete effect: the level is advanced and loaded; balls still
            // docked on the wheel carry over, and only when none remain does resetLevel place a
            // new wheel and ball.
            case 5:
                MenuScreen.playSound(levelupSoundID, 1);
                advanceLevel();
                loadLevel();
                if (ballCount > 0) {
                    showLevelText();
                    return;
                }
                resetLevel();
                return;
            case 10:
                // End of the lost-life popup: unless that loss completed the level, a fresh wheel
                // and ball are placed.
                if (!checkLevelClear()) {
                    resetLevel();
                    return;
                }
                break;
            case 12:
            case 23:
                // A flash removes itself from the one-slot flash list when it ends.
                flashList.removeElement(sprite);
                return;
            case 13:
                // A bonus item that ends on its own has not been caught, which breaks the bonus
                // chain; a caught one has its listener cleared first, so it never reaches here.
                bonusCount = 0;
                return;
            case 19:
                // End of the appearing spark: the popup is replaced by the fire prompt, the first
                // ball's trail is cleared and the appearing flag drops.
                dismissPopup();
                showPressFire();
                ((SpriteBody) ballList.elementAt(0)).clearTrail();
                ballAppearing = false;
                return;
            case 20:
                returnToMenu();
                return;
            case 21:
                // End of the game-over popup: a new best score shows one more popup, tag 20, whose
                // end returns to the menu; otherwise the menu comes straight away.
                if (screen.updateBestScore(score)) {
                    showPopup(screen.getProperty("G_NEW_HIGH_SCORE"), (short) 20, 48);
                    return;
                }
                returnToMenu();
                return;
            default:
                super.onSpriteFinished(sprite);
                break;
        }
    }

    public final boolean onSpriteUpdate(Sprite sprite) {
        switch (sprite.timers[2]) {
            case 12: {
                // Fade the ring towards its target color and let it grow
                int[] targetColor = (int[]) sprite.userData;
                // Tag 12 marks a ring whose target colour is kept in userData. Each update blends
                // the ring colour towards it and grows the radius by ringGrowth, so 10 becomes 11
                // and then 12.1, with square bounds of plus and minus the radius.
                ArcRenderer shape = (ArcRenderer) sprite.scene.frameAt(0);
                int[] color = GameCanvas.blendColor(shape.getBackground(), targetColor);
                shape.setBackground(color);
                shape.setTarget(f2AxisMaroon);
                try {
                    long radius = FixedMath.multiply(shape.radius, ringGrowth);
                    shape.radius = radius;
                    int size = (int) FixedMath.toInt(radius);
                    shape.setBounds(-size, -size, size << 1, size << 1);
                } catch (Exception e) {
                }
                return true;
            }
            default:
                return super.onSpriteUpdate(sprite);
        }
    }

    // Returns false when a falling item has been caught by the wheel
    public final boolean onSpriteValidate(Sprite a) {
        // Before a game exists, or after a tag-16 catch has emptied the wheel list, every sprite
        // is left to continue.
        if (wheelList == null) {
            return true;
        }
        if (wheelList.size() == 0) {
            return true;
        }
        ColorWheel g = (ColorWheel) wheelList.elementAt(0);
        switch (a.timers[2]) {
            // A caught bonus item scores 25 times the chain count, so 25, then 50, then 75;
            // clearing its listener keeps its end from resetting the chain.
            case 13:
                if (a.overlaps(g)) {
                    MenuScreen.playSound(bonusSoundID, 1);
                    bonusCount++;
                    addScore(25 * bonusCount);
                    spawnReadout(a.position[0], a.position[1], 25 * bonusCount);
                    spawnEffectAt(a.position[0], a.position[1], dropPath, f2AxisYellow);
                    a.listener = null;
                    return false;
                }
                break;
            case 14:
                // A spell item caught while invaders remain launches a weightless fire ball from
                // the catch point and counts it in ballCount.
                if (enemyCount > 0 && a.overlaps(g)) {
                    MenuScreen.playSound(bonusSoundID, 1);
                    SpriteBody fireBall = new SpriteBody(this, fireBallAnim);
                    fireBall.setPosition(FixedMath.fromInt(a.position[0]), FixedMath.fromInt(a.position[1]));
                    spawnEffectAt(a.position[0], a.position[1], dropPath, f2AxisRed);
                    fireBall.frictionX = 0L;
                    fireBall.gravityY = 0L;
                    fireBall.timers[2] = (short) 22;
                    fireBall.listener = this;
                    fireBall.priority = 95;
                    fireBall.setMode(1);
                    ballCount++;
                    addChild(fireBall);
                    return false;
                }
                // falls through: with no invaders left the item acts like an expand item
            case 15:
                // An expand item makes the wheel wider and shows a purple outline.
                if (a.overlaps(g)) {
                    MenuScreen.playSound(bonusSoundID, 1);
                    g.expand();
                    spawnEffectAt(a.position[0], a.position[1], dropPath, f2AxisPurple);
                    return false;
                }
                break;
            case 16:
                // Tag 16 gives the wheel the alternate animation and empties the wheel list, so
                // later callbacks see no wheel.
                if (a.overlaps(g)) {
                    ColorWheel current = (ColorWheel) wheelList.elementAt(0);
                    current.applyState(altWheelAnim);
                    wheelList.removeAllElements();
                    spawnFlash(a.position[0], a.position[1], f2AxisOrange, f2AxisRed, 36);
                    return false;
                }
                break;
            case 17:
                // A danger item shrinks the wheel; its flash is retagged to 0 so its end goes to
                // the default branch instead of the flash case.
                if (a.overlaps(g)) {
                    MenuScreen.playSound(fallSoundID, 1);
                    g.shrink();
                    Sprite flash = spawnFlash(a.position[0], a.position[1], f2AxisGreen, f2AxisMaroon, 24);
                    flash.timers[2] = (short) 0;
                    return false;
                }
                break;
            default:
                break;
        }
        // Anything not caught stays in play.
        return true;
    }

    public final void onBallLost(SpriteBody ball) {
        // The red flash is retagged to 0, so its end goes to the default branch; the ball is then
        // removed through the same path as any other lost ball.
        Sprite flash = spawnFlash(ball.position[0], ball.position[1], f2AxisRed, f2AxisMaroon, 24);
        flash.timers[2] = (short) 0;
        onBallRemoved(ball);
    }

    /**
     * Draws the sixteen-point lightning shape spinning at the given spot in the given colours,
     * tagged 23 so its end removes it from the flash list; it is returned so callers can retag it.
     */
    private final Sprite spawnFlash(int x, int y, int[] color, int[] endColor, int fade) {
        // Only one flash at a time
        if (flashList.size() == 1) {
            Sprite old = (Sprite) flashList.elementAt(0);
            old.kill();
            flashList.removeElement(old);
        }
        RopeLine p = RopeLine.fromPoints(bombPath);
        p.setColor(color);
        p.setDepth(1);
        p.setEndColor(endColor);
        p.setFade(endColor, fade);
        p.setSwing(LineSegment.ONE, Long.MAX_VALUE, LineSegment.ONE / 4L);
        p.startSpin(0, 0, 10);
        Sprite esprite = new Sprite(x, y, new Animation(p));
        esprite.timers[2] = (short) 23;
        esprite.priority = 70;
        esprite.listener = this;
        addChild(esprite);
        flashList.addElement(esprite);
        return esprite;
    }

    /**
     * Outlines the given path in one colour fading to maroon over 18 steps; it shares the one-slot
     * flash list with spawnFlash, so a new effect of either kind kills the other.
     */
    private Sprite spawnEffectAt(int x, int y, long[][] points, int[] color) {
        // Only one flash at a time
        if (flashList.size() == 1) {
            Sprite old = (Sprite) flashList.elementAt(0);
            old.kill();
            flashList.removeElement(old);
        }
        RopeLine p = new RopeLine(points);
        p.setColor(color);
        p.setDepth(1);
        p.setEndColor(f2AxisMaroon);
        p.setFade(f2AxisMaroon, 18);
        p.setSwing(LineSegment.ONE, Long.MAX_VALUE, LineSegment.ONE / 2L);
        Sprite esprite = new Sprite(x, y, new Animation(p));
        esprite.listener = this;
        esprite.priority = 70;
        esprite.timers[2] = (short) 23;
        addChild(esprite);
        flashList.addElement(esprite);
        return esprite;
    }

    private void addScore(int value) {
        // A life is earned whenever the score crosses a multiple of 5000: 4990 plus 25 gives 5015,
        // and 5015 / 5000 = 1 exceeds 4990 / 5000 = 0. A single gain that crosses two multiples
        // still adds one life.
        int previous = score;
        score += value;

        // Extra life every 5000 points
        if (score / 5000 > previous / 5000) {
            setLives(lives + 1);
            // The extra-life outline and the one-up image both start at the wheel and float up
            // through trackEffect.
            ColorWheel g = (ColorWheel) wheelList.elementAt(0);
            if (g != null) {
                RopeLine p = new RopeLine(bonusPath);
                p.setColor(f2AxisYellow);
                p.setDepth(1);
                p.setEndColor(f2AxisRed);
                p.setFade(f2AxisMaroon, 24);
                p.setSwing(LineSegment.ONE, Long.MAX_VALUE, LineSegment.ONE / 50L);
                Sprite esprite = new Sprite(g.position[0], g.position[1], new Animation(p));
                esprite.priority = 70;
                addChild(esprite);
                trackEffect(esprite);
                Sprite oneUp = new Sprite(g.position[0], g.position[1], oneUpAnim);
                oneUp.priority = 100;
                trackEffect(oneUp);
                addChild(oneUp);
            }
        }

        // The score label is refreshed on every call, even without a new life.
        setLabelValue(screen.getProperty("G_SCORE"), score);
    }

    private void setLives(int lives) {
        // Stores the lives and updates their label; no upper or lower bound is applied here.
        this.lives = lives;
        setLabelValue(screen.getProperty("G_LIVES"), lives);
    }

    // Paths are designed for tile size 18
    private static void scalePath(long[][] path) {
        // Multiplies every coordinate in place by scale / 18 in fixed point; at scale 12 the ratio
        // is 2/3, so (-15, 20) becomes (-10, about 13.33). At scale 18 the points are left exactly
        // as built.
        long ratio = FixedMath.divide(FixedMath.fromInt(BaseScreen.scale), FixedMath.fromInt(18L));
        if (BaseScreen.scale != 18) {
            for (int i = 0; i < path.length; i++) {
                path[i][0] = FixedMath.multiply(path[i][0], ratio);
                path[i][1] = FixedMath.multiply(path[i][1], ratio);
            }
        }
    }

    public final Backdrop createBackdrop() {
        // The frame spans the game area plus the HUD strip above it.
        return screen.createFrame(BaseScreen.offsetX, getBounds()[1] - BaseScreen.hudSize,
                MenuScreen.gameWidth, MenuScreen.gameHeight + BaseScreen.hudSize);
    }

    public final void releaseResources() {
        // Drops the image references and clears the background animation; the playfield image and
        // the sheet animations stay until the next resetGame.
        bounceImage = null;
        shipImage = null;
        if (bgAnim != null) {
            bgAnim.clear();
        }
    }

    public final void resume() {
        // Starts a new game only when none is in progress.
        if (!isInProgress()) {
            startNew();
        }
    }

    public final void startNew() {
        // resetGame must come before loadLevel and resetLevel, because those use the lists and
        // animations it creates.
        resetGame();
        setLives(MAX_LIVES);
        loadLevel();
        resetLevel();
        showLevelText();
        playTheme();
    }

    public final void readState(DataInputStream dis) throws IOException {
        // Consumes the three ints saveState writes, in the same order, and closes the stream
        // without using the values.
        dis.readInt();  // score
        dis.readInt();  // level
        dis.readInt();  // lives
        dis.close();
    }

    public final void setPaused(boolean paused) {
        super.setPaused(paused);
        // Pausing saves the state, ignoring any failure, releases audio and marks the theme as
        // stopped, so resuming through playTheme starts it again.
        if (paused) {
            try {
                saveState();
            } catch (Exception e) {
            }
            GameCanvas.audio.release();
            themePlaying = false;
            return;
        }
        refreshPanel();
        playTheme();
    }

    public final boolean usesFullScreen() {
        return true;
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        // Stored before the state check, so direction keys are recorded in every state.
        this.lastKeyCode = keyCode;
        switch (state) {
            // Only state 2, the waiting fire prompt, reacts; the six listed codes all act as fire.
            case 2:
                switch (keyCode) {
                    case 8:
                    case 15:
                    case 17:
                    case 35:
                    case 42:
                    case 53: {
                        // Fire: release the balls from the wheel
                        if (checkLevelClear()) {
                            // If the level is already complete, the fire key does nothing more.
                            return;
                        }
                        // State 0 is play: each ball's docked flag is cleared, releasing it from
                        // the wheel, and checkHazards runs for each.
                        state = 0;
                        Enumeration en = ballList.elements();
                        while (en.hasMoreElements()) {
                            SpriteBody ball = (SpriteBody) en.nextElement();
                            ball.setFlag(SpriteBody.FLAG_TARGETED, false);
                            ball.checkHazards();
                        }
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void init() {
        // With the theme option on, only the theme is loaded; otherwise the seven effect sounds
        // are loaded and the theme ID stays -1.
        if (useThemeSound) {
            themeSoundID = screen.loadSound("theme");
            return;
        }
        lostlifeSoundID = screen.loadSound("lostlife");
        levelupSoundID = screen.loadSound("levelup");
        bonusSoundID = screen.loadSound("bonus");
        invaderSoundID = screen.loadSound("invader");
        bombSoundID = screen.loadSound("bomb");
        gameoverSoundID = screen.loadSound("gameover");
        fallSoundID = screen.loadSound("fall");
    }

    public final int getScore() {
        // Reports 0 in state -1, the finished state, and in one other special state; otherwise the
        // running score.
        if (state != 23010805 && state != -1) {
            return score;
        }
        return 0;
    }

    public final void returnToMenu() {
        // Only marks a screen switch as pending on the menu screen.
        screen.markSwitchPending();
    }

    public final boolean updateGame() {
        return true;
    }

    public final boolean isDone() {
        // State -1 means this screen has finished.
        return state == -1;
    }

    public final void playTheme() {
        // Starts the theme at most once until loadLevel or pausing clears themePlaying, and never
        // in the special state that also makes getScore report 0.
        if (!themePlaying && state != 23010805) {
            MenuScreen.playSound(themeSoundID, 0);
            themePlaying = true;
        }
    }

    public final boolean handleBack() {
        // Back pauses the screen through the menu screen and returns false.
        screen.setPaused(true);
        return false;
    }
}
