/*
 * Modal dialog that cannot be cancelled and shows a title, a message and a three-dot animation.
 * The constructors only store the texts. onCreate inflates the layout and binds them, show starts
 * the animation once the superclass has run onCreate, and dismiss or hide stop it.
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

public class ProcessingDialog extends Dialog {

    private CustomProgressSDKAnimView progressView;
    private TextView titleView, messageView;
    /**
     * Title defaults to empty, so the one-argument constructor shows a blank title.
     */
    String title = "", message;

    public ProcessingDialog(Context context) {
        super(context, R.style.StyleCustomProgressDlg_white);
        // Only the message is set here; title keeps its empty default.
        message=context.getResources().getString(R.string.creditsalesignatureactivity_processing_chargeslip);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public ProcessingDialog(Context context, String message) {
        super(context, R.style.StyleCustomProgressDlg_white);
        // The argument becomes the title, and the message shown is the generic processing string.
        title=message;
        this.message=context.getResources().getString(R.string.processing);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public ProcessingDialog(Context context, String title, String message) {
        super(context, R.style.StyleCustomProgressDlg_white);
        this.title=title;
        this.message = message;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_dialog_processings);
        // The view with this id in the layout must be a CustomProgressSDKAnimView, or this
        // assignment throws ClassCastException.
        progressView = findViewById(R.id.progess_dlg_CPA_processing);
        titleView = findViewById(R.id.progess_dlg_TXT_title);
        messageView = findViewById(R.id.progess_dlg_LBL_processing);
        messageView.setText(message);
        titleView.setText(title);
        // Back presses and outside taps do not close the dialog, so the caller must dismiss it.
        setCancelable(false);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
        // progressView is set only in onCreate, which the first super.show() triggers, so starting
        // the animation must follow that call.
        progressView.start2();
    }

    @Override
    public void dismiss() {
        // The null check covers dismiss or hide before the first show, when onCreate has not yet
        // bound progressView.
        if (progressView != null) progressView.stop();
        super.dismiss();
    }


    @Override
    public void hide() {
        if (progressView != null) progressView.stop();
        super.hide();
    }
}
