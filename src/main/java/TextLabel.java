import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A TextLabel is a body of colored text.
 *
 * <p>TextLabels can also cause text to wrap around a bounding <code>Rectangle</code>. This
 * is done by the <code>wrap()</code> method. If this method is never called, the text is
 * simply printed on a single line, which means it may overflow its bounds.</p>
 *
 */
public final class TextLabel implements Backdrop
{
	/** The metrics for the text. */
	private int ascent = 0, descent = 0, xOffset = 0, textWidth = 0,
		emWidth, yOffset = 0;

	/** The maximum width for the text. */
	private int maxWidth = Integer.MAX_VALUE;

	/** A collection of TextLabels, one for each line of text. */
	private Vector lines;

	/** The offsets to apply. */
	private int[] offset = {0,0};

	/** The bounding rectangle of the text, after it has been wrapped. */
	private int[] bounds = new int[4];

	/** The text for this TextLabel. */
	private String text;

	// Default drawing attributes
	private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * setColors stores the array it is given, so labels share this array by reference and changing
	 * its elements recolors every label that uses it.
	 */
	private static int[] defaultColor = GameCanvas.colorWhite;

	/**
	 * Padding is read as top, left, bottom, right: index 1 moves the left edge and index 0 raises
	 * the top of the bounds.
	 */
	private static int[] defaultBounds = new int[] {0,0,0,0};

	/**
	 * Alignment codes: 1 ends the text at the drawing point, 2 centers it, and any other value
	 * starts it there.
	 */
	private static int defaultAlign = 2;

	private static int defaultGap = 0;

	// Current drawing attributes
	private int[] colors = defaultColor, padding = defaultBounds, insets = null;

	private int align = defaultAlign, lineSpacing = defaultGap;

	private Font font = defaultFont;
	
	/**
	 * Creates a new TextLabel.
	 * The text will be centered by default.
	 *
	 * @param text The content.
	 */
	public TextLabel(final String text)
	{
		this.text = text;
		// updateMetrics calls wrap with maxWidth, still Integer.MAX_VALUE here, so a new label
		// stays unwrapped; wrap relies on this when it builds child labels.
		updateMetrics();
	}

	/**
	 * Changes the font.
	 *
	 * @param font The new font to use.
	 */
	public final void setFont(final Font font)
	{
		this.font = font;
		// The text is measured again and, if wrap was called before, wrapped again at the same
		// width, replacing the child lines.
		updateMetrics();
	}

	/**
	 * Changes the colors.
	 *
	 * @param colors The new colors, in RGB format.
	 */
	public final void setColors(final int[] colors)
	{
		// The array is stored, not copied.
		this.colors = colors;

		// Update any child TextLabels
		if(this.lines != null)
		{
			final Enumeration elements = this.lines.elements();

			while(elements.hasMoreElements())
			{
				((TextLabel)elements.nextElement()).setColors
					(colors);
			}
		}
	}

