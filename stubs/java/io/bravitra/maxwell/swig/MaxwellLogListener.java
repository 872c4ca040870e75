// Stand-in for the SWIG proxy io.bravitra.maxwell.swig.MaxwellLogListener of the native "maxwell"
// push client, which is not part of this build. Receives the client's log lines; the defaults do
// nothing and JMaxwellManager.JMaxwellLogListener overrides them. Touches no native code.
package io.bravitra.maxwell.swig;

public class MaxwellLogListener {

    public MaxwellLogListener() {
    }

    public void warn(String msg) {
    }

    public void info(String msg) {
    }

    public void debug(String msg) {
    }

    public void error(String msg) {
    }
}
