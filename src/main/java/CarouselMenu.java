/*
 * Shows a vertical menu whose items are sprites drawn into a shared static pool of blank images;
 * paintItem paints each item's highlight frame, a still icon and its label into that image, and
 * the current item's live icon sits on top while idle. Up and down keys move the cursor. In loop
 * mode a BoundedMover slides the new current item one row, and each onSpriteUpdate restacks every
 * item around it through layoutItems. The mode field steers the handlers. onEffectEvent ends
 * scrolls and slides through finishSelection, which must run before keys work again. Fire blinks
 * the item, and onSpriteEvent then reports its id, after an exit slide when prepareOpen was
 * called.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the event handler for its own items and slides. Items and their icons live in the child
 * container, so its clip bounds frame the visible rows, while the arrows and the two focus
 * rectangles are siblings outside that clip.
 */
public final class CarouselMenu extends Container implements EventHandler {
    /**
     * Cached cast of the canvas singleton, taken once at class load; it supplies the arrow images
     * and flushRepaint.
     */
    private static MenuScreen gameCanvas;

    /**
     * Keys work only in MODE_IDLE. onSpriteUpdate and onEffectEvent act differently in
     * MODE_AUTO_SCROLL, MODE_SLIDE and MODE_EXIT, and MODE_OPEN is set while a fired item blinks.
     */
    private static final int MODE_IDLE = 0;
    private static final int MODE_OPEN = 1;
    private static final int MODE_AUTO_SCROLL = 2;
    private static final int MODE_SLIDE = 3;
    private static final int MODE_EXIT = 4;

    /**
     * Direction code 2 selects the bottom-edge case in the switches of beginSlide and
     * onSpriteEvent.
     */
    private static final int MOVE_BOTTOM = 2;

    /**
     * pressAction decides what event 0 on an item with flag 32768 does: report its id at once, or
     * slide the menu out first.
     */
    private static final int PRESS_SCROLL = 0;
    private static final int PRESS_EXIT = 1;

    /**
     * Bit tested in layoutMode; when set, items wrap around and a cursor move is animated instead
     * of being instant.
     */
    private static final int LAYOUT_LOOP = 1;

    /**
     * Frames of activeSprite: 1 marks the current item, 0 all others.
     */
    private static final int FRAME_ACTIVE = 1;
    private static final int FRAME_IDLE = 0;

    /**
     * Upper limit for scrollSpeed during slides, twice MenuScreen.scale.
     */
    private static final int MAX_SCROLL_SPEED;

    /**
     * Sum of itemHeight + rowSpacing over all items, trailing spacing included, and the wrap
     * period in layoutItems and drawAt; three items of 20 with spacing 4 give 72.
     */
    private int totalHeight;
    private Animation activeSprite;
    private BitmapFont font;
    private int rowSpacing;
    private int itemWidth;
    private int itemHeight;
    private int itemCount;
    /**
     * Index of the cursor item in the parallel vectors; each addItem call resets it to 0.
     */
    private int currentIndex;
    /**
     * labels, labelCanvases, itemLayers and iconNodes are parallel: index i in each belongs to
     * item i, which also paints into pool image i.
     */
    private Vector labels;
    private Vector labelCanvases;
    private Vector itemLayers;
    private Vector iconNodes;
    private int padding;
    private LayoutSpec labelStyle;
    private int moveDirection;
    private int scrollSpeed;
    /**
     * Menu coordinate where a beginSlide starts; the halfway test in onSpriteUpdate measures
     * against it.
     */
    private int endPosition;
    private int targetPosition;
    /**
     * y the scrolling cursor item must reach, one row from where it started.
     */
    private int dragTarget;
    /**
     * Per-update speed of the cursor item, kept at 1 or more.
     */
    private int dragSpeed;
    /**
     * Holds GameCanvas.clipRect while drawAt narrows the clip for a wrapped item.
     */
    private int[] clipBackup = new int[4];
    private static boolean initialized;
    private EventHandler exitListener;
    private int[] focusColors;
    private int[] selectColors;
    private Sprite focusLayer;
    private Sprite selectLayer;
    private RectWidget focusSprite;
    private RectWidget selectSprite;
    /**
     * Id of the item pressed under PRESS_EXIT, reported only after the exit slide ends.
     */
    private int pendingId;
    private int layoutMode = LAYOUT_LOOP;
    private int alignment;
    private int letterSpacing;
    private int labelYOffset;
    private int itemMargin;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite upArrow;
    private Sprite downArrow;
    private Container scrollArrows;
    private Container sideArrows;
    private int pressAction;
    private Container container;
    private int openDirection;
    private int openTarget;
    private int mode;
    /**
     * Static, so every instance paints into the same images by index; addItemWithFlags grows it,
     * preloadImages refills it and clear drops it.
     */
    private static Vector pool;

