/**
 * Shows one menu cell at a fixed origin and lets the player cycle through a grid of cells by
 * sliding the current cell away and swapping in the next. onKeyDown picks a direction and writes a
 * signed step into one of two BoundedMover effects on rootLayer. onSpriteUpdate grows that value
 * each frame; onEffectEvent with event 7 moves the wrapped column or row index and asks the host
 * for the new cell, and event 9 restores the rest state and notifies the host. mode gates input:
 * only 2 accepts keys, 1 is set when a slide starts, and 3 after a selection or deactivate, until
 * reopen. Blinking arrows and an optional overlay of four touch areas surround rootLayer.
 */
public final class SelectorMenu extends Container implements EventHandler {
   /**
    * Blink value passed to setBlink each time the arrows reappear.
    */
   public static byte focusEffect = 6;
   /**
    * Static, so every instance shares the steps computed by the most recent constructor.
    */
   private static int scaledUnit;
   private static int STEP_LARGE;
   private static int STEP_SMALL;
   private int originX;
   private int originY;
   private Sprite cellSprite;
   private Container rootLayer;
   private MenuHandler host;
   private Sprite upArrow;
   private Sprite downArrow;
   private Sprite leftArrow;
   private Sprite rightArrow;
   private Container arrowLayer;
   private Container overlayLayer;
   private Effect columnCursor;
   private Effect rowCursor;
   /**
    * Only mode 2 accepts keys; 1 is set when a slide starts, and 3 after confirming or deactivate.
    */
   private int mode;
   private int width;
   private int height;
   private int selectedColumn;
   private int selectedRow;
   private int columnCount = 3;
   private int rowCount = 1;
   private int menuId = 12046;
   private int arrowOffsetX;
   private int arrowOffsetY;
   /**
    * Signed amount onSpriteUpdate adds each frame; event 7 flips its sign.
    */
   private int scrollStep;

   public SelectorMenu(int menuId, MenuHandler host, int columnCount, int rowCount, int selectedColumn, int selectedRow, int originX, int originY) {
      // STEP_LARGE is the scaled unit divided by fixedOne + fixedHalf, and STEP_SMALL is the same
      // unit divided by four, both recomputed from the current MenuScreen.scale.
      STEP_LARGE = GameCanvas.fixedDiv(scaledUnit = GameCanvas.toFixed(MenuScreen.scale), GameCanvas.fixedOne + GameCanvas.fixedHalf);
      STEP_SMALL = GameCanvas.fixedDiv(scaledUnit, GameCanvas.toFixed(4));
      this.arrowOffsetX = this.arrowOffsetY = MenuScreen.scale;
      this.selectedColumn = selectedColumn;
      this.selectedRow = selectedRow;
      this.host = host;
      this.width = host.getScreenBounds()[2];
      this.height = host.getScreenBounds()[3];
      // The first cell comes from the host for the starting column and row.
      this.cellSprite = host.createItem(12046, selectedColumn, selectedRow);
      this.originX = originX;
      this.originY = originY;
      this.mode = 2;
      this.rootLayer = new Container();
      ((Sprite)this.rootLayer).position[0] = originX;
      ((Sprite)this.rootLayer).position[1] = originY;
      // Routes rootLayer callbacks and effect events back to this object.
      this.rootLayer.listener = this;
      this.rootLayer.addChild(this.cellSprite);
      this.rootLayer.layout();
      host.addElement(this.rootLayer);
      // Effect ids 15 and 16 are the values onEffectEvent switches on to tell the column mover
      // from the row mover.
      this.columnCursor = new BoundedMover(this.rootLayer, 15);
      this.columnCursor.setAttribute(4, 7);
      this.columnCursor.setAttribute(10220222, 0);
      this.columnCursor.setAttribute(3, 0);
      this.rootLayer.setHorizontalEffect(this.columnCursor);
      this.rowCursor = new BoundedMover(this.rootLayer, 16);
      this.rowCursor.setAttribute(4, 7);
      this.rowCursor.setAttribute(10220222, 0);
      this.rowCursor.setAttribute(3, 0);
      this.rootLayer.setVerticalEffect(this.rowCursor);
      // Forced so both limits are computed from the first cell's bounds.
      this.updateColumnCursor(true);
      this.updateRowCursor(true);
      this.arrowLayer = new Container();
      // Arrows exist only for an axis with more than one cell, and every arrow access repeats the
      // same count check.
      if(this.columnCount > 1) {
         this.leftArrow = new Sprite(((MenuScreen)GameCanvas.instance).arrowSprites[1]);
         this.leftArrow.position[1] = this.originY;
         this.arrowLayer.addChild(this.leftArrow);
         this.rightArrow = new Sprite(((MenuScreen)GameCanvas.instance).arrowSprites[3]);
         this.rightArrow.position[1] = this.originY;
         this.arrowLayer.addChild(this.rightArrow);
      }

      if(this.rowCount > 1) {
         this.upArrow = new Sprite(((MenuScreen)GameCanvas.instance).arrowSprites[0]);
         this.upArrow.position[0] = this.originX;
         this.arrowLayer.addChild(this.upArrow);
         this.downArrow = new Sprite(((MenuScreen)GameCanvas.instance).arrowSprites[2]);
         this.downArrow.position[0] = this.originX;
         this.arrowLayer.addChild(this.downArrow);
      }

      this.updateArrows();
      host.addElement(this.arrowLayer);
      this.arrowLayer.setBlink(focusEffect);
   }

