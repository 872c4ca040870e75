package io.bravitra.starfish.logic.client;

import org.apache.http.Header;

/**
 * Callback of an SDK request with empty defaults, so callers override only what they need.
 * A request answers with onSuccess or onFailure (an ErrorConfig code), then onFinish.
 */
public class AsyncCallback implements RESTClient.AsyncInterface {

    @Override
    public void onContentNotModified(Header header) {
    }

    @Override
    public void onSuccess(String strJsonData) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onFailure(int errorCode) {
    }
}
