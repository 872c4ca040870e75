/*
 * Lists the entries of one directory. Folders get a forward icon and report their absolute path
 * through onSelectDir when tapped. Files show an icon chosen by extension, their modification
 * time, their size and a checkbox. The selection is a set of absolute paths that the caller owns;
 * tapping a file adds or removes its path, with a cap of 1000, and then calls onSelectFileChange.
 * Each row's holder sets visibility and the click handler again on every update, because one
 * recycled row may show a folder and later a file.
 */
package com.privalio.ui.select.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.FileIconUtil;
import com.privalio.common.util.ToastUtil;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class FileAdapter extends BaseAdapter
{

    private Context context;
    private ArrayList<File> subFiles;
    /**
     * Absolute paths of the checked files; each file row's checkbox is set from membership in this
     * set.
     */
    private HashSet<String> selectFiles;
    private Listener listener;

    public FileAdapter(Context context)
    {
        this.context = context;
    }

    public void setSubFiles(final ArrayList<File> values)
    {
        subFiles = values;
    }

    public void setSelectFiles(final HashSet<String> values)
    {
        selectFiles = values;
    }

    public void setListener(final Listener value)
    {
        listener = value;
    }

    @Override
    public int getCount()
    {
        return CommonUtil.isValid(subFiles) ? subFiles.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return subFiles.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The item ID is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        FileAdapter.ViewHolder viewHolder;
        // The holder is created and tagged only when a new row is inflated; recycled rows read it
        // back from the tag.
        if (view == null)
        {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.file_select_item, null);
            viewHolder.init(view);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }

        if (CommonUtil.isValid(subFiles) && i < subFiles.size())
        {
            viewHolder.update(subFiles.get(i));
        }

        return view;
    }

    /**
     * A non-static inner class, so its click handlers can reach the adapter's selection set and
     * listener.
     */
    class ViewHolder
    {

        /**
         * The row's root view; clicks are attached here, not to the checkbox.
         */
        View wholeView;
        ImageView fileIcon;
        ImageView nextIcon;
        TextView fileName;
        TextView fileDate;
        TextView fileSize;
        CheckBox checkBox;

        void init(View view)
        {
            this.wholeView = view;
            fileIcon = (ImageView)view.findViewById(R.id.file_icon);
            fileName = (TextView)view.findViewById(R.id.file_name);
            fileDate = (TextView)view.findViewById(R.id.file_date);
            checkBox = (CheckBox)view.findViewById(R.id.checkbox);
            nextIcon = (ImageView)view.findViewById(R.id.next_icon);
            fileSize = (TextView)view.findViewById(R.id.file_size);
        }

        void update(final File file)
        {
            // Each branch sets the visibility of every optional child, because a recycled row may
            // have shown the other kind of entry.
            if (file.isDirectory())
            {
                checkBox.setVisibility(View.GONE);
                nextIcon.setVisibility(View.VISIBLE);
                fileDate.setVisibility(View.GONE);
                fileSize.setVisibility(View.GONE);
                fileIcon.setImageResource(R.drawable.see_folder_icon);
                fileName.setText(FileUtil.getFileName(file.getAbsolutePath()));
                wholeView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onSelectDir(file.getAbsolutePath());
                        }
                    }
                });
            }
            else
            {
                checkBox.setVisibility(View.VISIBLE);
                nextIcon.setVisibility(View.GONE);
                fileDate.setVisibility(View.VISIBLE);
                fileSize.setVisibility(View.VISIBLE);

                // FileIconUtil picks the icon resource from the extension that FileUtil takes from
                // the path.
                fileIcon.setImageResource(FileIconUtil.getFileIconByExt(FileUtil.getFileExt(file.getAbsolutePath())));
                fileName.setText(FileUtil.getFileName(file.getAbsolutePath()));
                fileDate.setText(FileUtil.getFileUpdateTime(file.getAbsolutePath()).toString());
                // FileUtil gives the raw size, and CommonUtil.getFileSizeString turns it into
                // display text.
                fileSize.setText(CommonUtil.getFileSizeString(FileUtil.getFileSize(file.getAbsolutePath())));

                // The box is set on every bind, in both directions, so a recycled row never keeps
                // an earlier file's check; a null set shows every box unchecked.
                if (selectFiles != null && selectFiles.contains(file.getAbsolutePath()))
                {
                    checkBox.setChecked(true);
                }
                else
                {
                    checkBox.setChecked(false);
                }

                wholeView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The choice follows the checkbox's current state, not the set: an
                        // unchecked box tries to add, a checked box unchecks and removes.
                        if (!checkBox.isChecked())
                        {
                            // Adding stops at 1000 paths: with 999 chosen, the tap adds the
                            // 1000th; with 1000 chosen, it only shows a toast and the box stays
                            // unchecked.
                            if (selectFiles.size() < 1000)
                            {
                                checkBox.setChecked(true);
                                if (selectFiles != null)
                                {
                                    selectFiles.add(file.getAbsolutePath());
                                }
                            }
                            else
                            {
                                ToastUtil.showToast("目前只支持发送1000个文件");
                            }
                        }
                        else
                        {
                            checkBox.setChecked(false);
                            if (selectFiles != null)
                            {
                                selectFiles.remove(file.getAbsolutePath());
                            }
                        }

                        // The listener is told after every tap on a file, including an add that
                        // was refused.
                        if (listener != null)
                        {
                            listener.onSelectFileChange();
                        }
                    }
                });
            }
        }

    }

    public interface Listener
    {
        void onSelectDir(final String path);

        void onSelectFileChange();
    }

}
