/*
 * TextView that uses the light typeface held by the SessionState singleton, set in both
 * constructors so all instances match.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKTextViewLight extends TextView {
    SessionState fonts;

    public CustomSDKTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        fonts = SessionState.getInstance();
        // Read once when the view is built; a later SessionState change does not restyle it.
        setTypeface(fonts.fontLight);
    }

    public CustomSDKTextViewLight(Context context) {
        super(context);
        fonts = SessionState.getInstance();
        setTypeface(fonts.fontLight);
    }
}
