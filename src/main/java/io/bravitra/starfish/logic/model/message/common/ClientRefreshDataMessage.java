package io.bravitra.starfish.logic.model.message.common;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.initial.InitialLogic;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知客户端重新获取一次数据 (type 211): the server asks the client to load its data again. The
 * flag is kept in InitialLogic, so the next start runs the initial load once more.
 */
public class ClientRefreshDataMessage extends Message {

    public ClientRefreshDataMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            super.updatePayLoad(jsonPayLoad);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                InitialLogic.setOrgDataNeedRefresh(Owner.getInstance().getId(), getScopeOrgId());
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}
