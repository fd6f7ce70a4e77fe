/**
 * Shows a caption followed by a number, built as a container of two sprites. The number sprite
 * wraps a TextWidget that setValue rewrites. The caption sprite is placed so its right edge meets
 * the number's left edge. Font and layout style are loaded once into static fields and shared by
 * every label.
 */
public final class NumberLabel extends Container {
	private Sprite header;
	private TextWidget text;

	private int digits;
	private static BitmapFont font;
	private static LayoutSpec labelStyle;
	public static int baselineOffset = 0;

	/**
	 * Returns the cached font. Otherwise it loads the bitmap font resource, and if that throws, it
	 * takes the menu screen's font. baselineOffset is set only on that fallback path.
	 */
	private static BitmapFont loadFont() {
		if (NumberLabel.font != null) {
			return NumberLabel.font;
		}
		try {
			if ("/ErnestReg10pxCaps.gfnt".length() > 0) {
				NumberLabel.font = new BitmapFont("/ErnestReg10pxCaps.gfnt");
				return NumberLabel.font;
			}
		} catch (Exception ex) {}
		// fall back to the menu screen's font
		NumberLabel.font = ((MenuScreen) GameCanvas.instance).getFont();
		NumberLabel.baselineOffset = (NumberLabel.font.ascent + NumberLabel.font.descent) / 2;
		return NumberLabel.font;
	}

	public static void setFont(BitmapFont font) {
		NumberLabel.font = font;
		// Half the line height, e.g. ascent 8 and descent 2 give 5.
		NumberLabel.baselineOffset = (NumberLabel.font.ascent + NumberLabel.font.descent) / 2;
	}

	static {
		// The style is built once, from the font's letter spacing and the screen width.
		final BitmapFont loadFont = loadFont();
		NumberLabel.labelStyle = new LayoutSpec(loadFont.letterSpacing, 3, 56, GameCanvas.width);
	}
	
	public NumberLabel(String content, int digits) {
	    // The caption text gets a trailing colon.
	    this(new Animation(new TextWidget(loadFont(),
	        labelStyle, content + ":", null)), digits, 0);
 }
	
	private NumberLabel(Animation template, int digits, int spacing) {
		this(new Sprite(template), digits, 0);
	}
	
	private NumberLabel(Sprite template, int digits, int spacing) {
		if (NumberLabel.font == null) {
			loadFont();
		}
		this.digits = digits;
		String value;
		if (digits > 0) {
			// With a digit count, 0 is padded to that width. Otherwise the text is just "0".
			value = GameCanvas.padNumber(0, digits);
		} else {
			value = "0";
		}
		this.text = new TextWidget(NumberLabel.font,
		    labelStyle, value, null);
		this.header = new Sprite(new Animation(this.text));
		this.addChild(this.header);
		// Places the caption's right edge at the number's left edge, minus the spacing.
		template.setRight(this.header.getBounds()[0] - spacing);
		// Text captions are lowered by the same offset as the number, so both share a baseline.
		if (template.scene.frameAt(0) instanceof TextWidget) {
			template.position[1] += NumberLabel.baselineOffset;
		}
		this.header.position[1] += NumberLabel.baselineOffset;
		this.addChild(template);
	}
	
	public final void setValue(int value) {
		if (this.digits > 0) {
			this.text.setText(GameCanvas.padNumber(value, this.digits));
		} else {
			this.text.setText(String.valueOf(value));
		}
	}
}
