import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable{
	
	private boolean isThreadActive = false;
	
	private static int version = 18;
	private boolean repaintReady = true;
	private boolean pauseRequested, resumeRequested;
	public static boolean hidden = false;
	public static boolean debug = false;
	private static boolean inputLocked = false;
	public static long lastPauseCheck;
	private static boolean painting = false;
	
	// the length of a frame in ms: the loop waits out what a frame leaves
	private int sleepInterval = 50;
	private static int screenState, screenType;
	public String statusText = "";
	
	
	/**
	 * A one-shot clip for the next paint, drawn shifted by paintOffset.
	 */
	public int[] clipOverride;
	
	// The sound player that createAudio() makes.
	public static SoundPlayer audio;
	
	private long lastFrameTime = 0;
	
	public static boolean suspended = false;

	// The menu's sound on/off flag; the SoundPlayer plays nothing while it is off.
	public static boolean soundEnabled = true;
	
	// Input handling
	private int[] pointerPressedPos ={Integer.MIN_VALUE, Integer.MIN_VALUE};
	private int[] pointerReleasedPos = {Integer.MIN_VALUE, Integer.MIN_VALUE};
	private int[] pointerDraggedPos = {Integer.MIN_VALUE, Integer.MIN_VALUE};
	
	// Whether container clip has been applied during paint().
	public boolean clipApplied = false;
	
	public static int[] clipRect;

	public static int defaultWidth = -1;
	public static int defaultHeight = -1;
	
	public static int keyCodeSoftLeft = 0;
	public static int keyCodeSoftRight =  0;
	public static int keyCodeY =  0;
	
	private int redrawInterval = 1;
	static int redrawCountdown = 1;
	
	private static MIDlet midlet;
	
	public static final int[] colorBlack = {0, 0, 0};
	public static final int[] colorWhite = {255, 255, 255};
	public static final int[] colorRed = {255, 0, 0};
	public static final int[] colorGreen = {0, 255, 0};
	public static final int[] colorCyan = {0, 255, 255};
	public static final int[] colorYellow = {255, 255, 0};
	private Thread thread;
	private int frameCount = 0;
	private int idleCount = 0;
	public static GameCanvas instance;
	private boolean running = false;
	public boolean paused = false;
	public static String resourcePrefix = "/";
	private Container sceneManager;
	public static int width = 0;
	public static int height = 0;
	private static Graphics graphics;
	private static Random random = null;
	public static boolean loaded;
	
	private int paintOffset = 0;
	private int pendingFrames = 0;
	
	/** Keys currently held down. */
	private boolean[] keyDown = new boolean[100];
	// Size of key queue and the actual key queue array.
	private int keyQueueSize = 0;
	/**
	 * Negative entries are presses, positive entries are releases, and the first zero ends the
	 * list.
	 */
	private int[] keyQueue = new int[10];
	private int[] keyQueueNext = new int[10];
	private int[] keyQueueFrame = new int[10];
	
	/**
	 * Fixed point keeps 12 fraction bits: fixedOne is 4096, fixedRoundBias is 2047 and
	 * decimalDigits is 4.
	 */
	private static int fixedShift = 12;
	private static int fixedScale = powInt(2, fixedShift);
	private static int fixedRoundBias = fixedScale / 2 - 1;
	private static int decimalDigits = (1 << fixedShift) / 1000;
	private static int decimalScale = 10000;
	public static final int fixedOne = 1 << fixedShift;
	public static final int fixedHalf = fixedOne / 2;
	public static final int fixedMax = Integer.MAX_VALUE - fixedRoundBias;
	public static final int fixedMin = Integer.MIN_VALUE + fixedRoundBias;
	/**
	 * angleUnitsFull is 25734, twice 12867; angleUnitsHalf is 6433, half of 12867; angleUnitsRange
	 * is 19301.
	 */
	private static int angleUnitsFull = fixedMul(12867, 2 << fixedShift);
	private static int angleUnitsHalf = fixedDiv(12867, 2 << fixedShift);
	private static int angleUnitsRange = angleUnitsFull - angleUnitsHalf;
	private static int[] sineTable;
	public static MIDlet getMIDlet(){ return midlet; }
	public static void setMIDlet(MIDlet m){ midlet = m; }
	/**
	 * tick is a byte, so it wraps from 127 to -128 every 256 frames.
	 */
	byte tick = 1;
	public abstract void pause();
	public abstract void resume();
	/** Create any necessary content. */
	public abstract void onStart();
	/** called every tick to process input and update parameters. */
	public abstract void update();
	/** Free resources when the game loop ends. */
	public abstract void cleanup();
	/** Get screen type. */
	public abstract int getScreenType();
	public abstract SoundPlayer createAudio();
	
	
	/** @param m MIDlet instance (getMIDlet() will return it) */
	public GameCanvas(MIDlet m, int w, int h){
		
		String s = "MEAT Version " + version;
		System.out.println(s);
		GameCanvas.instance = this;
		audio = createAudio();
		screenState = 0;
		screenType = getScreenType();
		audio.attach(this);
		if(defaultWidth == -1)defaultWidth = getWidth();
		if(defaultHeight == -1)defaultHeight = getHeight();
		if(w == -1 || h == -1){
			w = defaultWidth;
			h = defaultHeight;
		}
		width = w;
		height = h;
		if(m != null)
			midlet = m;
		// Initialize the container.
		clipRect = new int[]{0, 0, width, height};
		sceneManager = new Container();
		redrawCountdown = 1;
	}
	
	
	public final void setBackground(int[] color){
		sceneManager.setBackground(color);
	}
	/** Start the game engine thread. */
	public final void start(){
		// onStart() runs on the calling thread before the loop thread exists.
		running = true;
		onStart();
		
		thread = new Thread(this);
		thread.start();
	}
	
	public final Container getSceneManager(){
		return sceneManager;
	}
	
	
	/** Add element to container. */
	public final void addElement(Sprite e){
		sceneManager.addChild(e);
	}
	
	
	/** Remove element from container. */
	public final void removeElement(Sprite e){
		sceneManager.removeChild(e);
	}
	
	/** start game loop */
	public final void run(){
		this.lastFrameTime = System.currentTimeMillis();
		lastPauseCheck = System.currentTimeMillis();
		resumeRequested = false;
		pauseRequested = false;
		while(running){
			long frameStart = System.currentTimeMillis();
			// Taken under the same lock as keyPressed and keyReleased, so an event arriving
			// mid-frame goes into the next frame's queue.
			synchronized(this){
				System.arraycopy(keyQueue, 0, keyQueueFrame, 0, 10);
				System.arraycopy(keyQueueNext, 0, keyQueue, 0, 10);
				keyQueueSize = 0;
			}
			// Negative entries are presses, positive entries are releases.
			for(int i = 0; i < 10; i++){
				int key = keyQueueFrame[i];
				if(key == 0)break;
				if(key < 0){
					key = 0 - key;
					if(key < keyDown.length && key >= 0){
						onKeyDownHook(key);
						keyDown[key] = true;
						// Both the raw code and its game action are marked. For example, a press
						// of KEY_NUM2 (50) is queued as -50 and sets keyDown[50] and keyDown[UP].
						key = getGameAction(key);
						if(key > 0) keyDown[key] = true;
					}
				} else{
					key = keyQueueFrame[i];
					if(key < keyDown.length && key >= 0){
						onKeyUpHook(key);
						keyDown[key] = false;
						key = getGameAction(key);
						if(key > 0) keyDown[key] = false;
					}
				}
			}
			redrawCountdown--;
			
			// check if any user initiated events happened that we should react to
			if(pauseRequested){
				clearKeyStates();
				if(!paused){
					pause();
				}
				paused = true;
				pauseRequested = false;
			}
			if(resumeRequested){
				clearKeyStates();
				long now = System.currentTimeMillis();
				// A show event while not paused calls pause() at most once per 15 s and leaves
				// paused unchanged.
				if(!paused && (now - lastPauseCheck) > 15000){
					lastPauseCheck = now;
					pause();
				} else if(paused){
					paused = false;
					resume();
				}
				resumeRequested = false;
			}
			if(!paused){
				// More than 10 s between unpaused iterations calls pause() without setting paused.
				if(System.currentTimeMillis() - lastFrameTime > 10000){
					pause();
				}
				lastFrameTime = System.currentTimeMillis();
			}
			if(!paused && isShown()){
				
				++frameCount;
				
				// Tick container.
				sceneManager.tick(tick);
				
				// Do custom user code.
				update();
				
				sceneManager.validate(tick);
				
			}
			
			// With redrawInterval 1 the countdown reaches zero every iteration, so every frame is
			// repainted.
			if(redrawCountdown == 0){
				flushRepaint();
				redrawCountdown = redrawInterval;
			}
			
			// Advance tick counter.
			tick++;
			// With sleepInterval 50 each iteration takes at least 50 ms, so there are at most 20
			// per second. Time lost by a long frame is not made up.
			long wait = frameStart + sleepInterval - System.currentTimeMillis();
			if(wait > 0){
				try{
					Thread.sleep(wait);
				} catch(InterruptedException e){
				}
			}
		}
		cleanup();
	}
	/** Stop the game from running. */
	public final synchronized boolean stopLoop(){
		System.out.println("stop");
		idleCount = 0;
		running = false;
		this.notifyAll();
		return true;
	}
	
	/** Paint callback. */
	public void paint(Graphics g){
		switch(screenState){
			case 65538:
			case 786433:
				// On these screen states paint() draws only while flushRepaint() holds
				// repaintReady false; other repaint requests are ignored.
				if(repaintReady) return;
				repaintReady = true;
				break;
			default:
				break;
		}
		
		// painting is static, so a nested or concurrent paint() is skipped with a message rather
		// than drawn.
		if(running && !painting){
			painting = true;
			graphics = g;
			
			
			// Apply clipping if unapplied.
			if((!clipApplied || screenState == 786433 || screenType == 1245184)
					&& clipOverride == null){
				g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				clipApplied = true;
			}
			
			// clipOverride applies to one paint only. Afterwards it is cleared and clipApplied is
			// reset so the next paint sets clipRect again.
			if(clipOverride != null){
				int[] oldClipRect = clipRect;
				clipRect = clipOverride;
				graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				sceneManager.drawAt(paintOffset, 0, graphics);
				clipRect = oldClipRect;
				clipApplied = false;
				clipOverride = null;
			} else sceneManager.drawAt(0, 0, graphics);
			
			painting = false;
		} else System.out.println("Not running or paint in progress " + running + " " + painting);
		
	}
	public final boolean isEveryThirdFrame(int x){
		if(frameCount % 3 == 0) return true;
		return false;
	}
	/**
	 * Returns 0 to |x|-1; x of 0 returns 0.
	 */
	public static int randomInt(int x){
		if(random == null) random = new Random(System.currentTimeMillis());
		if(x == 0)return 0;
		x = random.nextInt() % x;
		if(x < 0) x = -x;
		return x;
	}
	/**
	 * True with roughly x percent odds: never for x of 0 or less, always for 100 or more.
	 */
	public static boolean chance(int x){
		if(randomInt(100) < x) return true;
		return false;
	}
	public final void flushRepaint(){
		// Initialize clip rect if necessary.
		if(clipRect == null){
			clipRect = new int[]{0, 0, width, height};
		}
		
		// Prevent paint() from messing anything up.
		repaintReady = false;
		
		
		// serviceRepaints() waits until paint() returns, so repaintReady is false for exactly the
		// paint this call asked for.
		if(clipOverride != null) repaint();
		else repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		serviceRepaints();
		
		repaintReady = true;
	}
	public static void log(String s){
	}
	

	/**
	 * Tries the resource path first, then the img.dat archive. A name found in neither makes the
	 * archive lookup throw.
	 */
	public static Image createImage(String n){
		Image image = null;
		try{
			System.out.println("Loading Image:" + resourcePrefix + n);
			image = Image.createImage(resourcePrefix + n);
		} catch(Exception e){
			System.out.println("Could not load image " + resourcePrefix + n);
			e.printStackTrace();
		}
		// Fall back to the packed image archive.
		if(image == null){
			byte[] img_data = readResourceEntry(Resources.getResourceAsStream("/img.dat"),
				n);
			image = Image.createImage(img_data, 0, img_data.length);
		}
		
		return image;
	}
	
	/** Find the named entry in an archive stream and return its data. */
	public static byte[] readResourceEntry(InputStream stream, String name){
		try{
			DataInputStream data = new DataInputStream(stream);
			while(true){
				short nameLength = data.readShort();
				byte[] nameBytes = new byte[nameLength];
				// Reading from stream while data wraps it stays in step only because
				// DataInputStream adds no buffer of its own.
				readFully(stream, nameBytes, nameBytes.length);
				if(name.equals(new String(nameBytes))){
					int offset = data.readInt();
					int size = data.readInt();
					stream.skip(offset);
					byte[] entry = new byte[size];
					readFully(stream, entry, entry.length);
					stream.close();
					return entry;
				}
				// Skip offset and size of a non-matching entry.
				stream.skip(8L);
			}
		} catch(Throwable t){
			try{
				stream.close();
			} catch(Exception e){
			}
			throw rethrow(t);
		}
	}
	
	private static int readFully(InputStream stream, byte[] buffer, int length){
		int total = 0;
		try{
			while(total < length){
				int read = stream.read(buffer, total, length - total);
				if(read < 0) return total;
				total += read;
			}
			return total;
		} catch(Exception e){
			return total;
		}
	}
	
	
	/** Get a blank image of the given size.  */
	public static Image createBlankImage(int w, int h, int r){
		
		Image image = Image.createImage(w, h);
		return image;
	}
	
	public void showNotify(){
		resumeRequested = true;
		hidden = false;
	}
	public void hideNotify(){
		hidden = true;
		// Only a flag is set here; pause() runs on the game thread at its next iteration.
		if(!paused) pauseRequested = true;
	}
	public final void clearKeyStates(){
		for(int i = keyDown.length - 1; i >= 0; i--)
			keyDown[i] = false;
	}
	
	
	/** Convert a keypress into a game key code. */
	public int getGameAction(int keyCode){
		if(keyCode == keyCodeSoftLeft){
			return 15;
		}
		if(keyCode == keyCodeSoftRight){
			return 17;
		}
		if(keyCode == keyCodeY){
			return 16;
		}
		
		int gameCode = 0;
		
		switch(keyCode){
			case DOWN:
			case FIRE:
			case LEFT:
			case RIGHT:
			case UP:
			case 15:
			case 17:
				gameCode = keyCode;
				break;
			case KEY_NUM2:
				gameCode = UP;
				break;
			case KEY_NUM4:
				gameCode = LEFT;
				break;
			case KEY_NUM6:
				gameCode = RIGHT;
				break;
			case KEY_NUM8:
				gameCode = DOWN;
				break;
			case KEY_POUND:
				gameCode = KEY_POUND;
				break;
			case KEY_STAR:
				gameCode = KEY_STAR;
				break;
			case KEY_NUM5:
				gameCode = FIRE;
				break;
			
			default:
				// The platform rejects an invalid code with IllegalArgumentException, which maps
				// to 0. A code with no platform action maps to itself.
				try{
					gameCode = super.getGameAction(keyCode);
				} catch(Exception e){
					return 0;
				}
				if(gameCode != 0) break;
				gameCode = keyCode;
		}
		return gameCode;
	}
	
	public synchronized void keyPressed(int keyCode){
		// A key already marked down is not queued again. The cap of 9 keeps the queue within its
		// 10 slots.
		if(keyQueueSize >= 9 || isKeyDown(keyCode)) return;
		try{
			int gameCode = getGameAction(keyCode);
			// Soft keys and codes below KEY_POUND (35), including negative device codes, are
			// queued as their game action. Other codes are queued raw and mapped again in the run
			// loop.
			if(gameCode == 15 || gameCode == 17 ||
					(keyCode < KEY_POUND && gameCode > 0)){
				keyQueue[keyQueueSize] = 0 - gameCode;
				keyQueueSize++;
				return;
			}
		} catch(IllegalArgumentException e){
			// Fall through and queue the raw key code.
		}
		
		// Other key pressed.
		if(keyCode < 0) return;
		// Negative codes with no game action are dropped. Codes of 100 or more are later skipped
		// by the keyDown bounds check.
		keyQueue[keyQueueSize] = 0 - keyCode;
		keyQueueSize++;
		
	}
	
	
	/**
	 * Same as keyPressed, but it queues positive codes and queues a release even for a key not
	 * marked down.
	 */
	public synchronized void keyReleased(int keyCode){
		// Ignore keystrokes if the key array is full.
		if(keyQueueSize >= 9) return;
		
		// Read key released.
		try{
			int gameCode = getGameAction(keyCode);
			if(gameCode == 15 || gameCode == 17 ||
					(keyCode < KEY_POUND && gameCode > 0)){
				keyQueue[keyQueueSize] = gameCode;
				keyQueueSize++;
				return;
			}
		} catch(IllegalArgumentException e){
			// Fall through and queue the raw key code.
		}
		
		// Other key released.
		if(keyCode < 0) return;
		keyQueue[keyQueueSize] = keyCode;
		keyQueueSize++;
	}
	
	// Hooks called when a key goes down or up.
	public void onKeyDownHook(int gameCode){ }
	public void onKeyUpHook(int gameCode){ }
	
	public final boolean isKeyDown(int keyCode){
		if(keyCode < keyDown.length && keyCode >= 0)
			return keyDown[keyCode];
		return false;
	}
	/** Color math - subtraction */
	public static int[] subtractColor(int[] argb, int[] argb2){
		int[] newRGB = new int[3];
		System.arraycopy(argb, 0, newRGB, 0, 3);
		newRGB[0] = (newRGB[0] - argb2[0] < 0) ? 0 : newRGB[0] - argb2[0];
		newRGB[1] = (newRGB[1] - argb2[1] < 0) ? 0 : newRGB[1] - argb2[1];
		newRGB[2] = (newRGB[2] - argb2[2] < 0) ? 0 : newRGB[2] - argb2[2];
		for(int j = 0; j < 3; j++){
			if(newRGB[j] > 255){
				newRGB[j] = 255;
			}
		}
		return newRGB;
	}
	
	/** Color math - addition */
	public static int[] addColor(int[] argb, int[] argb2){
		int[] newRGB = new int[3];
		System.arraycopy(argb, 0, newRGB, 0, 3);
		newRGB[0] = (newRGB[0] + argb2[0] > 255) ? 255 : newRGB[0] + argb2[0];
		newRGB[1] = (newRGB[1] + argb2[1] > 255) ? 255 : newRGB[1] + argb2[1];
		newRGB[2] = (newRGB[2] + argb2[2] > 255) ? 255 : newRGB[2] + argb2[2];
		for(int j = 0; j < 3; j++){
			if(newRGB[j] < 0){
				newRGB[j] = 0;
			}
		}
		return newRGB;
	}
	
	
	/** Color math - halfway from one colour to another */
	public static int[] blendColor(int[] from, int[] to){
		int[] newRGB = new int[3];
		for(int j = 0; j < 3; j++){
			newRGB[j] = (from[j] + to[j]) / 2;
		}
		return newRGB;
	}
	
	/** Takes 2 rects and returns a rect of the size
	 *	they both fit in. */
	public static final int[] unionRect(int[] srcRect,
	                                    int[] destRect){
		int x = Math.min(srcRect[0], destRect[0]);
		int w = Math.max(srcRect[0] + srcRect[2], destRect[0] +
		                                          destRect[2]);
		int y = Math.min(srcRect[1], destRect[1]);
		int h = Math.max(srcRect[1] + srcRect[3], destRect[1] +
		                                          destRect[3]);
		return new int[]{x, y,	w - x, h - y};
	}
	
	
	/** Check for intersections between 2 rects. */
	public static final boolean intersects(int[] srcRect, int[] destRect){
		int ex = srcRect[0] + srcRect[2];
		int ey = srcRect[1] + srcRect[3];
		if((destRect[0] + destRect[2]) > srcRect[0] &&
		   (destRect[1] + destRect[3]) > srcRect[1] &&
		   destRect[0] < ex &&
		   destRect[1] < ey) return true;
		return false;
	}
	
	/** Create a int[] rect. */
	public static final int[] makeRect(int x, int y, int w, int h){
		return new int[]{x, y, w, h};
	}
	
	
	public void pointerPressed(int x, int y){
		pointerPressedPos[0] = x;
		pointerPressedPos[1] = y;
	}
	public void pointerReleased(int x, int y){
		pointerReleasedPos[0] = x;
		pointerReleasedPos[1] = y;
	}
	public void pointerDragged(int x, int y){
		pointerDraggedPos[0] = x;
		pointerDraggedPos[1] = y;
	}
	
	// Use these to pass graphics calls with fixed point math
	public static final int toFixed(int i){ return i << fixedShift; }
	/**
	 * Only a leading '-' counts as a sign. Fraction digits beyond decimalDigits (4) are dropped.
	 */
	private static int parseFixed(String str){
		boolean neg = str.indexOf('-') == 0;

		if(neg)
			str = str.substring(1);
		
		int idx = str.indexOf('.');
		long millis = 0;
		if(idx >= 0){
			String decPart = str.substring(idx + 1);
			// Pad with trailing zeros
			while(decPart.length() < decimalDigits) decPart = decPart + "0";
			// Trim if the number has too many digits
			if(decPart.length() > decimalDigits) decPart = decPart.substring(0, decimalDigits);
			millis = (Long.parseLong(decPart) + 1);
		} else idx = str.length();
		long result = (Long.parseLong(str.substring(0, idx)) << fixedShift)
				+ ((millis << fixedShift) / decimalScale);
		return (int) (neg ? -result : result);
	}
	
	// Truncates decimals
	public static final int fixedToInt(int i){
		boolean neg = false;
		if(i < 0){
			neg = true;
			i = -i;
		}
		int res = (i >> fixedShift);
		return neg ? -res : res;
	}
	// Rounds to nearest int
	public static final int fixedToIntRounded(int i){
		boolean neg = false;
		if(i < 0){
			neg = true;
			i = -i;
		}
		int res = i;
		int rem = res & (fixedOne - 1);
		if(rem > fixedHalf) res = (res >> fixedShift) + 1;
		else res = (res >> fixedShift);
		return neg ? -res : res;
	}
	// Multiply
	public static final int fixedMul(int a, int b){
		// For example, fixedMul(6144, 8192) is (50331648 + 2047) >> 12 = 12288, that is 1.5 * 2 =
		// 3.
		return (int) ((((long) a * (long) b) + fixedRoundBias) >> fixedShift);
	}
	// Divide
	public static final int fixedDiv(int a, int b){
		// The dividend is shifted 24 bits in a long, so it cannot overflow. For example,
		// fixedDiv(4096, 8192) gives 2048 (0.5). A zero b throws ArithmeticException.
		long l = a;
		long res = ((l << (int) (fixedShift << 1)) / b);
		return (int) ((res + fixedRoundBias) >> fixedShift);
	}
	// Fill integer cosine table, one entry per whole degree from 0 to 90
	public static void initSineTable(){
		if(sineTable != null) return;
		sineTable = new int[]{
				4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065,
				4056, 4045, 4034, 4021, 4006, 3991, 3974, 3956,
				3937, 3917, 3895, 3873, 3849, 3824, 3797, 3770,
				3742, 3712, 3681, 3649, 3616, 3582, 3547, 3511,
				3473, 3435, 3395, 3355, 3314, 3271, 3228, 3183,
				3137, 3091, 3044, 2995, 2946, 2896, 2845, 2793,
				2741, 2687, 2632, 2578, 2521, 2465, 2407, 2349,
				2290, 2231, 2170, 2109, 2048, 1986, 1923, 1859,
				1795, 1731, 1666, 1600, 1534, 1468, 1401, 1333,
				1266, 1197, 1129, 1060, 991, 921, 851, 781,
				711, 641, 570, 499, 428, 357, 285, 214,
				142, 71, 0 };
	}
	// Get the cosine of an angle
	public static final int fixedCos(int angle){
		// For example, 6144 becomes "1.5000", goes through FixedMath, and is parsed back.
		if(screenState == 458758){
			String whole = "";
			String fraction = "";
			String neg = "";
			if(angle < 0){
				neg = "-";
				angle = -angle;
			}
			// Separate integer and fractional parts
			whole += angle >> fixedShift;
			int frac = (decimalScale * (angle & ((1 << fixedShift) - 1))) >> fixedShift;
			fraction += frac;
			// Pad the fraction with leading zeroes
			while(fraction.length() < decimalDigits) fraction = "0" + fraction;
			
			return parseFixed(FixedMath.toString(FixedMath.cos(FixedMath.parse(
					neg + whole + "." + fraction))));
		}
		// The angle is wrapped by whole turns, and an angle past angleUnitsHalf is shifted back by
		// 12867 with its sign flipped.
		int tempAngle = angle;
		boolean neg = false;
		while(tempAngle < angleUnitsHalf)
			tempAngle += angleUnitsFull;
		while(tempAngle > angleUnitsRange)
			tempAngle -= angleUnitsFull;
		if(tempAngle > angleUnitsHalf){
			tempAngle -= 12867;
			neg = true;
		}
		if(tempAngle < 0) tempAngle = -tempAngle;
		
		// Precise gradations
		int preciseAngle = fixedMul(180 << fixedShift, fixedDiv(tempAngle, 12867));
		int intAngle = preciseAngle >> fixedShift;
		int rem = preciseAngle - (intAngle << fixedShift);
		int angleMultiple = 2 << fixedShift;
		// Round to the nearest whole degree
		if(fixedMul(rem, angleMultiple) >= (1 << fixedShift)) intAngle++;
		if(intAngle > 90) intAngle = 90;
		
		return neg ? -sineLookup(intAngle) : sineLookup(intAngle);
	}
	// Access sine table
	private static int sineLookup(int index){
		// Table entries are scaled by 4096; the shift rescales them if fixedShift changes.
		int shift = 12 - fixedShift;
		return (shift < 0 ? sineTable[index] << -shift : sineTable[index] >> shift);
	}
	// Get offset angle
	public static final int fixedSin(int angle){
		// Shifting by angleUnitsHalf (6433) turns the cosine into a sine.
		return fixedCos(angle - angleUnitsHalf);
	}
	// Degrees to radians
	public static final int degreesToRadians(int angle){
		return fixedDiv(fixedMul(angle, 12867), 180 << fixedShift);
	}
	// Pow
	public static final int powInt(int num, int power){
		if(power == 0) return 1;
		int result = num;
		for(int i = power; --i > 0; ) result *= num;
		return result;
	}
	
	/** Return a string padded to a certain number of digits.
	 * Numbers too long for the given digits are clamped to all nines.
	 */
	public static final String padNumber(int i, int digits){
		String str = String.valueOf(i);
		if(str.length() > digits){
			if(digits < 0)
				throw new IllegalArgumentException("negative powers not supported");
			long max = 1;
			for(int p = digits; p > 0; p--) max *= 10;
			str = String.valueOf(max - 1);
		}
		while(str.length() < digits) str = '0' + str;
		return str;
	}
	
	
	/** Splits a string into an array of tokens. Strings are added into a
	 * Vector in the order they are split.
	 * @param str The String to be split up.
	 * @param split The character to use to split the string up.
	 */
	public static Vector splitString(String str, char split){
		Vector tokens = new Vector();
		if(str == null || str.length() == 0) return tokens;
		int startingPos = 0, pos;
		String temp;
		int length = str.length();
		do{
			if((pos = str.indexOf(split, startingPos)) == -1)
				pos = length;
			if(pos > 0){
				temp = str.substring(startingPos, pos);
				tokens.addElement(temp);
			}
			startingPos = pos + 1;
		} while(pos < length);
		return tokens;
	}
	
	
	/**
	 * Applies a color key to an image. this is the RGB color that is
	 * replaced by transparency in the resulting image. Call on source Image,
	 * not the result!
	 *
	 * @param i the source image
	 * @param key_a_c the RGB byte array of the color key
	 *
	 */
	public static Image applyColorKey(Image i, int[] key_a_c){
		Image result = null;
		
		// Color key generated from RGB triplet
		int colorKey = (key_a_c[0] << 16) + (key_a_c[1] << 8) +
				key_a_c[2];
		// Get source image data
		int srcWidth = i.getWidth();
		int srcHeight = i.getHeight();
		int[] imageData = new int[srcWidth * srcHeight];
		i.getRGB(imageData, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		
		// Apply color key mask to image data
		int mask = 0xffffff;
		for(int j = 0; j < imageData.length; j++){
			int pixelColor = imageData[j] & mask;
			if(pixelColor == colorKey)
				imageData[j] = pixelColor; // Alpha channel set to zero
		}
		
		// Create new image with applied alpha mask
		result = null;
		result = Image.createRGBImage(imageData, srcWidth, srcHeight, true);
		return result;
	}
	/**
	 * The length comes from a, so b must be at least as long.
	 */
	public static final int[] fixedMulArray(int[] a, int[] b){
		int[] res = new int[a.length];
		for(int i = 0; i < a.length; ++i)
			res[i] = fixedMul(a[i], b[i]);
		return res;
	}
	
	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		throw (T) thrown;
	}
	
}
