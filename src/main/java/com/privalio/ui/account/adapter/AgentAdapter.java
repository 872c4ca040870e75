/*
 * Binds a list of AgentInfo entries to list rows, one row per entry, each showing the entry's
 * description, an online or offline label in its own colour, a mobile or computer icon chosen from
 * the entry's type, and an arrow indicator. The caller supplies rows through setAgentInfoList and
 * may set curMember through setCurMember. curMember only decides whether the arrow shows. Neither
 * setter triggers a redraw by itself.
 */
package com.privalio.ui.account.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.customize.ViewHolder;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;

import java.util.ArrayList;

public class AgentAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AgentInfo> agentInfoList;
    private Member curMember;

    public AgentAdapter(Context context) {
        this.context = context;
    }

    public void setCurMember(Member member) {
        this.curMember = member;
    }

    public void setAgentInfoList(ArrayList<AgentInfo> agentInfoList) {
        // The adapter keeps its own list instead of the caller's, so later changes to the caller's
        // list do not change the rows. When CommonUtil.isValid rejects the argument, the result is
        // an empty list rather than null.
        this.agentInfoList = new ArrayList<AgentInfo>();
        if (CommonUtil.isValid(agentInfoList)) {
            this.agentInfoList.addAll(agentInfoList);
        }
    }

    @Override
    public int getCount() {
        // Before setAgentInfoList is first called the list is null, and the adapter reports zero
        // rows.
        return agentInfoList == null ? 0 : agentInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return agentInfoList == null ? null : agentInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, null, R.layout.agent_item_layout, position);
        TextView agentName = (TextView) holder.getView(R.id.agent_name);
        agentName.setText(agentInfoList.get(position).getDesc());
        ImageView onLineStatusView = (ImageView) holder.getView(R.id.online_status);
        TextView onLineStateTV = (TextView) holder.getView(R.id.agent_online_state);
        // The arrow's visibility depends only on the owner and curMember, never on position, so
        // every row gets the same result.
        ImageView arrowImg = (ImageView) holder.getView(R.id.agent_indicator);

        //如果是管理员或所设置的成员是自己，则指示器可见
        if(AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId()) ||
                (curMember!=null && Owner.getInstance().getId()==curMember.getId())) {
            arrowImg.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space, so rows line up whether or not
            // it shows.
            arrowImg.setVisibility(View.INVISIBLE);
        }
        // isOnline() is numeric; only 1 counts as online, and any other value shows the offline
        // text and grey colour.
        boolean isOnLine = agentInfoList.get(position).isOnline() == 1;
        onLineStateTV.setText(isOnLine ? R.string.agent_online : R.string.agent_offline);
        onLineStateTV.setTextColor(isOnLine ?
                                   context.getResources().getColor(R.color.color_52a9e7) :
                                   context.getResources().getColor(R.color.color_919397));
        // The Integer is unboxed by the switch, so a null type throws NullPointerException here.
        Integer agentType = agentInfoList.get(position).getType();
        // 1、2 为手机端，其余为电脑端
        switch (agentType){
            case 1:
            case 2:
                onLineStatusView.setImageResource(R.drawable.mobile_icon);
                break;
            // Any type other than 1 or 2, for example 0 or 3, gets the computer icon.
            default:
                onLineStatusView.setImageResource(R.drawable.computer_icon);
        }
        return holder.getConvertView();
    }
}
