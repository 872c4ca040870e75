/*
 * The adapter wraps the caller's list as given, and row i shows album i. getView reuses row views
 * through ViewHolder and fills cover, name and count from that position.
 */
package com.privalio.ui.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.widget.gallery.bean.AlbumInfo;
import com.privalio.ui.customize.ViewHolder;

import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;

import java.util.List;

/**
 * The album list of the chat photo picker: cover, album name and photo count per row, in the
 * order of the list given (row i is album i).
 */
public class AlbumFolderAdapter extends BaseAdapter {
    private final Context context;
    private final List<AlbumInfo> albums;

    public AlbumFolderAdapter(Context context, List<AlbumInfo> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getView index the list directly, and the list
        // view only asks for positions below getCount.
        return albums == null ? 0 : albums.size();
    }

    @Override
    public AlbumInfo getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.gallery_item_photofolder, position);
        ImageView cover = holder.getView(R.id.imageView);
        TextView name = holder.getView(R.id.info);
        TextView num = holder.getView(R.id.num);
        AlbumInfo albumInfo = albums.get(position);
        // The placeholder drawable shows until the cover image has loaded.
        ImageLoaderUtil.disPlay(albumInfo.getPathFile(), cover, R.drawable.drawable_null);
        name.setText(albumInfo.getNameAlbum());
        // The count is the size of the album's photo list; 12 photos passes 12 to the format.
        num.setText(context.getString(R.string.gallery_album_count, albumInfo.getList().size()));
        return holder.getConvertView();
    }
}
