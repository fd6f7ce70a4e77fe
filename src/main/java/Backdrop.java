/*
 * Defines a type that draws itself on an LCDUI Graphics and reports an int-array bounds.
 */
import javax.microedition.lcdui.Graphics;

public interface Backdrop {
	boolean paint(Graphics g, int x, int y);

	int[] getBounds();
}
