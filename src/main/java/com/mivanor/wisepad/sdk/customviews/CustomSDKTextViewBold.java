/*
 * TextView that applies the bold typeface from the SessionState singleton in both constructors,
 * for XML and code-created instances alike.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKTextViewBold extends TextView {
    SessionState fonts;

    public CustomSDKTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);

        fonts = SessionState.getInstance();
        // The typeface reference is taken only here, so later SessionState changes leave this view
        // untouched.
        setTypeface(fonts.fontBold);
    }

    public CustomSDKTextViewBold(Context context) {
        super(context);

        fonts = SessionState.getInstance();
        setTypeface(fonts.fontBold);
    }
}
