/*
 * TextView that uses the medium typeface from the SessionState singleton, applied by both the XML
 * and the code constructor.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKTextViewMedium extends TextView {
    SessionState fonts;

    public CustomSDKTextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        fonts = SessionState.getInstance();
        // The font is fetched only at construction, so existing views keep it if SessionState
        // changes.
        setTypeface(fonts.fontMedium);
    }

    public CustomSDKTextViewMedium(Context context) {
        super(context);
        fonts = SessionState.getInstance();
        setTypeface(fonts.fontMedium);
    }
}
