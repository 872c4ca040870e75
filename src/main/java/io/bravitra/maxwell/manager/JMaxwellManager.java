/*
 * Loads the native library and gives the native manager one shared log adapter and one shared
 * callback adapter. It also derives a per-user database path and copies connection settings from a
 * JSON string into JMaxwellConfig and Owner. loadLib must run before any native-backed object is
 * used; both adapters are created lazily once and then reused by every caller.
 */
package io.bravitra.maxwell.manager;

import io.bravitra.maxwell.common.JMaxwellConfig;
import io.bravitra.maxwell.listener.JMaxwellListenerInterface;
import io.bravitra.maxwell.swig.MaxwellListener;
import io.bravitra.maxwell.swig.MaxwellLogListener;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.model.greendao.Owner;

import org.json.JSONObject;

public class JMaxwellManager {
    private static final String TAG = "maxwell";
    private static JMaxwellLogListener logListener = null;
    private static JMaxwellListener maxwellListener = null;


    /**
     * load maxwell lib (call it when use first)
     */
    public static void loadLib(){
        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; either
        // failure is only logged, never rethrown, so callers get no signal that loading failed.
        try {
            System.loadLibrary("starfishSDK");
            Logger.v(TAG, "load starfish library successful");
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, "load starfish library error: " + e.getMessage());
        } catch (Exception e) {
            Logger.e(TAG, "load starfish library error");
            Logger.logException(e);
        }
    }

    public static JMaxwellLogListener getMaxwellLogListener() {
        if (logListener == null) {
            logListener = new JMaxwellLogListener();
        }
        return logListener;
    }

    public static JMaxwellListener getMaxwellListener(JMaxwellListenerInterface listener) {
        // The adapter is created once, but its inner listener is replaced on every call, so only
        // the most recent caller receives callbacks.
        if (maxwellListener == null) {
            maxwellListener = new JMaxwellListener();
        }
        maxwellListener.setInnerListener(listener);
        return maxwellListener;
    }

    public static String getDatabasePath(long userID) {
        // Resolves inside the app's Android database directory, e.g. user 42 maps to a file named
        // maxwell_42 there.
        return StarfishSDKApplication.getContext().getDatabasePath("maxwell_" + userID).getAbsolutePath();
    }
    
    public static void configMaxwellInfo(String configStr) {
    	try {
    		// Keys that are absent or JSON null are skipped and leave the current setting
    		// unchanged. They are applied in order, so a non-numeric "username" makes getLong
    		// throw after endpoint and password were already stored; the exception is only logged.
    		JSONObject jsonConfig = new JSONObject(configStr);
    		
    		if (!jsonConfig.isNull("maxwell")) {
    			JSONObject jsonMaxwellConfig = jsonConfig.getJSONObject("maxwell");
    			
    			if (!jsonMaxwellConfig.isNull("endpoint")) {
    				JMaxwellConfig.setMaxWellEndPoint(jsonMaxwellConfig.getString("endpoint"));
    			}
    			
    			if (!jsonMaxwellConfig.isNull("password")) {
    				String sessionKey = jsonMaxwellConfig.getString("password");
    				JMaxwellConfig.setPassword(sessionKey);
    				// The session key is read back from JMaxwellConfig so Owner and the config
    				// hold the same value.
    				Owner.getInstance().setSessionKey(JMaxwellConfig.getPassword());
    			}
    			
    			if (!jsonMaxwellConfig.isNull("username")) {
    				JMaxwellConfig.setUserName(jsonMaxwellConfig.getLong("username"));
    			}
    		}
    		
    	} catch (Exception e) {
    		Logger.logException(e);
    	}
    }

    public static class JMaxwellListener extends MaxwellListener {
        /**
         * Null until setInnerListener is called; each callback below is dropped while it is null.
         */
        private JMaxwellListenerInterface innerListener = null;

        public void setInnerListener(JMaxwellListenerInterface listener) {
            this.innerListener = listener;
        }
        @Override
        public void on_failure(int errcode, String errmsg) {
            if (innerListener != null) {
                innerListener.on_failure(errcode, errmsg);
            }
        }

        @Override
        public void on_send_heartbeat() {
            if (innerListener != null) {
                innerListener.on_send_heartbeat();
            }
        }

        @Override
        public void on_notify(int type) {
            if (innerListener != null) {
                innerListener.on_notify(type);
            }
        }

        @Override
        public void on_connected() {
            if (innerListener != null) {
                innerListener.on_connected();
            }
        }
    }

    /**
     * Routes each native log level to the matching Logger level under the shared TAG.
     */
    public static class JMaxwellLogListener extends MaxwellLogListener {
        @Override
        public void info(String msg) {
            Logger.i(TAG, msg);
        }

        @Override
        public void debug(String msg) {
            Logger.d(TAG, msg);
        }

        @Override
        public void error(String msg) {
            Logger.e(TAG, msg);
        }

        @Override
        public void warn(String msg) {
            Logger.w(TAG, msg);
        }
    }
}
