package io.bravitra.starfish.common.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared timer thread for delayed SDK work. Tasks run one after another on that thread.
 */
public class TimerUtil {
    private static Timer timer;

    private static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("starfish-timer", true);
        }
        return timer;
    }

    /**
     * Runs the task once after delay milliseconds.
     */
    public static void addTask(TimerTask task, long delay) {
        synchronized (TimerUtil.class) {
            try {
                getTimer().schedule(task, delay);
            } catch (IllegalStateException e) {
                Timer fresh = new Timer("starfish-timer", true);
                try {
                    fresh.schedule(task, delay);
                } catch (IllegalStateException again) {
                    fresh.cancel();
                    throw again;
                }
                timer = fresh;
            }
        }
    }
}
