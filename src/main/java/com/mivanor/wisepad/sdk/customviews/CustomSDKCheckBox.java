/*
 * CheckBox whose label uses the regular typeface from the SessionState singleton, applied by both
 * constructors.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKCheckBox extends CheckBox {
    SessionState fonts;

    public CustomSDKCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        fonts = SessionState.getInstance();
        // Read once at construction; a later change in SessionState leaves this checkbox's font as
        // it was.
        setTypeface(fonts.fontRegular);
    }

    public CustomSDKCheckBox(Context context) {
        super(context);
        fonts = SessionState.getInstance();
        setTypeface(fonts.fontRegular);
    }
}
