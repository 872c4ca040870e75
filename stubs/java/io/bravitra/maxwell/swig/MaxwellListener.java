// Stand-in for the SWIG proxy io.bravitra.maxwell.swig.MaxwellListener of the native "maxwell" push
// client (libstarfishSDK), which is not part of this build. Callbacks the client makes; the
// defaults do nothing and JMaxwellManager.JMaxwellListener overrides them. Touches no native code.
package io.bravitra.maxwell.swig;

public class MaxwellListener {

    public MaxwellListener() {
    }

    public void on_send_heartbeat() {
    }

    public void on_notify(int type) {
    }

    public void on_failure(int errcode, String errmsg) {
    }

    public void on_connected() {
    }
}