    static {
        // Runs at class load, so GameCanvas.instance must already hold a MenuScreen or the cast
        // throws.
        gameCanvas = (MenuScreen) GameCanvas.instance;
        MAX_SCROLL_SPEED = MenuScreen.scale << 1;
        initialized = false;
    }

    /**
     * Takes the item size from the union bounds of activeSprite, whose frames are painted as each
     * item's backdrop. totalHeight is still 0 here, so both rectangles get their real size only
     * from updateFocusBounds once items exist.
     */
    public CarouselMenu(EventHandler exitListener, Animation activeSprite, BitmapFont font) {
        CarouselMenu.initialized = true;
        this.pressAction = PRESS_SCROLL;
        this.exitListener = exitListener;
        this.activeSprite = activeSprite;
        this.font = font;
        this.itemWidth = activeSprite.getUnionBounds()[2];
        this.itemHeight = activeSprite.getUnionBounds()[3];
        this.itemMargin = 2;
        this.container = new Container();
        super.addChild(this.container);
        this.labels = new Vector();
        this.iconNodes = new Vector();
        this.labelCanvases = new Vector();
        this.itemLayers = new Vector();
        // Reuses a pool left by an earlier menu when one exists.
        if (CarouselMenu.pool == null) {
            CarouselMenu.pool = new Vector();
        }
        this.alignment = 1;
        this.letterSpacing = ((MenuScreen) GameCanvas.instance).getLetterSpacing();
        // The default of -1 puts labels at itemHeight + 1 in paintItem.
        this.labelYOffset = -1;
        this.padding = 0;
        this.mode = MODE_IDLE;
        // arrowSprites are taken as 0 up, 1 left, 2 down and 3 right.
        this.leftArrow = new Sprite(gameCanvas.arrowSprites[1]);
        this.rightArrow = new Sprite(gameCanvas.arrowSprites[3]);
        this.upArrow = new Sprite(gameCanvas.arrowSprites[0]);
        this.downArrow = new Sprite(gameCanvas.arrowSprites[2]);
        this.scrollArrows = new Container();
        this.scrollArrows.addChild(this.upArrow);
        this.scrollArrows.addChild(this.downArrow);
        super.addChild(this.scrollArrows);
        this.scrollArrows.setBlink(SelectorMenu.focusEffect);
        this.sideArrows = new Container();
        this.sideArrows.addChild(this.leftArrow);
        this.sideArrows.addChild(this.rightArrow);
        super.addChild(this.sideArrows);
        // Side arrows are shown later only for items with flag 512, by finishSelection.
        this.sideArrows.hide();
        this.updateLabelStyle();
        this.focusSprite = new RectWidget(0 - this.itemWidth / 2 - this.padding, -this.padding,
                this.itemWidth + (this.padding << 1), this.totalHeight + (this.padding << 1));
        this.focusLayer = new Sprite(new Animation(this.focusSprite));
        this.focusLayer.priority = 0;
        super.addChild(this.focusLayer);
        this.focusLayer.hide();
        this.selectSprite = new RectWidget(0 - this.itemWidth / 2 - this.padding, -this.padding,
                this.itemWidth + (this.padding << 1), this.totalHeight + (this.padding << 1));
        // Marked as not filled, unlike the focus rectangle.
        this.selectSprite.filled = false;
        this.selectLayer = new Sprite(new Animation(this.selectSprite));
        this.selectLayer.priority = 0;
        super.addChild(this.selectLayer);
        this.selectLayer.hide();
    }

    /**
     * Reads the static flag that every constructor sets; nothing here sets it back to false.
     */
    public static boolean isCreated() {
        return CarouselMenu.initialized;
    }

    /**
     * Switches press handling to PRESS_EXIT, with the exit slide heading down; the argument is
     * ignored.
     */
    public final void prepareOpen(final int i) {
        this.openDirection = MOVE_BOTTOM;
        this.pressAction = PRESS_EXIT;
    }

