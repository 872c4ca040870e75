/*
 * Lets the user browse device storage, tick files and return their paths to the caller. The start
 * directory comes from the saved bundle or else from a stored preference, and with no directory
 * the list shows the collected storage roots instead. Each move, from a file row or from the
 * breadcrumb bar, sets curDir and calls updateView. That method redraws the title and breadcrumb,
 * lists the directory in a Job's run step, then gives the sorted result to FileAdapter in
 * onPostRun. The selection set is shared by reference with FileAdapter, and the send button
 * returns it as an ArrayList extra.
 */
package com.privalio.ui.select.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.DisplayUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.select.adapter.DirNavigatorAdapter;
import com.privalio.ui.select.adapter.FileAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.config.PrefConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class ChooseFileActivity extends ParentActivity {

    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;

    /** 文件列表 */
    private ListView file_list;

    /** 导航目录Adapter */
    private DirNavigatorAdapter dirNavigatorAdapter;
    /** 目录Adapter */
    private FileAdapter fileAdapter;
    /** 会话ID */
    private String cvsKey;
    /** 当前目录 */
    private String curDir = null;
    /** 选中的文件 */
    private HashSet<String> selectFilePaths;
    /** 所有的根目录 */
    private ArrayList<String> rootDirList;

    /** 最大文件选择数量 */
    public static final int MAX_NUM = 1000;
    /** 数据 -- 会话值 */
    public static final String EXTRA_CVS_KEY = "cvs_key";
    /** 数据 -- 上次浏览目录 */
    public static final String EXTRA_CUR_DIR = "current_dir";
    /** 数据 -- 选择文件列表 */
    public static final String EXTRA_SELECT_FILES = "select_files";

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.show_file_layout);

        // 初始值
        cvsKey = getIntent().getStringExtra(EXTRA_CVS_KEY);
        // A restored bundle wins over the launching intent's value for cvsKey, and it is the only
        // place curDir is read from before the preference fallback.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_CVS_KEY)) {
                cvsKey = savedInstanceState.getString(EXTRA_CVS_KEY);
            }
            if (savedInstanceState.containsKey(EXTRA_CUR_DIR)) {
                curDir = savedInstanceState.getString(EXTRA_CUR_DIR);
            }
        }

        // 如果没有上次启动目录 则使用最上次的启动目录
        if (!CommonUtil.isValid(curDir)) {
            // Uses the directory written in onStop; this can still be null, in which case the
            // listing shows the storage roots.
            curDir = PrefConfig.getString("last_file_dir", null);
        }

        // The primary storage path goes first, then the three environment variables. Each is
        // skipped when CommonUtil.isValid rejects it or an identical string is already present.
        // The comparison is by exact string, so one directory spelled two ways is added twice.
        rootDirList = new ArrayList<String>();
        if (CommonUtil.isValid(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            rootDirList.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        if (CommonUtil.isValid(System.getenv("SECONDARY_STORAGE"))
                && !rootDirList.contains(System.getenv("SECONDARY_STORAGE"))) {
            rootDirList.add(System.getenv("SECONDARY_STORAGE"));
        }

        if (CommonUtil.isValid(System.getenv("EXTERNAL_STORAGE"))
                && !rootDirList.contains(System.getenv("EXTERNAL_STORAGE"))) {
            rootDirList.add(System.getenv("EXTERNAL_STORAGE"));
        }

        if (CommonUtil.isValid(System.getenv("EMULATED_STORAGE_TARGET"))
                && !rootDirList.contains(System.getenv("EMULATED_STORAGE_TARGET"))) {
            rootDirList.add(System.getenv("EMULATED_STORAGE_TARGET"));
        }

        // 记录调试
        Logger.v(TAG, "primary Dir:" + Environment.getExternalStorageDirectory().getAbsolutePath());
        Logger.v(TAG, "secondary Dir:" + System.getenv("SECONDARY_STORAGE"));
        Logger.v(TAG, "external Dir:" + System.getenv("EXTERNAL_STORAGE"));
        Logger.v(TAG, "emulated Dir:" + System.getenv("EMULATED_STORAGE_TARGET"));

        // The set is created before initView because initView hands this same instance to
        // FileAdapter. Ticks made in the adapter are then what updateTitleBar counts and
        // sendFileMessage returns.
        selectFilePaths = new HashSet<String>();

        // initView must run first, since updateView touches the adapters and loading views it
        // creates.
        initView();
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only cvsKey is written here.
        outState.putString(EXTRA_CVS_KEY, cvsKey);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 记录上次启动目录
        PrefConfig.setString("last_file_dir", curDir);
    }

    // 初始化view
    private void initView() {
        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);// 加载的view
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        // 显示文件列表的Adapter
        file_list = (ListView) findViewById(R.id.file_list);
        fileAdapter = new FileAdapter(this);
        fileAdapter.setSelectFiles(selectFilePaths);
        file_list.setAdapter(fileAdapter);

        // 当前目录的Adapter
        RecyclerView directory_layout = (RecyclerView) findViewById(R.id.directory_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ChooseFileActivity.this);
        // The breadcrumb bar scrolls horizontally, one entry per path level.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        directory_layout.setLayoutManager(layoutManager);
        dirNavigatorAdapter = new DirNavigatorAdapter();
        directory_layout.setAdapter(dirNavigatorAdapter);

        // 设置点击文件监听器
        fileAdapter.setListener(new FileAdapter.Listener() {
            @Override
            public void onSelectDir(String dir) {
                // Opening a folder from the list and clicking a breadcrumb both take the same
                // route: set curDir, then rebuild everything through updateView.
                curDir = dir;
                updateView();
            }

            @Override
            public void onSelectFileChange() {
                // A tick or untick changes only the send button, so the listing is not reloaded.
                updateTitleBar();
            }
        });

        // 设置点击导航监听
        dirNavigatorAdapter.setSelectChangeListener(new DirNavigatorAdapter.ISelectChange() {
            @Override
            public void onSelectChange(String selectPath) {
                curDir = selectPath;
                updateView();
            }
        });
    }

    // 更新文件目录
    private void updateView() {
        // 更新标题栏
        updateTitleBar();

        // 更新导航目录栏
        updateNavigateDir();

        // 更新目录信息
        showLoading();

        Job job = new Job() {
            // Carries the result from run to onPostRun.
            ArrayList<File> subFiles;

            @Override
            protected void run() {
                // 判断当前目录是否有效
                if (CommonUtil.isValid(curDir)) {
                    File currentDir = new File(curDir);

                    subFiles = new ArrayList<File>();
                    try {
                        // An invalid directory returns with subFiles still empty, so no stale
                        // entries are left in it.
                        if (!CommonUtil.isValid(currentDir)) {
                            return;
                        }

                        // listFiles returns null when the path cannot be listed; iterating null
                        // throws, and the catch below logs it and returns.
                        File[] files = currentDir.listFiles();
                        for (File file : files) {
                            // Names starting with a dot are treated as hidden and left out.
                            if (CommonUtil.isValid(file) && !file.getName().startsWith(".")) {
                                // 不显示隐藏文件
                                subFiles.add(file);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "目录无法显示");
                        Logger.logException(e);
                        return;
                    }
                } else {
                    // With no current directory each storage root becomes an entry, so the user
                    // picks a volume first.
                    subFiles = new ArrayList<File>();
                    for (String rootDir : rootDirList) {
                        subFiles.add(new File(rootDir));
                    }
                }

                // 排序显示: 文件夹在前，同类型按首字母排序
                Collections.sort(subFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        if (lhs.isDirectory() && rhs.isDirectory()) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        } else if (lhs.isDirectory()) {
                            return -1;
                        } else if (rhs.isDirectory()) {
                            return 1;
                        } else {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    }
                });
            }

            @Override
            public void onPostRun() {
                hideLoading();
                // The adapter receives a new list object each time rather than an edited one.
                fileAdapter.setSubFiles(subFiles);
                fileAdapter.notifyDataSetChanged();
            }
        };

        UIThreadPool.submit(job);

    }

    /**
     * 标题栏布局
     */
    private void updateTitleBar() {
        /**
         * 标题设置
         */
        TextPaint tp = new TextPaint();
        tp.setTextSize(getResources().getDimension(R.dimen.title_font_size));
        // The title may use the screen width less a fixed 200 dp margin, converted to pixels by
        // DisplayUtil.
        int maxWidth = DisplayUtil.getScreenWidth(this) - DisplayUtil.dip2px(this, 200.0F);
        String title = "";
        // An invalid curDir means the roots listing, which gets the fixed root-name string;
        // otherwise the last path segment is shown.
        if (!CommonUtil.isValid(curDir)) {
            title = getString(R.string.root_file_name);
        } else {
            title = FileUtil.getFileName(curDir);
        }
        // Titles wider than maxWidth at the title font size are cut at the end with an ellipsis.
        title = TextUtils.ellipsize(title, tp, maxWidth, TextUtils.TruncateAt.END).toString();
        setTitle(title);

        /**
         * 右边布局
         */
        showRightTextBtn(true);

        TextView rightText = getRightText();
        // The send button is enabled only while at least one path is selected.
        if (selectFilePaths.size() > 0) {
            rightText.setEnabled(true);
            rightText.setBackgroundResource(R.drawable.selector_send_1);
            rightText.setTextColor(getResources().getColor(R.color.white));

            int num = selectFilePaths.size();

            // Counts over 99 are capped in the label: 150 selections show as "发送(99+)", and 7
            // shows "发送(7)".
            if (num <= 99) {
                rightText.setText(" 发送(" + num + ") ");
            } else {
                rightText.setText(" 发送(99+) ");
            }

            // The listener is replaced on each refresh. When the count drops to zero, the old
            // listener remains but the view is disabled, so clicks do not reach it.
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFileMessage();
                }
            });
        } else {
            rightText.setEnabled(false);
            rightText.setBackgroundResource(R.drawable.selector_send_0);
            rightText.setTextColor(getResources().getColor(R.color.color_838893));
            rightText.setText(" 发送(" + selectFilePaths.size() + ") ");
        }
    }

    /** 发送选中的文件 */
    private void sendFileMessage() {
        if (CommonUtil.isValid(selectFilePaths)) {
            // The paths are copied out of the HashSet, so their order in the result follows set
            // iteration, not the order of selection.
            ArrayList<String> list = new ArrayList<String>();
            for (String filePath : selectFilePaths) {
                list.add(filePath);
            }

            Intent intent = new Intent();
            intent.putExtra(EXTRA_SELECT_FILES, list);
            // RESULT_OK with the path list ends the activity. Nothing is returned when the
            // selection is empty.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 更新当前目录的导航目录
     */
    private void updateNavigateDir() {
        // Walks upward from curDir, adding each absolute path until it reaches one of rootDirList
        // or the filesystem top. It then adds an empty entry and reverses the list. Example: with
        // root /sdcard and curDir /sdcard/Download/a, the result is "", /sdcard, /sdcard/Download,
        // /sdcard/Download/a.
        ArrayList<String> dirPaths = new ArrayList<String>();

        if (CommonUtil.isValid(curDir)) {
            File file = new File(curDir);
            // 向上逐级查找直到某个根目录
            do {
                dirPaths.add(file.getAbsolutePath());
                // A match in rootDirList is by exact string, so a curDir outside every root is
                // walked all the way up to "/".
                if (rootDirList.contains(file.getAbsolutePath())) {
                    break;
                }
                file = file.getParentFile();
            } while (file != null);
        }

        // The empty entry ends up first after the reverse. Selecting it sets curDir to an empty
        // path.
        dirPaths.add("");
        Collections.reverse(dirPaths);
        dirNavigatorAdapter.setDirPaths(dirPaths);
        dirNavigatorAdapter.notifyDataSetChanged();
    }

    /** 显示加载框 */
    private void showLoading() {
        // The list is hidden while loading, so stale entries from the previous directory are not
        // shown.
        file_list.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    /** 隐藏加载框 */
    private void hideLoading() {
        // Only the visibility is swapped back here.
        file_list.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }
}
