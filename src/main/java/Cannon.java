import javax.microedition.lcdui.Image;

// Cannon: the Bounce "host" picture that rides on the player's bar (ColorWheel.rider).
public final class Cannon extends Sprite {

	Effect target;

	private int blinkTime;

	public Cannon(BounceGame2 game, Image skin) {
		super(new Animation(skin));
	}

	public final void setSource(Image skin) {
		setScene(new Animation(skin));
	}

	public final void blink() {
		setBlink(1);
		blinkTime = 8;
	}

	/**
	 * Counts the blink set by blink() down over 8 calls, then shows the cannon; always returns
	 * true.
	 */
	public final boolean canProceed() {
		if (blinkTime > 0 && --blinkTime == 0) {
			show();
		}
		return true;
	}
}