    /**
     * Slides the whole menu up from the bottom edge toward targetPosition in MODE_SLIDE;
     * onSpriteUpdate eases the speed and onEffectEvent calls finishSelection when the mover stops.
     */
    public final void beginSlide(final int n, final int targetPosition) {
        // The direction argument is not used; the menu always slides in from the bottom.
        this.moveDirection = MOVE_BOTTOM;
        this.targetPosition = targetPosition;
        this.scrollArrows.hide();
        this.sideArrows.hide();
        int n2 = 0;
        int n3 = 0;
        switch (this.moveDirection) {
            case 0: {
                super.setTop(0);
                n2 = 16;
                n3 = 4;
                this.endPosition = super.position[1];
                break;
            }
            case 1: {
                super.setRight(0);
                n2 = 15;
                n3 = 4;
                this.endPosition = super.position[0];
                break;
            }
            case 2: {
                super.setTop(GameCanvas.height);
                n2 = 16;
                n3 = -4;
                // Stops the slide higher by the down arrow's bottom plus rowSpacing, leaving room
                // for that arrow below the list.
                this.targetPosition -= this.downArrow.getBottom() + this.rowSpacing;
                this.endPosition = super.position[1];
                break;
            }
            case 3: {
                super.setLeft(GameCanvas.width);
                n2 = 15;
                n3 = -4;
                this.endPosition = super.position[0];
                break;
            }
        }
        // Every slide starts at speed 4; onSpriteUpdate raises it toward MAX_SCROLL_SPEED and
        // lowers it back to 4.
        this.scrollSpeed = 4;
        final Effect slide = new BoundedMover(this, n2);
        // Attribute 3 holds the signed speed. Attribute 0 is the stop bound for a positive speed
        // and attribute 1 for a negative one, as onEffectEvent reads them too.
        slide.setAttribute(10220222, 0);
        slide.setAttribute(4, 9);
        slide.setAttribute(3, n3);
        if (n3 > 0) {
            slide.setAttribute(0, this.targetPosition);
        } else {
            slide.setAttribute(1, this.targetPosition);
        }
        this.setHorizontalEffect(slide);
        // Makes the mover's updates and end event come back to this menu.
        super.listener = this;
        this.mode = MODE_SLIDE;
    }

    // Stacks the items downward from the given y, starting with the current one;
    // an item that would pass the bottom wraps back to the top.
    private final void layoutItems(final int top) {
        // Walks from the current item with a wrapping index. Example: three rows of 24,
        // totalHeight 72, top 36. Item 0 goes to 36 and item 1 to 60. If item 1's bottom passes
        // 72, it moves to -12 and y drops so item 2 lands at 12; drawAt then repeats item 1 at 60.
        int currentIndex = this.currentIndex;
        int y = top;
        for (int i = 0; i < this.itemCount; ++i) {
            final Sprite item = (Sprite) this.itemLayers.elementAt(currentIndex);
            item.position[1] = y;
            if (item.getBottom() > this.totalHeight) {
                item.position[1] -= this.totalHeight;
                // Shifting y as well keeps the following items one row below the wrapped one.
                y -= this.totalHeight;
            }
            y += this.itemHeight + this.rowSpacing;
            if (++currentIndex >= this.itemCount) {
                currentIndex = 0;
            }
        }
        // Icons copy their items' y so the live icon moves with the cursor item.
        for (int j = 0; j < this.itemCount; ++j) {
            ((Sprite) this.iconNodes.elementAt(j)).position[1]
                    = ((Sprite) this.itemLayers.elementAt(j)).position[1];
        }
    }

