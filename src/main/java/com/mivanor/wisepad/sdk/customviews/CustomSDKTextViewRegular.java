/*
 * TextView that sets the regular typeface from the SessionState singleton in both constructors, so
 * inflated and code-built instances match.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKTextViewRegular extends TextView {
    SessionState fonts;
    public CustomSDKTextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);

        fonts = SessionState.getInstance();
        // Read once here; the view keeps this typeface even if SessionState later holds another.
        setTypeface(fonts.fontRegular);

    }

    public CustomSDKTextViewRegular(Context context) {
        super(context);

        fonts = SessionState.getInstance();
        setTypeface(fonts.fontRegular);
    }
}
