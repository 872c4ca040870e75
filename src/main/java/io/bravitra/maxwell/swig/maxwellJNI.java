/*
 * Declares the native entry points of a loaded native module and the static methods that pass
 * native callbacks on to Java listener objects. Each instance-style native method takes the
 * object's native handle as a long, followed by the Java wrapper it belongs to and then the call's
 * own arguments. Each `new_` method returns a handle as a long, and the matching `delete_` method
 * takes that handle back. The static initializer runs `swig_module_init` when the class is first
 * initialized, before any of its static methods can run. The `SwigDirector_` methods do nothing
 * but forward their arguments to the given listener's overridable method.
 */
package io.bravitra.maxwell.swig;

public class maxwellJNI {
  /**
   * Every `MaxwellManager_` method after this one follows the same argument order: native handle,
   * Java wrapper, then call arguments.
   */
  public final static native void MaxwellManager_start(long jarg1, MaxwellManager jarg1_, String jarg2, boolean jarg3);
  public final static native void MaxwellManager_stop(long jarg1, MaxwellManager jarg1_);
  public final static native void MaxwellManager_setLoggerListener(long jarg1, MaxwellManager jarg1_, long jarg2, MaxwellLogListener jarg2_);
  public final static native void MaxwellManager_setDataBasePath(long jarg1, MaxwellManager jarg1_, String jarg2);
  public final static native void MaxwellManager_setSessionId(long jarg1, MaxwellManager jarg1_, long jarg2, String jarg3);
  public final static native void MaxwellManager_start_sync(long jarg1, MaxwellManager jarg1_, long jarg2);
  public final static native void MaxwellManager_adjust_to_latest(long jarg1, MaxwellManager jarg1_);
  public final static native void MaxwellManager_stop_sync(long jarg1, MaxwellManager jarg1_);
  public final static native void MaxwellManager_setEndpoint(long jarg1, MaxwellManager jarg1_, String jarg2);
  public final static native void MaxwellManager_setListener(long jarg1, MaxwellManager jarg1_, long jarg2, MaxwellListener jarg2_);
  /**
   * The `__SWIG_0` and `__SWIG_1` suffixes tell apart two `getMsgs` overloads, one taking a single
   * long argument and one taking two.
   */
  public final static native String MaxwellManager_getMsgs__SWIG_0(long jarg1, MaxwellManager jarg1_, long jarg2);
  public final static native String MaxwellManager_getMsgs__SWIG_1(long jarg1, MaxwellManager jarg1_, long jarg2, long jarg3);
  public final static native long MaxwellManager_getMsgCount(long jarg1, MaxwellManager jarg1_);
  public final static native void MaxwellManager_removeMsgs(long jarg1, MaxwellManager jarg1_, long jarg2);
  public final static native String MaxwellManager_getMsg(long jarg1, MaxwellManager jarg1_);
  /**
   * Returns the handle that later calls pass as their first long argument; `delete_MaxwellManager`
   * takes that same handle.
   */
  public final static native long new_MaxwellManager();
  public final static native void delete_MaxwellManager(long jarg1);
  /**
   * Unlike the calls above, these take the Java listener first and the handle second, plus boolean
   * flags.
   */
  public final static native void MaxwellListener_change_ownership(MaxwellListener jarg1, long jarg2, boolean jarg3);
  public final static native void MaxwellListener_director_connect(MaxwellListener jarg1, long jarg2, boolean jarg3, boolean jarg4);
  public final static native void MaxwellListener_on_send_heartbeat(long jarg1, MaxwellListener jarg1_);
  public final static native void MaxwellListener_on_notify(long jarg1, MaxwellListener jarg1_, int jarg2);
  public final static native void MaxwellListener_on_failure(long jarg1, MaxwellListener jarg1_, int jarg2, String jarg3);
  public final static native void MaxwellListener_on_connected(long jarg1, MaxwellListener jarg1_);
  public final static native long new_MaxwellListener();
  public final static native void delete_MaxwellListener(long jarg1);
  public final static native void MaxwellLogListener_change_ownership(MaxwellLogListener jarg1, long jarg2, boolean jarg3);
  public final static native void MaxwellLogListener_director_connect(MaxwellLogListener jarg1, long jarg2, boolean jarg3, boolean jarg4);
  public final static native void MaxwellLogListener_warn(long jarg1, MaxwellLogListener jarg1_, String jarg2);
  public final static native void MaxwellLogListener_info(long jarg1, MaxwellLogListener jarg1_, String jarg2);
  public final static native void MaxwellLogListener_debug(long jarg1, MaxwellLogListener jarg1_, String jarg2);
  public final static native void MaxwellLogListener_error(long jarg1, MaxwellLogListener jarg1_, String jarg2);
  public final static native long new_MaxwellLogListener();
  public final static native void delete_MaxwellLogListener(long jarg1);
  public final static native long new_OrgmanManager();
  public final static native void delete_OrgmanManager(long jarg1);
  public final static native void OrgmanManager_unzip(long jarg1, OrgmanManager jarg1_, String jarg2, String jarg3);
  /**
   * Private, so only the static block below calls it.
   */
  private final static native void swig_module_init();

  static {
    // Runs once, when the class is initialized, so module setup happens before the first Java call
    // into any of its native methods.
    swig_module_init();
  }


  /**
   * Forwards the message unchanged to the listener's own `info` method, so a Java subclass that
   * overrides `info` receives it.
   */
  public static void SwigDirector_MaxwellLogListener_info(MaxwellLogListener jself, String msg) {
    jself.info(msg);
  }


  public static void SwigDirector_MaxwellLogListener_debug(MaxwellLogListener jself, String msg) {
    jself.debug(msg);
  }


  public static void SwigDirector_MaxwellLogListener_error(MaxwellLogListener jself, String msg) {
    jself.error(msg);
  }


  public static void SwigDirector_MaxwellLogListener_warn(MaxwellLogListener jself, String msg) {
    jself.warn(msg);
  }


  /**
   * The error code and message pass through to `on_failure` exactly as received.
   */
  public static void SwigDirector_MaxwellListener_on_failure(MaxwellListener jself, int errcode, String errmsg) {
    jself.on_failure(errcode, errmsg);
  }


  public static void SwigDirector_MaxwellListener_on_send_heartbeat(MaxwellListener jself) {
    jself.on_send_heartbeat();
  }


  /**
   * The int notification type is forwarded without being checked or mapped.
   */
  public static void SwigDirector_MaxwellListener_on_notify(MaxwellListener jself, int type) {
    jself.on_notify(type);
  }


  public static void SwigDirector_MaxwellListener_on_connected(MaxwellListener jself) {
    jself.on_connected();
  }

}
