package io.bravitra.maxwell.listener;

/**
 * Callbacks of the push client, forwarded by JMaxwellManager.JMaxwellListener.
 * on_notify types: 1 messages waiting, 2 sync started, 3 sync ended.
 */
public interface JMaxwellListenerInterface {
    void on_failure(int errcode, String errmsg);

    void on_send_heartbeat();

    void on_notify(int type);

    void on_connected();
}