   public final Container getRootLayer() {
      return this.rootLayer;
   }

   private void updateArrows() {
      if(this.columnCount > 1) {
         // Keeps each arrow one arrowOffset clear of the cell on its side.
         this.leftArrow.setRight(this.rootLayer.getBounds()[0] - this.arrowOffsetX);
         this.rightArrow.setLeft(this.rootLayer.getRight() + this.arrowOffsetX);
      }

      if(this.rowCount > 1) {
         this.upArrow.setBottom(this.rootLayer.getBounds()[1] - this.arrowOffsetY);
         this.downArrow.setTop(this.rootLayer.getBottom() + this.arrowOffsetY);
      }

   }

   public final void onKeyDown(int keyCode) {
      // Keys are read as game actions; input outside mode 2 is dropped.
      int gameAction = GameCanvas.instance.getGameAction(keyCode);
      switch(this.mode) {
      case 2:
         // Down and right use the positive step; up and left flip both values before falling
         // through.
         int step = STEP_LARGE;
         this.scrollStep = STEP_SMALL;
         switch(gameAction) {
         case 1:
         case 50:
            if(this.rowCount > 1) {
               step = 0 - STEP_LARGE;
               this.scrollStep = 0 - STEP_SMALL;
            }
            // fall through: same move as down, with the reversed step
         case 6:
         case 56:
            if(this.rowCount > 1) {
               this.updateRowCursor(true);
               this.rowCursor.setAttribute(10220220, step);
               // The slide now runs until the mover's event 7 and event 9.
               this.mode = 1;
            }
            break;
         case 2:
         case 52:
            if(this.columnCount > 1) {
               step = 0 - STEP_LARGE;
               this.scrollStep = 0 - STEP_SMALL;
            }
            // fall through: same move as right, with the reversed step
         case 5:
         case 54:
            if(this.columnCount > 1) {
               this.updateColumnCursor(true);
               this.columnCursor.setAttribute(10220220, step);
               this.mode = 1;
            }
            break;
         case 8:
         case 53:
            // When the host handles the confirm itself, there is no shake, and input stops at mode
            // 3.
            if(this.host.configureItem(this.menuId, this.rootLayer)) {
               this.mode = 3;
               break;
            }

            // shake the selected cell before confirming
            this.columnCursor.setAttribute(3, MenuScreen.scale / 3);
            // Position 100 with scale 12 gives limits 98 and 102 and writes 4 to attribute 3.
            this.columnCursor.setAttribute(1, ((Sprite)this.rootLayer).position[0] - MenuScreen.scale / 6);
            this.columnCursor.setAttribute(0, ((Sprite)this.rootLayer).position[0] + MenuScreen.scale / 6);
            this.columnCursor.setAttribute(10220222, 127);
            // Sends event 24 through rootLayer, as the value 1 given here.
            this.rootLayer.scheduleEvent(24, (byte)1);
            this.mode = 3;
            break;
         default:
            break;
         }

         // Once a slide or selection starts, the arrows stay hidden until event 9 or sprite event
         // 1 shows them.
         if(this.mode == 1 || this.mode == 3 || this.mode == 3) {
            this.arrowLayer.hide();
         }
         break;
      default:
         break;
      }

   }

   public final void deactivate() {
      // Only the key-accepting state can be deactivated, so a slide in progress is not cut off.
      if(this.mode == 2) {
         this.mode = 3;
         this.arrowLayer.hide();
      }

   }

   public final void reopen() {
      // Resets the listener in case another owner took over rootLayer while inactive.
      if(this.mode == 3) {
         this.mode = 2;
         this.arrowLayer.setBlink(focusEffect);
         this.rootLayer.listener = this;
      }

   }

