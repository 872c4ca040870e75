/*
 * Checks how RequestBody's loopj handler turns HTTP outcomes into AsyncCallback calls recorded by
 * Recorder. The first test sends real GETs through RESTClient to a JDK HttpServer on a loopback
 * port the system picks, and polls the main looper until each Recorder holds a result and
 * "finish". The second calls the handler's onFailure directly with status, body and exception
 * combinations and reads the client error codes they map to.
 */
package io.bravitra.starfish.logic.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.greendao.Owner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestBodyTest {

    /** Records what a request told its callback, e.g. "ok:{...}" or "fail:-7", then "finish". */
    private static class Recorder extends AsyncCallback {
        /**
         * Synchronized because entries are appended by the request machinery while the test thread
         * keeps reading the size.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onSuccess(String strJsonData) {
            calls.add("ok:" + strJsonData);
        }

        @Override
        public void onFailure(int errorCode) {
            calls.add("fail:" + errorCode);
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }
    }

    /** GETs through RESTClient and loopj to a local server: 200 body, 304, and a server error code. */
    @Test
    public void restClientAnswersReachTheCallback() throws Exception {
        StarfishSDKApplication.setContext(RuntimeEnvironment.getApplication());
        DataStore.setCurrentOwner(new Owner(7001));
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> reply(exchange, 200, "{\"id\":1}"));
        server.createContext("/same", exchange -> reply(exchange, 304, null));
        server.createContext("/denied", exchange -> reply(exchange, 403, "{\"errcode\":4,\"errmsg\":\"no\"}"));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Recorder ok = new Recorder();
            Recorder same = new Recorder();
            Recorder denied = new Recorder();
            // The three requests run at the same time; each Recorder must end with exactly one
            // result followed by "finish".
            RESTClient.getInstance().sendRequest(new RequestBody(1, base + "/ok", ok));
            RESTClient.getInstance().sendRequest(new RequestBody(1, base + "/same", same));
            RESTClient.getInstance().sendRequest(new RequestBody(1, base + "/denied", denied));

            // The loop stops when every Recorder has two entries or after 15 seconds of real time,
            // whichever comes first.
            long end = System.currentTimeMillis() + 15000;
            while ((ok.calls.size() < 2 || same.calls.size() < 2 || denied.calls.size() < 2)
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(List.of("ok:{\"id\":1}", "finish"), ok.calls);
            // A 304 is not a success: it arrives as failure -7, with no body.
            assertEquals(List.of("fail:-7", "finish"), same.calls);
            // For a 403 whose body has errcode 4, the callback gets the server's errcode, not the
            // HTTP status.
            assertEquals(List.of("fail:4", "finish"), denied.calls);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failuresWithoutServerCodeMapToClientCodes() {
        Recorder recorder = new Recorder();
        RequestBody body = new RequestBody(0, "http://127.0.0.1/x", recorder);
        // Only onFailure is driven here, so no "finish" entry follows. Trace in order: a timeout
        // gives -8; another IOException gives -4; a 503 with a non-JSON body gives -3; a 500 with
        // no body gives -9; a 404 whose JSON has no errcode gives -1.
        body.getAsyncHttpHandler().onFailure(0, null, null, new SocketTimeoutException());
        body.getAsyncHttpHandler().onFailure(0, null, null, new IOException("refused"));
        body.getAsyncHttpHandler().onFailure(503, null, "busy".getBytes(StandardCharsets.UTF_8), null);
        body.getAsyncHttpHandler().onFailure(500, null, null, null);
        body.getAsyncHttpHandler().onFailure(404, null, "{\"error\":{\"key\":\"x\"}}".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(List.of("fail:-8", "fail:-4", "fail:-3", "fail:-9", "fail:-1"), recorder.calls);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no response body, which is what the 304 reply
        // needs; close ends the exchange either way.
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
