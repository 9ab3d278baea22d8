/**
 * Fixed frame period. A frame that starts behind schedule is still run but not drawn, so a slow
 * phone keeps the game's speed.
 */
public final class FrameTimer {

    private final int period;
    private long due;
    private long frameStart;

    public FrameTimer(int period) {
        this.period = period;
    }

    public void reset() {
        due = System.currentTimeMillis();
    }

    public void tick() {
        frameStart = System.currentTimeMillis();
        // due moves one period from the last due, not from now, so late frames do not shift the
        // schedule.
        due += period;
    }

    public boolean shouldDraw() {
        return frameStart < due;
    }

    /** Sleeps to the end of the frame; more than a second behind, the schedule starts anew. */
    public void sync() {
        long left = due - System.currentTimeMillis();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
            }
        } else if (left < -1000) {
            reset();
        }
    }
}
