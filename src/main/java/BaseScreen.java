/*
 * Runs a game screen inside a MenuScreen. The constructor copies grid and HUD sizes from
 * MenuScreen, centres the play area on the GameCanvas, and, when the canvas is larger, adds a
 * backdrop overlay built by the subclass's createBackdrop. Key input enters through pressKey and
 * per-frame updates through canProceed. Both branch on the shared state field, either to the quit
 * or new-game dialogs, to popup handling, or to the subclass's keyPressed and updateGame. paint
 * draws the HUD strip, while addLabel and setLabelValue keep named number labels in a separate
 * panel. Most layout fields are static, so the last screen built through the MenuScreen
 * constructor sets them for every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends Container implements EventHandler  {

	private static int maxDepth = 128;

	public static int scale = MenuScreen.scale;
	public static int hudSize = -1;

	public static int offsetX;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxX;
	private static int boxY;
	private static int borderSize;
	private static int animStep;
	private static int[] widgetBounds;

	public int state;
	public int savedState;

	private static final int RUNNING = 23010804;
	
	private static boolean layoutNeeded;

	private int frameCounter = 0;

	public MenuScreen screen;

	private int popupState;
	private Container dialog;
	
	public static Container overlay;
	private Animation hudSprite;

	private Container labelPanel;
	private int labelTop;
	private int labelRight;

	/**
	 * Computed from scale during field initialisation, before the constructor body refreshes
	 * scale; with scale 16 the spacing is 8, so labels start 8 pixels in from the panel edges.
	 */
	private int labelSpacing = scale / 2;
	private int labelStartX = labelSpacing;
	private int labelStartY = labelSpacing;

	private Hashtable labels = new Hashtable();

	public static int[] stripeColor = new int[] { 8, 39, 3 };
	public static int[] panelColor = new int[] { 1, 13, 1 };

	public static int[] borderColor = new int[] { 1, 13, 1 };
	public static int[] innerBorderColor = new int[] { 1, 13, 1 };

	private static int[] altColorA = new int[] { 105, 255, 92 };
	private static int[] altColorB = new int[] { 200, 255, 92 };

	private int[] rect = new int[4];
	private int[] lastRect = new int[4];

	private LayoutSpec layout;

	private Sprite popup;

	private int popupCounter;
	private int popupDuration;
	
	private static final int POPUP_TIMED = 23010800;
	private static final int POPUP_ANIMATING_IN = 23010801;
	private static final int POPUP_HOLDING = 23010802;
	private static final int POPUP_ANIMATING_OUT = 23010803;
	private static final int POPUP_SHOWING = 23010807;

	private static final int STATE_POPUP = 23010800;
	private static final int STATE_QUIT = 23010805;
	private static final int STATE_NEW = 23010806;

    public BaseScreen()
    {
    }
    
    public BaseScreen(int p_width, int p_height)
    {
        super(0, 0, p_width, p_height);
    }

	public BaseScreen(MenuScreen menu) {

		this(MenuScreen.gameWidth, MenuScreen.gameHeight);

		scale = MenuScreen.scale;
		hudSize = MenuScreen.hudSize;
		System.out.println("Init ArcadeGame Constants With Grid Size:" + scale
				+ " and HUD Size: " + hudSize);

		// Centres the game area horizontally: a canvas 240 wide and a game 176 wide give (240 -
		// 176) / 2 = 32.
		offsetX = (GameCanvas.width - MenuScreen.gameWidth) / 2;

		boxWidth = 14;
		boxHeight = 18;

		boxX = 9;
		boxY = 9;
		borderSize = 2;
		animStep = 6;

		// Order is x, width, y, height; showPopup passes this array to every TextWidget it builds.
		widgetBounds = new int[] { boxX, boxWidth, boxY, boxHeight };

		this.screen = menu;

		// Runs before the top, left and overlay are set up, and before subclass field initialisers
		// have run, so subclass init must not depend on either.
		init();

		// A negative volume leaves the audio volume as it is.
		if (MenuScreen.volume >= 0) {
			GameCanvas.audio.setVolume(MenuScreen.volume);
		}

		setTop(hudSize);

		layoutNeeded = false;

		// One third of the spare vertical space goes above the game area; with canvas height 320,
		// game 260 and HUD 20, the top becomes (320 - 280) / 3 + 20 = 33.
		if (MenuScreen.gameHeight + hudSize < GameCanvas.height) {
			setTop((GameCanvas.height - (MenuScreen.gameHeight + hudSize)) / 3
					+ hudSize);

			System.out.println("Set Top To: " + getBounds()[1]);
			layoutNeeded = true;
		}

		if (MenuScreen.gameWidth < GameCanvas.width) {
			setLeft((GameCanvas.width - MenuScreen.gameWidth) / 2);
			layoutNeeded = true;
		}

		// The overlay is created only when the game area is smaller than the canvas; otherwise
		// this constructor leaves the static overlay as it is.
		if (layoutNeeded) {
			Sprite backdrop = new Sprite(new Animation(createBackdrop()));

			overlay = new Container();
			overlay.priority = 0;
			overlay.timeout = Container.defaultDuration;

			overlay.addChild(backdrop);

			screen.addElement(overlay);
		}

		// Only a positive hudSize loads the HUD image; any failure leaves hudSprite null, so paint
		// falls back to drawing stripes and borders.
		try {
			if (hudSize > 0) {
				hudSprite = new Animation(GameCanvas.createImage("hud.png"));
			}
		} catch (Exception e) {

		}

		// Popups built by showPopup reuse this spec, which is built from the font's letter spacing
		// and the game width.
		layout = new LayoutSpec(screen.getFont().letterSpacing, 3, 26,
				MenuScreen.gameWidth);
	}

	/**
	 * Restores the default timeout, undoing the paused value that setPaused assigns.
	 */
	public final void resetOverlayTimeout() {
		if (overlay != null) {
			overlay.timeout = Container.defaultDuration;
		}
	}

	/**
	 * Reads the saved state first; if the stream cannot be opened or read, it returns false and
	 * shows no dialog. Otherwise pressKey's new-game branch resolves the choice.
	 */
	public final boolean askNewGame() {

		try {
			readState(screen.openRecordStream());
		} catch (Exception e) {
			return false;
		}

		state = STATE_NEW;

		dialog = new Container(0, 0, GameCanvas.width, GameCanvas.height);

		screen.configureDialog(dialog,
				screen.getPropertyOr("G_ERASE_WARNING",
						"Starting a new game will erase the currently saved game."),
						(short) 0, 0);

		Sprite sprite2 = null;

		// The "start new" button sits bottom-right and carries the '#' marker; the '*' marker goes
		// on "use saved" at bottom-left. This matches the key handling in pressKey.
		sprite2 = screen.configureDialog(dialog, MenuScreen.useMarker ? "#"
				+ screen.getPropertyOr("G_START_NEW", "start new") : screen
						.getPropertyOr("G_START_NEW", "start new"), (short) 10242,
						0);

		sprite2.setBottom(GameCanvas.height);
		sprite2.setRight(GameCanvas.width);
		sprite2.listener = this;

		sprite2 = screen.configureDialog(dialog, MenuScreen.useMarker ? "*"
				+ screen.getPropertyOr("G_USE_SAVED", "use saved") : screen
						.getPropertyOr("G_USE_SAVED", "use saved"),
						(short) 10243, 0);

		sprite2.setBottom(GameCanvas.height);
		sprite2.setLeft(0);
		sprite2.listener = this;

		screen.addElement(dialog);

		return true;
	}

	public final void askQuit() {

		// Kept so that answering "no" can put the screen back into the state it had before the
		// dialog.
		savedState = state;

		state = STATE_QUIT;

		dialog = new Container(0, 0, GameCanvas.width, GameCanvas.height);

		screen.configureDialog(dialog,
				screen.getPropertyOr("G_INGAME_QUIT",
						"Are you sure you want to quit? Unsaved progress will be lost."),
						(short) 0, 0);

		Sprite sprite2 = null;

		// "yes" sits bottom-right with the '#' marker, and '#' confirms quitting in pressKey.
		sprite2 = screen.configureDialog(dialog, MenuScreen.useMarker ? "# "
				+ screen.getPropertyOr("G_YES", "yes") : screen.getPropertyOr(
						"G_YES", "yes"), (short) 10240, 0);
		sprite2.setBottom(GameCanvas.height);
		sprite2.setRight(GameCanvas.width);
		sprite2.listener = this;

		sprite2 = screen.configureDialog(dialog, MenuScreen.useMarker ? "* "
				+ screen.getPropertyOr("G_NO", "no") : screen.getPropertyOr(
						"G_NO", "no"), (short) 10241, 0);

		sprite2.setBottom(GameCanvas.height);
		sprite2.setLeft(0);
		sprite2.listener = this;

		screen.addElement(dialog);
	}

	/**
	 * Requires an open dialog; it kills the dialog and also removes it from the scene manager.
	 */
	public final void closeDialog() {

		dialog.kill();
		screen.getSceneManager().removeChild(dialog);
		dialog = null;
	}

	/**
	 * Places labels from right to left. With game width 176 and spacing 8, the first label's right
	 * edge is at 168; a label 40 wide then moves labelRight to 168 - 48 = 120 for the next one.
	 */
	public final void addLabel(String name, int count) {
		
		NumberLabel label = new NumberLabel(name, count);
		
		// The panel is created lazily with the first label, sized game width by hudSize. Its
		// bottom is placed at this screen's top and its left at offsetX, so it fills the HUD area.
		if (labelPanel == null) {
			
			Sprite bg = new Sprite(new Animation(new PanelLayer(this)));

			if (labelPanel == null) {

				labelPanel = new Container(0, 0, MenuScreen.gameWidth, hudSize);
				labels = new Hashtable();

				labelRight = MenuScreen.gameWidth - labelStartX;
				labelTop = labelStartY;

				labelPanel.priority = 0;
				
				screen.addElement(labelPanel);
				
				labelPanel.setBackground(panelColor);

				labelPanel.addChild(bg);

				labelPanel.timeout = Container.defaultDuration;

				labelPanel.setBottom(this.getBounds()[1]);
				labelPanel.setLeft(offsetX);
			}
		}

		labels.put(name, label);

		label.setRight(labelRight);

		labelRight -= label.getBounds()[2] + labelSpacing;

		// Sets the label's anchor at half the HUD height; if that puts its top above the panel,
		// the top is clamped to 0.
		label.position[1] = hudSize / 2;
		
		if (label.getBounds()[1] < 0) {
			label.setTop(0);
		}
		
		labelPanel.addChild(label);
	}

	/**
	 * The name must already have been registered with addLabel. Each update also resets the
	 * panel's timeout.
	 */
	public final void setLabelValue(String name, int value) {
		NumberLabel label = (NumberLabel) labels.get(name);

		label.setValue(value);

		labelPanel.timeout = Container.defaultDuration;
	}

	public final boolean paint(Graphics g, int x, int y) {
		// Without a HUD image, it draws a horizontal line on every other row, then an outer and an
		// inner one-pixel border in separate colours. With an image, the image is centred in the
		// HUD strip.
		if (hudSprite == null) {

			g.setColor(stripeColor[0], stripeColor[1], stripeColor[2]);

			for (int i = 1; i < hudSize; i += 2) {
				g.drawLine(offsetX, y + i, offsetX + MenuScreen.gameWidth, y + i);
			}

			g.setColor(borderColor[0], borderColor[1], borderColor[2]);
			g.drawRect(x, y, MenuScreen.gameWidth - 1, hudSize - 1);

			g.setColor(innerBorderColor[0], innerBorderColor[1],
					innerBorderColor[2]);

			g.drawRect(x + 1, y + 1, MenuScreen.gameWidth - 3, hudSize - 3);
		} else {
			hudSprite.paint(g, position[0] + MenuScreen.gameWidth / 2, y + hudSize
					/ 2);

		}

		return true;
	}

	/**
	 * Returns false only while the quit or new-game dialog is open.
	 */
	public final boolean isInProgress() {
		return state != STATE_QUIT && state != STATE_NEW;
	}

	public void quitGame() {
		screen.markSwitchPending();
	}

	public abstract void startNew();

	public abstract void returnToMenu();

	public abstract void readState(DataInputStream in) throws IOException;

	public abstract void loadGame() throws Exception;

	public abstract boolean updateGame();

	public abstract void keyPressed(int keyCode);

	public abstract void keyReleased(int keyCode);

	public abstract void init();

	public abstract int getScore();

	public abstract void playTheme();

	public abstract boolean isDone();

	public abstract Backdrop createBackdrop();

    public abstract void releaseResources();

	public void onSpriteFinished(Sprite sprite) {
	}

	public boolean onSpriteUpdate(Sprite sprite) {
		return true;
	}

	public boolean onSpriteValidate(Sprite sprite) {
		return true;
	}

	public boolean onEffectEvent(Sprite sprite, int axis, int event) {
		return true;
	}

	public void onSpriteEvent(Sprite sprite, int event) {
	}

	public Sprite showPopup(String text, short tag, int duration) {

		// The listener is detached before the kill, so the old popup's callbacks no longer reach
		// this screen.
		if (popup != null) {
			popup.listener = null;
			popup.kill();
		}

		Container cont = new Container();

		TextWidget w = new TextWidget(screen.getFont(), layout, text,
				widgetBounds);

		w.setBackground(panelColor);

		// The text is rendered to an image, and stripes are drawn over every even row. The text
		// sprite is then painted on top with its background cleared, so the stripes show through
		// around the glyphs.
		Image img = w.toImage();

		Graphics g = img.getGraphics();

		g.setColor(stripeColor[0], stripeColor[1], stripeColor[2]);

		for (int i = 0; i < img.getHeight(); i += 2) {
			g.drawLine(0, i, MenuScreen.gameWidth, i);
		}

		w.setBackground(null);

		Sprite sprite = new Sprite(new Animation(w));
		sprite.position[0] = img.getWidth() / 2;
		sprite.setTop(0);
		sprite.render(0, 0, g);

		Sprite imageSprite = new Sprite(new Animation(img));

		int[] bounds = imageSprite.getBounds();

		// A filled rectangle in the inner border colour surrounds the image by borderSize on each
		// side. With an image 100 wide and borderSize 2, it is 104 wide; the outline added next is
		// one pixel smaller in each dimension.
		RectWidget widget = new RectWidget(bounds[0] - borderSize, bounds[1]
				- borderSize, bounds[2] + (borderSize << 1), bounds[3]
				+ (borderSize << 1));
		widget.filled = true;
		widget.setBackground(innerBorderColor);

		cont.addChild(new Sprite(new Animation(widget)), 0);

		widget = new RectWidget(bounds[0] - borderSize, bounds[1] - borderSize,
				bounds[2] + (borderSize << 1) - 1, bounds[3]
						+ (borderSize << 1) - 1);
		widget.filled = false;
		widget.setBackground(borderColor);

		cont.addChild(new Sprite(new Animation(widget)), 0);

		cont.addChild(imageSprite, 255);

		state = STATE_POPUP;
		popupState = POPUP_SHOWING;

		// A zero or negative duration sets no timer, so the popup stays until pressKey dismisses
		// it.
		if (duration > 0) {
			cont.setTimer((short) duration);
		}

		cont.position[0] = MenuScreen.gameWidth / 2;
		cont.position[1] = MenuScreen.gameHeight / 3;

		// Holds the caller's tag; the returned image sprite's userData points back to this
		// container.
		cont.timers[2] = tag;

		popupCounter = 0;

		popupDuration = duration;

		addChild(cont);

		popup = cont;
		popup.listener = this;

		imageSprite.userData = cont;

		return imageSprite;
	}
	
	/**
	 * Sets state back to RUNNING so canProceed resumes calling updateGame. It also works when
	 * there is no popup.
	 */
	public final void dismissPopup() {
		state = RUNNING;
		popupState = RUNNING;
		
		Sprite tmp = this.popup;
		popup = null;
		if (tmp != null) {
			tmp.kill();
		}
	}

	/**
	 * Called once per frame. While a popup is up, game logic is suspended and the method returns
	 * true; otherwise it returns updateGame's result.
	 */
	public final boolean canProceed() {

		switch (state) {
		case STATE_POPUP:

			switch (popupState) {
			case POPUP_ANIMATING_IN:

				// Grows the rectangle by animStep on each side: with step 6, x and y drop by 6 and
				// width and height rise by 12. It stops growing once the width passes lastRect's
				// width plus 2.
				rect[0] -= animStep;
				rect[1] -= animStep;
				rect[2] += animStep << 1;
				rect[3] += animStep << 1;

				if (rect[2] > lastRect[2] + 2) {
					popupState = POPUP_HOLDING;
				}

				break;
			case POPUP_HOLDING:

				// Holds for popupDuration frames, then switches to the shrink phase.
				popupCounter++;
				if (popupCounter == popupDuration) {
					popupState = POPUP_ANIMATING_OUT;
				}

				break;
			case POPUP_ANIMATING_OUT:

				rect[0] += animStep;
				rect[1] += animStep;
				rect[2] -= animStep << 1;
				rect[3] -= animStep << 1;

				// Shrinks by the same step until the width reaches zero or below, then the popup
				// is dismissed.
				if (rect[2] <= 0) {

					dismissPopup();
				}

				break;
			case POPUP_SHOWING:
				break;
			}

			break;
		default:

			return updateGame();
		}

		return true;
	}

	

	public final void releaseKey(int keyCode) {
		keyReleased(keyCode);
	}

	public final void pressKey(int keyCode) {

		// Both the raw key code and its game action are tested below, so either form can answer a
		// dialog.
		int key = screen.getGameAction(keyCode);

		switch (state) {

		case STATE_POPUP:
			// During a popup, a key either skips straight to the shrink phase or dismisses the
			// popup at once.
			switch (popupState) {
			case POPUP_ANIMATING_IN:
			case POPUP_HOLDING:
				popupState = POPUP_ANIMATING_OUT;
				break;

			case POPUP_TIMED:
			case POPUP_SHOWING:

				dismissPopup();
				break;
			}

			break;

		case STATE_QUIT:

			// '*' answers the left option, '#' the right one
			if ((keyCode == Canvas.KEY_STAR || key == Canvas.KEY_STAR || key == 15)) {
				// Answering "no" closes the dialog, restores the state saved by askQuit and pauses
				// the menu screen.
				closeDialog();
				state = savedState;
				screen.setPaused(true);
			} else if ((keyCode == Canvas.KEY_POUND || key == Canvas.KEY_POUND || key == 17)) {
				state = -1;

				closeDialog();

				screen.markSwitchPending();
			}

			break;

		case STATE_NEW:

			// '*' loads the saved game; if loading throws, it falls back to returnToMenu. '#'
			// calls returnToMenu directly.
			if ((keyCode == Canvas.KEY_STAR || key == Canvas.KEY_STAR || key == 15)) {
				state = 0;
				
				
				dialog.kill();
				
				resetOverlayTimeout();
				
				try {
					loadGame();
				} catch (Exception e) {
					e.printStackTrace();
					
					returnToMenu();
				}
			} else if ((keyCode == Canvas.KEY_POUND || key == Canvas.KEY_POUND || key == 17)) {
				state = 0;

				resetOverlayTimeout();
				
				dialog.kill();
				
				returnToMenu();
			}

			break;
		
		// All other states pass the key to the subclass.
		default:
			keyPressed(keyCode);
			break;
		}
	}

	/**
	 * Shows a popup with no visuals, only a tag and an optional timer. canProceed has no case for
	 * POPUP_TIMED, so game updates stay suspended until pressKey or dismissPopup ends it.
	 */
	public final void showMessage(int tag, int duration) {

		popup = new Sprite();
		popup.timers[2] = (short) tag;

		if (duration > 0) {
			popup.setTimer((short) duration);
		}

		popup.listener = this;

		state = STATE_POPUP;
		popupState = POPUP_TIMED;

		addChild(popup);
	}

	/**
	 * Also kills the static overlay shared by screens and the label panel; only the panel
	 * reference is cleared.
	 */
	public final void kill() {

		super.kill();
		
		if (overlay != null) {
			overlay.kill();
		}

		if (labelPanel != null) {
			labelPanel.kill();
			labelPanel = null;
		}
	}

	
	/**
	 * Re-applies panelColor, so changes to that public array take effect, and keeps the panel
	 * alive.
	 */
	public void refreshPanel() {
		if (labelPanel != null) {
			
			labelPanel.timeout = Container.defaultDuration;
			
			labelPanel.setBackground(panelColor);
		}
	}
	
	/**
	 * Pausing swaps the overlay and panel timeouts to a fixed value, and resuming returns them to
	 * the default.
	 */
	public void setPaused(boolean paused) {
		
		if (paused) {
			if (overlay != null) {
				overlay.timeout = 804001;
			}
			
			if (labelPanel != null) {
				labelPanel.timeout = 804001;
			}
		} else {
			if (overlay != null) {
				overlay.timeout = Container.defaultDuration;
			}
			
			if (labelPanel != null) {
				labelPanel.timeout = Container.defaultDuration;
			}
		}
	}
}
