/*
 * Renders a list of directory paths as breadcrumb entries, one item per path, and reports the full
 * path of the entry tapped. The first entry shows the root label string. The last shows its folder
 * name in grey after a '>' separator, and the entries between show theirs in blue. setDirPaths
 * copies into an internal list, so later changes to the caller's list don't change the items.
 */
package com.privalio.ui.select.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privalio.R;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;

import java.util.ArrayList;

public class DirNavigatorAdapter extends RecyclerView.Adapter<DirNavigatorAdapter.ViewHolder>
{

    /**
     * HTML templates: a '>' separator followed by the name. The name is HTML-escaped before it is
     * put in, so characters such as '<' in a folder name stay as literal text.
     */
    private static final String FORMAT_END = "<font color='#323232'>&gt;</font><font color='#969696'>%s</font>";
    private static final String FORMAT_MID = "<font color='#323232'>&gt;</font><font color='#52a9e7'>%s</font>";
    private ArrayList<String> dirPaths;
    private ISelectChange listener;

    /**
     * Reuses one internal list: it clears it and then copies the given paths in; a null or
     * rejected argument leaves it empty.
     */
    public void setDirPaths(final ArrayList<String> value)
    {
        if (dirPaths == null)
        {
            dirPaths = new ArrayList<String>();
        }
        dirPaths.clear();

        if (CommonUtil.isValid(value))
        {
            dirPaths.addAll(value);
        }
    }

    public void setSelectChangeListener(final ISelectChange value)
    {
        listener = value;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dir_navigate_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        // Position 0 is checked first, so a list with a single path shows the root label and not
        // the end format, even though it is also the last index.
        if (position == 0)
        {
            holder.dirName.setText(holder.dirName.getContext().getString(R.string.root_file_name));
        }
        else if (position == dirPaths.size() - 1)
        {
            // FileUtil.getFileName cuts the full path down to its last part before it is escaped
            // and formatted.
            String result = String.format(FORMAT_END, TextUtils.htmlEncode(FileUtil.getFileName(dirPaths.get(position))));
            holder.dirName.setText(Html.fromHtml(result));
        }
        else
        {
            String result = String.format(FORMAT_MID, TextUtils.htmlEncode(FileUtil.getFileName(dirPaths.get(position))));
            holder.dirName.setText(Html.fromHtml(result));
        }

        // The listener captures the bound position and reports the full path stored at that index,
        // not the name shown.
        holder.dirName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    listener.onSelectChange(dirPaths.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return CommonUtil.isValid(dirPaths) ? dirPaths.size() : 0;
    }

    public interface ISelectChange
    {
        void onSelectChange(final String path);

    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {

        TextView dirName;

        public ViewHolder(View view)
        {
            super(view);
            dirName = (TextView)view.findViewById(R.id.dir_name);
        }

    }

}
