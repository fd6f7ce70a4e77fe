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

	public final void setText(String s) {
		text = s.length() > maxLength ? s.substring(0, maxLength) : s;
		update();
	}

	public final String getText() {
		return text;
	}

	public final void onKeyDown(int key) {
		final int n = text.length();
		switch (key) {
			case 1:
			case 50:
				cycle(1);
				break;
			case 6:
			case 56:
				cycle(-1);
				break;
			case 5:
			case 54:
			case 8:
			case 53:
				if (n < maxLength) {
					text += CHARS.charAt(0);
				}
				break;
			case 2:
			case 52:
				if (n > 0) {
					text = text.substring(0, n - 1);
				}
				break;
			default:
				return;
		}
		update();
	}

	// next (step 1) or previous (step -1) character at the cursor; an empty name starts with the first one
	private void cycle(int step) {
		final int n = text.length();
		if (n == 0) {
			text = CHARS.substring(0, 1);
			return;
		}
		final int i = (CHARS.indexOf(text.charAt(n - 1)) + step + CHARS.length()) % CHARS.length();
		text = text.substring(0, n - 1) + CHARS.charAt(i);
	}

	private void update() {
		label.setText(text);
		labelSprite.scene.refresh();
		final int[] b = label.getBounds();
		final int n = text.length();
		if (n > 0) {
			// a trailing space is not drawn: the box goes right of the text, as wide as a letter
			final char c = text.charAt(n - 1);
			measure.setText(String.valueOf(c == ' ' ? CHARS.charAt(0) : c));
			final int w = measure.getBounds()[2];
			final int right = b[0] + b[2] - padding[2] + (c == ' ' ? w : 0);
			cursor.setBounds(right - w - 1, b[1] + padding[1] - 1, w + 1, b[3] - padding[1] - padding[3] + 1);
			cursorSprite.setBlink(SelectorMenu.focusEffect);
		} else {
			cursor.setBounds(b[0], b[1], 0, b[3]);
			cursorSprite.hide();
		}
		cursorSprite.scene.refresh();
		updateBounds();
	}
}
