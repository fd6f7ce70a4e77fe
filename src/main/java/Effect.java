/**
 * Models a per-sprite effect with an integer parameter block that setAttribute and getAttribute
 * address by index: max, min, state, a third value and mode can be written, while type can only be
 * read. The constructor seeds min and max from the target's current x or y for the two axis types,
 * and otherwise from a wide fixed range. Changing min or max makes the target lay itself out
 * again. Subclasses implement apply and report events through notifyListener, which passes the
 * type and event to the target's listener and returns true when there is none. invalidate drops
 * the target, so isValid becomes false, and attach rebinds it and restarts the effect.
 */
public abstract class Effect {

	protected int maxValue;
	protected int minValue;
	protected int value3;
	
	protected int state = Effect.RUNNING;
	
	protected int mode;
	
	public static final int RUNNING = 0x12;

	private static final int PARAM_MAX = 0;
	private static final int PARAM_MIN = 1;
	private static final int PARAM_STATE = 2;
	private static final int PARAM_VALUE3 = 3;
	private static final int PARAM_MODE = 4;
	private static final int PARAM_TYPE = 5;

	private static final int TYPE_X = 15;
	private static final int TYPE_Y = 16;
	private static final int TYPE_NONE = 17;
	
	protected Sprite target;
	
	protected int type = TYPE_NONE;
	
	public Effect(Sprite target, int type) {
		this.target = target;
		
		this.type = type;
		
		switch (type) {
		case TYPE_X:
			setAttribute(PARAM_MIN, target.position[0]);
			setAttribute(PARAM_MAX, target.position[0]);
			break;
		case TYPE_Y:
			setAttribute(PARAM_MIN, target.position[1]);
			setAttribute(PARAM_MAX, target.position[1]);
			break;
		default:
			setAttribute(PARAM_MIN, 0xC0000000);
			setAttribute(PARAM_MAX, 0x7FFFFFFF);
			break;
		}
	}

	
	
	public boolean setAttribute(int which, int value) {
		switch (which) {
		case PARAM_MAX:
			maxValue = value;
			
			if (target != null) {
				target.layout();
			}
			return true;
		case PARAM_MIN:
			minValue = value;
			
			if (target != null) {
				target.layout();
			}
			return true;
		case PARAM_STATE:
			state = value;
			return true;
		case PARAM_VALUE3:
			value3 = value;
			return true;
		case PARAM_MODE:
			mode = value;
			return true;
		}
		
		return false;
	}
	
	public int getAttribute(int which) {
		switch (which) {
		case PARAM_MAX:
			return maxValue;
		case PARAM_MIN:
			return minValue;
		case PARAM_STATE:
			return state;
		case PARAM_VALUE3:
			return value3;
		case PARAM_MODE:
			return mode;
		case PARAM_TYPE:
			return type;
		}
		
		return -1;
	}
	
	protected final boolean notifyListener(int event) {
		if (target.listener != null) {
			return target.listener.onEffectEvent(target, type, event);
		}
		
		return true;
	}
	
	public final void invalidate() {
		this.target = null;
	}
	
	public final boolean isValid() {
		if (target != null) {
			return true;
		}
		
		return false;
	}
	
	public abstract void apply();


	public void attach(Sprite target, int type) {
		this.target = target;
	
		this.type = type;
		
		this.state = Effect.RUNNING;
	}
}
