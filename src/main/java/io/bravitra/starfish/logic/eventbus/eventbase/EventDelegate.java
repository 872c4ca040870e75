package io.bravitra.starfish.logic.eventbus.eventbase;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;
import io.bravitra.starfish.common.log.Logger;

import java.util.HashMap;

/**
 * The SDK's event bus (EventBus 2). Subscribers get events in onEvent methods (on the thread that
 * delivers) and onEventMainThread methods (on the main thread).
 * <p>
 * An event whose getType() is 1 (or anything but 0) is delivered at once, on the sender's thread.
 * An event of type 0 stands for a burst (received messages, revokes): it is delivered from the
 * main thread after {@link #BURST_MILLIS}, and while it waits there, further type-0 events of the
 * same class are folded into it with addSub instead of being delivered one by one.
 */
public class EventDelegate {
    private static final String TAG = EventDelegate.class.getSimpleName();
    private static final int TYPE_MERGEABLE = 0;
    private static final int MSG_DELIVER = 1;
    /**
     * How long a burst gathers. Longer than the message pool's one-second save batch
     * (ConversationMessagePool.saveMessages): the chat screen reads the pushed messages back
     * from the database when the event arrives.
     */
    static final long BURST_MILLIS = 1500;

    private static final HashMap<Class<?>, EventBaseObj> pendingEvents = new HashMap<>();
    private static Handler mainHandler;

    /**
     * Registers the subscriber once; a second call while registered does nothing. A subscriber
     * without any onEvent method is refused by EventBus, which is logged.
     */
    public static void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        EventBus bus = EventBus.getDefault();
        synchronized (EventDelegate.class) {
            if (bus.isRegistered(subscriber)) {
                return;
            }
            try {
                bus.register(subscriber);
            } catch (EventBusException e) {
                Logger.e(TAG, "register failed: " + subscriber.getClass().getName(), e);
            }
        }
    }

    public static void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        EventBus bus = EventBus.getDefault();
        synchronized (EventDelegate.class) {
            if (bus.isRegistered(subscriber)) {
                bus.unregister(subscriber);
            }
        }
    }

    public static void sendEventMsg(EventBaseObj event) {
        if (event == null) {
            return;
        }
        if (event.getNeedPrintLog()) {
            Logger.d(TAG, "send event: " + event);
        }
        if (event.getType() != TYPE_MERGEABLE) {
            EventBus.getDefault().post(event);
            return;
        }

        Handler handler = getMainHandler();
        synchronized (pendingEvents) {
            EventBaseObj pending = pendingEvents.get(event.getClass());
            // A pending event whose delivery is no longer queued (being delivered now) takes no
            // more; the new event then waits on its own.
            if (pending != null && handler.hasMessages(MSG_DELIVER, pending)) {
                pending.addSub(event);
                return;
            }
            pendingEvents.put(event.getClass(), event);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_DELIVER, event), BURST_MILLIS);
        }
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    EventBaseObj event = (EventBaseObj) msg.obj;
                    synchronized (pendingEvents) {
                        if (pendingEvents.get(event.getClass()) == event) {
                            pendingEvents.remove(event.getClass());
                        }
                    }
                    EventBus.getDefault().post(event);
                }
            };
        }
        return mainHandler;
    }
}
