/*
 * Binds each AlbumInfo in mDatas to a gallery folder row showing a cover image, the album name and
 * the number of photos in the album.
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.AlbumInfo;
import com.velrotra.entity.RotateImageViewAware;
import com.velrotra.util.ImageLoadUtil;

import java.util.List;

public class AlbumFolderAdapter extends CommonAdapter<AlbumInfo>{

	private ImageLoadUtil imageLoadUtil;

	public AlbumFolderAdapter(Context context, List<AlbumInfo> mDatas) {
		super(context, mDatas);
		imageLoadUtil=new ImageLoadUtil(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=ViewHolder.get(mContext, convertView, parent, R.layout.gallery_item_photofolder, position);
		ImageView albumImage=viewHolder.getView(R.id.imageView);
		TextView albumText=viewHolder.getView(R.id.info);
		TextView albumNum=viewHolder.getView(R.id.num);
		
		AlbumInfo albumInfo=mDatas.get(position);
		// The cover is loaded from the album's path file into a rotation-aware wrapper around the
		// ImageView, with the logo drawable passed as the third argument.
		imageLoadUtil.displayImage(albumInfo.getPathFile(), new RotateImageViewAware(albumImage, albumInfo.getPathFile()), R.drawable.logo);
		albumText.setText(albumInfo.getNameAlbum());
		// The count is the size of the album's list, e.g. 12 entries shows "(12张)".
		albumNum.setText("("+mDatas.get(position).getList().size()+"张)");
		return viewHolder.getConvertView();
	}
}