    /**
     * Only LAYOUT_LOOP is tested. It is read on each addItem and each key press, so set it before
     * adding items to get the wrapped layout.
     */
    public final void setLayout(final int layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * Rebuilds labelStyle; labels already added keep their old TextWidget, while paintItem reads
     * alignment directly on every paint.
     */
    public final void setAlignment(final int alignment) {
        this.alignment = alignment;
        this.updateLabelStyle();
    }

    /**
     * Rebuilds labelStyle too; paintItem reads the offset on its next paint of each item.
     */
    public final void setBottomOffset(final int labelYOffset) {
        this.labelYOffset = labelYOffset;
        this.updateLabelStyle();
    }

    /**
     * padding also sets the label x anchor in paintItem and the icon x of items added later.
     */
    public final void setPadding(final int padding) {
        this.padding = padding;
        this.updateLabelStyle();
    }

    /**
     * Affects items added later and row-sized moves; existing positions and totalHeight are not
     * recomputed.
     */
    public final void setSpacing(final int rowSpacing) {
        this.rowSpacing = rowSpacing;
        this.updateLabelStyle();
    }

    /**
     * null hides the filled focus rectangle; otherwise the array becomes its background and it is
     * shown.
     */
    public final void setFocusColors(final int[] array) {
        if ((this.focusColors = array) != null) {
            this.focusSprite.setBackground(this.focusColors);
            this.focusLayer.show();
        } else {
            this.focusLayer.hide();
        }
    }

    /**
     * Same as setFocusColors, for the outline rectangle.
     */
    public final void setSelectColors(final int[] array) {
        if ((this.selectColors = array) != null) {
            this.selectSprite.setBackground(this.selectColors);
            this.selectLayer.show();
        } else {
            this.selectLayer.hide();
        }
    }

    /**
     * Sized to itemWidth with the current letterSpacing and alignment. A fresh LayoutSpec is built
     * each time, so only TextWidgets created afterwards use it.
     */
    private final void updateLabelStyle() {
        this.labelStyle = new LayoutSpec(this.letterSpacing, 0, this.alignment | 4 | 0x20, this.itemWidth);
    }

    /**
     * Grows both rectangles by scale/4 on every side of the container clip, the outline one pixel
     * smaller. Example: scale 8 and clip (-30, 10, 60, 44) give focus (-32, 8, 64, 48) and outline
     * (-32, 8, 63, 47).
     */
    private final void updateFocusBounds() {
        final int n = MenuScreen.scale / 4;
        int[] clipBounds = null;
        if (this.focusSprite != null && (clipBounds = this.container.getClipBounds()) != null) {
            this.focusSprite.setBounds(clipBounds[0] - n, clipBounds[1] - n, clipBounds[2] + (n << 1),
                    clipBounds[3] + (n << 1));
            this.selectSprite.setBounds(clipBounds[0] - n, clipBounds[1] - n,
                    clipBounds[2] + (n << 1) - 1, clipBounds[3] + (n << 1) - 1);
        }
    }

    /**
     * Puts the side arrows itemMargin outside the cursor item's left and right at its y, the up
     * arrow above the clip top and the down arrow below the clip bottom.
     */
    private void updateArrowPositions() {
        final Sprite cursorItem = (Sprite) this.itemLayers.elementAt(this.currentIndex);
        this.leftArrow.setRight(cursorItem.getBounds()[0] - this.itemMargin);
        this.rightArrow.setLeft(cursorItem.getRight() + this.itemMargin);
        this.sideArrows.position[1] = cursorItem.position[1];
        this.upArrow.setBottom(this.container.getClipBounds()[1] - this.itemMargin);
        this.downArrow.setTop(this.container.getClipBounds()[1]
                + this.container.getClipBounds()[3] + this.itemMargin);
    }

    /**
     * Adds an item without side arrows (flag 512 off) whose press follows pressAction (flag 32768
     * on).
     */
    public final void addItem(final String s, final Animation sprite, final int n) {
        this.addItemWithFlags(s, sprite, n, false, true);
    }

    /**
     * s is the label, sprite the icon, n the id kept in timers[2], b sets flag 512 and b2 sets
     * flag 32768. Each add repaints every item and redoes layout, clip and arrow positions.
     */
    public final void addItemWithFlags(final String s, Animation sprite, final int n, final boolean b,
            final boolean b2) {
        if (sprite == null) {
            sprite = new Animation();
        }
        sprite.pause();
        // Adds an image only when the pool has none at this index; images from earlier menus or
        // preloadImages are reused.
        if (this.itemCount >= CarouselMenu.pool.size()) {
            CarouselMenu.pool
                    .addElement(GameCanvas.createBlankImage(this.itemWidth, this.itemHeight, 0));
        }
        this.labelCanvases.addElement(
                new TextWidget(this.font, this.labelStyle, s, null));
        final Sprite background = new Sprite(
                new Animation((Image) CarouselMenu.pool.elementAt(this.itemCount)));
        background.setFlag(512, b);
        background.setFlag(32768, b2);
        // Plain stacking by index; loop mode overwrites this in layoutItems below.
        background.setTop(this.itemCount * (this.itemHeight + this.rowSpacing));
        // The id read by getSelectedItemType, setItemText, onSpriteUpdate and the press handling.
        background.timers[2] = (short) n;
        this.container.addChild(background);
        final Sprite iconNode = new Sprite(sprite);
        iconNode.setLeft(background.getBounds()[0] + this.padding);
        // The icon's y sits at half the background's height.
        iconNode.position[1] = background.getBounds()[3] / 2;
        iconNode.hide();
        this.container.addChild(iconNode);
        this.labels.addElement(s);
        this.iconNodes.addElement(iconNode);
        this.itemLayers.addElement(background);
        this.paintItem(this.itemCount);
        this.itemCount++;
        this.totalHeight += this.itemHeight + this.rowSpacing;
        // Every add moves the cursor back to the first item, and the loop below repaints all items
        // against that.
        this.currentIndex = 0;
        if (this.currentIndex >= this.itemCount) {
            this.currentIndex = this.itemCount - 1;
        }
        for (int i = 0; i < this.itemCount; ++i) {
            this.paintItem(i);
        }
        if ((this.layoutMode & LAYOUT_LOOP) > 0) {
            // Loop mode puts the current item at the middle of totalHeight.
            this.layoutItems(this.totalHeight / 2);
        }
        // Clip spans every row, centered on x 0; fitItems can narrow it.
        this.container.setClipBounds(0 - this.itemWidth / 2, 0, this.itemWidth,
                this.totalHeight);
        this.updateArrowPositions();
        this.updateFocusBounds();
    }

    /**
     * Drops every pooled image and refills the pool with n blank images of item size.
     */
    public final void preloadImages(final int n) {
        if (CarouselMenu.pool != null) {
            CarouselMenu.pool.removeAllElements();
        } else {
            CarouselMenu.pool = new Vector();
        }
        // Runs between emptying and refilling so the dropped images can be reclaimed first.
        System.gc();
        while (CarouselMenu.pool.size() < n) {
            CarouselMenu.pool.addElement(
                    GameCanvas.createBlankImage(this.itemWidth, this.itemHeight, 0));
        }
    }

    /**
     * Shows visibleCount rows centered in totalHeight. Example: 3 rows of 20 with spacing 4 give
     * height 68; with totalHeight 120 the top is 60 - 34 = 26.
     */
    public final void fitItems(final int visibleCount) {
        final int height = visibleCount * this.itemHeight + (visibleCount - 1) * this.rowSpacing;
        final int top = this.totalHeight / 2 - height / 2;
        this.container.setClipBounds(0 - this.itemWidth / 2, top, this.itemWidth, height);
        this.updateArrowPositions();
        this.updateFocusBounds();
    }

    /**
     * Redraws item n into pool image n: backdrop frame, then icon, then label, in that order so
     * the label lies on top.
     */
    private void paintItem(final int n) {
        final Graphics graphics = ((Image) CarouselMenu.pool.elementAt(n)).getGraphics();
        final TextWidget label = (TextWidget) this.labelCanvases.elementAt(n);
        final Sprite iconNode = (Sprite) this.iconNodes.elementAt(n);
        final Animation scene = iconNode.scene;
        if (n == this.currentIndex && this.activeSprite.getFrames().length > 0) {
            this.activeSprite.setFrame(FRAME_ACTIVE);
        } else {
            this.activeSprite.setFrame(FRAME_IDLE);
        }
        this.activeSprite.paint(graphics, this.itemWidth / 2, this.itemHeight / 2);
        // Only the current item in MODE_IDLE gets a live icon; otherwise the icon node is hidden
        // and frame 0 is baked into the image, so the icon still shows.
        if (n == this.currentIndex && this.mode == MODE_IDLE) {
            iconNode.show();
            scene.resume();
        } else {
            iconNode.hide();
            scene.pause();
            scene.setFrame(FRAME_IDLE);
            scene.paint(graphics, iconNode.position[0] + this.itemWidth / 2,
                    this.activeSprite.getUnionBounds()[3] / 2);
        }
        // Label x anchor: padding for 0, itemWidth - padding for 1, center for 2 or any other
        // value.
        int n2 = this.itemWidth / 2;
        switch (this.alignment) {
            case 0: {
                n2 = this.padding;
                break;
            }
            case 1: {
                n2 = this.itemWidth - this.padding;
                break;
            }
            case 2: {
                n2 = this.itemWidth / 2;
                break;
            }
        }
        // Label y is itemHeight minus labelYOffset.
        label.paint(graphics, n2, this.itemHeight - this.labelYOffset);
    }

    /**
     * Works only in MODE_IDLE. Among the standard game actions, UP and DOWN move the cursor and
     * FIRE opens the item; all others are ignored.
     */
    @Override
    public final void onKeyDown(int n) {
        if (this.mode != MODE_IDLE) {
            return;
        }
        n = GameCanvas.instance.getGameAction(n);
        int n2 = 0;
        switch (n) {
            case 1: {
                n2 = -1;
                break;
            }
            case 2:
            case 5: {
                return;
            }
            case 6: {
                n2 = 1;
                break;
            }
            case 8: {
                // Fire detaches every item, hides arrows and the live icon, and blinks the item.
                // It schedules event 24 with this menu as listener; the repaint in MODE_OPEN bakes
                // the still icon into the image.
                final int i = this.currentIndex;
                this.setItemsOwner(false);
                this.scrollArrows.hide();
                this.sideArrows.hide();
                ((Sprite) this.iconNodes.elementAt(i)).hide();
                ((Sprite) this.itemLayers.elementAt(i)).setBlink(1);
                ((Sprite) this.itemLayers.elementAt(i)).scheduleEvent(24, (byte) 0);
                ((Sprite) this.itemLayers.elementAt(i)).listener = this;
                this.mode = MODE_OPEN;
                this.paintItem(i);
                return;
            }
            default: {
                return;
            }
        }
        if (n2 == 0) {
            n2 = 1;
        }
        // Without loop mode the cursor jumps at once and nothing moves.
        if ((this.layoutMode & LAYOUT_LOOP) == 0) {
            this.sideArrows.hide();
            final int i = this.currentIndex;
            this.currentIndex += n2;
            if (this.currentIndex < 0) {
                this.currentIndex = this.labels.size() - 1;
            } else if (this.currentIndex >= this.labels.size()) {
                this.currentIndex = 0;
            }
            // Repainted after the index changed, so the old item gets the idle frame;
            // finishSelection paints the new one.
            this.paintItem(i);
            this.finishSelection();
            return;
        }
        this.sideArrows.hide();
        this.scrollArrows.hide();
        CarouselMenu.gameCanvas.flushRepaint();
        final int i = this.currentIndex;
        // A -1 index makes paintItem draw the old item with the idle frame and a still icon.
        this.currentIndex = -1;
        this.paintItem(i);
        // With 5 items, UP at 0 wraps to 4 and DOWN at 4 wraps to 0.
        this.currentIndex = i + n2;
        if (this.currentIndex < 0) {
            this.currentIndex = this.labels.size() - 1;
        } else if (this.currentIndex >= this.labels.size()) {
            this.currentIndex = 0;
        }
        this.setItemsOwner(false);
        final Sprite cursorItem = (Sprite) this.itemLayers.elementAt(this.currentIndex);
        // Only the new cursor item moves; layoutItems restacks the rest each update. It sits one
        // row from the old item and slides one row toward it, ending where the old item was: down
        // for UP, up for DOWN.
        final Effect slide = new BoundedMover(cursorItem, 16);
        this.dragSpeed = 1;
        // Speed starts at 1, signed toward the target: positive for UP, negative for DOWN.
        slide.setAttribute(3, (0 - n2) * this.dragSpeed);
        slide.setAttribute(10220222, 0);
        slide.setAttribute(4, 9);
        if (n2 < 0) {
            this.dragTarget
                    = cursorItem.position[1] + this.rowSpacing + this.itemHeight;
            slide.setAttribute(0, this.dragTarget);
        } else {
            this.dragTarget
                    = cursorItem.position[1] - this.rowSpacing - this.itemHeight;
            slide.setAttribute(1, this.dragTarget);
        }
        cursorItem.setVerticalEffect(slide);
        cursorItem.listener = this;
        this.mode = MODE_AUTO_SCROLL;
    }

    // Only the item with id 8 is updated; its icon is never replaced.
    public final void setItemText(final int id, final Animation sprite, final String text) {
        // Stops at the first item in order with id 8; its TextWidget text changes and the item is
        // repainted into its pooled image.
        final Enumeration<Sprite> elements = this.itemLayers.elements();
        int n2 = 0;
        while (elements.hasMoreElements()) {
            if (elements.nextElement().timers[2] == 8) {
                final Animation icon = null;
                ((TextWidget) this.labelCanvases.elementAt(n2)).setText(text);
                if (icon != null) {
                    ((Sprite) this.iconNodes.elementAt(n2)).setScene(icon);
                }
                this.paintItem(n2);
                break;
            }
            ++n2;
        }
    }

    /**
     * Kills each item and its icon by matching index, then empties all four vectors; pooled images
     * stay for the next items.
     */
    private void clearItems() {
        final Enumeration<Sprite> elements = this.itemLayers.elements();
        for (int i = 0; elements.hasMoreElements(); i++) {
            elements.nextElement().kill();
            ((Sprite) this.iconNodes.elementAt(i)).kill();
        }
        this.labels.removeAllElements();
        this.iconNodes.removeAllElements();
        this.labelCanvases.removeAllElements();
        this.itemLayers.removeAllElements();
        this.sideArrows.hide();
        this.scrollArrows.hide();
        this.itemCount = 0;
        this.totalHeight = 0;
    }

    /**
     * Clears items before the container itself is killed.
     */
    public final void kill() {
        this.clearItems();
        super.kill();
    }

    /**
     * Also drops the shared pool, so the next constructor makes a new empty one.
     */
    public final void clear() {
        this.clearItems();
        CarouselMenu.pool = null;
    }

    /**
     * Draws the menu normally first, then repeats the wrapped item.
     */
    @Override
    public final boolean drawAt(final int n, final int n2, final Graphics graphics) {
        final boolean drawAt = super.drawAt(n, n2, graphics);
        final Enumeration<Sprite> elements = this.itemLayers.elements();
        while (elements.hasMoreElements()) {
            final Sprite item = elements.nextElement();
            // An item scrolled above the top is drawn again below, clipped to the list.
            if (item.getBounds()[1] < 0) {
                // The canvas clip is saved and restored so the narrowing to the list area does not
                // carry into later drawing. The break means only the first item found above 0 is
                // repeated.
                System.arraycopy(GameCanvas.clipRect, 0, this.clipBackup, 0, 4);
                final int[] clipBounds = this.container.getClipBounds();
                graphics.setClip(clipBounds[0] + n + this.container.position[0],
                        clipBounds[1] + n2 + this.container.position[1], clipBounds[2],
                        clipBounds[3]);
                item.render(n, n2 + this.totalHeight, graphics);
                graphics.setClip(this.clipBackup[0], this.clipBackup[1], this.clipBackup[2],
                        this.clipBackup[3]);
                break;
            }
        }
        return drawAt;
    }

    /**
     * The id that was stored in timers[2] of the cursor item.
     */
    public final int getSelectedItemType() {
        return ((Sprite) this.itemLayers.elementAt(this.currentIndex)).timers[2];
    }

    /**
     * Reports the id to the exit listener with this menu as the sender.
     */
    private final void notifyListener(final int n) {
        this.exitListener.onSpriteEvent(this, n);
    }

    /**
     * Common end of every move or press: stops blinking, shows the scroll arrows, and shows side
     * arrows only for flag-512 items. It then returns to MODE_IDLE, repaints the current item and
     * reattaches this menu to every item.
     */
    private void finishSelection() {
        final Enumeration<Sprite> elements = this.itemLayers.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().setBlink(0);
        }
        final Sprite item = (Sprite) this.itemLayers.elementAt(this.currentIndex);
        this.scrollArrows.show();
        this.scrollArrows.setBlink(SelectorMenu.focusEffect);
        if (item.hasFlag(512)) {
            this.updateArrowPositions();
            this.sideArrows.show();
            this.sideArrows.setBlink(SelectorMenu.focusEffect);
        }
        this.mode = MODE_IDLE;
        // Must follow the MODE_IDLE assignment, since paintItem shows the live icon only in that
        // mode.
        this.paintItem(this.currentIndex);
        this.setItemsOwner(true);
    }

