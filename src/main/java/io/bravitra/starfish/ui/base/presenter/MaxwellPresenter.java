package io.bravitra.starfish.ui.base.presenter;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellFailed;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellOnConnect;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellOnLoading;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellUnConnect;

/**
 * Tells a screen the state of the push connection: connecting, receiving (sync running),
 * connected, or not connected. The view methods may be called from any thread.
 */
public class MaxwellPresenter {

    public interface IViewListener {
        void showConnectingView();

        void showReceivingView();

        void showUnConnectedView();

        void showConnectedView();
    }

    private final IViewListener viewListener;

    public MaxwellPresenter(IViewListener listener) {
        viewListener = listener;
        EventDelegate.register(this);
        showConnectState();
    }

    /**
     * Connected shows receiving while a sync runs and connected otherwise; any other state means a
     * connection is being made.
     */
    private void showConnectState() {
        if (viewListener == null) {
            return;
        }
        if (JMaxwellService.getConnectState() == JMaxwellService.CONNECT_CONNECTED) {
            if (JMaxwellService.getMaxwellState() == JMaxwellService.MAXWELL_STATE_SYNC_START) {
                viewListener.showReceivingView();
            } else {
                viewListener.showConnectedView();
            }
        } else {
            viewListener.showConnectingView();
        }
    }

    public void onEvent(EventMaxwellOnConnect event) {
        showConnectState();
    }

    public void onEvent(EventMaxwellOnLoading event) {
        showConnectState();
    }

    public void onEvent(EventMaxwellUnConnect event) {
        if (viewListener != null) {
            viewListener.showUnConnectedView();
        }
    }

    public void onEvent(EventMaxwellFailed event) {
        if (viewListener != null) {
            viewListener.showUnConnectedView();
        }
    }
}
