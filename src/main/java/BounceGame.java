/*
 * Sets up a three-game menu whose slots 0, 1 and 2 open BlastScreen, BounceGame2 and ColumnsLevel,
 * with sizes, margins, fonts and HUD heights chosen from MenuScreen.scale. When the menu text asks
 * for a tagged line, createTaggedLine picks the builder for the current slot. Each builder loads
 * its sprites once, borrowing them from the suspended game screen when one exists or cutting them
 * from that game's sprite sheet otherwise. It then turns the tag into a single Sprite or a centred
 * row built by newSpriteGroup and addNode. dispose drops those sprites so the next tag request
 * loads them again, and createFrame hands out GradientBackground boxes.
 */
import javax.microedition.lcdui.Image;

public class BounceGame extends MenuScreen {
    /**
     * Arrow cell size in pixels, static and set by the constructor from the scale; loadArrows cuts
     * a 2x2 grid of cells this size from arrows.png.
     */
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Cached font from ensureFont; null until a load succeeds.
     */
    private BitmapFont font;
    private Animation menuBackground;
    private Sprite menuBackgroundNode;
    private Animation depthchargeSprite;
    private Animation bombSprite;
    private Animation skullSprite;
    private Animation zapperSprite;
    private Animation jokerSprite;
    /**
     * Blast tiles, either cut from blast.png or shared from BlastScreen.tiles; null here is also
     * the signal for buildBlastNode to load them.
     */
    private Animation[] blastSprites;
    private Animation bombsterSprite;
    private Animation batSprite;
    private Animation bubbleSprite;
    private Animation bumperSprite;
    private Animation bonusSprite;
    private Animation destructorSprite;
    private Animation expandSprite;
    private Animation contractSprite;
    /**
     * Right edge of the last node added to spriteGroup, the x after which the next node is placed.
     */
    private int rowOffset;
    /**
     * Row being filled by addNode; replaced by each newSpriteGroup call and handed back to the
     * caller of the builder.
     */
    private Container spriteGroup;

    public BounceGame() {
        super(GameCanvas.getMIDlet(), -1, -1);
        // These menu settings are static on MenuScreen, so they are shared by the whole class and
        // must be in place before the menu lays itself out.
        MenuScreen.visibleOptions = 3;
        MenuScreen.aboutEnabled = true;
        MenuScreen.volume = 100;
        MenuScreen.optionsAlignment = 2;
        MenuScreen.useMenuImage = false;
        MenuScreen.optionColors = new int[]{104, 77, 152};
        MenuScreen.gmgEnabled = true;
        MenuScreen.useMarker = false;
        // Per-scale sizes; a scale not listed here leaves these statics unchanged, so frameWidth
        // and frameHeight stay 0 and the arrow cells cut in loadArrows would be empty.
        switch (MenuScreen.scale) {
            case 8: {
                MenuScreen.optionsMargin = 1;
                BounceGame.frameWidth = 9;
                BounceGame.frameHeight = 9;
                MenuScreen.titleOffset = 3;
                break;
            }
            case 12: {
                MenuScreen.optionsMargin = 3;
                BounceGame.frameWidth = 13;
                BounceGame.frameHeight = 13;
                MenuScreen.titleOffset = 5;
                break;
            }
            case 18: {
                MenuScreen.optionsMargin = 5;
                BounceGame.frameWidth = 17;
                BounceGame.frameHeight = 17;
                MenuScreen.titleOffset = 4;
                break;
            }
            case 24: {
                MenuScreen.optionsMargin = 6;
                BounceGame.frameWidth = 21;
                BounceGame.frameHeight = 21;
                MenuScreen.titleOffset = 8;
                break;
            }
            case 36: {
                MenuScreen.optionsMargin = 10;
                BounceGame.frameWidth = 34;
                BounceGame.frameHeight = 34;
                MenuScreen.titleOffset = 10;
                break;
            }
            case 48: {
                MenuScreen.optionsMargin = 12;
                BounceGame.frameWidth = 42;
                BounceGame.frameHeight = 42;
                MenuScreen.titleOffset = 15;
                break;
            }
        }
        // Applies the volume set above to the shared audio player.
        GameCanvas.audio.setVolume(MenuScreen.volume);
        MenuScreen.altSplashName = "splash_2.png";
        // Loads the menu font now so later getGameFont calls usually find it cached.
        this.ensureFont();
    }