    /**
     * true makes this menu every item's listener; false detaches all of them so moving items send
     * nothing.
     */
    private final void setItemsOwner(final boolean b) {
        final Enumeration<Sprite> elements = this.itemLayers.elements();
        while (elements.hasMoreElements()) {
            final Sprite actor = elements.nextElement();
            if (b) {
                actor.listener = this;
            } else {
                actor.listener = null;
            }
        }
    }

    /**
     * Example: scale 6 caps the speed at 12, so it climbs 4, 5, ... 12 and stays there.
     */
    private final void increaseSpeed() {
        if (++this.scrollSpeed > CarouselMenu.MAX_SCROLL_SPEED) {
            this.scrollSpeed = CarouselMenu.MAX_SCROLL_SPEED;
        }
        this.applyScroll();
    }

    /**
     * Keeps the mover's current sign: speed 5 on a mover at -4 becomes -5.
     */
    private final void applyScroll() {
        if (super.horizontalEffect.getAttribute(3) > 0) {
            super.horizontalEffect.setAttribute(3, this.scrollSpeed);
        } else {
            super.horizontalEffect.setAttribute(3, 0 - this.scrollSpeed);
        }
    }

    /**
     * Signs the speed toward dragTarget, so an overshoot turns the item back.
     */
    private final void adjustDrag(final Sprite actor) {
        if (actor.position[1] < this.dragTarget) {
            actor.verticalEffect.setAttribute(3, this.dragSpeed);
        } else {
            actor.verticalEffect.setAttribute(3, 0 - this.dragSpeed);
        }
    }

