import javax.microedition.lcdui.Canvas;

// The name field of the new-high-score entry: the text, and a blinking box on the
// last character, which is the one being edited. UP/DOWN cycle it through A-Z, 0-9
// and space, RIGHT/FIRE append a character, LEFT deletes the last one.
public final class TextInput extends Container {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
	private String text = "";
	private int maxLength;
	private int[] padding;
	private TextWidget label;
	private TextWidget measure;
	private RectWidget cursor;
	private Sprite labelSprite;
	private Sprite cursorSprite;

	public TextInput(EventHandler listener, BitmapFont font, LayoutSpec style, int[] colors, int maxLength, int[] padding) {
		this.listener = listener;
		this.maxLength = maxLength;
		// Null padding becomes four zeros for the cursor arithmetic in update().
		this.padding = padding == null ? new int[4] : padding;
		label = new TextWidget(font, style, "", padding);
		label.setBackground(colors);
		measure = new TextWidget(font, style, "", null);
		cursor = new RectWidget();
		cursor.filled = false;
		labelSprite = new Sprite(new Animation(label));
		cursorSprite = new Sprite(new Animation(cursor));
		addChild(labelSprite);
		addChild(cursorSprite);
		setBackground(colors);
		update();
	}

	public final void setText(String value) {
		text = value.length() > maxLength ? value.substring(0, maxLength) : value;
		update();
	}

	public final String getText() {
		return text;
	}

	public final void onKeyDown(int key) {
		final int length = text.length();
		switch (key) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				cycle(1);
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				cycle(-1);
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				if (length < maxLength) {
					// Right and Fire append 'A', the first of CHARS. At maxLength the key adds
					// nothing but still redraws.
					text += CHARS.charAt(0);
				}
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				if (length > 0) {
					text = text.substring(0, length - 1);
				}
				break;
			default:
				// Any other key leaves the text as it is and skips the redraw.
				return;
		}
		update();
	}

	// next (step 1) or previous (step -1) character at the cursor; an empty name starts with the first one
	private void cycle(int step) {
		final int length = text.length();
		if (length == 0) {
			text = CHARS.substring(0, 1);
			return;
		}
		// Adding CHARS.length keeps the index non-negative. DOWN on 'A' gives (0 - 1 + 37) % 37 =
		// 36, the space. A character not in CHARS has index -1, so UP turns it into 'A' and DOWN
		// into '9'.
		final int i = (CHARS.indexOf(text.charAt(length - 1)) + step + CHARS.length()) % CHARS.length();
		text = text.substring(0, length - 1) + CHARS.charAt(i);
	}

	private void update() {
		label.setText(text);
		// The scene is refreshed before getBounds so the bounds are those of the new text.
		labelSprite.scene.refresh();
		final int[] labelBounds = label.getBounds();
		final int length = text.length();
		if (length > 0) {
			// a trailing space is not drawn: the box goes right of the text, as wide as a letter
			final char c = text.charAt(length - 1);
			// A space shows no glyph, so the box takes the width of 'A' in its place.
			measure.setText(String.valueOf(c == ' ' ? CHARS.charAt(0) : c));
			final int letterWidth = measure.getBounds()[2];
			final int right = labelBounds[0] + labelBounds[2] - padding[2] + (c == ' ' ? letterWidth : 0);
			// The box is one pixel wider and taller than the letter and starts one pixel above the
			// inner top, so its outline surrounds the glyph.
			cursor.setBounds(right - letterWidth - 1, labelBounds[1] + padding[1] - 1, letterWidth + 1, labelBounds[3] - padding[1] - padding[3] + 1);
			cursorSprite.setBlink(SelectorMenu.focusEffect);
		} else {
			// With no text the box has zero width and stays hidden.
			cursor.setBounds(labelBounds[0], labelBounds[1], 0, labelBounds[3]);
			cursorSprite.hide();
		}
		cursorSprite.scene.refresh();
		updateBounds();
	}
}
