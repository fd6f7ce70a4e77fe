/*
 * Starts the game canvas on first launch after setting its static screen size, key codes and
 * resource path, creating the canvas by class name. Later lifecycle calls pause or resume it, and
 * each call is noted in statusText.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
  private GameCanvas engine;
  public void startApp() {

	  GameCanvas.resourcePrefix = "/";
	  GameCanvas.debug = false;
	  GameCanvas.defaultHeight = 160;
	  GameCanvas.defaultWidth = 128;
	  GameCanvas.keyCodeSoftLeft = -6;
	  GameCanvas.keyCodeSoftRight = -7;
	  GameCanvas.keyCodeY = -8;
	  int[] backgroundColor = { 201, 253, 139 };
	  if (engine == null) {
		  GameCanvas.setMIDlet(this);
		  try {
			 // the concrete canvas class is looked up by name
			 engine = (GameCanvas) Class.forName("BounceGame").newInstance();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  Display.getDisplay(this).setCurrent(engine);
		  engine.start();
	  } else {
		  // A start while running pauses the game, at most once per 5 seconds. Otherwise keys are
		  // cleared and the game resumes.
		  engine.statusText += "startApp() ";
		  long now = System.currentTimeMillis();
		  if (!engine.paused && now - GameCanvas.lastPauseCheck > 5000L) {
			   GameCanvas.lastPauseCheck = now;
			   engine.pause();
		  } else {
			   engine.clearKeyStates();
			   engine.paused = false;
			   engine.resume();
		  }
 }
}
  public void pauseApp() {
	  if (engine != null) {
		  engine.statusText += "pauseApp() ";
	  }
	    // Acts only when the game is not already paused, so repeated calls do not pause twice.
	    if (engine != null && !engine.paused) {
      engine.clearKeyStates();
      engine.paused = true;
      engine.pause();
 }
  }
  public void destroyApp(boolean unconditional) {
	  if (engine != null) {
		  // Stops the game loop when the app is destroyed.
		  engine.stopLoop();
	  }
 }
}
