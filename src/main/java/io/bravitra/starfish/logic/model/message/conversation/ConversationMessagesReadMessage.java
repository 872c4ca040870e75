/*
 * Turns a read-receipt payload into ReadFeedback records and stores them in the background. The
 * constructor parses the "messages" id array and builds one ReadFeedback per id. Each record gets
 * the payload's created_at time and the reader id when those keys are present. process later
 * submits a job to MsgProcessThreadPool that saves each record under the message's scope org, so
 * parsing and database writes happen on different threads.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.model.greendao.ReadFeedback;
import io.bravitra.starfish.logic.model.message.base.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessagesReadMessage extends Message {

  private static final String JSON_KEY_MESSAGES = "messages";
  private static final String JSON_KEY_READER = "reader";

  private transient JSONObject payloadJson = null;
  /**
   * Filled only by updatePayLoad, which appends and never clears, so a second updatePayLoad call
   * on the same object adds a second record per id.
   */
  private ArrayList<ReadFeedback> readFeedbackList;

  public ConversationMessagesReadMessage(JSONObject jsonPayLoad) {
    // Must exist before updatePayLoad runs, because parsing appends to it.
    readFeedbackList = new ArrayList<>();
    updatePayLoad(jsonPayLoad);
  }

  public ArrayList<ReadFeedback> getReadFeedbackList() {
    return readFeedbackList;
  }

  @Override
  public Object updatePayLoad(JSONObject jsonPayLoad) {
    try {
      payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
      if (payloadJson != null && payloadJson.has(JSON_KEY_MESSAGES)) {
        JSONArray jsonMessagesArray = payloadJson.getJSONArray(JSON_KEY_MESSAGES);
        if (jsonMessagesArray != null) {
          int jsonMessagesArrayNum = jsonMessagesArray.length();
          if (jsonMessagesArrayNum > 0) {
            for (int i = 0; i < jsonMessagesArrayNum; ++i) {
              long id = jsonMessagesArray.getLong(i);
              ReadFeedback readFeedback = new ReadFeedback();
              readFeedback.setMessageId(id);
              // created_at is read from the raw argument as an int, while the reader id is read
              // from the object the base class returned.
              if (jsonPayLoad.has("created_at")) {
                readFeedback.setReadAt(jsonPayLoad.getInt("created_at"));
              }
              if (payloadJson.has(JSON_KEY_READER)) {
                readFeedback.setMemberId(payloadJson.getLong(JSON_KEY_READER));
              }
              readFeedbackList.add(readFeedback);
            }
          }
        }
      }
    } catch (JSONException | ArrayIndexOutOfBoundsException e) {
      Logger.logException(e);
    }
    return jsonPayLoad;
  }

  @Override
  public void process(final Context context) {
    Job job = new Job() {
      @Override
      protected void run() {
        if (CommonUtil.isValid(readFeedbackList)) {
          for (ReadFeedback item : readFeedbackList) {
            item.saveToDB(getScopeOrgId());
          }
        }
      }
    };
    MsgProcessThreadPool.submit(job);
  }
}
