/*
 * Drives the menu side of a canvas game: splash and advert screens, a language picker, a
 * three-slot game selector, a carousel options menu, paged text, confirm dialogs, high scores, and
 * pausing a running game. onStart loads sound, arrows, font and saved settings, and then
 * enterState builds one screen per mode id and adds it to the scene. Keys reach onKeyDownHook,
 * which dispatches on the shared mode field, while sprite callbacks advance timed screens and pass
 * menu choices to handleMenuAction. A paused game waits in suspendedScreen under the options menu,
 * and update() tears it down after markSwitchPending. Settings and best scores persist in one
 * save_game record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class MenuScreen extends GameCanvas implements
		EventHandler, MenuHandler {
	/**
	 * Mode ids held in mode. enterState also hands the same value to setId on the screen it
	 * builds, and the sprite callbacks match timers[2] against these values to tell which screen
	 * finished.
	 */
	private static final byte MODE_INTRO = 101;
	static final byte MODE_SPLASH2 = 102;
	private static final byte MODE_MAIN_MENU = 103;
	private static final byte MODE_INSTRUCTIONS = 104;
	private static final byte MODE_NEW_GAME = 107;
	private static final byte MODE_ABOUT_GAME = 108;
	private static final byte MODE_LOAD_GAME = 109;
	private static final byte MODE_MAIN_MENU2 = 110;
	private static final byte MODE_OPTIONS_MENU = 111;
	private static final byte MODE_QUIT_CONFIRM = 112;
	private static final byte MODE_HIGH_SCORES = 113;
	static final byte MODE_NEW_HIGH_SCORE = 114;
	private static final byte MODE_LANDSCAPE = 115;
	private static final byte MODE_LANGS = 116;
	private static final byte MODE_GMG_CONFIRM = 117;
	private static final byte MODE_PUBLISH_COPY = 118;
	private static final byte MODE_ADSELL = 119;
	private static final byte MODE_UPSELL = 120;

	/**
	 * Splash image names. loadLocalizedImage first tries each one with the language suffix
	 * inserted before the extension.
	 */
	private static String splashName = "splash_1.png";
	public static String altSplashName = "splash_2.png";

	/**
	 * Base layout unit. The constructor sets it to 8, and every size table (game area, HUD, popup
	 * boxes, fonts) switches on it.
	 */
	public static int scale;
	public static int hudSize;

	/**
	 * Playfield size, -1 until initLayout picks values from the scale table and clamps them to the
	 * canvas.
	 */
	public static int gameWidth = -1;
	public static int gameHeight = -1;
	private static int arrowWidth;
	private static int arrowHeight;

	private static boolean loaded = false;

	/**
	 * A value above 0 limits the carousel through fitItems. Any value above -1 makes update
	 * re-send held up and down keys to onKeyDownHook.
	 */
	public static int visibleOptions = -1;
	public static int[] optionColors = null;
	private static int[] lineColors = null;

	/**
	 * Carousel layout settings passed to CarouselMenu in createOptionsMenu. optionsY is derived
	 * from scale, which is still 0 when static fields initialise, so the constructor assigns it
	 * again.
	 */
	private static int optionsLayout = 1;
	private static int optionsY = GameCanvas.height - scale;
	public static int optionsAlignment = 1;
	private static int optionsRowSpacing = 1;
	public static int optionsMargin = scale / 4;
	public static int titleOffset = -1;
	/**
	 * Pixel gap between a slot button's left edge and its score label. It is used both when
	 * placing the label and when painting the button into the label image.
	 */
	private static int labelGap = 2;
	// number of digits in a score readout
	private static int itemSpacing = 7;
	/**
	 * Fill colour of the score label images when the labels are drawn with the game font instead
	 * of menu_items.png.
	 */
	private static int[] bgColors = { 0, 0, 0 };
	private static boolean pendingRedraw = false;
	/**
	 * Feature switches. useMarker prefixes the confirm answers with "# " and "* ", useMenuImage
	 * selects image-based score labels, useTitle enables the score labels at all, and gmgEnabled
	 * adds the get-more-games item once onStart has checked the application properties.
	 */
	public static boolean useMarker = true;
	public static boolean useMenuImage = true;
	private static boolean useTitle = true;
	public static boolean gmgEnabled = false;
	private static boolean instructionsEnabled = true;

	private boolean reservedFlag = false;
	private boolean reservedFlag2 = false;
	/**
	 * Language box and dialog metrics chosen from scale in the constructor. rectWidth is the box
	 * width, rectBorder is both its vertical padding and the gap between boxes, and textPad is the
	 * dialog text padding on each side.
	 */
	private static int rectWidth;
	private static int rectBorder;
	private static int textPad;
	public static final byte focusEffectId = SelectorMenu.focusEffect;

	/**
	 * Three-wide slot selector. It is deactivated while the options menu is open and reopened by
	 * the choose-game action.
	 */
	private SelectorMenu mainMenu;
	/**
	 * Current carousel options menu. Every showOptionsMenu call rebuilds it from scratch, and it
	 * is killed before the screen beneath it changes.
	 */
	private Container optionsMenu;
	private SelectorMenu gameMenu;
	private Animation[] optionsIcons;
	public Animation cursorSprite;
	/**
	 * HighScoreScreen created in onStart with 3 and 10. It is held as Object and cast at each use.
	 */
	private Object gameState;
	/**
	 * Set by markSwitchPending and consumed once by update, which then dismantles the game screen.
	 */
	private boolean switchPending;
	/**
	 * When true, leaving a game returns to the slot selector; when false, it returns to the
	 * options menu.
	 */
	private boolean resumeToMenu;
	/**
	 * Updates left before the delayed click in update. resume sets it to 72, and every audio
	 * release zeroes it so that no click follows.
	 */
	private int pauseTimer;

	private String gmgUrl = "";
	private boolean propertiesLoaded = false;
	private int[] savedClip;
	/**
	 * Cache from sound name to audio handle, filled by loadSound.
	 */
	private Hashtable soundIds = new Hashtable();
	private static int clickSoundId = -1;
	/**
	 * The game screen parked while the options menu or a text page is shown over it. It is null
	 * whenever no game is paused.
	 */
	public Container suspendedScreen;
	private static int[] menuTextColor = { 226, 84, 114 };
	private static int[] savedDisplay;
	private Font normalFont;
	private Font boldFont;
	/**
	 * Paging state for instructions and about text. pageTexts holds one string per page, and
	 * pageIndex wraps across pageCount.
	 */
	private int pageIndex;
	private int pageCount;
	private Vector pageTexts;
	private Container pageMenu;
	private Sprite topArrow;
	private Sprite bottomArrow;
	private Sprite leftArrow;
	private Sprite rightArrow;
	/**
	 * Height of the current page's content. buildPage sets it, and it is compared with height
	 * minus two scale units to decide whether text scrolls.
	 */
	private int contentHeight;
	private static int[] backgroundColors;
	private static int[] highlightColors;
	private static int buttonWidth;
	private static int buttonHeight;
	/**
	 * Fixed-point values set in the constructor. nextRandom compares seedBase with fixedOne.
	 */
	private static int randomSeed;
	private static int seedBase;
	// vertical position of the main menu, computed on first show
	private static int titleY = -1;
	/**
	 * Length of the options icon array. onStart adds one when the get-more-games item is kept.
	 */
	private static int itemCount = 8;
	private static int popupMargin = scale + (scale / 2);
	private static int instructionMargin = scale;

	private int optionsFrame = 0;
	// slot index, 0-2
	public int slot = 0;
	/**
	 * Best score per slot, indexed like slot. loadSave loads it and updateBestScore raises it.
	 */
	private int[] savedScores = new int[3];

	/**
	 * Text table filled lazily from /properties.txt by lookupProperty. Keys still missing after a
	 * full load are cached as empty strings.
	 */
	private Hashtable properties = null;
	/**
	 * Three button frames sliced from buttons.png, one per slot. releaseScreens drops it, which
	 * makes showMainMenu rebuild the selector graphics.
	 */
	private Animation buttonSet;

	// pre-rendered best score label for each slot
	private Animation toggleSprites;
	/**
	 * Images behind the label frames. They are created once and redrawn in place by
	 * renderScoreLabels, so they survive releaseScreens.
	 */
	private Image[] toggleImages;
	/**
	 * Digit frames and the title frame that feed the Readout in renderScoreLabels.
	 */
	private Animation iconSprites;
	private Animation labelSprite;
	public Animation[] arrowSprites;
	public Container currentScreen;
	private Container highScoreScreen;
	private Container mainScreen;
	private Container backdrop;
	private Container textScreen;
	private Container landscapeScreen;
	/**
	 * Active mode id. previousMode keeps the mode displaced by the landscape warning so that
	 * sizeChanged can restore it.
	 */
	private int mode;
	private int previousMode;
	public static boolean aboutEnabled = false;

	public static int volume = 100;
	private Sprite selectionSprite;
	/**
	 * Language picker items in display order. languageIndex is the highlighted item, and
	 * languageId, which is saved, is its id; 12041 is the English entry.
	 */
	private Vector languageEntries;

	private String languageSuffix;
	private int languageIndex;
	private short languageId = 12041;
	/**
	 * Full-canvas rectangle returned by getScreenBounds.
	 */
	private int[] screenBounds = { 0, 0, width, height };

	/**
	 * options.png, loaded on first use by getOptionsImage.
	 */
	private static Image optionsImage;

	/**
	 * Dialog and language box colours. showQuitConfirm replaces the first three with fresh arrays
	 * of the same values.
	 */
	private static int[] fillColor = { 201, 253, 139 };
	private static int[] textColor = { 238, 93, 120 };
	private static int[] borderColor = { 74, 115, 207 };
	private static int[] outlineColor = { 108, 157, 182 };

	/**
	 * Bitmap font for dialogs and menus. It is null if loading failed, in which case getFont
	 * retries.
	 */
	public BitmapFont gameFont;
	private LayoutSpec textStyle;

	private static int[] defaultBackground;
	private static int[] defaultHighlight;

	static {
		int[] margins = { scale / 4, scale / 4, scale / 4, scale / 4 };
		// Default background and text colours of the instruction and about pages.
		defaultBackground = new int[] { 238, 93, 120 };
		defaultHighlight = new int[] { 201, 253, 139 };
	}

	/**
	 * Order matters: computeHudSize must run first because computeGameHeight subtracts hudSize. At
	 * scale 8 on a 120x140 canvas, hudSize is 7, gameWidth 128 and gameHeight 160-7=153. The
	 * clamps then give gameWidth 120 and, since 153+7 exceeds 140, gameHeight 140-7=133. A scale
	 * not listed here leaves gameWidth unchanged.
	 */
	public final void initLayout() {
		computeHudSize();
		switch (scale) {
		case 8:
			gameWidth = 128;
			break;
		case 12:
			gameWidth = 176;
			break;
		case 18:
			gameWidth = 240;
			break;
		case 24:
			gameWidth = 360;
			break;
		case 36:
			gameWidth = 480;
			break;
		case 48:
			gameWidth = 720;
			break;
		}
		computeGameHeight();
		if (gameWidth > width) {
			gameWidth = width;
		}
		if (gameHeight + hudSize > height) {
			gameHeight = height - hudSize;
		}
		System.out.println("***********************************************");
		System.out.println("Movie Width is:" + width);
		System.out.println("Movie Height is:" + height);
		System.out.println("Game Width is:" + gameWidth);
		System.out.println("Game Height is:" + gameHeight);
		System.out.println("HUD Size is:" + hudSize);
		System.out.println("***********************************************");

	}

	/**
	 * The canvas is created with -1 sizes and scale is fixed at 8, so every scale switch below
	 * takes its 8 branch. initLayout runs only after scale is known.
	 */
	public MenuScreen(MIDlet midlet, int width, int height) {
		super(midlet, -1, -1);
		scale = 8;

		seedBase = GameCanvas.fixedDiv(randomSeed = GameCanvas.toFixed(8),
				GameCanvas.toFixed(8));

		// Provisional button size. loadButtons replaces both values from the real image.
		buttonWidth = scale << 3;
		buttonHeight = scale * 11;

		initLayout();

		// popup
		switch (scale) {
		// Popup metrics per scale. Scale 24 and any other unlisted value use the default row.
		case 8:
			rectWidth = 60;
			rectBorder = 2;
			arrowWidth = 8;
			arrowHeight = 8;
			textPad = 4;
			break;
		case 12:
			rectWidth = 80;
			rectBorder = 3;
			arrowWidth = 10;
			arrowHeight = 10;
			textPad = 4;
			break;
		case 18:
			rectWidth = 120;
			rectBorder = 4;
			arrowWidth = 12;
			arrowHeight = 12;
			textPad = 6;
			break;
		case 36:
			rectWidth = 240;
			rectBorder = 8;
			arrowWidth = 24;
			arrowHeight = 24;
			textPad = 12;
			break;
		case 48:
			rectWidth = 360;
			rectBorder = 8;
			arrowWidth = 32;
			arrowHeight = 32;
			textPad = 16;
			break;
		default:
			rectWidth = 180;
			rectBorder = 4;
			arrowWidth = 16;
			arrowHeight = 16;
			textPad = 8;
			break;
		}

		// Device fonts for instruction pages. buildPage uses boldFont for the heading and
		// normalFont for the body lines.
		switch (scale) {
		case 8:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			break;
		case 12:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			break;
		case 18:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
			break;
		case 24:
		case 36:
		case 48:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);

			break;
		default:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			break;
		}
		// Recomputed here because the static initialisers ran while scale was still 0.
		optionsY = GameCanvas.height - scale;
		instructionMargin = scale;
	}

	/**
	 * Playfield height below the HUD. The table gives the full height and hudSize is subtracted,
	 * so scale 12 gives 220-12=208. Requires computeHudSize to have run first.
	 */
	protected void computeGameHeight() {
		switch (scale) {
		case 8:
			gameHeight = 160;
			break;
		case 12:
			gameHeight = 220;
			break;
		case 18:
			gameHeight = 320;
			break;
		case 24:
			gameHeight = 416;
			break;
		case 36:
			gameHeight = 640;
			break;
		case 48:
			gameHeight = 832;
			break;
		}
		gameHeight -= hudSize;
	}

	/**
	 * HUD height per scale. Scale 24 and any unlisted value fall to 24.
	 */
	protected void computeHudSize() {
		switch (scale) {
		case 8:
			hudSize = 7;
			break;
		case 12:
			hudSize = 12;
			break;
		case 18:
			hudSize = 18;
			break;
		case 36:
			hudSize = 36;
			break;
		case 48:
			hudSize = 48;
			break;
		default:
			hudSize = 24;
			break;
		}
	}

	/**
	 * Starts the game screen of the current slot
	 */
	private void restartLevel() {
		// Leaves currentScreen as a new subclass screen for slot. enterState then adds it and
		// calls startNew or loadGame on it.
		setBackground((int[]) null);
		GameCanvas.audio.release();
		pauseTimer = 0;
		currentScreen = createScreen(slot);
	}

	/**
	 * Only raises a flag; update performs the teardown on its next pass.
	 */
	public final void markSwitchPending() {
		switchPending = true;
	}

	/**
	 * Linear search by the id stored in each item's timers[2]. The match supplies the suffix from
	 * userData, such as "_FR", records its index, and moves the highlight to that item's position.
	 * An unknown code changes nothing.
	 */
	private final void selectLanguage(short langCode) {
		Enumeration langEnum = languageEntries.elements();
		Sprite langItem;
		int index = 0;

		for (; langEnum.hasMoreElements();) {
			langItem = (Sprite) langEnum.nextElement();
			if (langItem.timers[2] == langCode) {
				languageSuffix = langItem.userData.toString();
				languageId = langCode;
				selectionSprite.position[0] = langItem.position[0];
				selectionSprite.position[1] = langItem.position[1];
				languageIndex = index;
				return;
			}
			index++;
		}

	}

	/**
	 * Maps a list position to its id and reuses selectLanguage. Callers wrap idx into range first.
	 */
	private final void selectLanguageAt(int idx) {
		Sprite langItem = (Sprite) languageEntries.elementAt(idx);
		selectLanguage(langItem.timers[2]);
	}

	/**
	 * Loads the image with the language suffix added to its name, falling back
	 * to the plain name
	 */
	private Image loadLocalizedImage(String name) {
		// With suffix "_FR", "splash_1.png" splits at '.' into "splash_1" and "png" and becomes
		// "splash_1_fr.png". English, a null suffix (which throws inside the try) and any load
		// failure all fall back to the plain name. Only the first two dot-separated parts are
		// used.
		try {
			String suffix;
			if (!(suffix = languageSuffix.toLowerCase()).equals("_en")) {
				Vector parts = GameCanvas.splitString(name, '.');
				return GameCanvas.createImage(new StringBuffer().append(
						parts.elementAt(0)).append(suffix).append(".").append(
						parts.elementAt(1)).toString());
			}
		} catch (Exception ignored) {
		}
		return GameCanvas.createImage(name);
	}

	/**
	 * Builds a full-screen container holding one logo. Splash 1 uses black; any other number uses
	 * the -1 marker, which means no background.
	 */
	private void showSplash(int splashNumber) {
		int[] splashBkColor;
		currentScreen = new Container(0, 0, width, height);

		int splashY = 0;
		Image splashImage = null;
		switch (splashNumber) {

		case 1: {
			splashBkColor = (new int[] { 0, 0, 0 });
			try {
				splashImage = loadLocalizedImage(splashName);
			}

			catch (Exception ignored) {
			}
			// splashY picks the placement below. A value of 2 puts the logo top at a third of the
			// spare height, so a 100-pixel logo on a 160 canvas sits at (160-100)/3 = 20. A value
			// of 16 puts it at the top.
			splashY = 2;
			break;
		}

		default: {
			splashBkColor = (new int[] { -1, -1, -1 });
			try {
				splashImage = loadLocalizedImage(altSplashName);
			}

			catch (Exception ignored) {
			}
			splashY = 16;
			break;
		}
		}

		if (splashBkColor[0] == -1) {
			currentScreen.setBackground((int[]) null);
		} else {
			currentScreen.setBackground(splashBkColor);
		}

		// Check if the image could be loaded
		if (splashImage != null) {
			Sprite logoSprite = (new Sprite(new Animation(new ImageSprite(
					splashImage))));
			logoSprite.position[0] = width / 2;

			if (splashY == 2) {
				logoSprite
						.setTop((height - logoSprite.getBounds()[3]) / 3);
			} else if (splashY == 32) {
				logoSprite.setBottom(height);
			} else if (splashY == 16) {
				logoSprite.setTop(0);
			} else {
				logoSprite.setTop(splashY);
			}

			currentScreen.addChild(logoSprite);
			if (splashBkColor[0] == -1) {
				// only the logo area needs repainting
				GameCanvas.clipRect[0] = logoSprite.getBounds()[0];
				GameCanvas.clipRect[1] = logoSprite.getBounds()[1];
				GameCanvas.clipRect[2] = logoSprite.getBounds()[2];
				GameCanvas.clipRect[3] = logoSprite.getBounds()[3];
				clipApplied = false;
			}
		}

		// A key press does not wait for this timer: in both splash modes, onKeyDownHook calls
		// onSpriteFinished directly.
		currentScreen.setTimer((short) 60);

	}

	/**
	 * Builds the slot selection menu and the pre-rendered score labels
	 */
	private void showMainMenu() {
		// Builds or reuses the slot selector. Carousel images are preloaded once, and button and
		// label graphics are built only while buttonSet is null. When a game is paused, the
		// selector is skipped and the options menu opens instead.
		currentScreen = new Container();
		if (!CarouselMenu.isCreated()) {
			Image image = getOptionsImage();
			Animation icons = new Animation(image, 0, 0, image.getWidth(),
					image.getHeight() / 2, 2, 16, 127);
			CarouselMenu menu = new CarouselMenu(this, icons, getFont());
			// Seven standard options, plus about and get-more-games when they are enabled.
			int count = 7;
			if (aboutEnabled) {
				count++;
			}
			if (gmgEnabled) {
				count++;
			}
			menu.preloadImages(count);
		}
		// onInit and the menu background run only when no paused game sits beneath.
		if (suspendedScreen == null) {
			setBackground(menuTextColor);
			onInit();
		}
		if (buttonSet == null) {
			Backdrop[] buttons = loadButtons();
			buttonSet = new Animation(false);
			try {
				buttonSet.setFrames(buttons);
			} catch (Exception err) {
				System.out.println("ERROR: check size of buttons.png");
				err.printStackTrace();
			}
			buttonSet.setFrame(slot);
			buttonSet.pause();
			if (useTitle) {
				int letterSpacing = gameFont.letterSpacing;
				Image image = null;
				int labelWidth;
				// Image labels: menu_items.png is cut into ten frames scale/2 wide starting at
				// x=scale*3, plus a title frame starting at x=1. The label width is the title
				// width plus seven frame widths plus 7, so a 23-pixel title with 4-pixel frames
				// gives 23+28+7=58.
				if (useMenuImage) {
					try {
						image = GameCanvas.createImage("menu_items.png");
					} catch (Exception ignored) {
					}
					iconSprites = new Animation(image, scale * 3, 0, scale / 2,
							scale, 10);
					labelSprite = new Animation(image, 1, 0, scale * 3 - 1,
							scale, 1);
					labelWidth = labelSprite.getUnionBounds()[2]
							+ iconSprites.getUnionBounds()[2] * 7 + 7;
				} else {
					// Text labels: the digits 0-9 become frames rendered in the game font. The
					// title comes from G_TOP, with a colon added when it is not empty, and the
					// width is the title width plus itemSpacing digit widths.
					iconSprites = new Animation(false);
					LayoutSpec digitStyle = new LayoutSpec(letterSpacing, 0, 48,
							Integer.MAX_VALUE);
					for (int i = 0; i < 10; i++) {
						TextWidget digit = new TextWidget(gameFont, digitStyle,
								String.valueOf(i), null);
						iconSprites.addFrame(digit);
					}
					String title;
					if ((title = getPropertyOr("G_TOP", "")).length() > 0) {
						title = title + ":";
					}
					TextWidget titleWidget = new TextWidget(gameFont,
							digitStyle, title, null);
					labelSprite = new Animation(titleWidget);
					labelWidth = titleWidget.getBounds()[2]
							+ iconSprites.getUnionBounds()[2] * itemSpacing;
				}
				toggleSprites = new Animation(false);
				// Label images are allocated once at labelWidth by scale+titleOffset (8-1=7 pixels
				// high at scale 8) and reused by later rebuilds.
				if (toggleImages == null) {
					toggleImages = new Image[3];
				}
				for (int i = 0; i < 3; i++) {
					if (toggleImages[i] == null) {
						toggleImages[i] = GameCanvas.createBlankImage(labelWidth, scale
								+ titleOffset, 0);
					}
					toggleSprites.addFrame(new ImageSprite(0, 0,
							toggleImages[i], null, null));
				}
				toggleSprites.pause();
				renderScoreLabels();
			}
		}
		if (suspendedScreen == null) {
			// The selector is three columns by one row, so slot 2 starts at row 0, column 2.
			int row = slot / 3;
			int column = slot - row * 3;
			mainMenu = new SelectorMenu(12046, this, 3, 1, column, row,
					width / 2, titleY);
			mainMenu.getRootLayer().priority = 65535;
			mainMenu.listener = this;
			mainMenu.timers[2] = (short) 12046;
			getSceneManager().sortChildren();
			mode = MODE_MAIN_MENU2;
			// titleY is computed once as (height - 3*optionsImageHeight + scale - buttonHeight)/3
			// + buttonHeight/2, floored at buttonHeight/2 + scale. With height 160, a 20-pixel
			// image and 40-pixel buttons, (160-60+8-40)/3+20 = 22+20 = 42, which is above the
			// floor of 28.
			if (titleY == -1
					&& (titleY = (height - getOptionsImage().getHeight() * 3
							+ scale - buttonSet.getUnionBounds()[3])
							/ 3 + buttonSet.getUnionBounds()[3] / 2) < buttonSet
							.getUnionBounds()[3]
							/ 2 + scale) {
				titleY = buttonSet.getUnionBounds()[3] / 2 + scale;
			}
			mainMenu.rebuildOverlay(titleY);
			return;
		}
		showOptionsMenu();
	}

	public final int[] getScreenBounds() {
		return screenBounds;
	}

	/**
	 * Item factory called back by the menus. For id 12046 it sets slot to offset+index as a side
	 * effect, so slot ends at the last item built, and pairs that slot's button frame with its
	 * score label frame.
	 */
	public final Sprite createItem(int id, int index, int offset) {
		switch (id) {
		case 12046: {
			slot = offset + index;
			Container item = new Container();
			buttonSet.setFrame(slot);
			Sprite button = new Sprite(buttonSet);
			item.addChild(button);
			if (useTitle) {
				toggleSprites.setFrame(slot);
				Sprite score = new Sprite(toggleSprites);
				if (useMenuImage) {
					// Image labels sit titleOffset above the button's bottom edge and labelGap in
					// from its left. Text labels share the bottom edge and are placed at x 0.
					score.setBottom(button.getBottom() - titleOffset);
					score.setLeft(button.getBounds()[0] + labelGap);
				} else {
					score.setBottom(button.getBottom());
					score.position[0] = 0;
				}
				item.addChild(score);
			}
			return item;
		}
		case 12047: {
			optionsFrame = index;
			((Animation) null).setFrame(optionsFrame);
			return new Sprite((Animation) null);
		}
		case 12048: {
			// Page menu items are whole pages built by buildPage.
			pageIndex = index;
			return buildPage(pageIndex);
		}
		default:
			return null;
		}
	}

	/**
	 * Tags menu items so that onSpriteEvent recognises them. Slot items get 14 and schedule event
	 * 15, which stops the blink and opens the options menu; items tagged 16 schedule event 18.
	 * Other ids return false.
	 */
	public final boolean configureItem(int id, Sprite item) {
		switch (id) {
		case 12046:
			item.timers[2] = (short) 14;
			item.listener = this;
			item.setBlink(1);
			item.scheduleEvent(23, (byte) 15);
			return true;
		case 12047:
			item.timers[2] = (short) 16;
			item.listener = this;
			item.setBlink(1);
			item.scheduleEvent(24, (byte) 18);
			return true;
		default:
			return false;
		}
	}

	public final void onMenuEvent(int id) {
		switch (id) {
		// Only the page menu (12048) reacts, by refreshing the scroll arrows.
		case 12048:
			updateScroll();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the screen for a mode. Instructions, about and high scores add their own elements and
	 * set mode themselves, so they return at once. The other modes fall through to shared setup,
	 * which records the mode, gives the screen priority 10, its id and a listener, and adds it.
	 */
	public final void enterState(byte mode) {
		System.currentTimeMillis();
		switch (mode) {
		case MODE_INTRO:
			showSplash(1);
			break;
		case MODE_SPLASH2:
			showSplash(2);
			break;
		case MODE_MAIN_MENU:
			showMainMenu();
			break;
		case MODE_INSTRUCTIONS:
			showInstructions();
			return;
		case MODE_NEW_GAME:
			restartLevel();
			break;
		case MODE_ABOUT_GAME:
			showAbout();
			return;
		case MODE_LOAD_GAME:
			restartLevel();
			break;
		case MODE_HIGH_SCORES:
			showHighScores();
			return;
		case MODE_LANGS:
			showLanguages();
			break;
		case MODE_ADSELL:
			showAdSell();
			break;
		case MODE_UPSELL:
			showUpSell();
			break;
		default:
			break;
		}
		this.mode = mode;
		// Re-entering the main menu while an options menu exists leaves input with the options
		// menu.
		if (this.mode == MODE_MAIN_MENU && optionsMenu != null) {
			this.mode = MODE_OPTIONS_MENU;
		}
		currentScreen.priority = 10;
		currentScreen.setId((short) mode);
		if (currentScreen.listener == null) {
			currentScreen.listener = this;
		}
		addElement(currentScreen);
		// A load that fails with any exception or error falls back to a new game, so the loaded
		// mode always ends with a started screen.
		if (mode == MODE_LOAD_GAME) {
			try {
				((BaseScreen) currentScreen).loadGame();
			} catch (Exception err) {
				((BaseScreen) currentScreen).startNew();
			} catch (Throwable err) {
				((BaseScreen) currentScreen).startNew();
				return;
			}
		} else if (mode == MODE_NEW_GAME) {
			((BaseScreen) currentScreen).startNew();
		}
	}

	/**
	 * Single-page variant of showInstructions. The text comes from the property named by the
	 * slot's record name plus "AboutText", with its first '*' replaced by the MIDlet version. The
	 * previous background is kept in savedDisplay for dispose.
	 */
	private void showAbout() {
		backgroundColors = getBackgroundColors();
		highlightColors = getHighlightColors();
		savedDisplay = getSceneManager().getBackground();
		backdrop = new Container(0, 0, width, height);
		backdrop.setBackground(backgroundColors);
		backdrop.priority = 10;
		addElement(backdrop);
		mainScreen = new Container(0, 0, width, height);
		mode = MODE_ABOUT_GAME;
		if (suspendedScreen != null) {
			suspendedScreen.hide();
		}
		pageTexts = new Vector();
		pageIndex = 0;
		pageCount = 1;
		mode = MODE_ABOUT_GAME;
		setBackground(backgroundColors);
		String recordName = getRecordName(slot);
		String aboutText = replaceAsterisk(getProperty(new StringBuffer()
				.append(recordName).append("AboutText").toString()), '*',
				getMIDlet().getAppProperty("MIDlet-Version"));
		pageTexts.addElement(aboutText);
		pageMenu = new Container();
		// Arrow frames 0 and 2 mark the top and bottom edges. Masks one scale unit high, in the
		// page colour, sit under them.
		topArrow = new Sprite(arrowSprites[0]);
		topArrow.position[0] = width / 2;
		topArrow.position[1] = scale / 2;
		pageMenu.addChild(topArrow);
		bottomArrow = new Sprite(arrowSprites[2]);
		bottomArrow.position[0] = width / 2;
		bottomArrow.position[1] = height - scale / 2;
		pageMenu.addChild(bottomArrow);
		RectWidget maskSprite = new RectWidget(0, 0, width, scale);
		maskSprite.setBackground(backgroundColors);
		Animation mask = new Animation(maskSprite);
		Sprite topMask = new Sprite(mask);
		Sprite bottomMask = new Sprite(0, height - scale, mask);
		pageMenu.setBlink(SelectorMenu.focusEffect);
		mainScreen.addChild(topMask);
		mainScreen.addChild(bottomMask);
		createPage(0);
		pageMenu.setBlink(SelectorMenu.focusEffect);
		mainScreen.addChild(pageMenu);
		updateScroll();
		addElement(mainScreen);
		Sprite restore = createRestoreSprite();
		mainScreen.addChild(restore);
	}

	private void showLanguages() {
		try {
			// loadSave runs first, so the saved languageId decides which entry starts highlighted.
			loadSave();
		} catch (Exception ignored) {
		}
		currentScreen = new Container(0, 0, width, height);
		currentScreen.setBackground(getTextColor());
		Vector languages = GameCanvas.splitString("en,fr,it,de,es", ',');
		languageEntries = new Vector();
		Container list = new Container();
		Enumeration langEnum = languages.elements();
		int y = 0;
		Sprite entry = null;
		while (langEnum.hasMoreElements()) {
			String code = langEnum.nextElement().toString();
			languageSuffix = "_XX";
			// Language names come from "_ML" keys, which loadProperties keeps whatever the suffix,
			// so they are readable before a language is chosen. Each code maps to a suffix and to
			// an id from 12041 to 12045.
			String name = lookupProperty("M_ENGLISH", false);
			int id = 12041;
			String suffix = "_EN";
			if (code.equals("en")) {
				name = lookupProperty("M_ENGLISH", false);
				suffix = "_EN";
				id = 12041;
			} else if (code.equals("fr")) {
				name = lookupProperty("M_FRENCH", false);
				suffix = "_FR";
				id = 12042;
			} else if (code.equals("it")) {
				name = lookupProperty("M_ITALIAN", false);
				suffix = "_IT";
				id = 12043;
			} else if (code.equals("de")) {
				name = lookupProperty("M_GERMAN", false);
				suffix = "_DE";
				id = 12044;
			} else if (code.equals("es")) {
				name = lookupProperty("M_SPANISH", false);
				suffix = "_ES";
				id = 12045;
			}
			// Each item inserts a filled box at child 0, a border at 1, and an outline one pixel
			// larger at 2, ahead of its label. With a label 10 high, rectBorder 2 and rectWidth
			// 60, the box is 60x14 and starts 2 pixels above the text.
			Container item = new Container();
			item.userData = suffix;
			item.setId((short) id);
			item.listener = this;
			System.out.println("Text Is " + gameFont + " " + textStyle + " '"
					+ name + "'");
			TextWidget label = new TextWidget(getFont(), getTextStyle(), name,
					null);
			label.setBackground(textColor);
			item.addChild(new Sprite(new Animation(label)));
			int[] bounds = label.getBounds();
			RectWidget fill = new RectWidget(0 - rectWidth / 2, bounds[1]
					- rectBorder, rectWidth, bounds[3] + (rectBorder << 1));
			fill.setFilled(true);
			fill.setBackground(textColor);
			item.addChild(new Sprite(new Animation(fill)), 0);
			RectWidget border = new RectWidget(0 - rectWidth / 2, bounds[1]
					- rectBorder, rectWidth, bounds[3] + (rectBorder << 1));
			border.setFilled(false);
			border.setBackground(borderColor);
			item.addChild(new Sprite(new Animation(border)), 1);
			RectWidget outline = new RectWidget(0 - rectWidth / 2 - 1,
					bounds[1] - rectBorder - 1, rectWidth + 2, bounds[3]
							+ (rectBorder << 1) + 2);
			outline.setFilled(false);
			outline.setBackground(outlineColor);
			item.addChild(new Sprite(new Animation(outline)), 2);
			entry = item;
			item.setTop(y);
			list.addChild(entry);
			languageEntries.addElement(entry);
			// Items stack downward with rectBorder between them. y ends as the total list height
			// and places the down arrow.
			y += entry.getBounds()[3] + rectBorder;
		}
		list.position[0] = width / 2;
		list.setTop((height - list.getBounds()[3]) / 2);
		currentScreen.addChild(list);
		// The highlight is sized from the last entry and converted to item-local coordinates by
		// subtracting that entry's position. selectLanguage can then move it by copying any item's
		// position. It is inserted as the list's first child.
		int[] bounds = entry.getBounds();
		RectWidget highlight = new RectWidget(bounds[0] - rectBorder
				- entry.position[0], bounds[1] - rectBorder - entry.position[1],
				bounds[2] + (rectBorder << 1), bounds[3] + (rectBorder << 1));
		highlight.setFilled(true);
		highlight.setBackground(fillColor);
		selectionSprite = new Sprite(new Animation(highlight));
		list.addChild(selectionSprite, 0);
		selectLanguage(languageId);
		Sprite upArrow = new Sprite(arrowSprites[0]);
		upArrow.setBottom(0 - (rectBorder << 1));
		upArrow.setBlink(focusEffectId);
		list.addChild(upArrow);
		Sprite downArrow = new Sprite(arrowSprites[2]);
		downArrow.setTop(y + rectBorder);
		downArrow.setBlink(focusEffectId);
		list.addChild(downArrow);
	}

	/**
	 * Timed text screen built from G_ADSELL and centred on a fixed background. onSpriteFinished
	 * handles its id by moving to the main menu.
	 */
	private void showAdSell() {
		currentScreen = new Container(0, 0, width, height);
		currentScreen.setBackground(new int[] { 238, 93, 120 });
		TextWidget text = new TextWidget(gameFont, textStyle,
				getProperty("G_ADSELL"), null);
		Sprite textSprite = new Sprite(new Animation(text));
		textSprite.position[0] = width / 2;
		textSprite.position[1] = height / 2;
		currentScreen.addChild(textSprite);
		currentScreen.listener = this;
		currentScreen.setId((short) MODE_ADSELL);
		currentScreen.setTimer((short) 96);
	}

	/**
	 * Same layout as showAdSell, using G_UPSELL.
	 */
	private void showUpSell() {
		currentScreen = new Container(0, 0, width, height);
		currentScreen.setBackground(new int[] { 238, 93, 120 });
		TextWidget text = new TextWidget(gameFont, textStyle,
				getProperty("G_UPSELL"), null);
		Sprite textSprite = new Sprite(new Animation(text));
		textSprite.position[0] = width / 2;
		textSprite.position[1] = height / 2;
		currentScreen.addChild(textSprite);
		currentScreen.listener = this;
		currentScreen.setId((short) MODE_UPSELL);
		currentScreen.setTimer((short) 96);
	}

	/**
	 * Replaces only the first '*'. "v*" with "1.0" has idx 1 and gives "v1.0", while "*x" takes
	 * the idx 0 branch and gives "1.0x". Text without '*' is returned as it is.
	 */
	private static String replaceAsterisk(String source, char replaceChar,
			String replaceString) {
		// locate a character in string
		int idx = source.indexOf('*');

		if (source.indexOf('*') == -1) {
			return source;
		}

		// Construct a new string if that character is found
		if (idx > 0 && idx < source.length()) {
			return (new StringBuffer()).append(source.substring(0, idx)).append(
					replaceString).append(source.substring(idx + 1)).toString();
		} else if (idx == 0) {
			return (new StringBuffer()).append(replaceString).append(
					source.substring(idx + 1)).toString();
		} else {
			return (new StringBuffer()).append(source.substring(0, idx))
					.append(replaceString).toString();
		}
	}

	/**
	 * arrows.png is a grid of arrowWidth by arrowHeight cells. The top row holds frames 1 and 3,
	 * with the cursor in the third cell; the second row holds frames 0 and 2. Callers use 0 and 2
	 * for up and down, and 1 and 3 for left and right. If the image fails to load, all four frames
	 * are empty animations and cursorSprite stays unset.
	 */
	public void loadArrows() {
		Image tmpImage = null;
		arrowSprites = new Animation[4];

		try {

			String menus = "arrows.png";
			tmpImage = GameCanvas.createImage(menus);
		} catch (Exception localException) {
			arrowSprites[3] = new Animation();
			arrowSprites[1] = new Animation();
			arrowSprites[0] = new Animation();
			arrowSprites[2] = new Animation();
			return;
		}

		arrowSprites[1] = new Animation(tmpImage, 0, 0, arrowWidth, arrowHeight,
				1);
		arrowSprites[3] = new Animation(tmpImage, arrowWidth, 0, arrowWidth,
				arrowHeight, 1);
		arrowSprites[0] = new Animation(tmpImage, 0, arrowHeight, arrowWidth,
				arrowHeight, 1);
		arrowSprites[2] = new Animation(tmpImage, arrowWidth, arrowHeight,
				arrowWidth, arrowHeight, 1);
		cursorSprite = new Animation(tmpImage, arrowWidth << 1, 0, arrowWidth,
				arrowHeight, 1);
	}

	private static Image getOptionsImage() {
		// Cached after the first success. A failed load returns null and is retried on the next
		// call.
		if (optionsImage == null) {
			try {
				String filename = "options.png";
				optionsImage = GameCanvas.createImage(filename);
			} catch (Exception localException) {
			}
		}
		return optionsImage;
	}

	/**
	 * Creates the options menu
	 */
	private final void createOptionsMenu() {
		// Each call builds a new carousel whose id, 12050, sends its events through onSpriteEvent
		// to handleMenuAction. An exception leaves optionsMenu at its previous value.
		try {
			Image optionsImg = getOptionsImage();
			Animation referenceSprite = new Animation(optionsImg, 0, 0,
					optionsImg.getWidth(), optionsImg.getHeight() / 2, 2, 16,
					127);

			CarouselMenu menu = new CarouselMenu(this, referenceSprite,
					getFont());

			menu.timers[2] = (short) 12050;
			menu.setPadding(scale / 3);
			menu.setBottomOffset(optionsMargin);
			menu.setSpacing(optionsRowSpacing);
			menu.setAlignment(optionsAlignment);
			menu.setLayout(optionsLayout);
			menu.setFocusColors(optionColors);
			menu.setSelectColors((int[]) null);
			optionsMenu = menu;

		} catch (Exception err) {
			err.printStackTrace();
		}

	}

	/**
	 * Loads and slices the buttons.png image into three button frames
	 * 
	 * @return array of frames for the three buttons
	 */
	private static Backdrop[] loadButtons() {
		// The image is cut into three equal columns of full image height, filled row by row until
		// three frames exist. A 192x40 image gives 64x40 frames at x 0, 64 and 128. This also
		// overwrites the static buttonWidth and buttonHeight used elsewhere.
		Image buttonImage = null;
		int pixelX = 0;
		int pixelY = 0;
		int slot = 0;
		Backdrop[] sprites = new Backdrop[3];
		try {

			String filename = "buttons.png";
			buttonImage = GameCanvas.createImage(filename);
		} catch (Exception error) {
			error.printStackTrace();
		}
		buttonHeight = buttonImage.getHeight();

		buttonWidth = buttonImage.getWidth() / 3;
		for (; pixelY < buttonImage.getHeight() && slot < 3; pixelY += buttonHeight) {
			for (; (pixelX < buttonImage.getWidth()) && (slot < 3); pixelX += buttonWidth, slot++) {
				sprites[slot] = (new ImageSprite(0, 0, buttonImage, new int[] {
						pixelX, pixelY, buttonWidth, buttonHeight }, null));
			}
			pixelX = 0;
		}
		return sprites;
	}

	/**
	 * Renders the best score of each slot into its label image
	 */
	private void renderScoreLabels() {
		// Paints each slot's button and best score into that slot's label image, then puts
		// buttonSet back on the current slot's frame, which createItem relies on.
		Readout scoreDigits = new Readout(0, 0, itemSpacing, this.iconSprites);

		scoreDigits.setExtraWidth(1);

		Sprite label = new Sprite(this.labelSprite);
		scoreDigits.getBounds();
		label.getBounds();

		label.setTop(0);
		scoreDigits.setTop(0);
		label.setLeft(0);
		scoreDigits.setLeft(label.getRight());
		for (int i = 0; i < 3; i++) {
			scoreDigits.setValue(this.savedScores[i]);
			Image line = this.toggleImages[i];
			Graphics g = line.getGraphics();
			this.buttonSet.setFrame(i);
			if (useMenuImage) {
				this.buttonSet.paint(g, buttonWidth / 2 - labelGap, 0
						- buttonHeight / 2 + (scale + titleOffset));
				label.drawAt(0, 0, g);
				scoreDigits.drawAt(0, 0, g);
			} else {
				// Text mode clears the image to bgColors, paints the button centred and
				// bottom-aligned, then centres label plus digits. In an 80-pixel image, a 30-pixel
				// label with 28-pixel digits starts at (80-58)/2 = 11.
				scoreDigits.setExtraWidth(this.gameFont.letterSpacing);
				int optreadoutX = (line.getWidth() - (label.getBounds()[2] + scoreDigits
						.getBounds()[2])) / 2;
				g.setColor(bgColors[0], bgColors[1], bgColors[2]);
				g.fillRect(0, 0, line.getWidth(), line.getHeight());
				this.buttonSet.paint(g, line.getWidth() / 2, line.getHeight()
						- buttonHeight / 2);
				label.render(optreadoutX, 0, g);
				scoreDigits.render(optreadoutX, 0, g);
			}
		}
		this.buttonSet.setFrame(this.slot);
	}

	/**
	 * loadSound Load a sound from the audio.dat file
	 * 
	 * @param name
	 *            Name of the sound
	 * @return Integer handle
	 */
	public final int loadSound(String name) {
		// Handles are cached by name. A failed load returns -1 and is not cached, so a later call
		// tries again.
		int newSrc = -1;
		if (soundIds.containsKey(name)) {
			return ((Integer) soundIds.get(name)).intValue();
		}
		try {
			InputStream is = Resources.getResourceAsStream("/audio.dat");
			byte[] audioData = readResourceEntry(is, name);
			newSrc = GameCanvas.audio.writeBytes(audioData, 1);
			soundIds.put(name, new Integer(newSrc));
		} catch (Exception ex) {
			System.out.println("Error Loading Sound '" + name + "'");
		}
		return newSrc;
	}

	/**
	 * Order matters. The font must load before computeSceneSize reads its letter spacing, and
	 * loadSave runs after the default volume is set, so the saved sound state and volume override
	 * the defaults.
	 */
	public void onStart() {
		GameCanvas.soundEnabled = true;
		GameCanvas.audio.setVolume(volume);
		clickSoundId = loadSound("click");
		this.loadArrows();
		loadFont();
		computeSceneSize();

		gameState = new HighScoreScreen(this, 3, 10);
		this.loadSave();

		// Get-more-games stays enabled only when both GMG-Mode and GMG-URL are present and the
		// mode is not "off".
		if (gmgEnabled) {
			String gmgMode = getMIDlet().getAppProperty("GMG-Mode");
			gmgUrl = getMIDlet().getAppProperty("GMG-URL");
			if (gmgMode == null || gmgUrl == null
					|| gmgMode.toLowerCase().equals("off")) {
				gmgEnabled = false;
			}
		}
		if (gmgEnabled) {
			itemCount++;
		}

		// Without a Default-Language property the language picker opens. Otherwise its value
		// becomes the suffix ("FR" gives "_FR") and the intro starts. On a landscape canvas, the
		// warning is shown over either.
		if (getMIDlet().getAppProperty("Default-Language") == null) {
			enterState(MODE_LANGS);
			if (isLandscape()) {
				showLandscapeWarning(getWidth(), getHeight());
			}
			return;
		} else {
			languageSuffix = "_"
					+ getMIDlet().getAppProperty("Default-Language");
			enterState(MODE_INTRO);
			if (isLandscape()) {
				showLandscapeWarning(getWidth(), getHeight());
			}
		}
	}

	public final void update() {
		// Delayed click after resume. When the countdown reaches zero, the click plays and "s:" is
		// appended to the status trace that pause and resume also write to.
		if (pauseTimer > 0) {
			pauseTimer--;
			if (pauseTimer == 0) {
				playClick();
				statusText = statusText + "s:";
			}

		}

		// handle mode transition
		if (switchPending) {
			// Game-to-menu switch. The best score is recorded and the game's resources and screens
			// are released. Then either high-score entry starts, or the menu returns to options or
			// to the selector according to resumeToMenu.
			int score;
			if (suspendedScreen == null) {
				suspendedScreen = currentScreen;
			}
			score = ((BaseScreen) suspendedScreen).getScore();
			updateBestScore(score);

			((BaseScreen) suspendedScreen).releaseResources();
			if (optionsMenu != null) {
				optionsMenu.kill();
			}

			suspendedScreen.kill();
			removeElement(suspendedScreen);
			suspendedScreen = null;
			currentScreen = null;
			switchPending = false;

			if (((HighScoreScreen) gameState).qualifies(slot, score, false)) {
				playClick();
				mode = MODE_NEW_HIGH_SCORE;
				((HighScoreScreen) gameState).startEntry(slot, score);

			} else {
				enterState(MODE_MAIN_MENU);
				if (!resumeToMenu) {
					mode = MODE_OPTIONS_MENU;
					showOptionsMenu();
				} else {
					mode = MODE_MAIN_MENU2;
				}
				resumeToMenu = false;
			}
		}

		if ((mode == MODE_INSTRUCTIONS) || (mode == MODE_ABOUT_GAME)) {

			// This handles the scrolling of text
			Container container = currentScreen;
			// While the key is held, scrolling moves the page one scale unit per update, and only
			// when contentHeight exceeds height minus two scale units. With height 160, scale 8
			// and content 200, the page top stays between 160-8-200 = -48 and 8.
			if ((isKeyDown(1)) || (isKeyDown(50))) {

				if (contentHeight > height - (scale << 1)) {

					// The text is too large to fit on the screen, scroll
					if (container.getBounds()[1] < scale) {

						// The top of the text is below the top of the screen,
						// (1 notch)
						container.setTop(Math.min(container.getBounds()[1]
								+ scale, scale));
						return;
					}
					return;
				}
				// The text fits on the screen, no scrolling
				return;

			}
			if ((isKeyDown(6)) || (isKeyDown(56))) {
				if (contentHeight > height - (scale << 1)) {
					// The text is too large to fit on the screen
					if (container.getBounds()[1] + contentHeight > height
							- scale) {
						// The bottom of the text is below the bottom of the
						// screen (scroll)
						container.setTop(Math.max(container.getBounds()[1]
								- scale, height - scale - contentHeight));
						return;
					}
					return;
				}
				// The text fits on the screen
				return;
			}
		}

		else if (mode == MODE_OPTIONS_MENU) {
			// Held up or down keys are repeated into the menu on every update while visibleOptions
			// is above -1.
			if ((visibleOptions > -1)) {
				if (isKeyDown(1)) {
					onKeyDownHook(1);
					return;
				} else if (isKeyDown(6)) {
					onKeyDownHook(6);
					return;
				}
			}
		}
	}

	/**
	 * Creates and displays the quit confirmation dialog
	 * 
	 * @param message
	 *            the confirmation message to display
	 */
	private void showQuitConfirm(String message) {
		// Full-screen dialog with the message centred, "yes" at bottom right (id 25071) and "no"
		// at bottom left (id 25072). It is added as its own element so that quitCancel can kill
		// it; the answer keys are handled in onKeyDownHook.
		mode = MODE_QUIT_CONFIRM;

		textScreen = (new Container(0, 0, width, height));

		fillColor = (new int[] { 201, 253, 139 });
		textColor = (new int[] { 238, 93, 120 });
		borderColor = (new int[] { 74, 115, 207 });

		configureDialog(textScreen, message, (short) 0, 0);
		String yesLabel = getPropertyOr("G_YES", "yes");
		if (useMarker) {
			yesLabel = "# " + yesLabel;
		}
		Sprite yesSprite = configureDialog(textScreen, yesLabel, (short) 0,
				0);
		yesSprite.setBottom(height);
		yesSprite.setRight(width);
		yesSprite.timers[2] = (short) 25071;
		yesSprite.listener = this;

		String noLabel = getPropertyOr("G_NO", "no");
		if (useMarker) {
			noLabel = "* " + noLabel;
		}
		Sprite noSprite = configureDialog(textScreen, noLabel, (short) 0, 0);
		noSprite.setBottom(height);
		noSprite.setLeft(0);
		noSprite.timers[2] = (short) 25072;
		noSprite.listener = this;

		addElement(textScreen);

	}

	/**
	 * Checks if the display is in landscape orientation
	 * 
	 * @return true if width > height + 12
	 */
	private boolean isLandscape() {
		return isLandscapeSize(getWidth(), getHeight());
	}

	/**
	 * Checks if given dimensions are landscape orientation
	 * 
	 * @param w
	 *            the width to check
	 * @param h
	 *            the height to check
	 * @return true if width > height + 12
	 */
	private static boolean isLandscapeSize(int w, int h) {
		// Landscape only beyond a 12-pixel margin: 176x160 is landscape (176 > 172), while 170x160
		// is not.
		boolean result = (w > h + 12) ? true : false;
		return result;
	}

	/**
	 * Displays a warning message about landscape mode not being supported
	 * 
	 * @param newWidth
	 *            the new display width
	 * @param newHeight
	 *            the new display height
	 */
	private void showLandscapeWarning(int newWidth, int newHeight) {
		// The current clip is saved for sizeChanged to restore, flag 1024 is cleared on the screen
		// and on the options menu, and the displaced mode is kept in previousMode.
		savedClip = clipRect;
		clipRect = (new int[] { 0, 0, newWidth, newHeight });
		GameCanvas.instance.clipApplied = false;
		// Deactivate the current screens
		if (this.currentScreen != null) {
			currentScreen.setFlag(1024, false);
		}
		if (this.optionsMenu != null) {
			optionsMenu.setFlag(1024, false);
		}
		previousMode = mode;
		mode = MODE_LANDSCAPE;
		landscapeScreen = new Container(0, 0, newWidth, newHeight);
		landscapeScreen.setBackground(colorBlack);
		String text = getPropertyOr("G_LANDSCAPE",
				"Landscape mode not supported.");
		configureDialog(landscapeScreen, text, (short) 0, 0);
		addElement(landscapeScreen);
	}

	public final void quit() {
		GameCanvas.audio.release();
		pauseTimer = 0;
		MenuMIDlet midlet = (MenuMIDlet) getMIDlet();
		midlet.notifyDestroyed();
	}

	/**
	 * Shows the warning once when the size turns landscape. Leaving it needs height at least equal
	 * to width: 170x160 is no longer landscape but keeps the warning because 160 < 170.
	 */
	public void sizeChanged(int w, int h) {
		if (isLandscapeSize(w, h)) {
			if (mode != MODE_LANDSCAPE) {
				showLandscapeWarning(w, h);
			} else {
				return;
			}
		} else {
			if (h >= w && mode == MODE_LANDSCAPE) {

				clipRect = savedClip;
				GameCanvas.instance.clipApplied = false;
				updateHighlight();
				mode = previousMode;
				if (this.currentScreen != null) {
					currentScreen.setFlag(1024, true);
				}
				if (this.optionsMenu != null) {
					optionsMenu.setFlag(1024, true);
				}
				landscapeScreen.kill();
				landscapeScreen = null;
				// Timed screens are discarded and replaced by the main menu rather than resumed.
				// Game screens get their overlay and panel refreshed.
				if (mode == MODE_INTRO || mode == MODE_SPLASH2 || mode == MODE_UPSELL
						|| mode == MODE_ADSELL) {
					currentScreen.listener = null;
					currentScreen.kill();
					resetClip();
					currentScreen.flush();
					enterState(MODE_MAIN_MENU);
				} else {
					if (currentScreen instanceof BaseScreen) {
						((BaseScreen) currentScreen).resetOverlayTimeout();
						((BaseScreen) currentScreen).refreshPanel();
					}
				}
			}
		}
	}

	/**
	 * In menu modes with no paused game, a click is scheduled 72 updates later. In the start,
	 * language, splash, advert and game modes, or when a game is paused, the display is refreshed.
	 * Audio is then released unless the current screen is a game that is not in progress.
	 */
	public final void resume() {
		statusText = statusText + "r:";
		this.clearKeyStates();
		if (mode != 0 && mode != MODE_LANGS && mode != MODE_NEW_GAME
				&& mode != MODE_LOAD_GAME && mode != MODE_SPLASH2
				&& mode != MODE_INTRO && mode != MODE_ADSELL
				&& mode != MODE_UPSELL && suspendedScreen == null) {
			pauseTimer = 72;
			return;
		}
		updateHighlight();
		if (currentScreen == null || !(currentScreen instanceof BaseScreen)
				|| ((BaseScreen) currentScreen).isInProgress()) {
			GameCanvas.audio.release();
			pauseTimer = 0;
		}
	}

	/**
	 * Audio is always released. A game screen that is not in progress is left as it is; anything
	 * else goes through setPaused(true).
	 */
	public final void pause() {
		statusText = statusText + "p:";
		this.clearKeyStates();
		GameCanvas.audio.release();
		pauseTimer = 0;
		if (currentScreen instanceof BaseScreen
				&& !((BaseScreen) currentScreen).isInProgress()) {
			return;
		}
		setPaused(true);
	}

	/**
	 * Pausing acts only on a running game when nothing is suspended: it saves the clip, pauses the
	 * game, clears its flag 1024, parks it in suspendedScreen and opens the options menu.
	 * Unpausing needs a parked game and a saved clip and restores both. It always sets
	 * MODE_NEW_GAME, even for a loaded game, which the handlers treat the same way.
	 */
	public final void setPaused(boolean flag) {
		if (flag) {
			if (suspendedScreen == null
					&& (mode == MODE_NEW_GAME || mode == MODE_LOAD_GAME)) {
				System.gc();
				savedClip = clipRect;
				clipRect = (new int[] { 0, 0, width, height });
				GameCanvas.instance.clipApplied = false;
				GameCanvas.audio.release();
				((BaseScreen) currentScreen).setPaused(true);
				currentScreen.setFlag(1024, false);
				suspendedScreen = currentScreen;
				currentScreen = null;
				showOptionsMenu();
				return;
			}
			GameCanvas.audio.release();
			pauseTimer = 0;

			return;
		}

		if (optionsMenu != null) {
			optionsMenu.kill();
		}
		clipRect = savedClip;
		GameCanvas.instance.clipApplied = false;
		suspendedScreen.setFlag(1024, true);
		currentScreen = suspendedScreen;
		updateHighlight();
		paused = false;
		((BaseScreen) currentScreen).setPaused(false);
		suspendedScreen = null;
		mode = MODE_NEW_GAME;
	}

	public final void onKeyUpHook(int k) {
		switch (mode) {
		// Key releases reach the game only in the two game modes.
		case MODE_NEW_GAME:
		case MODE_LOAD_GAME: {
			((BaseScreen) currentScreen).releaseKey(k);
			break;
		}
		default: {
			break;
		}
		}
	}

	public final void onKeyDownHook(int keyCode) {

		// gameKeyCode is the canvas game action for the raw code. The cases below test one or the
		// other, so both number keys and mapped actions work.
		int gameKeyCode = getGameAction(keyCode);

		switch (mode) {
		// Any key skips a splash as if its timer had ended.
		case MODE_INTRO: {
			removeElement(currentScreen);
			resetClip();
			onSpriteFinished(currentScreen);
			return;
		}
		case MODE_SPLASH2: {
			removeElement(currentScreen);
			resetClip();
			onSpriteFinished(currentScreen);
			return;
		}
		case MODE_MAIN_MENU:
		case MODE_MAIN_MENU2: {
			mainMenu.onKeyDown(keyCode);
			break;
		}
		case MODE_INSTRUCTIONS:
		case MODE_ABOUT_GAME:

			switch (gameKeyCode) {

			// Vertical scrolling is handled in update()
			case 1:
			case 6:
			case 50:
			case 56:
				return;

				// Horizontal paging
			case 2:
			case 52: {
				// Paging wraps: left on page 0 goes to the last page, and right on the last page
				// goes to page 0.
				if (this.pageIndex == 0) {
					this.pageIndex = this.pageCount - 1;
				} else {
					this.pageIndex--;
				}
				createPage(this.pageIndex);
				updateScroll();
				return;
			}
			case 5:
			case 54: {

				if (this.pageIndex == this.pageCount - 1) {
					this.pageIndex = 0;
				} else {
					this.pageIndex++;
				}
				createPage(this.pageIndex);
				updateScroll();
				return;
			}
			// Any other key closes the text and returns to the options menu, shown over the main
			// menu or over the paused game.
			default: {
				dispose();
				backdrop.kill();
				if (this.suspendedScreen == null) {
					enterState(MODE_MAIN_MENU);
					showOptionsMenu();
					return;
				}
				this.suspendedScreen.show();
				showOptionsMenu();
				return;
			}
			}
		case MODE_NEW_GAME:
		case MODE_LOAD_GAME: {
			// Avoid suspending the game by accidentally pressing 0
			if ((keyCode != 48) && (gameKeyCode != 48)) {
				((BaseScreen) currentScreen).pressKey(keyCode);
				return;
			}
			pause();
			return;
		}
		case MODE_OPTIONS_MENU: {
			CarouselMenu optionsMenu = (CarouselMenu) this.optionsMenu;
			int selectedType = optionsMenu.getSelectedItemType();
			// Left and right change volume by 10 within 0-100, show volume/10 in the label (70
			// shows "volume: 7"), and save. Reaching 0 turns sound off. Raising it from off turns
			// sound on and clicks when no game is paused. The key is still passed to the menu
			// afterwards.
			if (selectedType == 8) { // volume item
				switch (gameKeyCode) {
				case 2:
					volume -= 10;
					if (volume <= 0) {
						volume = 0;
						GameCanvas.soundEnabled = false;

						optionsMenu.setItemText(8, null, getPropertyOr(
								"G_SOUND_IS_OFF", "sound is off"));
						GameCanvas.audio.release();
						pauseTimer = 0;
						saveGame();
						return;
					}
					optionsMenu.setItemText(8, null, getPropertyOr("G_VOLUME",
							"volume")
							+ ": " + (volume / 10));
					GameCanvas.audio.setVolume(volume);
					saveGame();
					break;
				case 5:
					volume += 10;
					if (volume > 100) {
						volume = 100;
					}
					boolean wasEnabled = GameCanvas.soundEnabled;
					GameCanvas.soundEnabled = true;
					if (!wasEnabled && suspendedScreen == null) {
						playClick();
					}

					optionsMenu.setItemText(8, null, getPropertyOr("G_VOLUME",
							"volume")
							+ ": " + (volume / 10));
					GameCanvas.audio.setVolume(volume);
					saveGame();
					break;
				default:
					break;
				}
			}
			this.optionsMenu.onKeyDown(keyCode);
			return;
		}
		case MODE_QUIT_CONFIRM:
		case MODE_GMG_CONFIRM: {
			// The first key group cancels and the second confirms; other keys do nothing. In quit
			// mode, confirming quits. In get-more-games mode it opens the URL and quits only if
			// that succeeds.
			if (gameKeyCode != 15 && keyCode != 42 && keyCode != 49) {
				if (gameKeyCode != 17 && keyCode != 35 && keyCode != 51) {
					break;
				}
				if (this.mode == MODE_QUIT_CONFIRM) {
					quit();
					return;
				}
				boolean ret = openGmgUrl();
				if (ret) {
					quit();
					this.mode = MODE_OPTIONS_MENU;
				} else {
					quitCancel();
					return;
				}
			} else {
				quitCancel();
				return;
			}
			break;
		}
		case MODE_HIGH_SCORES: {
			closeHighScores();
			return;
		}
		case MODE_NEW_HIGH_SCORE: {
			HighScoreScreen hsScreen = (HighScoreScreen) gameState;
			hsScreen.onKeyDown(keyCode);
			return;
		}
		case MODE_LANDSCAPE:
			return;
		case MODE_LANGS: {
			// language selection
			if (gameKeyCode == 1) {
				languageIndex--;
				if (languageIndex < 0) {
					languageIndex = languageEntries.size() - 1;
				}
				selectLanguageAt(languageIndex);
				return;
			} else if (gameKeyCode == 6) {
				languageIndex++;
				if (languageIndex == languageEntries.size()) {
					languageIndex = 0;
				}
				selectLanguageAt(languageIndex);
				return;
			} else if (gameKeyCode == 8) {
				saveGame();
				currentScreen.kill();
				getSceneManager().removeChild(currentScreen);

				languageEntries = null;
				selectionSprite = null;

				System.gc();

				loadProperties(true);

				enterState(MODE_INTRO);
				return;
			}
			break;
		}
		case MODE_PUBLISH_COPY: {
			if (gameKeyCode != 35 && gameKeyCode != 17) {
				break;
			}
			quit();
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Removes the confirm dialog and rebuilds the options menu.
	 */
	private void quitCancel() {

		textScreen.kill();
		showOptionsMenu();
	}

	/**
	 * Clears the whole scene before rebuilding the main menu, then opens the options unless
	 * resumeToMenu asks for the selector.
	 */
	private void closeHighScores() {
		highScoreScreen.flush();
		highScoreScreen.kill();
		highScoreScreen = null;
		getSceneManager().clear();
		enterState(MODE_MAIN_MENU);
		if (!resumeToMenu) {
			showOptionsMenu();
			return;
		}
		mode = MODE_MAIN_MENU2;
	}

	/**
	 * Resets the shared clip array in place to the full canvas and marks it for reapplication.
	 */
	private final void resetClip() {
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = width;
		clipRect[3] = height;
		clipApplied = false;
	}

	/**
	 * Advances the timed screens: the intro goes to the second splash, and the second splash and
	 * both adverts go to the main menu. It is also called directly when a key skips a splash.
	 */
	public final void onSpriteFinished(Sprite container) {

		switch (container.timers[2]) {
		// Splash screen timers: move to the next screen
		case MODE_INTRO:
			resetClip();
			currentScreen.setBackground((int[]) null);
			currentScreen.flush();
			GameCanvas.log("splash_1.png");
			enterState(MODE_SPLASH2);
			return;
		case MODE_SPLASH2:
			resetClip();
			currentScreen.flush();
			GameCanvas.log("splash_2.png");
			enterState(MODE_MAIN_MENU);
			return;
		case MODE_ADSELL:
			resetClip();
			currentScreen.flush();
			enterState(MODE_MAIN_MENU);
			return;
		case MODE_UPSELL:
			resetClip();
			currentScreen.flush();
			enterState(MODE_MAIN_MENU);
			break;
		default:
			break;
		}
	}

	/**
	 * These callbacks do nothing except return true.
	 */
	public final boolean onSpriteUpdate(Sprite sprite) {
		return true;
	}

	public final boolean onSpriteValidate(Sprite sprite) {
		return true;
	}

	public final boolean onEffectEvent(Sprite sprite, int axis, int event) {
		return true;
	}

	/**
	 * Makes the page arrows blink when the text does not fit on the screen
	 */
	private final void updateScroll() {
		// The page arrows blink when contentHeight exceeds height minus two scale units (144 on a
		// 160 canvas at scale 8). Otherwise the page menu is hidden.
		if (contentHeight > height - (scale << 1)) {
			// The text is too large to fit on the screen (activate arrow)
			pageMenu.setBlink(SelectorMenu.focusEffect);
			return;
		}
		// The text fits on screen (deactivate arrow)
		pageMenu.hide();
	}

	/**
	 * Routes events by the sprite's id. Slot items (14) open the options menu on event 15, splash
	 * screens treat any event as a key press, the options carousel (12050) passes the event on as
	 * an action id, and the scoreboard (12052) closes itself.
	 */
	public final void onSpriteEvent(Sprite sprite, int event) {
		switch (sprite.timers[2]) {

		case 14:

			switch (event) {

			case 15:
				sprite.setBlink(0);
				showOptionsMenu();
				return;
			default:
				return;
			}
		case 16:

			switch (event) {
			case 18: {
				Backdrop current = ((Animation) null).currentFrame();
				int op;
				for (op = 0; op < ((Object[]) null).length && null != current; op++) {
				}

				sprite.setBlink(0);

				handleMenuAction(op);
				break;
			}
			default:
				break;
			}

			return;

		case MODE_INTRO:
		case MODE_SPLASH2:
			onKeyDownHook(8);
			return;

		case 12050:

			handleMenuAction(event);
			return;
		case 12052:
			this.closeHighScores();
			return;
		default:
			break;
		}
	}

	/**
	 * Performs the action of the chosen options menu item
	 * 
	 * @param optionDex
	 *            the action id of the item
	 */
	private void handleMenuAction(int optionDex) {
		// Action ids come from showOptionsMenu: 0 new game, 1 continue, 2 instructions, 4 choose
		// game, 5 exit, 7 about, 8 sound toggle, 9 high scores, 10 get more games.
		mode = 18;
		switch (optionDex) {
		case 0: { // new game
			releaseScreens();

			enterState(MODE_NEW_GAME);

			return;
		}
		case 1: { // continue game
			// Continue with a paused game resumes it. Without one, the slot's saved game is
			// loaded.
			if (this.suspendedScreen == null) {
				releaseScreens();

				enterState(MODE_LOAD_GAME);
				return;
			}

			resumeToMenu = false;
			setPaused(false);
			return;
		}
		case 2: { // instructions
			// For instructions and about, a paused game keeps its screens and only the options
			// menu is killed, so the game can be shown again when the text closes.
			if (this.suspendedScreen == null) {
				releaseScreens();
			} else {
				optionsMenu.kill();
			}
			enterState(MODE_INSTRUCTIONS);

			return;
		}
		case 3: { // sound off
			GameCanvas.soundEnabled = false;
			GameCanvas.audio.release();
			pauseTimer = 0;
			((Animation) null).getFrames()[((Animation) null).getFrame()] = null;
			((EventHandler) optionsMenu).onSpriteEvent(null, 12051);
			mode = MODE_OPTIONS_MENU;
			saveGame();
			return;
		}
		case 4: { // choose game
			// With a paused game, choose game and exit both tell it to quit and resume it with
			// flag 1024 cleared. resumeToMenu then decides whether the later switch lands on the
			// selector or the options menu. Without a paused game, choose game reopens the
			// selector and exit asks for confirmation.
			if (this.suspendedScreen != null) {
				resumeToMenu = true;
				((BaseScreen) suspendedScreen).quitGame();
				Sprite copy = this.suspendedScreen;
				setPaused(false);

				copy.setFlag(1024, false);
				return;
			}
			optionsFrame = 0;
			optionsMenu.kill();
			mode = MODE_MAIN_MENU2;
			mainMenu.reopen();
			return;
		}
		case 5: { // end game
			resumeToMenu = false;
			if (this.suspendedScreen != null) {
				((BaseScreen) suspendedScreen).quitGame();
				Sprite copy = this.suspendedScreen;
				setPaused(false);
				copy.setFlag(1024, false);
				return;
			}

			showQuitConfirm(getPropertyOr("G_QUIT",
					"Are you sure you want to quit?"));
			break;
		}
		case 6: { // sound on
			GameCanvas.soundEnabled = true;
			((Animation) null).getFrames()[((Animation) null).getFrame()] = null;
			((EventHandler) optionsMenu).onSpriteEvent(null, 12051);
			mode = MODE_OPTIONS_MENU;
			saveGame();
			if (currentScreen instanceof BaseScreen) {
				((BaseScreen) currentScreen).playTheme();
				return;
			}
			if (suspendedScreen == null) {
				playClick();
				return;
			}
			break;
		}
		case 7: { // about game

			if (this.suspendedScreen == null) {
				releaseScreens();
			} else {
				optionsMenu.kill();
			}

			enterState(MODE_ABOUT_GAME);

			return;
		}

		case 8: { // toggle sound

			if (GameCanvas.soundEnabled) {
				((CarouselMenu) optionsMenu).setItemText(8, null, getPropertyOr(
						"G_SOUND_IS_OFF", "sound is off"));
				GameCanvas.soundEnabled = false;
				GameCanvas.audio.release();
				pauseTimer = 0;
			} else {
				// Turning sound on raises the volume to at least 10, so the label never reads
				// "volume: 0" while sound is on.
				if (volume < 10) {
					volume = 10;
					GameCanvas.audio.setVolume(volume);
				}
				((CarouselMenu) optionsMenu).setItemText(8, null,
						getPropertyOr("G_VOLUME", "volume") + ": "
								+ (volume / 10));
				GameCanvas.soundEnabled = true;
				if (suspendedScreen == null) {
					playClick();
				}

			}
			saveGame();
			mode = MODE_OPTIONS_MENU;
			return;
		}
		case 9: { // high scores

			releaseScreens();

			enterState(MODE_HIGH_SCORES);

			return;
		}
		case 10:
			showQuitConfirm(getPropertyOr("G_GMG",
					"Are you sure you want to quit the application to get more games?"));
			mode = MODE_GMG_CONFIRM;
			return;
		default:
			break;
		}

	}

	/**
	 * Rebuilds the carousel and adds items by state. Without a paused game it offers new game and
	 * high scores, plus continue only if the slot's record yields a readable int. With a paused
	 * game, continue is always offered. Choose game and exit are always present, and each item's
	 * number is the action id handleMenuAction receives.
	 */
	public final void showOptionsMenu() {
		System.out.println("Adding Options");

		createOptionsMenu();
		Animation[] icons = getOptionImages();

		CarouselMenu gameMenu = (CarouselMenu) optionsMenu;

		if (mainMenu != null) {
			mainMenu.deactivate();
		}

		if (this.suspendedScreen == null) {
			gameMenu.addItem(getPropertyOr("G_NEW_GAME", "new game"), icons[0],
					0);
		}

		if (this.suspendedScreen == null) {
			// only offered when a saved game can be opened
			try {
				// A record overwritten by resetRecord holds one byte, so readInt fails and
				// continue is not offered.
				openRecordStream().readInt();
				gameMenu.addItem(getPropertyOr("G_CONTINUE_GAME",
						"continue game"), icons[1], 1);
			} catch (Exception ignored) {
			}
		} else {
			if (this.suspendedScreen != null) {
				gameMenu.addItem(getPropertyOr("G_CONTINUE_GAME",
						"continue game"), icons[1], 1);
			}
		}

		if ((instructionsEnabled) || (this.suspendedScreen == null)) {
			gameMenu.addItem(
					getPropertyOr("G_INSTRUCTIONS", "instructions"), icons[2],
					2);
		}

		if (GameCanvas.soundEnabled) {
			gameMenu.addItemWithFlags(getPropertyOr("G_VOLUME", "volume")
					+ ": " + (volume / 10), icons[3], 8, true, false);
		} else {
			gameMenu.addItemWithFlags(getPropertyOr("G_SOUND_IS_OFF",
					"sound is off"), icons[3], 8, true, false);
		}

		if (this.suspendedScreen == null) {
			gameMenu.addItem(getPropertyOr("G_HIGHSCORES", "highscores"),
					icons[7], 9);
		}

		if ((aboutEnabled) && (((instructionsEnabled)) || (this.suspendedScreen == null))) {
			gameMenu.addItem(
					getPropertyOr("G_ABOUT_GAME", "about game"), icons[4], 7);
		}

		gameMenu.addItem(getPropertyOr("G_CANCEL_CHOICE", "choose game"),
				icons[6], 4);

		gameMenu.addItem(getPropertyOr("G_EXIT_GAME", "exit game"), icons[5], 5);

		if (gmgEnabled) {
			gameMenu.addItem(getPropertyOr("G_GET_MORE_GAMES",
					"get more games"), icons[5], 10);
		}

		if (visibleOptions > 0) {
			gameMenu.fitItems(visibleOptions);
		}
		// center and align menu
		gameMenu.position[0] = (width / 2);
		gameMenu.beginSlide(2, optionsY);
		gameMenu.prepareOpen(2);
		mode = MODE_OPTIONS_MENU;
		addElement(this.optionsMenu);

	}

	/**
	 * Gets the animations for options menu icons
	 * 
	 * @return array of Animation objects for the menu items
	 */
	private Animation[] getOptionImages() {
		// Created once with itemCount empty animations. showOptionsMenu reads indices 0 to 7,
		// within the default size of 8.
		if (optionsIcons == null) {
			optionsIcons = new Animation[itemCount];
			try {
				String imageName = "options.png";

				GameCanvas.createImage(imageName);

				for (int i = 0; i < itemCount; i++) {
					optionsIcons[i] = new Animation();

				}

			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		return optionsIcons;
	}

	/**
	 * Opens the GMG URL using the platform request API
	 * 
	 * @return true if successfully opened, false on connection error
	 */
	private boolean openGmgUrl() {
		// Any failure shows a "Connection Error" dialog on the scene with delay 36 and returns
		// false. Success releases audio and returns true.
		boolean error = false;
		try {
			getMIDlet().platformRequest(gmgUrl);
			GameCanvas.audio.release();
			pauseTimer = 0;

		} catch (ConnectionNotFoundException ex) {
			String s = ex.getMessage();
			error = true;
		} catch (Throwable ex) {
			ex.printStackTrace();
			error = true;
		}
		if (error) {
			String errorText = getPropertyOr("G_CONNECTION_ERROR",
					"Connection Error");
			configureDialog(getSceneManager(), errorText, (short) 0,
					36);
		}
		if (error == false) {
			return true;
		} else {
			return false;
		}
	}

	final void showHighScores() {

		// Builds the scoreboard for the current slot and adds a back sprite beside it. Id 12052
		// lets onSpriteEvent close the scoreboard.
		mode = MODE_HIGH_SCORES;
		setBackground(backgroundColors);
		highScoreScreen = ((HighScoreScreen) gameState).buildScoreboard(slot);
		highScoreScreen.timers[2] = (short) 12052;
		highScoreScreen.listener = this;

		addElement(highScoreScreen);

		addElement(createRestoreSprite());

	}

	public final void notifyHighScore() {
		// Schedules an event on the scoreboard, which onSpriteEvent answers by closing it.
		// showHighScores must have built the scoreboard first.
		highScoreScreen.listener = this;
		highScoreScreen.scheduleEvent(240, (byte) 1);

	}

	private void showInstructions() {
		// Pages come from properties named by the record name plus 0, 1, 2 and so on, stopping at
		// the first missing or empty one; record name "R" reads R0, R1 and so on. A page ending in
		// "Version: " gets the MIDlet version appended. Side arrows appear only when there is more
		// than one page.
		backgroundColors = defaultBackground;
		highlightColors = defaultHighlight;
		savedDisplay = getSceneManager().getBackground();

		backdrop = new Container(0, 0, width, height);
		backdrop.setBackground(backgroundColors);
		backdrop.priority = 10;
		addElement(backdrop);

		mainScreen = new Container(0, 0, width, height);

		if (suspendedScreen != null) {
			suspendedScreen.hide();
		}

		pageIndex = 0;
		mode = MODE_INSTRUCTIONS;
		setBackground(backgroundColors);

		pageCount = 0;

		// one property per page, numbered from 0
		pageTexts = new Vector();

		String value;
		String recordName = getRecordName(slot);
		while ((value = getProperty((new StringBuffer()).append(recordName)
				.append(pageCount).toString())) != null && value.length() > 0) {

			if (value.endsWith("Version: ")) {
				value = (new StringBuffer()).append(value).append(
						getMIDlet().getAppProperty("MIDlet-Version"))
						.toString();
			}

			pageTexts.addElement(value);
			pageCount++;
		}

		pageMenu = new Container();

		topArrow = new Sprite(arrowSprites[0]);
		topArrow.position[0] = (width / 2);
		topArrow.position[1] = (scale / 2);
		pageMenu.addChild(topArrow);

		bottomArrow = new Sprite(arrowSprites[2]);
		bottomArrow.position[0] = (width / 2);
		bottomArrow.position[1] = (height - (scale / 2));
		pageMenu.addChild(bottomArrow);

		// masks hiding the text under the top and bottom arrows
		RectWidget maskSprite = new RectWidget(0, 0, width, scale);
		maskSprite.setBackground(backgroundColors);
		Animation mask = new Animation(maskSprite);
		Sprite topMask = (new Sprite(mask));
		Sprite bottomMask = (new Sprite(0, (height - scale), mask));
		pageMenu.setBlink(SelectorMenu.focusEffect);
		mainScreen.addChild(topMask);
		mainScreen.addChild(bottomMask);

		if (pageCount > 1) {
			leftArrow = new Sprite(arrowSprites[1]);
			leftArrow.position[0] = scale;
			leftArrow.position[1] = (height / 2);

			leftArrow.setBlink(SelectorMenu.focusEffect);
			mainScreen.addChild(leftArrow);

			rightArrow = new Sprite(arrowSprites[3]);
			rightArrow.position[0] = (width - scale);
			rightArrow.position[1] = (height / 2);
			rightArrow.setBlink(SelectorMenu.focusEffect);
			mainScreen.addChild(rightArrow);
		}

		createPage(0);

		pageMenu.setBlink(SelectorMenu.focusEffect);

		mainScreen.addChild(pageMenu);
		updateScroll();
		addElement(mainScreen);
		Sprite restore = createRestoreSprite();
		mainScreen.addChild(restore);
	}

	/**
	 * Creates the back button shown in the bottom left corner
	 * 
	 * @return back button Container
	 */
	private Sprite createRestoreSprite() {
		// Back button: a container padded around the cursor bounds, with id 12037, placed at the
		// bottom-left corner. loadArrows must have set cursorSprite first.
		int[] bounds = cursorSprite.getUnionBounds();
		Container restoreButton = new Container(bounds[0] - (scale / 2),
				bounds[1] - (scale / 2), bounds[2] + (scale / 4)
						+ (scale / 2), bounds[3] + (scale / 4)
						+ (scale / 2));

		restoreButton.addChild(new Sprite(cursorSprite));
		restoreButton.timers[2] = (short) 12037;

		restoreButton.listener = this;

		restoreButton.setLeft(0);
		restoreButton.setBottom(height);
		return restoreButton;
	}

	private void createPage(int pageIndex) {

		// The page becomes currentScreen, replacing the previous page, centred horizontally and
		// one scale unit from the top.
		if (currentScreen != null) {
			currentScreen.kill();
		}
		currentScreen = (Container) buildPage(pageIndex);
		currentScreen.position[0] = (width / 2);
		currentScreen.setTop(scale);
		currentScreen.priority = 10;
		addElement(currentScreen);
	}

	private Sprite buildPage(int pageIndex) {
		// Lays out a page from top to bottom with one scale unit between items. Instruction pages
		// start with a heading such as "instructions (2/3)". Each non-empty line is wrapped to the
		// width minus two instruction margins (112 on a 128 canvas at scale 8). contentHeight ends
		// as the last bottom plus one scale unit.
		Container pageContainer = new Container();
		String menus = pageTexts.elementAt(pageIndex).toString();

		Sprite instructionsSprite = null;

		// heading with the page number
		if (mode != MODE_ABOUT_GAME) {

			TextLabel instructionHeading = new TextLabel(
					(getPropertyOr("G_INSTRUCTIONS", "instructions"))
							+ " (" + (pageIndex + 1) + "/" + pageCount + ")");
			instructionHeading.setFont(boldFont);

			instructionHeading.setColors(highlightColors);
			instructionsSprite = new Sprite(new Animation(instructionHeading));
			instructionsSprite.setTop(0);
			pageContainer.addChild(instructionsSprite);
		}
		// Separate the text line by line; the character before each
		// line break is dropped
		Vector instructions = new Vector();
		int lineStart = 0;
		int index;
		for (; lineStart < menus.length()
				&& (index = menus.indexOf("\n", lineStart)) != -1; lineStart = index + 1) {
			// For example, "ab\ncd" gives "a" and "cd".
			instructions.addElement(menus.substring(lineStart, index - 1));
		}
		// Catch the last line
		if (lineStart < menus.length()) {
			instructions.addElement(menus.substring(lineStart,
					menus.length()));
		}

		Enumeration target = instructions.elements();
		int startTypeY;
		if (instructionsSprite != null) {
			startTypeY = instructionsSprite.getBottom() + scale;
		} else {
			startTypeY = 0;
		}
		while (target.hasMoreElements()) {
			String str = target.nextElement().toString();
			if (str.length() != 0) {
				// lines in angle brackets are built by createTaggedLine
				Sprite textSprite;
				if (str.startsWith("<") && str.endsWith(">")) {
					textSprite = createTaggedLine(str);
				} else {
					TextLabel contentLabel = new TextLabel(str);
					contentLabel.setFont(normalFont);
					contentLabel.setColors(highlightColors);

					contentLabel.wrap(width - (instructionMargin << 1));
					textSprite = new Sprite(new Animation(contentLabel));
				}
				textSprite.setTop(startTypeY);

				pageContainer.addChild(textSprite);
				// Calculate position for next text

				startTypeY = textSprite.getBottom() + scale;
			}
		}
		// store total content height for scroll limit checks
		this.contentHeight = startTypeY;
		pageContainer.updateBounds();
		pageContainer.updateBounds();

		return pageContainer;
	}

	/**
	 * Creates the sprite for a tagged text line
	 * 
	 * @param text
	 *            the text line to format
	 * @return Sprite containing the line content
	 */
	public Sprite createTaggedLine(String text) {
		// The default ignores the text and shows the word "undefined". The method is public and
		// not final, so subclasses can override it.
		TextLabel contentLabel = new TextLabel("undefined");
		return new Sprite(new Animation(contentLabel));
	}

	/**
	 * Hook run by showMainMenu when no game is paused; empty here.
	 */
	protected void onInit() {

	}

	private void updateHighlight() {
		// Sets a full-canvas clip override, refreshes the game panel (active or paused), and
		// flushes the repaint.
		GameCanvas.instance.clipOverride = new int[] { 0, 0, width, height };
		if (currentScreen instanceof BaseScreen) {
			((BaseScreen) currentScreen).refreshPanel();

		} else if (suspendedScreen != null) {
			((BaseScreen) suspendedScreen).refreshPanel();
		}
		flushRepaint();
	}

	/**
	 * Closes an instruction or about view: it kills the page, restores the background saved when
	 * the view opened, and drops the view containers. It is valid only after showInstructions or
	 * showAbout.
	 */
	public void dispose() {
		if (currentScreen != null) {
			currentScreen.kill();
		}
		setBackground(savedDisplay);
		mainScreen.clear();
		mainScreen.kill();
		pageMenu.kill();
		mainScreen = null;
		gameMenu = null;
		System.gc();
	}

	private void releaseScreens() {
		// Drops the selector graphics so that showMainMenu rebuilds them, runs the subclass
		// cleanup, kills both menus, and kills currentScreen only when no game is paused.
		if (buttonSet != null) {
			buttonSet.clear();
			buttonSet = null;
		}
		if (toggleSprites != null) {
			toggleSprites.clear();
			iconSprites.clear();
			labelSprite.clear();
		}

		cleanup();

		if (optionsMenu != null) {
			optionsMenu.kill();
		}

		if (mainMenu != null) {
			mainMenu.kill();
		}
		optionsMenu = null;
		mainMenu = null;

		if (suspendedScreen == null) {
			if (currentScreen != null) {
				currentScreen.kill();
			}
		}

	}

	public abstract void cleanup();

	/**
	 * Loads an image
	 * 
	 * @param imageName
	 *            the name of the image
	 * @return the loaded image
	 */
	public static Image parseFixed(String imageName) {
		// Direct wrapper around GameCanvas.createImage.
		return GameCanvas.createImage(imageName);
	}

	/**
	 * Reads one named entry from a packed resource stream
	 */
	public static byte[] readResourceEntry(InputStream inputStream,
			String entryName) {
		// Each entry holds a signed 16-bit name length, the name bytes, and two ints: an offset
		// skipped from the end of that header, and the data length. A non-matching entry skips its
		// two header ints (8 bytes). For example, "click" has length 5. A missing name runs into
		// the end of the stream, and that error is rethrown unchecked.
		try {

			DataInputStream dis = new DataInputStream(inputStream);
			while (true) {
				int nameLen = dis.readShort();
				byte[] data1 = new byte[nameLen];
				readFully(inputStream, data1, data1.length);
				if (entryName.equals(new String(data1))) {
					int dataOffset = dis.readInt();
					int dataLen = dis.readInt();
					inputStream.skip(dataOffset);
					byte[] data = new byte[dataLen];
					readFully(inputStream, data, data.length);
					inputStream.close();
					return data;
				}
				inputStream.skip(8L);
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	private static int readFully(InputStream inputStream, byte[] data, int off) {
		// Reads until off bytes are in data or the stream ends, and stops quietly on a read error.
		// It returns the count, which the callers here ignore.
		int totalRead = 0;

		try {
			while (totalRead < off) {
				int read;

				if ((read = inputStream.read(data, totalRead, off - totalRead)) >= 0) {
					totalRead += read;
				} else if (read < 0) {
					break;
				}
			}
		} catch (Exception ex) {
		}
		return totalRead;
	}

	private void loadProperties(boolean useInternationalization) {
		// /properties.txt is a run of UTF key and value pairs ended by an empty key. Keys ending
		// in the current suffix are kept with the suffix when localized. "_ML" keys are kept
		// without their last three characters, so "M_ENGLISH_ML" becomes "M_ENGLISH". Other values
		// are read and discarded. Only a localized load sets propertiesLoaded.
		DataInputStream dis = null;
		try {
			String path = "/properties.txt";
			dis = new DataInputStream(Resources.getResourceAsStream(path));
			while (true) {

				String key = dis.readUTF();
				if (0 == key.length()) {
					break;
				}
				if ((useInternationalization && key.endsWith(languageSuffix))
						|| (key.endsWith("_ML"))) {
					if (key.endsWith("ML")) {
						key = key.substring(0, key.length() - 3);
					}
					String value = dis.readUTF();
					properties.put(key, value);
				} else {
					dis.readUTF();
				}
			}
			dis.close();
		} catch (Exception ex) {
			try {
				dis.close();
			} catch (Exception ignored) {
			}
		}
		if (useInternationalization) {
			propertiesLoaded = true;

		}
	}

	public final String getPropertyOr(String key, String defval) {
		// Localized once a suffix exists. A null or empty result gives defval.
		String s;
		if (languageSuffix == null) {
			s = lookupProperty(key, false);
		} else {
			s = lookupProperty(key, true);
		}
		if (s == null || s.length() <= 0) {
			return defval;
		} else {
			return s;
		}
	}

	public final String getProperty(String key) {
		String value;
		if (languageSuffix == null) {
			value = lookupProperty(key, false);
		} else {
			value = lookupProperty(key, true);
		}
		return value;
	}

	private String lookupProperty(String key, boolean localized) {
		// With suffix "_FR", "G_YES" looks up "G_YES_FR", and if that is absent tries "M_YES_FR"
		// unlocalized. Before a localized load, a miss triggers one load and a retry, and a final
		// miss is stored as "" so later calls stop reloading. The first call creates the table,
		// loads it and recurses once.
		String r;
		String s = key;
		if (localized) {
			s = s + languageSuffix;
		}
		if (properties == null) {
			properties = new Hashtable();
			loadProperties(localized);
			return lookupProperty(key, localized);
		}
		r = (String) properties.get(s);
		if (r != null) {
			return r;
		}
		if (propertiesLoaded) {
			if (s.startsWith("G_")) {
				s = s.substring(2);
				return lookupProperty("M_" + s, false);
			} else {
				return null;
			}
		} else {
			loadProperties(localized);
			r = (String) properties.get(s);
			if (r != null) {
				return r;
			}
			if (s.startsWith("G_")) {
				s = s.substring(2);
				return lookupProperty("M_" + s, false);
			} else {
				properties.put(s, "");
				return "";
			}
		}
	}

	public final SoundPlayer createAudio() {
		Renderer audio = new Renderer(this);
		audio.setMode(1);
		return audio;
	}

	public final int getScreenType() {
		return 786432;
	}

	public static void playSound(int soundId, int repeats) {
		GameCanvas.audio.play(soundId, repeats);
	}

	public abstract BaseScreen createScreen(int id);

	public abstract String getRecordName(int id);

	public final boolean updateBestScore(int score) {
		// The saved best only rises, and it is written at once. With a game screen current, the
		// return value is whether that screen's score qualifies; otherwise it is whether score
		// beat the saved best. With 120 saved, a score of 150 is stored and saved, while 100
		// changes nothing.
		if (currentScreen instanceof BaseScreen) {
			int i = ((BaseScreen) currentScreen).getScore();
			boolean flagged = ((HighScoreScreen) gameState).qualifies(slot,
					i, true);

			if (this.savedScores[this.slot] < score) {
				this.savedScores[this.slot] = score;
				this.saveGame();
			}
			return flagged;
		} else {
			if (this.savedScores[this.slot] >= score) {
				return false;
			} else {
				this.savedScores[this.slot] = score;
				this.saveGame();
				return true;
			}
		}
	}

	/**
	 * Loads the saved settings and best scores from the RecordStore
	 */
	private void loadSave() {
		// Reads the first record of "save_game": three scores, the sound flag, volume and language
		// id, in that order. A missing store or a short record turns sound on and keeps the
		// defaults for everything not yet read; scores read before the failure stay. The store is
		// closed on both paths.
		RecordStore rs = null;
		this.savedScores = new int[3];

		try {
			rs = RecordStore.openRecordStore("save_game", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = rs.getRecord(re.nextRecordId());
			DataInputStream inputStream = new DataInputStream(
					new ByteArrayInputStream(data));
			for (int i = 0; i < 3; i++) {
				this.savedScores[i] = inputStream.readInt();
			}

			GameCanvas.soundEnabled = inputStream.readBoolean();
			volume = inputStream.readInt();
			GameCanvas.audio.setVolume(volume);
			languageId = inputStream.readShort();
			rs.closeRecordStore();
			inputStream.close();
			rs = null;
			System.gc();
		} catch (Exception err) {
			GameCanvas.soundEnabled = true;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	// write best scores and sound settings to record store
	private boolean saveGame() {
		// Writes the same layout as loadSave in 19 bytes: three 4-byte ints, a 1-byte boolean, a
		// 4-byte int and a 2-byte short. Every old record is deleted first, so the store holds
		// exactly one.
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("save_game", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 3; ++i) {
				dos.writeInt(this.savedScores[i]);
			}
			dos.writeBoolean(GameCanvas.soundEnabled);
			dos.writeInt(volume);
			dos.writeShort(languageId);

			dos.close();
			byte[] data = baos.toByteArray();
			// erase all old records
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}
			rs.addRecord(data, 0, (data).length);
			baos.close();
			rs.closeRecordStore();
			rs = null;

			return true;
		} catch (Exception err) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
			return false;
		}
	}

	/**
	 * Scales the value 6 by the seed ratio computed in the constructor
	 */
	public static final int nextRandom(int baseSeed) {
		// Returns 6 unchanged when seedBase equals fixedOne, skipping the fixed-point multiply.
		if (seedBase == GameCanvas.fixedOne) {
			return 6;
		}
		int v = GameCanvas.toFixed(6);
		return GameCanvas.fixedToInt(seedBase == GameCanvas.fixedOne ? v
				: GameCanvas.fixedMul(v, seedBase));
	}

	public void playClick() {

		playSound(clickSoundId, 1);

	}

	/**
	 * Creates a framed text dialog in the specified container
	 * 
	 * @param container
	 *            the container to add the dialog to
	 * @param message
	 *            the message text to display
	 * @param mode
	 *            the id given to the dialog
	 * @param delay
	 *            the dialog timer, unused when 0
	 */
	public final Sprite configureDialog(Container container, String message,
			short mode, int delay) {
		// Uses the default padding of textPad on all four sides.
		return createDialog(container, message, mode, delay, null);
	}

	/**
	 * Creates a framed text dialog in the specified container with custom
	 * padding
	 * 
	 * @param container
	 *            the container to add the dialog to
	 * @param message
	 *            the message text to display
	 * @param mode
	 *            the id given to the dialog
	 * @param delay
	 *            the dialog timer, unused when 0
	 * @param colors
	 *            the text padding (null for the default padding)
	 */
	public final Sprite createDialog(Container container, String message,
			short mode, int delay, int[] colors) {
		// The text is centred on the container's width and height, with its top pushed down to at
		// least scale/2. A border matching the text bounds and an outline one pixel larger on each
		// side follow. The id goes to timers[2], the timer is set only for a positive delay, and
		// the container becomes the listener only if it handles events.
		int[] dimensions;
		RectWidget rect2;
		container.getBounds();
		Container dialog = new Container();
		TextWidget dialogText = new TextWidget(gameFont, textStyle, message,
				colors == null ? new int[] { textPad, textPad, textPad, textPad } : colors);
		dialogText.setBackground(textColor);

		dialog.addChild(new Sprite(new Animation(dialogText)));
		dialog.position[0] = container.getBounds()[2] / 2;
		dialog.position[1] = container.getBounds()[3] / 2;

		if (dialog.getBounds()[1] < (scale / 2)) {
			dialog.setTop(scale / 2);
		}
		dimensions = dialogText.getBounds();
		RectWidget rect;
		rect = new RectWidget(dimensions[0],
				dimensions[1], dimensions[2], dimensions[3]);
		rect.filled = false;
		rect.setBackground(borderColor);

		dialog.addChild(new Sprite(new Animation(rect)));
		rect2 = new RectWidget(dimensions[0] - 1,
				dimensions[1] - 1, dimensions[2] + 2, dimensions[3] + 2);
		rect2.filled = false;
		rect2.setBackground(outlineColor);

		dialog.addChild(new Sprite(new Animation(rect2)));
		if (delay > 0) {
			dialog.setTimer((short) delay);
		}

		dialog.timers[2] = mode;
		if (container instanceof EventHandler) {
			dialog.listener = (EventHandler) container;
		}
		container.addChild(dialog);
		return dialog;
	}

	public void loadFont() {
		// A font load failure is printed and leaves gameFont null, for getFont to retry.
		try {
			String fontName = "/04b038px.gfnt";
			if ("/04b038px.gfnt".equals("")) {
				switch (scale) {
				case 8:
					fontName = "/04b038px.gfnt";
					break;
				case 12:
					fontName = "/TeachersPetBold8px.gfnt";
					break;
				case 18:
					fontName = "/MaxxiBold20px.gfnt";
					break;
				case 36:
					fontName = "/MaxxiBold40px.gfnt";
					break;
				case 48:
					fontName = "/TeachersPetBold32px.gfnt";
					break;
				default:
					fontName = "/TeachersPetBold16px.gfnt";
					break;
				}
			}
			gameFont = new BitmapFont(fontName);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void computeSceneSize() {
		// The maximum line width is four fifths of the canvas: (128/5)<<2 = 100 on a 128 canvas.
		textStyle = new LayoutSpec(gameFont.letterSpacing, 3, 26, width / 5 << 2);
	}

	public final int getLetterSpacing() {
		return gameFont.letterSpacing;
	}

	public final BitmapFont getFont() {
		if (gameFont == null) {
			loadFont();
		}
		return gameFont;
	}

	public BitmapFont getGameFont() {
		return getFont();
	}

	public final LayoutSpec getTextStyle() {
		if (textStyle == null) {
			computeSceneSize();
		}
		return textStyle;
	}

	private static int[] getHighlightColors() {
		return defaultHighlight;
	}

	private static int[] getBackgroundColors() {
		return defaultBackground;
	}

	public static int[] getTextColor() {
		return textColor;
	}

	public Backdrop createFrame(int left, int top, int w, int h) {
		return null;
	}

	/**
	 * Overwrites the saved game of the current slot with a single byte
	 */
	public final void resetRecord() {
		// Replaces record 1 of the slot's store with a single zero byte, which makes the continue
		// check fail. Errors, including a missing record 1, are ignored.
		try {
			RecordStore rs = RecordStore.openRecordStore(getRecordName(slot),
					true);
			try {
				rs.setRecord(1, new byte[1], 0, 1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Helper function to write a record to the record store
	 * 
	 * @param recordStoreName
	 *            the name of the record store
	 * @param data
	 *            the data to write to the record store
	 */
	public static void writeRecord(String recordStoreName, byte[] data)
			throws RecordStoreException {
		// Overwrites record 1. If it does not exist the data is added instead, and in an empty
		// store that becomes record 1.
		RecordStore rs = null;
		rs = RecordStore.openRecordStore(recordStoreName, true);
		try {
			// write buffer to record
			rs.setRecord(1, data, 0, data.length);
		} catch (InvalidRecordIDException ex) {
			// One does not exist
			rs.addRecord(data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	/**
	 * Saves the game data to the appropriate record store
	 * 
	 * @param data
	 *            the byte array of data to save
	 */
	public final void saveRecord(byte[] data) throws RecordStoreException {
		writeRecord(getRecordName(slot), data);
	}

	/**
	 * Opens the game record stream for reading
	 * 
	 * @return DataInputStream for reading game record
	 */
	public final DataInputStream openRecordStream() throws RecordStoreException {
		return openRecordStreamByName(getRecordName(slot));
	}

	/**
	 * Opens a DataInputStream for a known record store name
	 * 
	 * @param recordStoreName
	 *            the name of the record store to read from
	 * @return a DataInputStream for reading the record
	 */
	public static DataInputStream openRecordStreamByName(String recordStoreName)
			throws RecordStoreException {
		// Record 1 is read and the store closed before the stream is built, so the stream reads a
		// copy held in memory. A missing store throws because creation is off.
		RecordStore rs = null;
		rs = RecordStore.openRecordStore(recordStoreName, false);
		byte[] data;
		try {
			data = rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
		DataInputStream inputStream = new DataInputStream(
				new ByteArrayInputStream(data));
		return inputStream;

	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		// The unchecked cast lets any Throwable escape without a throws clause. The
		// RuntimeException return type lets callers write throw rethrow(err), so the compiler sees
		// that path end.
		throw (T) thrown;
	}

}