    // Loads the font matching the screen scale unless it is already loaded.
    private final void ensureFont() {
        // Returning early keeps repeated calls from reloading the font.
        if (this.font != null) {
            return;
        }
        try {
            String font;
            String fontName = "";
            if (fontName.equals("")) {
                // Any scale not listed, including 48, gets the 32 px Gothic face.
                switch (MenuScreen.scale) {
                    case 8: {
                        font = "/ErnestReg10pxCaps.gfnt";
                        break;
                    }
                    case 12: {
                        font = "/04b038px.gfnt";
                        break;
                    }
                    case 18: {
                        font = "/TeachersPetBold8px.gfnt";
                        break;
                    }
                    case 24: {
                        font = "/MaxxiBold20px.gfnt";
                        break;
                    }
                    case 36: {
                        font = "/Gothic821_22px.gfnt";
                        break;
                    }
                    default: {
                        font = "/Gothic821_32px.gfnt";
                        break;
                    }
                }
                this.font = new BitmapFont(font);
                return;
            }
            this.font = new BitmapFont(fontName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void dispose() {
        // Nulls every cached game sprite, including the three fields the builders test, so the
        // next tag request reloads them from whatever suspended screen or sheet is current then.
        // The font and menu background are kept.
        super.dispose();
        this.batSprite = null;
        this.bubbleSprite = null;
        this.bumperSprite = null;
        this.bonusSprite = null;
        this.destructorSprite = null;
        this.expandSprite = null;
        this.contractSprite = null;
        this.blastSprites = null;
        this.bombsterSprite = null;
        this.depthchargeSprite = null;
        this.bombSprite = null;
        this.skullSprite = null;
        this.zapperSprite = null;
        this.jokerSprite = null;
    }

    @Override
    public final Sprite createTaggedLine(String tag) {
        // Dispatches on the selected game slot because tag names overlap: <joker> is a blast tile
        // in slot 0 and a columns piece in slot 2. Any other slot returns null without asking the
        // base class.
        switch (super.slot) {
            case 0: {
                return this.buildBlastNode(tag);
            }
            case 1: {
                return this.buildBounceNode(tag);
            }
            case 2: {
                return this.buildColumnNode(tag);
            }
        }
        return null;
    }

    private final Sprite buildBounceNode(String tag) {
        // A null batSprite triggers loading of all seven bounce animations at once.
        if (this.batSprite == null) {
            // Reuse the running game's sprites when there is one, else load them from the sheet.
            if (super.suspendedScreen != null) {
                // The cast relies on the suspended screen being the slot 1 game that createScreen
                // builds as BounceGame2. The animations are assigned by reference, so the frame
                // delays set here also change them in the running game.
                BounceGame2 reference = (BounceGame2)super.suspendedScreen;
                this.batSprite = reference.batAnim;
                this.bubbleSprite = reference.invaderAnim;
                this.bumperSprite = reference.boomInvaderAnim;
                this.bonusSprite = reference.bonusItemAnim;
                this.bonusSprite.setFrameDelay(2);
                this.destructorSprite = reference.spellBallAnim;
                this.destructorSprite.setFrameDelay(2);
                this.expandSprite = reference.expandItemAnim;
                this.expandSprite.setFrameDelay(2);
                this.contractSprite = reference.dangerItemAnim;
                this.contractSprite.setFrameDelay(2);
            } else {
                try {
                    // Offsets and sizes come from BounceGame2's constants, so the menu cuts
                    // bounce.png exactly the way the game does.
                    Image frames = GameCanvas.createImage("bounce.png");
                    this.batSprite = new Animation(frames, BounceGame2.BAT_X, BounceGame2.BAT_Y, BounceGame2.BAT_WIDTH, BounceGame2.BAT_HEIGHT, 1);
                    this.bubbleSprite = new Animation(frames, 0, BounceGame2.INVADER_Y, BounceGame2.INVADER_WIDTH, BounceGame2.INVADER_HEIGHT, 3);
                    this.bumperSprite = new Animation(frames, 0, BounceGame2.BOOM_Y, BounceGame2.BOOM_WIDTH, BounceGame2.BOOM_HEIGHT, 1);
                    this.bonusSprite = new Animation(frames, BounceGame2.BONUS_ITEM_X, BounceGame2.BONUS_ITEM_Y, BounceGame2.BONUS_ITEM_SIZE, BounceGame2.BONUS_ITEM_SIZE, 2);
                    this.bonusSprite.setFrameDelay(2);
                    this.destructorSprite = new Animation(frames, BounceGame2.SPELL_ITEM_X, BounceGame2.SPELL_ITEM_Y, BounceGame2.SPELL_ITEM_SIZE, BounceGame2.SPELL_ITEM_SIZE, 2);
                    this.destructorSprite.setFrameDelay(2);
                    this.expandSprite = new Animation(frames, BounceGame2.EXPAND_ITEM_X, BounceGame2.EXPAND_ITEM_Y, BounceGame2.EXPAND_ITEM_SIZE, BounceGame2.EXPAND_ITEM_SIZE, 2);
                    this.expandSprite.setFrameDelay(2);
                    this.contractSprite = new Animation(frames, BounceGame2.DANGER_ITEM_X, BounceGame2.DANGER_ITEM_Y, BounceGame2.DANGER_ITEM_SIZE, BounceGame2.DANGER_ITEM_SIZE, 2);
                    this.contractSprite.setFrameDelay(2);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (tag.equals("<bb_bat>")) {
            return new Sprite(this.batSprite);
        }
        if (tag.equals("<bb_bubbles>")) {
            // Wraps each of the first three bubble frames in its own Animation so the row shows
            // three still frames side by side rather than one animating sprite.
            this.newSpriteGroup();
            this.addNode(new Sprite(new Animation(this.bubbleSprite.frameAt(0))));
            this.addNode(new Sprite(new Animation(this.bubbleSprite.frameAt(1))));
            this.addNode(new Sprite(new Animation(this.bubbleSprite.frameAt(2))));
            return this.spriteGroup;
        }
        if (tag.equals("<bb_bonus>")) {
            return new Sprite(this.bonusSprite);
        }
        if (tag.equals("<bb_destructor>")) {
            return new Sprite(this.destructorSprite);
        }
        if (tag.equals("<bb_expand>")) {
            return new Sprite(this.expandSprite);
        }
        if (tag.equals("<bb_contract>")) {
            return new Sprite(this.contractSprite);
        }
        if (tag.equals("<bb_bumper>")) {
            return new Sprite(this.bumperSprite);
        }
        // Unknown tags are left to the base menu.
        return super.createTaggedLine(tag);
    }

    private final Sprite buildBlastNode(String tag) {
        if (this.blastSprites == null) {
            if (super.suspendedScreen != null) {
                // Takes BlastScreen's static tiles directly, so these are the same objects the
                // game draws.
                this.blastSprites = BlastScreen.tiles;
                this.bombsterSprite = BlastScreen.bonusTile;
            } else {
                try {
                    Image frames = GameCanvas.createImage("blast.png");
                    int sheetX = 0;
                    int sheetY = 0;
                    this.blastSprites = new Animation[11];
                    int i = 0;
                    // Cuts ten tiles in reading order: x advances one frame width and wraps to the
                    // next row at the image width. With a sheet three frames wide, tile 4 comes
                    // from column 1 of row 1.
                    while (i < 10) {
                        this.blastSprites[i] = new Animation(frames, sheetX, sheetY, BlastScreen.blastFrameWidth, BlastScreen.blastFrameHeight, 1);
                        if ((sheetX += BlastScreen.blastFrameWidth) >= frames.getWidth()) {
                            sheetX = 0;
                            sheetY += BlastScreen.blastFrameHeight;
                        }
                        ++i;
                    }
                    this.bombsterSprite = new Animation(frames, BlastScreen.bombsterX, BlastScreen.bombsterY, BlastScreen.bombsterWidth, BlastScreen.bombsterHeight, 2);
                    this.bombsterSprite.setFrameDelay(2);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The six basic tiles, indices 0 to 5, in one centred row.
        if (tag.equals("<hoodies>")) {
            this.newSpriteGroup();
            this.addNode(new Sprite(this.blastSprites[0]));
            this.addNode(new Sprite(this.blastSprites[1]));
            this.addNode(new Sprite(this.blastSprites[2]));
            this.addNode(new Sprite(this.blastSprites[3]));
            this.addNode(new Sprite(this.blastSprites[4]));
            this.addNode(new Sprite(this.blastSprites[5]));
            return this.spriteGroup;
        }
        // Special tiles in the order 9, 1, 8, 6, then the bombster animation; the single-item tags
        // below show the same indices one at a time.
        if (tag.equals("<specials>")) {
            this.newSpriteGroup();
            this.addNode(new Sprite(this.blastSprites[9]));
            this.addNode(new Sprite(this.blastSprites[1]));
            this.addNode(new Sprite(this.blastSprites[8]));
            this.addNode(new Sprite(this.blastSprites[6]));
            this.addNode(new Sprite(this.bombsterSprite));
            return this.spriteGroup;
        }
        if (tag.equals("<granny>")) {
            return new Sprite(this.blastSprites[9]);
        }
        if (tag.equals("<copper>")) {
            return new Sprite(this.blastSprites[8]);
        }
        if (tag.equals("<joker>")) {
            return new Sprite(this.blastSprites[6]);
        }
        if (tag.equals("<bombster>")) {
            return new Sprite(this.bombsterSprite);
        }
        if (tag.equals("<doom>")) {
            return new Sprite(this.blastSprites[7]);
        }
        return super.createTaggedLine(tag);
    }

    private final Sprite buildColumnNode(String tag) {
        // A null depthchargeSprite triggers loading of all five columns pieces.
        if (this.depthchargeSprite == null) {
            if (super.suspendedScreen != null) {
                // The cast relies on the suspended screen being the slot 2 ColumnsLevel. Each
                // piece is a new Animation around one frame of the game's sheet, taken from
                // indices 6 to 10.
                ColumnsLevel reference = (ColumnsLevel)super.suspendedScreen;
                this.depthchargeSprite = new Animation(reference.sheet.frameAt(9));
                this.bombSprite = new Animation(reference.sheet.frameAt(10));
                this.skullSprite = new Animation(reference.sheet.frameAt(7));
                this.zapperSprite = new Animation(reference.sheet.frameAt(6));
                this.jokerSprite = new Animation(reference.sheet.frameAt(8));
            } else {
                try {
                    Image frames = GameCanvas.createImage("columns.png");
                    // Builds the sheet the same way from columns.png so frame indices 6 to 10 give
                    // the same pieces as the suspended path.
                    Animation sheet = new Animation(frames, 0, 0, ColumnsLevel.columnWidth, ColumnsLevel.columnHeight, 11, 15, 8);
                    this.depthchargeSprite = new Animation(sheet.frameAt(9));
                    this.bombSprite = new Animation(sheet.frameAt(10));
                    this.skullSprite = new Animation(sheet.frameAt(7));
                    this.zapperSprite = new Animation(sheet.frameAt(6));
                    this.jokerSprite = new Animation(sheet.frameAt(8));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (tag.equals("<depthcharge>")) {
            return new Sprite(this.depthchargeSprite);
        }
        if (tag.equals("<bomb>")) {
            return new Sprite(this.bombSprite);
        }
        if (tag.equals("<skull>")) {
            return new Sprite(this.skullSprite);
        }
        if (tag.equals("<joker>")) {
            return new Sprite(this.jokerSprite);
        }
        if (tag.equals("<zapper>")) {
            return new Sprite(this.zapperSprite);
        }
        return super.createTaggedLine(tag);
    }

    /**
     * Starts a fresh row; addNode must come after this, since it appends to the current
     * spriteGroup and measures from rowOffset.
     */
    private final Container newSpriteGroup() {
        this.rowOffset = 0;
        this.spriteGroup = new Container();
        return this.spriteGroup;
    }

    // Places the node right of the previous one and re-centres the whole row.
    private final void addNode(Sprite node) {
        this.spriteGroup.addChild(node);
        // Leaves a gap of scale/4 before each node. At scale 24 the gap is 6: a first node 20 wide
        // spans 6 to 26, a second spans 32 to 52, and the group is shifted to x -26, half the
        // row's right edge.
        node.setLeft(this.rowOffset + MenuScreen.scale / 4);
        this.rowOffset = node.getRight();
        ((Sprite)this.spriteGroup).position[0] = 0 - this.rowOffset / 2;
    }

    @Override
    public final BaseScreen createScreen(int slot) {
        // initLayout runs before any game is built; an unknown slot falls back to BlastScreen, as
        // getRecordName falls back to "Blast".
        this.initLayout();
        switch (slot) {
            case 0: {
                return new BlastScreen(this);
            }
            case 1: {
                return new BounceGame2(this);
            }
            case 2: {
                return new ColumnsLevel(this);
            }
        }
        return new BlastScreen(this);
    }

    @Override
    public final void onInit() {
        try {
            // The background is centred horizontally at half the screen width with its top on row
            // 0, and is added to the current screen so it draws with the menu.
            Image image = GameCanvas.createImage("menubg.png");
            ImageSprite rawSprite = new ImageSprite(image);
            this.menuBackground = new Animation(rawSprite);
            this.menuBackgroundNode = new Sprite(this.menuBackground);
            this.menuBackgroundNode.position[0] = GameCanvas.width / 2;
            this.menuBackgroundNode.setTop(0);
            this.menuBackgroundNode.priority = 0;
            ((MenuScreen)this).currentScreen.addChild(this.menuBackgroundNode);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the theme music once the menu is built.
        this.playClick();
    }

    @Override
    public final void cleanup() {
        // menuBackground may be null if onInit could not load it.
        if (this.menuBackground != null) {
            this.menuBackground.clear();
            this.menuBackground = null;
        }
    }

    @Override
    public final String getRecordName(int slot) {
        // Slot 2 is the ColumnsLevel game, stored under the name "Drop"; other slots give "Blast",
        // matching the createScreen fallback.
        switch (slot) {
            case 0: {
                return "Blast";
            }
            case 1: {
                return "Bounce";
            }
            case 2: {
                return "Drop";
            }
        }
        return "Blast";
    }

    @Override
    public final void playClick() {
        // Releases the current sound before starting the theme.
        GameCanvas.audio.release();
        MenuScreen.playSound(this.loadSound("theme"), 0);
    }

    @Override
    public final void loadArrows() {
        // arrows.png is a 2x2 grid of frameWidth by frameHeight cells: index 1 top-left, 3
        // top-right, 0 bottom-left, 2 bottom-right. At scale 12 each cell is 13 pixels, so arrow 2
        // starts at (13, 13).
        super.arrowSprites = new Animation[4];
        Image arrows = null;
        try {
            arrows = GameCanvas.createImage("arrows.png");
            Image icon = GameCanvas.createImage("menu_icon.png");
            super.cursorSprite = new Animation(icon);
        }
        catch (Exception e) {
            // A failure in either image, including the cursor icon, gives all four arrows empty
            // animations so the entries are not null; cursorSprite keeps its previous value then.
            super.arrowSprites[3] = new Animation();
            super.arrowSprites[1] = new Animation();
            super.arrowSprites[0] = new Animation();
            super.arrowSprites[2] = new Animation();
            return;
        }
        super.arrowSprites[1] = new Animation(arrows, 0, 0, BounceGame.frameWidth, BounceGame.frameHeight, 1);
        super.arrowSprites[3] = new Animation(arrows, BounceGame.frameWidth, 0, BounceGame.frameWidth, BounceGame.frameHeight, 1);
        super.arrowSprites[0] = new Animation(arrows, 0, BounceGame.frameHeight, BounceGame.frameWidth, BounceGame.frameHeight, 1);
        super.arrowSprites[2] = new Animation(arrows, BounceGame.frameWidth, BounceGame.frameHeight, BounceGame.frameWidth, BounceGame.frameHeight, 1);
    }

    @Override
    protected final void computeHudSize() {
        // Score labels use the menu font, which getGameFont loads on demand.
        NumberLabel.setFont(this.getGameFont());
        // Only the Bounce slot reserves a HUD strip; Blast and Drop use 0. A scale not listed
        // leaves hudSize and baselineOffset unchanged.
        switch (super.slot) {
            case 0: {
                MenuScreen.hudSize = 0;
                break;
            }
            case 1: {
                switch (MenuScreen.scale) {
                    case 8: {
                        MenuScreen.hudSize = 7;
                        NumberLabel.baselineOffset = 5;
                        break;
                    }
                    case 12: {
                        MenuScreen.hudSize = 13;
                        NumberLabel.baselineOffset = 5;
                        break;
                    }
                    case 18: {
                        MenuScreen.hudSize = 20;
                        NumberLabel.baselineOffset = 6;
                        break;
                    }
                    case 24: {
                        MenuScreen.hudSize = 24;
                        NumberLabel.baselineOffset = 8;
                        break;
                    }
                    case 36: {
                        MenuScreen.hudSize = 36;
                        NumberLabel.baselineOffset = 14;
                        break;
                    }
                    case 48: {
                        MenuScreen.hudSize = 56;
                        NumberLabel.baselineOffset = 23;
                        break;
                    }
                }
                break;
            }
            case 2: {
                MenuScreen.hudSize = 0;
                break;
            }
        }
    }

    @Override
    protected final void computeGameHeight() {
        // Base height per scale before the HUD is taken off below; an unlisted scale keeps the
        // previous gameHeight.
        switch (MenuScreen.scale) {
            case 8: {
                MenuScreen.gameHeight = 160;
                break;
            }
            case 12: {
                MenuScreen.gameHeight = 220;
                break;
            }
            case 18: {
                MenuScreen.gameHeight = 320;
                break;
            }
            case 24: {
                MenuScreen.gameHeight = 480;
                break;
            }
            case 36: {
                MenuScreen.gameHeight = 640;
                break;
            }
            case 48: {
                MenuScreen.gameHeight = 960;
                break;
            }
        }
        // Subtracts the hudSize current at this moment, so computeHudSize must already have run
        // for the same slot. At scale 24 in the Bounce slot this gives 480 - 24 = 456; Blast and
        // Drop keep the full 480.
        MenuScreen.gameHeight -= MenuScreen.hudSize;
    }

    @Override
    public final void loadFont() {
        try {
            String font = "/04b038px.gfnt";
            if ("/04b038px.gfnt".equals("")) {
                switch (MenuScreen.scale) {
                    case 8: {
                        font = "/04b038px.gfnt";
                        break;
                    }
                    case 12: {
                        font = "/TeachersPetBold8px.gfnt";
                        break;
                    }
                    case 18: {
                        font = "/MaxxiBold20px.gfnt";
                        break;
                    }
                    case 36: {
                        font = "/Gothic821_32px.gfnt";
                        break;
                    }
                    case 48: {
                        font = "/Gothic821_52px.gfnt";
                        break;
                    }
                    default: {
                        font = "/Gothic821_22px.gfnt";
                        break;
                    }
                }
            }
            // gameFont is replaced only when BitmapFont construction succeeds; on failure it keeps
            // its earlier value.
            super.gameFont = new BitmapFont(font);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final Backdrop createFrame(int x, int y, int width, int height) {
        // Each call builds a new frame, and each construction rewrites the border shades that
        // GradientBackground keeps in static arrays shared by all its instances.
        return new GradientBackground(x, y, width, height);
    }

    public final BitmapFont getGameFont() {
        // Loads the font on first use; the result is still null if loading fails.
        if (this.font == null) {
            this.ensureFont();
        }
        return this.font;
    }
}
