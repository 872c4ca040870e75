package com.privalio.ui.initial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;

import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.initial.presenter.InitialPresenter;

/**
 * The first-load screen of the chat tab: a progress bar with its percentage while InitialPresenter
 * fetches the orgs, admins, org trees, groups and conversations, and a retry layout when that
 * fails. When the load completes it tells its IDestroyListener, which swaps in the conversation
 * list.
 */
public class InitialView extends RelativeLayout implements InitialPresenter.IViewListener {
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout progressLayout;
    private LinearLayout errorLayout;
    private IDestroyListener destroyListener;
    private boolean isInit = false;

    public InitialView(Context context) {
        super(context);
    }

    public InitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InitialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDestroyListener(IDestroyListener listener) {
        this.destroyListener = listener;
    }

    /**
     * Builds the views once and makes this view the presenter's listener.
     */
    public void initView() {
        if (!isInit) {
            isInit = true;
            LayoutInflater.from(getContext()).inflate(R.layout.initial_view_layout, this, true);
            progressLayout = (LinearLayout) findViewById(R.id.initial_progress_layout);
            progressBar = (ProgressBar) findViewById(R.id.initial_progress_bar);
            progressText = (TextView) findViewById(R.id.initial_progress_text);
            errorLayout = (LinearLayout) findViewById(R.id.initial_error_layout);
            findViewById(R.id.initial_retry_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateView();
                }
            });
        }
        InitialPresenter.getInstance().init(this);
    }

    /**
     * Shows the progress layout and starts the load (a load already running goes on).
     */
    public void updateView() {
        progressLayout.setVisibility(VISIBLE);
        errorLayout.setVisibility(GONE);
        InitialPresenter.getInstance().beginInitial();
    }

    public void onDestroy() {
        InitialPresenter.getInstance().onDestroy();
    }

    @Override
    public void showProgress(final int progress) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                    progressText.setText(getContext().getString(R.string.initial_progress, progress));
                }
            }
        });
    }

    @Override
    public void showErrorLayout() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (errorLayout != null) {
                    progressLayout.setVisibility(GONE);
                    errorLayout.setVisibility(VISIBLE);
                }
            }
        });
    }

    @Override
    public void showInitialComplete() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                InitialPresenter.getInstance().onDestroy();
                if (destroyListener != null) {
                    destroyListener.onDestroy();
                }
            }
        });
    }

    /**
     * Told once the first load is complete and this view can go.
     */
    public interface IDestroyListener {
        void onDestroy();
    }
}
