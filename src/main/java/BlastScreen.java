import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Blast: a bubble shooter (slot 0). Skeleton.
public final class BlastScreen extends BaseScreen {

	public static Animation[] tiles;
	public static Animation bonusTile;

	public static int blastFrameWidth;
	public static int blastFrameHeight;
	public static int bombsterX;
	public static int bombsterY;
	public static int bombsterWidth;
	public static int bombsterHeight;

	static {
		blastFrameWidth = 12;
		blastFrameHeight = 12;
		bombsterX = 0;
		bombsterY = 24;
		bombsterWidth = 12;
		bombsterHeight = 12;
	}

	public BlastScreen(MenuScreen menu) {
		super(menu);
	}

	public void init() {
		try {
			Image img = GameCanvas.createImage("blast.png");
			int sheetX = 0;
			int sheetY = 0;
			tiles = new Animation[11];
			for (int i = 0; i < 10; i++) {
				tiles[i] = new Animation(img, sheetX, sheetY, blastFrameWidth, blastFrameHeight, 1);
				if ((sheetX += blastFrameWidth) >= img.getWidth()) {
					sheetX = 0;
					sheetY += blastFrameHeight;
				}
			}
			bonusTile = new Animation(img, bombsterX, bombsterY, bombsterWidth, bombsterHeight, 2);
			bonusTile.setFrameDelay(2);
			tiles[10] = bonusTile;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onShow() {
	}

	public void loadData() throws Exception {
		throw new IOException();
	}

	public void setActive(boolean paused) {
	}

	public int getMode() {
		return 0;
	}

	public void refresh() {
	}

	public boolean isDone() {
		return false;
	}

	public void releaseResources() {
	}

	public void returnToMenu() {
		screen.markSwitchPending();
	}

	public void readState(DataInputStream in) throws IOException {
		throw new IOException();
	}

	public boolean updateGame() {
		return true;
	}

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public Backdrop createBackdrop() {
		return new RectWidget(0, 0, GameCanvas.width, GameCanvas.height);
	}
}
