/*
 * Draws an image, or one rect of it, as an animation frame. Without region bounds the whole image
 * is drawn, centred on x,y. With bounds, the box is centred on x,y and the sheet is drawn shifted
 * under a clip so only that region shows. If a frame offset was also given, the whole image is
 * drawn at that offset instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends RectWidget {
	public static boolean debugEnabled = false;
	private Image image;
	private int shiftX;
	private int shiftY;
	private int originX;
	private int originY;
	private boolean clipped;
	private int[] frameOffset;
	public ImageSprite(Image image) {
		this(0, 0, image);
	}

	private ImageSprite(int x, int y, Image image) {
	    this(0, 0, image, null, null);
 }
	
	public ImageSprite(int x, int y, Image image, int[] bounds, int[] offset) {
		super(x, y, image.getWidth(), image.getHeight());
		this.image = image;
		int[] frameOffset = offset;
		if (bounds != null) {
			clipped = true;
			setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
			// Example: x 0 and region {16,0,16,16}. The box becomes {-8,-8,16,16} and originX is
			// -24, so sheet column 16 lands on the clip's left edge at refX-8.
			this.originX = x - bounds[0] - bounds[2] / 2;
			this.originY = y - bounds[1] - bounds[3] / 2;
			if (frameOffset != null) {
				this.frameOffset = frameOffset;
			}
		} else {
			this.clipped = false;
		}
		this.bounds[0] = x - this.bounds[2] / 2;
		this.bounds[1] = y - this.bounds[3] / 2;
	}
	
	public final boolean paint(Graphics g, int refX, int refY) {
		Image img = this.image;
		if (!clipped) {
			g.drawImage(img, refX + this.bounds[0], refY + this.bounds[1], 20);
		} else {
			if (frameOffset != null) {
				g.drawImage(img, refX + this.frameOffset[0], refY + this.frameOffset[1], 20);
				return true;
			}
			// draw only the frame's region of the sheet
			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipW = g.getClipWidth();
			int savedClipH = g.getClipHeight();
			g.clipRect(refX + this.bounds[0] + this.shiftX, refY + this.bounds[1] + this.shiftY, 
				this.bounds[2], this.bounds[3]);
			g.drawImage(img, refX + this.originX + this.shiftX, refY + this.originY + this.shiftY, 20);
			g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		}
		return true;
	}
	
	public final void move(int dx, int dy) {
		// Clipped frames shift the clip and the image together. Plain images move their bounds.
		if (clipped) {
			shiftX += dx;
			shiftY += dy;
		} else {
			bounds[0] += dx;
			bounds[1] += dy;
		}
	}
	
	public final int[] getBounds() {
		return super.getBounds();
	}
}