   private void updateRowCursor(boolean force) {
      // Without force, a limit already equal to originY is kept while the other is refreshed from
      // the current cell.
      if(force || this.rowCursor.getAttribute(1) != this.originY) {
         this.rowCursor.setAttribute(1, 0 + this.cellSprite.getBounds()[1]);
      }

      if(force || this.rowCursor.getAttribute(0) != this.originY) {
         this.rowCursor.setAttribute(0, this.height + this.cellSprite.getBottom());
      }

   }

   private void updateColumnCursor(boolean force) {
      if(force || this.columnCursor.getAttribute(1) != this.originX) {
         // Limits at -(cell left + cell width) and width - cell left; a cell at x 0, 40 wide, on a
         // 240-wide screen gives -40 and 240.
         this.columnCursor.setAttribute(1, 0 - (this.cellSprite.getBounds()[0] + this.cellSprite.getBounds()[2]));
      }

      if(force || this.columnCursor.getAttribute(0) != this.originX) {
         this.columnCursor.setAttribute(0, this.width - this.cellSprite.getBounds()[0]);
      }

   }

   public final void onSpriteFinished(Sprite sprite) {
   }

   public final boolean onSpriteUpdate(Sprite sprite) {
      // Only rootLayer updates are handled; every sprite is allowed to continue.
      if(sprite != this.rootLayer) {
         return true;
      }

      if(this.mode == 1) {
         int columnSpeed = this.columnCursor.getAttribute(10220220);
         int rowSpeed = this.rowCursor.getAttribute(10220220);
         if(columnSpeed != 0) {
            // A change is accepted only if the result stays at least STEP_LARGE in size. With
            // STEP_LARGE 8 and STEP_SMALL 3 the value rises 8, 11, 14 and, after event 7 flips the
            // step, falls back to 8 and stays there.
            if(columnSpeed + this.scrollStep >= STEP_LARGE || columnSpeed + this.scrollStep <= 0 - STEP_LARGE) {
               this.columnCursor.setAttribute(10220220, columnSpeed + this.scrollStep);
            }
         } else if(rowSpeed != 0 && (rowSpeed + this.scrollStep >= STEP_LARGE || rowSpeed + this.scrollStep <= 0 - STEP_LARGE)) {
            this.rowCursor.setAttribute(10220220, rowSpeed + this.scrollStep);
         }
      }

      return true;
   }

   public final boolean onSpriteValidate(Sprite sprite) {
      return true;
   }

   public final boolean onEffectEvent(Sprite sprite, int effectId, int event) {
      switch(event) {
      case 7:
         // Flipping the step turns the growth from onSpriteUpdate into a decline for the rest of
         // the slide.
         this.scrollStep = 0 - this.scrollStep;
         switch(effectId) {
         case 15:
            // A negative attribute 3 moves to the next column, otherwise the previous one,
            // wrapping at both ends: with 3 columns, 2 goes to 0 and 0 goes to 2. The limit on the
            // side being left is set to the origin.
            if(this.columnCursor.getAttribute(3) < 0) {
               this.columnCursor.setAttribute(1, this.originX);
               ++this.selectedColumn;
               if(this.selectedColumn == this.columnCount) {
                  this.selectedColumn = 0;
               }
            } else {
               this.columnCursor.setAttribute(0, this.originX);
               --this.selectedColumn;
               if(this.selectedColumn < 0) {
                  this.selectedColumn = this.columnCount - 1;
               }
            }

            this.columnCursor.setAttribute(4, 9);
            break;
         case 16:
            if(this.rowCursor.getAttribute(3) < 0) {
               this.rowCursor.setAttribute(1, this.originY);
               ++this.selectedRow;
               if(this.selectedRow == this.rowCount) {
                  this.selectedRow = 0;
               }
            } else {
               this.rowCursor.setAttribute(0, this.originY);
               --this.selectedRow;
               if(this.selectedRow < 0) {
                  this.selectedRow = this.rowCount - 1;
               }
            }

            this.rowCursor.setAttribute(4, 9);
            break;
         default:
            break;
         }

         // swap in the newly selected cell
         this.rootLayer.hide();
         // Hiding, flushing and showing forces a repaint with the old cell hidden before it is
         // replaced.
         GameCanvas.instance.flushRepaint();
         this.rootLayer.show();
         // The old cell is killed before the host builds the new one for the updated indices.
         this.cellSprite.kill();
         this.cellSprite = this.host.createItem(this.menuId, this.selectedColumn, this.selectedRow);
         // Not forced, so the limit just set to the origin survives and only the other one fits
         // the new cell.
         this.updateColumnCursor(false);
         this.updateRowCursor(false);
         this.rootLayer.clear();
         this.rootLayer.addChild(this.cellSprite);
         this.rootLayer.layout();
         break;
      case 9:
         // Back at rest: attribute values reset, position snapped to the origin, arrows shown and
         // aligned, then the host is told the menu changed.
         this.mode = 2;
         this.columnCursor.setAttribute(3, 0);
         this.columnCursor.setAttribute(4, 7);
         this.rowCursor.setAttribute(3, 0);
         this.rowCursor.setAttribute(4, 7);
         this.updateColumnCursor(true);
         this.updateRowCursor(true);
         ((Sprite)this.rootLayer).position[0] = this.originX;
         ((Sprite)this.rootLayer).position[1] = this.originY;
         this.arrowLayer.show();
         this.arrowLayer.setBlink(focusEffect);
         this.updateArrows();
         this.host.onMenuEvent(this.menuId);
         break;
      default:
         break;
      }

      return true;
   }

