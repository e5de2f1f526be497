/*
 * TextView that takes the bold typeface from the SessionState singleton in both constructors, so
 * XML-inflated and code-created instances look alike.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKBoldTextView extends TextView {
    SessionState fonts;

    public CustomSDKBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fonts = SessionState.getInstance();
        // The typeface reference is read once here, so a later change in SessionState does not
        // restyle this view.
        setTypeface(fonts.fontBold);
    }

    public CustomSDKBoldTextView(Context context) {
        super(context);

        fonts = SessionState.getInstance();
        setTypeface(fonts.fontBold);
    }
}
