/**
 * Drives the target sprite's y coordinate with a fixed-point speed that gains acceleration on each
 * apply call. When a downward step crosses limit, the speed is rescaled by the part of the step
 * before the limit, reduced by drag and reversed, and the position is mirrored back. After
 * threshold bounces (127 means no cap), it stops or notifies instead. Listener codes 8, 9, 10 and
 * 20 report bounce, stop, the bounce cap and the apex, and a false reply ends apply early. Numeric
 * attribute ids read and write the internal fields.
 */
public final class TimerCounter extends Effect {
    private int speed, bounceCount;
    private int position, acceleration, drag, maxSpeed, limit;
    private int threshold, lastPosition;
    private int pendingStep = 0;

    public TimerCounter(Sprite target) {
        super(target, 0x10);
        init(target, 0x10);
    }

    public final void init(Sprite target, int type) {
        super.attach(target, type);
        // limit starts at Integer.MAX_VALUE, so no bounce happens until it is set; threshold 127
        // disables the bounce cap.
        acceleration = GameCanvas.fixedHalf;
        drag = 409;
        maxSpeed = GameCanvas.toFixed(10);
        limit = Integer.MAX_VALUE;
        threshold = 127;
        lastPosition = Integer.MAX_VALUE;
        bounceCount = 0;
        setAttribute(3, 0);
        setAttribute(2, (90800 + 1));
        super.setAttribute(0, GameCanvas.fixedToInt(limit));
        position = GameCanvas.toFixed(target.position[1]);
    }

    public final void apply() {
        if (state == 90800) {
            return;
        } else if (this.target.position[1] != lastPosition) {
            position = GameCanvas.toFixed(this.target.position[1]);
        }

        lastPosition = position;
        int h1 = speed;
        // A nonzero pendingStep no larger than speed replaces it, taking speed's sign; for
        // example, speed -5 with pendingStep 3 moves by -3.
        position += (pendingStep != 0
                     && Math.abs(pendingStep) <= Math.abs(speed)
                     ? (speed > 0 ? pendingStep : -pendingStep)
                     : speed);
        if (position >= limit && speed > 0) {
            if (bounceCount >= threshold && threshold != 127) {
                if (getAttribute(4) == 9) {
                    if (!stopAt(limit)) {
                        return;
                    }
                } else {
                    if (!notifyListener(10))
                    { return; }
                }
            } else {
                // Example: limit 100, last 90, speed 20 lands at 110, giving p=10 and segLength
                // 10. The ratio is then one half, so half the acceleration is gained before the
                // limit.
                int p = position - limit;
                int segLength = limit - lastPosition;
                int ratio;
                if (h1 != 0) {
                    ratio = GameCanvas.fixedDiv(segLength, h1);
                } else {
                    ratio = GameCanvas.fixedOne;
                }
                speed += Math.abs(GameCanvas.fixedMul(acceleration, ratio));
                speed -= drag;
                // If drag leaves no upward speed, the counter comes to rest at the limit.
                if (speed <= 0) {
                    if (!stopAt(limit)) {
                        return;
                    }
                }
                speed = -speed;
                speed += acceleration;
                // The part of the step after the bounce also gains its share of acceleration.
                if (ratio != GameCanvas.fixedOne) {
                    speed += Math.abs(
                        GameCanvas.fixedMul(acceleration, GameCanvas.fixedOne - ratio));
                }

                if (getAttribute(2) != 90800) {
                    // Mirrors the overshoot: 110 becomes 90 in the example.
                    position = limit - p;
                    if (!notifyListener(8)) {
                        return;
                    }
                }

                bounceCount++;
            }
        } else {
            h1 = speed;
            speed += acceleration;
            // With attribute 4 at 20, crossing from rising to falling notifies 20; if the listener
            // accepts, motion freezes.
            if (getAttribute(4) == 20 && h1 < 0 && speed >= 0) {
                if (notifyListener(20)) {
                    speed = 0;
                    acceleration = 0;
                }
            }
        }

        if (speed <= -maxSpeed) {
            speed = -maxSpeed;
        } else if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        this.target.position[1] = GameCanvas.fixedToIntRounded(position);
        // Stores the sprite's integer y so the next call can tell if it was moved externally.
        lastPosition = this.target.position[1];
    }

    private final boolean stopAt(int y) {
        speed = 0;
        position = y;
        setAttribute(2, 90800);
        return notifyListener(9);
    }

    public final int getAttribute(int id) {
        switch (id) {
            case 3:
                return GameCanvas.fixedToInt(speed);
            case 10220220:
                return speed;
            case 21100210:
                return acceleration;
            case 21100211:
                return drag;
            case 21100212:
                return maxSpeed;
            case 21100213:
                return limit;
            case 21100214:
                return threshold;
            case 21100216:
                return position;
            default:
                return super.getAttribute(id);
        }
    }

    public final boolean setAttribute(int id, int value) {
        switch (id) {
            case 2:
                // 90803 resets state to 90801 and clears the bounce count.
                if (value == (90803)) {
                    state = (90801);
                    bounceCount = 0;
                    return true;
                } else {
                    return super.setAttribute(id, value);
                }
            case 18101001:
                pendingStep = GameCanvas.toFixed(value);
                return true;
            case 21100210:
                acceleration = value;
                return true;
            case 21100211:
                drag = value;
                return true;
            case 21100212:
                maxSpeed = Math.abs(value);
                return true;
            case 21100213:
                limit = value;
                // The limit is mirrored into base attribute 0 as an integer.
                super.setAttribute(0, GameCanvas.fixedToInt(limit));
                return true;
            case 21100214:
                threshold = value;
                return true;
            case 21100216:
                position = value;
                return true;
            case 10220220:
                speed = value;
                return true;
            case 3:
                speed = GameCanvas.toFixed(value);
                return true;
            default:
                return super.setAttribute(id, value);
        }
    }

}