    /**
     * Items and slides end through onEffectEvent and onSpriteEvent instead.
     */
    @Override
    public final void onSpriteFinished(final Sprite actor) {
    }

    /**
     * Runs for the moving sprite on each update and returns true on every path.
     */
    @Override
    public final boolean onSpriteUpdate(final Sprite actor) {
        // Ids 12032 to 12035 skip the speed logic entirely.
        switch (actor.timers[2]) {
            case 12032:
            case 12033:
            case 12034:
            case 12035: {
                return true;
            }
            default: {
                switch (this.mode) {
                    case MODE_AUTO_SCROLL: {
                        // Restacks all items around the moving one. The speed grows by 1 per
                        // update while more than half a row remains, then shrinks to no less than
                        // 1; with rows of 24 it speeds up beyond 12 pixels from dragTarget.
                        this.layoutItems(actor.position[1]);
                        if (Math.abs(actor.position[1] - this.dragTarget)
                                > (this.itemHeight + this.rowSpacing) / 2) {
                            ++this.dragSpeed;
                        } else {
                            --this.dragSpeed;
                            if (this.dragSpeed < 1) {
                                this.dragSpeed = 1;
                            }
                        }
                        this.adjustDrag(actor);
                        break;
                    }
                    case MODE_SLIDE: {
                        // Measures x for sideways directions and y otherwise; after beginSlide the
                        // direction is 2, so y.
                        int n = 0;
                        switch (this.moveDirection) {
                            case 1:
                            case 3: {
                                n = super.position[0];
                                break;
                            }
                            default: {
                                n = super.position[1];
                                break;
                            }
                        }
                        // The speed rises while the menu is farther from targetPosition than half
                        // the whole distance, then falls back to 4. Example: start 320, target
                        // 100, half-distance 110, so it speeds up until y reaches 210.
                        if (Math.abs(n - this.targetPosition)
                                > Math.abs(this.endPosition - this.targetPosition) / 2) {
                            this.increaseSpeed();
                            break;
                        }
                        --this.scrollSpeed;
                        if (this.scrollSpeed < 4) {
                            this.scrollSpeed = 4;
                        }
                        this.applyScroll();
                        break;
                    }
                    // The exit slide only speeds up, to MAX_SCROLL_SPEED.
                    case MODE_EXIT: {
                        this.increaseSpeed();
                        break;
                    }
                }
                return true;
            }
        }
    }

