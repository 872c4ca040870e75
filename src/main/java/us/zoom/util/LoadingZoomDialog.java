package us.zoom.util;

import android.app.Dialog;
import android.content.Context;

import us.zoom.sdkexample.R;

/**
 * The meeting screens' loading dialog: a spinner and a short text, closed by Back.
 */
public class LoadingZoomDialog extends Dialog {

    public LoadingZoomDialog(Context context) {
        super(context, R.style.loading_dialog_style);
        setContentView(R.layout.zoom_loading_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