	/**
	 * Draws this object at the given point on the screen.
	 * If the text is wrapped, TextLabel draws each line
	 * separately.
	 *
	 * @param g The Graphics context to use.
	 * @param x The x coordinate of the drawing point.
	 * @param y The y coordinate of the drawing point.
	 * @return Always true.
	 */
	public final boolean paint(
		final Graphics g, final int x, final int y)
	{
		// Simple drawing if wrap() has not been called
		if(this.lines == null)
		{
			g.setFont(font);
			g.setColor(colors[0],colors[1],colors[2]);

			// The top edge is moved up by the ascent, so the baseline lies on the point
			g.drawString(this.text, x+this.xOffset +
				this.offset[0], y+this.yOffset + this.offset[1]
					- this.ascent, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			final Enumeration lineEnum = this.lines.elements();

			// Draw each line
			while(lineEnum.hasMoreElements())
			{
				final TextLabel line = (TextLabel)lineEnum.nextElement();
				// Every child is drawn at the same point; each one's yOffset places it on its own
				// row.
				line.paint(g, x, y);
			}
		}
		return true;
	}

	/**
	 * Returns a relative bounding rectangle for the text.
	 * The rectangle is relative to the drawing point, so
	 * add a point.
	 *
	 * @return A relative bounding rectangle.
	 */
	public final int[] getBounds()
	{
		return this.bounds;
	}

	/**
	 * Updates the metrics of this TextLabel.
	 * This method is called when the contents or the font
	 * is changed.
	 */
	private void updateMetrics()
	{
		// Reset metrics
		this.textWidth = this.font.stringWidth(this.text);

		this.emWidth = this.font.stringWidth("M");

		final int height = this.font.getHeight();

		// Baseline is at a y-coordinate relative to the top of the
		// drawing rect
		this.ascent = this.font.getBaselinePosition();
		this.descent = height - this.ascent;

		// Calculate the offset of the text, for drawing
		switch(this.align)
		{
			case 1:
				this.xOffset = 0 - this.textWidth;
				break;

			case 2:
				// Halving truncates, so an odd width loses one pixel to keep the text symmetric;
				// width 7 gives xOffset -3 and textWidth 6.
				this.xOffset = 0 - this.textWidth / 2;
				this.textWidth = 0 - (this.xOffset << 1);
				break;

			default:
				// Left alignment. Set the offset to zero
				// to print the text on the drawing point
				this.xOffset = 0;
				break;
		}

		// The bounds are now one unwrapped line long
		this.bounds[0] = this.xOffset - this.padding[1];
		// The bounds are relative to the baseline point, so the top edge sits one ascent above it.
		this.bounds[1] = 0 - this.ascent - this.padding[0];
		this.bounds[2] = this.textWidth + this.padding[1] +
			this.padding[3];
		this.bounds[3] = this.ascent + this.descent + this.padding[0] +
			this.padding[2];

		// Wrap the text
		this.wrap(this.maxWidth);
	}

	/**
	 * Wraps the text to a new width, changing the
	 * bounding rectangle and causing text to appear on multiple
	 * lines. Each line becomes a child TextLabel with the same
	 * font, alignment and colors, and the lines are centered
	 * vertically around the drawing point.
	 *
	 * <p>The text will never actually be wrapped inside of a word,
	 * making a very easy way to set horizontal text constraints.</p>
	 *
	 * @param newWidth The new width for the bounding rectangle.
	 */
	public final void wrap(final int newWidth)
	{
		// Width Integer.MAX_VALUE marks unwrapped text, and empty text would give no words for
		// nextElement below; in these cases lines is left as it was.
		if(newWidth <= 0 || newWidth == Integer.MAX_VALUE ||
			this.text.equals(""))
			return;

		// Update the maximum width
		this.maxWidth = newWidth;

		// Create a collection for the lines
		this.lines = new Vector();

		// Words are split on single spaces only. Consecutive spaces give empty words, and a line
		// break counts only as a "\n" standing between spaces.
		final Vector words = new Vector();

		StringBuffer line = new StringBuffer();

		// Parse the text
		for(int i = 0; i < this.text.length(); i++)
		{
			final StringBuffer word = new StringBuffer();

			// Accumulate characters for the current word
			while(i < this.text.length() &&
				this.text.charAt(i) != ' ')
			{
				word.append(this.text.charAt(i++));
			}

			words.addElement(word.toString());
		}

		final Enumeration words2 = words.elements();

		// At least one word exists, because the text is not empty.
		String word = (String)words2.nextElement();

		while(true)
		{
			final int lineWidth = this.font.stringWidth(
				line + " " + word);

			// The fit test is strict, and an empty line always takes the word, so a word wider
			// than maxWidth gets a line of its own instead of looping forever.
			if(lineWidth < this.maxWidth || line.length() == 0)
			{
				// Add the word if it fits, or if it couldn't fit on any
				// line
				line.append(' ');
				// A space goes before every word, including the first, so each line's text begins
				// with a space.
				line.append(word);

				if(words2.hasMoreElements())
				{
					word = (String)words2.nextElement();

					// Each "\n" word ends the current line
					while(word.equals("\n"))
					{
						this.lines.addElement(new TextLabel(line.toString()));

						line = new StringBuffer();

						if(!words2.hasMoreElements())
						{
							break;
						}

						// Get another word to add
						word = (String)words2.nextElement();
					}

					// The next word is tested against the same line.
					continue;
				}

				// There are no words left
				word = null;
			}

			// The current word would go off the edge of the bounds,
			// or no words are left, so add the current line
			this.lines.addElement(new TextLabel(line.toString()));

			// A non-null word here did not fit; it is kept and retried on the new empty line,
			// which always accepts it.
			if(word == null)
			{
				// There are no words left, so leave the loop
				break;
			}

			// Begin a new line
			line = new StringBuffer();
		}

		// Position each line relative to this position
		int y = 0 - (this.ascent + this.descent + this.lineSpacing)*
			this.lines.size() / 2;

		// The height of the line
		final int lineHeight = this.ascent + this.descent + this.lineSpacing;

		// Rows start half the total height above the point; three lines of height 12 start at -18
		// and sit at -18, -6 and 6.
		final Enumeration lineEnum = this.lines.elements();

		// Position each line
		while(lineEnum.hasMoreElements())
		{
			final TextLabel targetLine = (TextLabel)lineEnum.nextElement();

			// Create a small offsetY so each line is printed
			// below the previous one
			targetLine.yOffset = y;
			// setFont already runs updateMetrics with the child's default alignment, so alignment
			// is copied afterwards and metrics are computed again. Children keep the default
			// padding and never wrap, because their maxWidth stays Integer.MAX_VALUE.
			targetLine.setFont(this.font);
			targetLine.align = this.align;
			// yOffset survives this call, as updateMetrics does not touch it.
			targetLine.updateMetrics();

			targetLine.setColors(this.colors);

			// Update y for the next line
			y += lineHeight;
		}

		// Create a solid bounding rectangle for the wrapped text
		switch(this.align)
		{
			case 1:
				// The wrapped bounds always span maxWidth, whatever the widths of the actual
				// lines.
				this.bounds[0] = 0 - this.maxWidth;
				break;

			case 2:
				this.bounds[0] = 0 - this.maxWidth/2;
				break;

			default:
				this.bounds[0] = 0;
				break;
		}

		this.bounds[0] -= this.padding[1];

		// The top lines up with the first row: its baseline at minus half the total height, and
		// one ascent above that.
		this.bounds[1] = 0 - lineHeight*this.lines.size()/2 -
			this.ascent - this.padding[0];

		this.bounds[2] = this.maxWidth + this.padding[1] +
			this.padding[3];

		this.bounds[3] = lineHeight*this.lines.size() + this.padding[0] +
			this.padding[2];

		this.propagateOffsets();
	}

	/**
	 * Copies this TextLabel's offsets to its child TextLabels.
	 */
	private void propagateOffsets()
	{
		// If the text has been wrapped, propagate the offsets down
		// to the child TextLabels
		if(this.lines == null)
			return;

		final Enumeration lineEnum = this.lines.elements();

		// Update the offsets for each line
		while(lineEnum.hasMoreElements())
		{
			final TextLabel line = (TextLabel)lineEnum.nextElement();

			// The values are copied, so each child keeps its own offset array.
			line.offset[0] = this.offset[0];
			line.offset[1] = this.offset[1];
		}
	}
}
