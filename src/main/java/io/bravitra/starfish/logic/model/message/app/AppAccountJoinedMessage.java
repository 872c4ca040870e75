/*
 * Handles a message announcing an app account. The constructor parses the common envelope through
 * the base class and keeps the message body object. Later, process reads the body's "app_account"
 * entry on a background job and stores the parsed account in AppAccountPool under the message's
 * scope org id. process depends on the constructor having already set payloadJson.
 */
package io.bravitra.starfish.logic.model.message.app;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.AppAccountPool;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAccountJoinedMessage extends Message {

    /**
     * Being transient, the body is left out of Java serialization, so a deserialized instance has
     * it null until updatePayLoad runs again.
     */
    private  transient  JSONObject payloadJson =null;

    public AppAccountJoinedMessage(JSONObject jsonPayLoad){
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad){

        if(jsonPayLoad!=null){
            try{
               // The base class also fills id, created_at, type and scope org from the envelope;
               // only the body is kept here.
               payloadJson=(JSONObject)super.updatePayLoad(jsonPayLoad);


            }catch(JSONException | ArrayIndexOutOfBoundsException e){
                Logger.logException(e);
            }
        }
        // Returns the whole input envelope, not the extracted body.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context){
        Job job =new Job() {
            @Override
            protected void run(){

                try{
                    //解析应用账号信息
                    if(!payloadJson.isNull("app_account")){
                        AppAccount appAccount = AppAccount.getAppAccountFromJson
                                (payloadJson.getJSONObject("app_account"),getScopeOrgId());
                        if(appAccount!=null){
                            AppAccountPool.getInstance().updateAppAccount(getScopeOrgId(),appAccount);
                        }

                    }



                }catch (Exception e){
                    Logger.logException(e);

                }
            }
        };

        // The job is queued, so process returns before the pool has been updated.
        MsgProcessThreadPool.submit(job);


    }
}
