/*
 * An error panel that forwards taps on its retry_btn child to an IViewListener.
 */
package com.privalio.ui.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.privalio.R;

public class CustomErrorView extends RelativeLayout {
    private Context context;
    private View retryView;
    private IViewListener viewListener;

    public CustomErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CustomErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomErrorView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * May be set before or after init, because the click handler reads the field at click time.
     */
    public void setViewListener(IViewListener listener) {
        viewListener = listener;
    }

    /**
     * Call this after the panel's children are in place, since the retry button is looked up among
     * them. Until then, or while the listener is null, taps do nothing.
     */
    public void init() {
        retryView = findViewById(R.id.retry_btn);
        retryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewListener != null) {
                    viewListener.onRetry();
                }
            }
        });
    }

    public interface IViewListener {

        void onRetry();
    }
}
