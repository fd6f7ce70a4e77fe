/*
 * Keeps a table of three rows of ten scores with names, loaded from and saved to the record named
 * highscore_agent, and shows it either as an animated scoreboard or as a name-entry screen.
 * buildScoreboard renders each entry into its own image sprite that slides in from below, blinking
 * the entry saved last. startEntry builds the entry screen with a text field plus done and cancel
 * buttons, after which onKeyDown routes keys and onSpriteUpdate adds key repeat for the up and
 * down keys. Confirming registers the score at its rank, saves the whole table and tells the
 * listener or the owning menu; qualifies lets callers test a score first.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen extends Sprite implements EventHandler
{
    /**
     * 1 while the scoreboard is built and 2 during name entry; onKeyDown acts only in state 2.
     */
    private int state;
    /**
     * Indexed [row][slot], with slot 0 the highest score; names line up with scores.
     */
    private int[][] scores;
    private String[][] names;
    /**
     * Slot filled by the last registerAndSave, or -1; buildScoreboard blinks that slot once and
     * resets it.
     */
    private int newIndex;
    private int slotCount;
    private int rowCount;
    private BitmapFont font;
    private TextInput nameField;
    private Sprite doneButton;
    private MenuScreen owner;
    private LayoutSpec scoreStyle;
    private LayoutSpec nameStyle;
    private static int gap;
    /**
     * Consecutive update calls for which up or down has been held; a repeat fires at 8.
     */
    private int keyCount;
    /**
     * Nine capital M characters, used only to measure how wide the name column must be.
     */
    private String blankName;
    /**
     * Name confirmed last; stored first in the saved record and prefilled in the next entry.
     */
    private static String lastName;
    private static String defaultName;
    private boolean finished;
    /**
     * Row and score waiting to be registered once the name is confirmed.
     */
    private int row;
    private int score;
    private boolean dirty;

    /**
     * Builds a 3 by 10 table prefilled with the default name, then loads the saved table; any
     * exception while loading falls back to resetScores.
     */
    public HighScoreScreen(final MenuScreen owner, final int rowCount, final int slotCount) {
        this.finished = false;
        this.scoreStyle = new LayoutSpec(-1, 1, 32, GameCanvas.width);
        this.nameStyle = new LayoutSpec(-1, 1, 33, GameCanvas.width);
        this.keyCount = 0;
        this.dirty = false;
        this.slotCount = 10;
        this.rowCount = 3;
        this.owner = owner;
        this.newIndex = -1;
        this.font = owner.getFont();
        this.scores = new int[3][10];
        this.names = new String[3][10];
        this.timers[2] = 12071;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 10; ++j) {
                this.names[i][j] = HighScoreScreen.defaultName;
            }
        }
        final StringBuffer sb = new StringBuffer();
        for (int k = 0; k < 9; ++k) {
            sb.append("M");
        }
        this.blankName = sb.toString();
        try {
            this.loadScores();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.resetScores();
        }
    }

    /**
     * Fills each row from the bottom: slot 9 gets 250, slot 8 gets 500, up to 2500 in slot 0.
     * Names are left as they were.
     */
    private final void resetScores() {
        for (int i = 0; i < this.rowCount; ++i) {
            int n = 250;
            for (int j = this.slotCount - 1; j >= 0; --j) {
                this.scores[i][j] = n;
                n += 250;
            }
        }
    }

    public final void onSpriteFinished(final Sprite sprite) {
    }

    /**
     * Handles updates from the entry container, whose timers[2] is 6023; other sprites are ignored
     * and true is always returned.
     */
    public final boolean onSpriteUpdate(final Sprite sprite) {
        switch (sprite.timers[2]) {
            default: {
                break;
            }
            case 6023: {
                // holding key 1 or 6 for eight frames repeats it into the name field
                if (this.owner.isKeyDown(Canvas.UP)) {
                    ++this.keyCount;
                    if (this.keyCount == 8) {
                        this.nameField.onKeyDown(Canvas.UP);
                        this.keyCount = 0;
                    }
                }
                else if (this.owner.isKeyDown(Canvas.DOWN)) {
                    ++this.keyCount;
                    if (this.keyCount == 8) {
                        this.nameField.onKeyDown(Canvas.DOWN);
                        this.keyCount = 0;
                    }
                }
                else {
                    this.keyCount = 0;
                }
            }
        }
        return true;
    }

    public final boolean onSpriteValidate(final Sprite sprite) {
        return true;
    }

    public final boolean onEffectEvent(final Sprite sprite, final int axis, final int event) {
        return true;
    }

    public final void onSpriteEvent(final Sprite sprite, final int event) {
    }

    /**
     * Key codes 35 and 42 are the Canvas pound and star keys, matching the "# done" and "* cancel"
     * labels, and 17 and 15 act the same; every other key edits the field.
     */
    public final void onKeyDown(final int keyCode) {
        switch (this.state) {
            case 2: {
                switch (keyCode) {
                    default: {
                        this.nameField.onKeyDown(keyCode);
                        this.updateDoneButton();
                        break;
                    }
                    case 17:
                    case 35: {
                        // An empty name does nothing, in line with the hidden done button.
                        if (this.nameField.getText().length() > 0) {
                            HighScoreScreen.lastName = this.nameField.getText();
                            // The entry screen is removed before saving; a listener, when set,
                            // takes over with the saved-score event, otherwise the menu shows the
                            // scoreboard itself.
                            this.owner.currentScreen.kill();
                            this.registerAndSave(this.row, this.score, HighScoreScreen.lastName);
                            if (this.listener != null) {
                                this.listener.onSpriteEvent(this, 12071202);
                                break;
                            }
                            this.owner.showHighScores();
                            this.owner.notifyHighScore();
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 15:
                    case 42: {
                        // Cancel drops the score without saving and reports to the listener, or
                        // else returns the menu to its options.
                        this.owner.currentScreen.kill();
                        if (this.listener != null) {
                            this.listener.onSpriteEvent(this, 12071201);
                            break;
                        }
                        this.owner.enterState((byte)103);
                        this.owner.showOptionsMenu();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Empty text hides the done button and removes its listener so it cannot fire; any text brings
     * both back.
     */
    private final void updateDoneButton() {
        final String text = this.nameField.getText();
        if (text.length() == 0) {
            this.doneButton.hide();
            this.doneButton.listener = null;
        }
        else {
            this.doneButton.show();
            this.doneButton.listener = this;
        }
    }

    public final void startEntry(final int row, final int score) {
        this.row = row;
        this.score = score;
        this.state = 2;
        final Container container = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        container.setBackground(MenuScreen.getTextColor());
        // The field is as wide as two nine-character names plus the gap, the same width
        // buildScoreboard gives each line.
        final int[] bounds = new TextWidget(this.owner.getFont(), this.nameStyle, this.blankName, null).getBounds();
        final LayoutSpec layoutSpec = new LayoutSpec(-1, 1, 34, (bounds[2] << 1) + HighScoreScreen.gap);
        final Sprite dialogWithColors = this.owner.createDialog(container, this.owner.getPropertyOr("G_ENTER_NAME", "enter your name"), (short)0, 0, new int[] { MenuScreen.scale, MenuScreen.scale, MenuScreen.scale, MenuScreen.scale * 3 });
        (this.nameField = new TextInput(this, this.owner.getFont(), layoutSpec, MenuScreen.getTextColor(), 9, null)).setText(HighScoreScreen.lastName);
        this.nameField.setBackground(MenuScreen.getTextColor());
        ((Sprite)this.nameField).position[0] = GameCanvas.width / 2;
        // The field is centred, with its bottom one scale unit above the dialog's top.
        this.nameField.setBottom(dialogWithColors.getBounds()[1] - MenuScreen.scale);
        container.addChild(this.nameField);
        this.doneButton = this.owner.configureDialog(container, MenuScreen.useMarker ? ("# " + this.owner.getPropertyOr("G_DONE", "done")) : this.owner.getPropertyOr("G_DONE", "done"), (short)6021, 0);
        this.doneButton.setBottom(GameCanvas.height);
        this.doneButton.setRight(GameCanvas.width);
        this.doneButton.listener = this;
        // Runs after the field is prefilled with the last name, so the done button starts hidden
        // only when there is no name yet.
        this.updateDoneButton();
        final Sprite dialog = this.owner.configureDialog(container, MenuScreen.useMarker ? ("* " + this.owner.getPropertyOr("G_CANCEL", "cancel")) : this.owner.getPropertyOr("G_CANCEL", "cancel"), (short)6022, 0);
        dialog.setBottom(GameCanvas.height);
        dialog.setLeft(0);
        dialog.listener = this;
        // Tags the container so onSpriteUpdate applies key repeat to it.
        container.timers[2] = 6023;
        container.listener = this;
        ((GameCanvas)this.owner).addElement(container);
        this.owner.currentScreen = container;
    }

    /**
     * Rejects a score already on the row unless ties are allowed, then accepts it if it beats any
     * slot. With the reset table, 300 qualifies because slot 9 holds 250, while 500 without ties
     * is refused because slot 8 holds 500.
     */
    public final boolean qualifies(final int row, final int score, final boolean allowTie) {
        if (!allowTie) {
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.scores[row][i] == score) {
                    return false;
                }
            }
        }
        for (int j = 0; j < this.slotCount; ++j) {
            if (this.scores[row][j] < score) {
                return true;
            }
        }
        return false;
    }

    public final Container buildScoreboard(final int row) {
        this.state = 1;
        final Container container = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        container.setBackground(MenuScreen.getTextColor());
        int n2 = GameCanvas.height;
        int n3 = MenuScreen.scale;
        final TextWidget textWidget = new TextWidget(this.font, this.scoreStyle, "0000000", null);
        final TextWidget textWidget2 = new TextWidget(this.font, this.nameStyle, this.blankName, null);
        final int[] bounds = textWidget2.getBounds();
        final int n4 = (bounds[2] << 1) + HighScoreScreen.gap;
        final int n5 = bounds[3];
        // n6 is the space between lines, four times larger after the title.
        final int n6 = MenuScreen.scale / 6;
        for (int i = 0; i <= this.slotCount; ++i) {
            if (i > 0) {
                textWidget.setText(GameCanvas.padNumber(this.scores[row][i - 1], 7));
                textWidget2.setText(this.names[row][i - 1]);
            }
            else {
                textWidget.setText(this.owner.getPropertyOr("G_HIGHSCORES", "highscores"));
            }
            final Image blankImage = GameCanvas.createBlankImage(n4, n5, 0);
            final Graphics graphics = blankImage.getGraphics();
            final int[] textColors = MenuScreen.getTextColor();
            graphics.setColor(textColors[0], textColors[1], textColors[2]);
            graphics.fillRect(0, 0, n4, n5);
            if (i > 0) {
                textWidget.paint(graphics, blankImage.getWidth() / 2 + HighScoreScreen.gap / 2, 0);
                textWidget2.paint(graphics, blankImage.getWidth() / 2 - HighScoreScreen.gap / 2, 0);
            }
            else {
                textWidget.paint(graphics, blankImage.getWidth() / 2 - textWidget.getBounds()[2] / 2, 0);
            }
            final Sprite sprite = new Sprite(new Animation(blankImage));
            sprite.position[0] = GameCanvas.width / 2;
            sprite.setTop(n2);
            // Only the first build after a registration blinks the new entry, since newIndex is
            // cleared here.
            if (this.newIndex >= 0 && i - 1 == this.newIndex) {
                sprite.setBlink(6);
                this.newIndex = -1;
            }
            final BoundedMover boundedMover = new BoundedMover(sprite, 16);
            // Start tops begin at the screen height and step by line height, spacing and a third
            // of a scale, while n3, handed to the mover, starts at one scale and steps by line
            // height and spacing only. With scale 24 and 20-pixel lines, the title gets 24 and the
            // first entry 24 + 20 + 16 = 60.
            boundedMover.setAttribute(1, n3);
            boundedMover.setAttribute(4, 9);
            boundedMover.setAttribute(10220222, 0);
            boundedMover.setAttribute(3, 0 - MenuScreen.scale / 2);
            sprite.setVerticalEffect(boundedMover);
            container.addChild(sprite);
            final int n7 = n2 + (blankImage.getHeight() + ((i == 0) ? (n6 << 2) : n6));
            n3 += blankImage.getHeight() + ((i == 0) ? (n6 << 2) : n6);
            n2 = n7 + MenuScreen.scale / 3;
        }
        return container;
    }

    /**
     * Stores the score in the first slot whose score is at most the new one, so a tie ranks above
     * the older entry and the last entry falls off; a score below every slot is not stored, yet
     * the table is still saved.
     */
    private final void registerAndSave(final int n, final int n2, final String s) {
        // insert the score at its rank, shifting lower entries down
        this.newIndex = -1;
        int i = 0;
        while (i < this.slotCount) {
            // For 500 against 600, 500, 400 the new entry takes the old 500's slot and pushes it
            // and everything below down one.
            if (this.scores[n][i] <= n2) {
                this.newIndex = i;
                int n3 = this.slotCount - 1;
                while (n3 > this.newIndex) {
                    this.scores[n][n3] = this.scores[n][n3 - 1];
                    this.names[n][n3] = this.names[n][n3 - 1];
                    --n3;
                }
                this.scores[n][this.newIndex] = n2;
                this.names[n][this.newIndex] = s;
                break;
            }
            ++i;
        }
        // Record layout: last name, then for each row and slot a score and a name; loadScores
        // reads the same order, so both must change together. Write failures are only printed,
        // leaving the table in memory.
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(HighScoreScreen.lastName);
            for (int j = 0; j < this.rowCount; ++j) {
                for (int k = 0; k < this.slotCount; ++k) {
                    dataOutputStream.writeInt(this.scores[j][k]);
                    dataOutputStream.writeUTF(this.names[j][k]);
                }
            }
            dataOutputStream.close();
            MenuScreen.writeRecord("highscore_agent", byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record in the order registerAndSave writes it; any read failure goes up to the
     * constructor.
     */
    private final void loadScores() throws Exception {
        final DataInputStream openRecordStreamByName = MenuScreen.openRecordStreamByName("highscore_agent");
        HighScoreScreen.lastName = openRecordStreamByName.readUTF();
        for (int i = 0; i < this.rowCount; ++i) {
            for (int j = 0; j < this.slotCount; ++j) {
                this.scores[i][j] = openRecordStreamByName.readInt();
                this.names[i][j] = openRecordStreamByName.readUTF();
            }
        }
        openRecordStreamByName.close();
    }

    static {
        // Takes MenuScreen.scale's value when this class is initialised and does not follow later
        // changes.
        HighScoreScreen.gap = MenuScreen.scale / 4;
        HighScoreScreen.lastName = "";
        HighScoreScreen.defaultName = "player";
    }
}
