/*
 * Draws a string in a bitmap font and keeps its bounds matched to the laid-out text. The
 * constructor and setText change the text's case to what the font supports, then call layout.
 * layout measures and wraps the text and places the box by alignment, anchor and padding. paint
 * draws the text with an optional padded background, and toImage renders the widget onto a new
 * image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextWidget extends RectWidget {
	 private String text;
	 private BitmapFont font;
	 private LayoutSpec style;
	 private int[] padding;
	 
	 public TextWidget(BitmapFont font, LayoutSpec style, String text, int[] padding) {
		this.text = text;
		this.style = style;
		BitmapFont source = font;
		// each widget works on its own copy of the font
		this.font = new BitmapFont(source.image, source.ascent, source.descent, source.charWidths, 
		    source.charMap, source.withAccents, source.accentOffset, source.lineOffsets, source.lineCounts, 
		    source.glyphPos, source.hasUpperCase, source.hasLowerCase, source.dotlessI);
		this.padding = padding;

		// Null text is shown as the word "null".
		if (this.text == null) {
			this.text = "null";
		}
		// Fonts that lack one case get the text turned into the other case.
		if (!font.hasUpperCase) {
			this.text = this.text.toLowerCase();
		} else if (!font.hasLowerCase) {
			this.text = this.text.toUpperCase();
		}
		layout();
	 }
	 
	 private void layout() {
		 final BitmapFont f = font;
		 final int ascent = f.ascent;
		 final int descent = f.descent;

		 bounds[2] = font.getTextWidth(text, style);
		 final int[] bounds = this.bounds;
		 
		 BitmapFont font = this.font;
		 final String text = this.text;
		 final LayoutSpec style = this.style;
		 final int n = 3;
		 font.wrapText(text, style);
		 // Wrapped height is (lines-1) times (lineSpacing + line height), plus one line. With 3
		 // lines, ascent 8, descent 2 and spacing 1 that gives 2*11+10 = 32. Unbounded width or a
		 // single line gives one line height.
		 bounds[n] = ((style.width < Integer.MAX_VALUE 
				 && font.lines.size() > 1) 
				 ? 
				 (Math.max(0, font.lines.size() - 1) * (style.lineSpacing + f.ascent + f.descent) + f.ascent + f.descent) 
				 : 
				 (f.ascent + f.descent));
		 // Align 0 puts the left edge at the reference point, 1 puts the right edge there, and 2
		 // centres the box.
		 switch (style.getHorizontalAlign()) {
		 case 0:
			 bounds[0] = 0;
			 break;
		 case 1:
			 bounds[0] = 0 - bounds[2];
			 break;
		 case 2:
			 bounds[0] = 0 - bounds[2] / 2;
			 break;
		 }
		 // Picks what the vertical reference means: 0 the baseline, 32 the top, 16 the bottom, 48
		 // the middle. With ascent 8 and descent 2, mode 48 puts the top at -5.
		 switch (style.getFillMode()) {
		 case 0:
			 bounds[1] = 0 - ascent;
			 break;
		 case 32:
			 bounds[1] = 0;
			 break;
		 case 16:
			 bounds[1] = 0 - (ascent + descent);
			 break;
		 case 48:
			 bounds[1] = 0 - (ascent + descent) / 2;
			 break;
		 }
		 // Align 4 lifts the box by its full height and 8 by half of it.
		 switch (style.getVerticalAlign()) {
		 case 4:
			 bounds[1] -= bounds[3];
			 break;
		 case 8:
			 bounds[1] -= bounds[3] / 2;
			 break;
		 }
		 // Padding is read as left, top, right, bottom. It widens the box only when there is a
		 // background, and hasBounds then lets RectWidget.paint fill it.
		 if (padding != null && background != null) {
			 bounds[0] -= padding[0];
			 bounds[2] += padding[2] + padding[0];
			 bounds[1] -= padding[1];
			 bounds[3] += padding[3] + padding[1];
			 hasBounds = true;
		 } 
	 }
	 
	 public final void setText(String text) {
		 this.text = text == null ? "null" : text;
		 if (!font.hasUpperCase) {
			 this.text = this.text.toLowerCase();
		 } else if (!font.hasLowerCase) {
			 this.text = this.text.toUpperCase();
		 }
		 layout();
	 }
	 
	 public final Image toImage() {
		 Sprite sprite = new Sprite(new Animation(this));
		 // Wrapping itself in a sprite gives the image size.
		 final int n = sprite.getBounds()[2];
		 final int n2 = sprite.getBounds()[3];
		 Image blankImage = GameCanvas.createBlankImage(sprite.getBounds()[2], sprite.getBounds()[3], 0);
		 Graphics graphics = blankImage.getGraphics();
		 if (background == null) {
			 graphics.setColor(GameCanvas.colorGreen[0], GameCanvas.colorGreen[1], GameCanvas.colorGreen[2]);
			 graphics.fillRect(0, 0, n, n2);
		 } else {
			 graphics.setColor(background[0], background[1], background[2]);
			 graphics.fillRect(0, 0, n, n2);
		 }
		 switch (style.getHorizontalAlign()) {
		 case 0:
			 sprite.position[0] = 0;
			 break;
		 case 1:
			 // Right-aligned text is anchored at the image's right edge and centred text at its
			 // middle, so the box starts at x 0.
			 sprite.position[0] = n;
			 break;
		 case 2:
			 sprite.position[0] = n / 2;
			 break;
		 }
		 // Puts the top of the box at y 0 of the image.
		 sprite.setTop(0);
		 sprite.render(0, 0, graphics);
		 // without a background the key colour is made transparent
		 if (background == null) {
			 blankImage = GameCanvas.applyColorKey(blankImage, GameCanvas.colorGreen);
		 }
		 return blankImage;
	 }
	 
	 public final boolean paint(Graphics g, int refX, int refY) {
		 if (padding != null) {
			 // The padded background is drawn only when filled is set.
			 if (filled) {
				 super.paint(g, refX, refY);
			 }
			 switch (style.getHorizontalAlign()) {
			 // Left-aligned text moves in by the left padding and right-aligned text by the right
			 // padding. Centred text is not moved.
			 case 0:
				 font.drawText(g, text, refX + padding[0], refY, style);
				 break;
			 case 1:
				 font.drawText(g, text, refX - padding[2], refY, style);
				 break;
			 case 2:
				 font.drawText(g, text, refX, refY, style);
				 break;
			 }
		 } else {
			 font.drawText(g, text, refX, refY, style);
		 }
		 return true;
	 }

	 public final int[] getBounds() {
		 return bounds;
	 }
}