   public final void onSpriteEvent(Sprite sprite, int event) {
      switch(event) {
      case 1:
         ((Sprite)this.rootLayer).position[0] = this.originX;
         ((Sprite)this.rootLayer).position[1] = this.originY;
         this.updateColumnCursor(true);
         this.updateRowCursor(true);
         this.columnCursor.setAttribute(10220222, 0);
         this.columnCursor.setAttribute(3, 0);
         this.arrowLayer.show();
         this.arrowLayer.setBlink(focusEffect);
         this.updateArrows();
         this.mode = 2;
         break;
      case 12051:
         // Returns without running anything after reopen.
         this.reopen();
         return;
      default:
         break;
      }
   }

   public final void kill() {
      // Null until rebuildOverlay has run once.
      if(this.overlayLayer != null) {
         this.overlayLayer.kill();
      }

      this.rootLayer.kill();
      this.arrowLayer.kill();
   }

   public final void rebuildOverlay(int originY) {
      // Moves the selector to a new vertical origin. Uses leftArrow and rightArrow directly, so it
      // needs more than one column.
      this.originY = originY;
      ((Sprite)this.rootLayer).position[1] = this.originY;
      this.leftArrow.position[1] = this.originY;
      this.rightArrow.position[1] = this.originY;
      if(this.overlayLayer != null) {
         this.overlayLayer.kill();
      }

      // four touch areas around the selector: left, right, above and below
      this.overlayLayer = new Container();
      // Left area: from x 0 to the cell's left edge, matching the cell's height.
      RectWidget area = new RectWidget(0, this.rootLayer.getBounds()[1], this.rootLayer.getBounds()[0], this.rootLayer.getBottom() - this.rootLayer.getBounds()[1]);
      Sprite overlay = new Sprite(new Animation(area));
      overlay.listener = this;
      // Each area carries its own timers[2] value, which tells the four areas apart.
      overlay.timers[2] = (short)12032;
      this.overlayLayer.addChild(overlay);
      area = new RectWidget(this.rootLayer.getRight(), this.rootLayer.getBounds()[1], GameCanvas.width - this.rootLayer.getRight(), this.rootLayer.getBottom() - this.rootLayer.getBounds()[1]);
      overlay = new Sprite(new Animation(area));
      overlay.listener = this;
      overlay.timers[2] = (short)12033;
      this.overlayLayer.addChild(overlay);
      // Above area: the cell's width, from y 0 down to the cell's top; the area built next runs
      // from the cell's bottom to the screen bottom.
      area = new RectWidget(this.rootLayer.getBounds()[0], 0, this.rootLayer.getRight() - this.rootLayer.getBounds()[0], this.rootLayer.getBounds()[1]);
      overlay = new Sprite(new Animation(area));
      overlay.listener = this;
      overlay.timers[2] = (short)12034;
      this.overlayLayer.addChild(overlay);
      area = new RectWidget(this.rootLayer.getBounds()[0], this.rootLayer.getBottom(), this.rootLayer.getRight() - this.rootLayer.getBounds()[0], GameCanvas.height - this.rootLayer.getBottom());
      overlay = new Sprite(new Animation(area));
      overlay.listener = this;
      overlay.timers[2] = (short)12035;
      this.overlayLayer.addChild(overlay);
      this.host.addElement(this.overlayLayer);
      // The overlay starts hidden and is only added to the host here.
      this.overlayLayer.hide();
   }
}
