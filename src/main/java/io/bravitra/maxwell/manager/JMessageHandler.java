/*
 * Turns raw JSON text from the connection into a typed message and runs it. The "type" field
 * selects a class through MessageFactory, and the resulting message processes itself against the
 * given Context.
 */
package io.bravitra.maxwell.manager;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;

import org.json.JSONObject;

public class JMessageHandler {

    private static final String TAG = JMessageHandler.class.getSimpleName();

    public static void receiveMaxWell(Context context, String message) {

        if (CommonUtil.isValid(message)) {
            Logger.i(TAG, message);
            try {
                JSONObject object = new JSONObject(message);
                // Text without "type" is dropped silently; invalid JSON throws into the catch,
                // which logs the whole raw text.
                if (object.has("type")) {
                    Message clientMessage = MessageFactory.produceMessage(object.getInt("type"), object);
                    printInfo(clientMessage, object.getInt("type"));
                    if (clientMessage != null) {
                        clientMessage.process(context);
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.e(TAG, "[onReceiveMaxWell] parse message error, message:" + message);
            }
        }
    }


    /**
     * A null message means the factory produced nothing for the type, e.g. type 5 logs
     * "[processMessage] Msg type : 5, no respond message!" as an error.
     */
    private static void printInfo(Message message, int msgType) {
        String info = "[processMessage] Msg type : " + msgType;

        if (message != null) {

            info += ", orgID:" + message.getScopeOrgId();

            info += ", message :" + message.getClass().getSimpleName();
            Logger.i(TAG, info);
        } else {
            info += ", no respond message!";
            Logger.e(TAG, info);
        }
    }
}
