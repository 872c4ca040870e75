/*
 * Sends an outgoing conversation message through the MessageManager call that matches its kind and
 * passes the outcome back to the caller. A type 2 message is sent as text, while a type 3 message
 * is checked for image, then audio, and otherwise sent as a file. Each branch wraps the caller's
 * callback in one that forwards success, failure and finish unchanged and skips the call when the
 * caller passed null. A message of any other type is not sent, and the callback is never invoked.
 */
package io.bravitra.starfish.logic.manager.chat;

import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.MessageManager;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;

public class ChatManager {
    /**
     * The message must be non-null, and the casts below need type 2 to be a ChatMessage and type 3
     * to be a MediaMessage; a mismatch throws ClassCastException before anything is sent.
     */
    public static void sendMessage(String content,ConversationMessage message,AsyncCallback callback){
        // type 2: text message
        if(message.getType() == 2){
            // This wrapper adds no handling of its own; its null checks let callers pass a null
            // callback to send without being notified.
            MessageManager.sendTextMessage(content, (ChatMessage) message, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    if (callback != null) {
                        callback.onSuccess(strJsonData);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                }

                @Override
                public void onFinish() {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            });
        // type 3: media message
        }else if(message.getType() == 3){
            // Reaching this branch means type 3, so the message is treated as media and split
            // further by its own image and audio tests.
            MediaMessage mediaMessage = (MediaMessage)message;
            // Order matters: the image test runs first, so a media message that reports both image
            // and audio is sent as an image.
            if(mediaMessage.isImageMessage()){
                MessageManager.sendImageChat(content, mediaMessage, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        if (callback != null) {
                            callback.onSuccess(strJsonData);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
            }else if(mediaMessage.isAudioMessage()){
                MessageManager.sendAudioChat(content, mediaMessage, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        if (callback != null) {
                            callback.onSuccess(strJsonData);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
            }else{
                // Fallback for every media message that is neither image nor audio, so any
                // unrecognised media kind goes out as a file.
                MessageManager.sendFileChat(content, mediaMessage, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        if (callback != null) {
                            callback.onSuccess(strJsonData);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
            }
        }
    }
}
