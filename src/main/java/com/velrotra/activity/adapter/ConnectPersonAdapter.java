/*
 * Shows contacts as rows with avatar, full name and position, under a group header taken from
 * getName() that appears only where the name changes from the row above. A phone icon is shown
 * only for contacts with a non-empty mobile, and openPhoneNumber opens the dialer for a given
 * number.
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.ui.customize.CircleImageView;
import com.velrotra.R;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.ConnectPerson;
import com.velrotra.util.ImageLoadUtil;

import java.util.List;

public class ConnectPersonAdapter extends CommonAdapter<ConnectPerson> {
    private ImageLoadUtil imageLoadUtil ;
    public ConnectPersonAdapter(Context context, List<ConnectPerson> mDatas) {
        super(context, mDatas);
        imageLoadUtil = new ImageLoadUtil(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=ViewHolder.get(mContext, convertView, parent, R.layout.fragment_connetperson_item, position);
        TextView tv_title = viewHolder.getView(R.id.head_title);
        TextView tv_name = viewHolder.getView(R.id.person_name);
        TextView tv_dept = viewHolder.getView(R.id.person_dept);
        CircleImageView img_avart = viewHolder.getView(R.id.person_img);
        ImageView img_phone = viewHolder.getView(R.id.img_phone);
        ConnectPerson connectPerson = mDatas.get(position);
        tv_title.setText(connectPerson.getName());
        tv_dept.setText(connectPerson.getPositionName());
        tv_name.setText(connectPerson.getFullName());
        imageLoadUtil .LoadImg(img_avart,connectPerson.getAvatar());
        // Only an exactly empty mobile hides the icon; both branches set visibility so a recycled
        // row does not keep the previous contact's state.
        if (connectPerson.getMobile().equals("")){
            img_phone.setVisibility(View.GONE);
        }else {
            img_phone .setVisibility(View.VISIBLE);
        }

        // The header shows on the first row and on any row whose name differs from the row before;
        // for names A, A, B it shows at rows 0 and 2 only. A name split into two separate runs
        // gets two headers.
        if (position == 0) {
            tv_title.setVisibility(View.VISIBLE);
        } else if(position<mDatas.size()&& !(mDatas.get(position).getName()).equals(mDatas.get(position - 1).getName()))
        {
            tv_title.setVisibility(View.VISIBLE);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        return  viewHolder.getConvertView();
    }
    /**
     * 拨打电话
     */
    public void openPhoneNumber(String phoneNumber) {
        // ACTION_DIAL only fills in the number in a dialer app; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // If no installed app can handle the dial Intent, nothing happens.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            // NEW_TASK lets a non-Activity mContext start the dialer, which Android otherwise
            // refuses.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
