/*
 * Modal dialog that cannot be cancelled and shows a title, a message and a three-dot animation.
 * The texts are stored by the constructors and bound in onCreate. show starts the animation after
 * the superclass creates the content, and dismiss or hide stop it.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.R;

public class ProcessingDialogLite extends Dialog {

    private CustomSDKProgressAnimView progressView;
    private TextView titleView, messageView;
    String title = "", message;

    public ProcessingDialogLite(Context context, String message) {
        super(context, R.style.StyleCustomProgressDlg_white);
        // The argument becomes the title, and the message is replaced by the generic processing
        // string.
        title = message;
        this.message = context.getResources().getString(R.string.processing);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public ProcessingDialogLite(Context context, String title, String message) {
        super(context, R.style.StyleCustomProgressDlg_white);
        this.title = title;
        this.message = message;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates ms_dialog_processing; the view with the id below must be a
        // CustomSDKProgressAnimView, or the assignment throws ClassCastException.
        setContentView(R.layout.ms_dialog_processing);
        progressView = findViewById(R.id.progess_dlg_CPA_processing);
        titleView = findViewById(R.id.progess_dlg_TXT_title);
        messageView = findViewById(R.id.progess_dlg_LBL_processing);
        messageView.setText(message);
        titleView.setText(title);
        // Back presses cannot close the dialog, so callers must dismiss it.
        setCancelable(false);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
        // progressView exists only after the onCreate that super.show() runs, so this call has to
        // come second.
        progressView.start3();
    }

    @Override
    public void dismiss() {
        // The null check handles dismiss or hide before the first show, when progressView is still
        // unset.
        if (progressView != null) progressView.stop();
        super.dismiss();
    }


    @Override
    public void hide() {
        if (progressView != null) progressView.stop();
        super.hide();
    }
}
