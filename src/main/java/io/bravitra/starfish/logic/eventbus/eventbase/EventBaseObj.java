package io.bravitra.starfish.logic.eventbus.eventbase;

/**
 * Base of every SDK event sent through EventDelegate. Subscribers receive the concrete class in
 * their onEvent / onEventMainThread methods.
 */
public abstract class EventBaseObj {

    /**
     * A kind chosen by the event or its sender (most events answer 1).
     */
    public abstract int getType();

    /**
     * Events answering true are written to the log when sent.
     */
    public boolean getNeedPrintLog() {
        return false;
    }

    /**
     * Folds another event of the same kind into this one. Events that can merge override it.
     */
    public void addSub(Object subSequence) {
    }
}