    @Override
    public final boolean onSpriteValidate(final Sprite actor) {
        return true;
    }

    /**
     * Ends whatever move the current mode started.
     */
    @Override
    public final boolean onEffectEvent(final Sprite actor, final int axis, final int event) {
        switch (this.mode) {
            case MODE_AUTO_SCROLL: {
                final Effect slide = actor.verticalEffect;
                // Sets the item exactly on the bound it was heading for before the last restack.
                if (slide.getAttribute(3) > 0) {
                    actor.position[1] = slide.getAttribute(0);
                } else {
                    actor.position[1] = slide.getAttribute(1);
                }
                this.layoutItems(actor.position[1]);
                // Detached first; finishSelection then reattaches this menu to every item.
                actor.listener = null;
                this.finishSelection();
                break;
            }
            case MODE_SLIDE: {
                this.finishSelection();
                super.listener = null;
                break;
            }
            case MODE_EXIT: {
                ((BoundedMover) actor.horizontalEffect).snapToBound();
                CarouselMenu.gameCanvas.flushRepaint();
                this.notifyListener(this.pendingId);
                super.listener = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Event 0 follows a press. With flag 32768, pressAction decides; without it, the id is
     * reported and the menu goes idle at once. Event 12051 just ends the selection.
     */
    public final void onSpriteEvent(final Sprite actor, final int event) {
        switch (event) {
            case 0: {
                if (actor.hasFlag(32768)) {
                    switch (this.pressAction) {
                        default: {
                            break;
                        }
                        case PRESS_SCROLL: {
                            // Reports the id; the menu stays in MODE_OPEN until finishSelection
                            // runs, for example on event 12051.
                            this.notifyListener(actor.timers[2]);
                            break;
                        }
                        case PRESS_EXIT: {
                            actor.setBlink(0);
                            this.pendingId = actor.timers[2];
                            this.scrollArrows.hide();
                            this.sideArrows.hide();
                            int n2 = 0;
                            int n3 = 0;
                            // openDirection is 2 after prepareOpen, so the menu moves down until
                            // its y reaches GameCanvas.height.
                            switch (this.openDirection) {
                                case 0: {
                                    this.openTarget = 0 - this.totalHeight - MenuScreen.scale;
                                    n2 = 16;
                                    n3 = -4;
                                    break;
                                }
                                case 1: {
                                    this.openTarget
                                            = 0 - this.itemWidth / 2 - MenuScreen.scale;
                                    n2 = 15;
                                    n3 = -4;
                                    break;
                                }
                                case 2: {
                                    this.openTarget = GameCanvas.height;
                                    n2 = 16;
                                    n3 = 4;
                                    break;
                                }
                                case 3: {
                                    this.openTarget
                                            = GameCanvas.width + this.itemWidth / 2 + MenuScreen.scale;
                                    n2 = 15;
                                    n3 = 4;
                                    break;
                                }
                            }
                            this.scrollSpeed = 4;
                            final Effect slide = new BoundedMover(this, n2);
                            slide.setAttribute(10220222, 0);
                            slide.setAttribute(4, 9);
                            slide.setAttribute(3, n3);
                            if (n3 > 0) {
                                slide.setAttribute(0, this.openTarget);
                            } else {
                                slide.setAttribute(1, this.openTarget);
                            }
                            this.setHorizontalEffect(slide);
                            super.listener = this;
                            this.mode = MODE_EXIT;
                            break;
                        }
                    }
                    // Detaches the pressed item on both paths, so it sends this menu no further
                    // events.
                    actor.listener = null;
                    return;
                }
                actor.listener = null;
                this.notifyListener(actor.timers[2]);
                this.finishSelection();
                return;
            }
            case 12051: {
                this.finishSelection();
                break;
            }
        }
    }
}
