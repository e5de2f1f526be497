/*
 * Button that takes the regular typeface from the SessionState singleton in both constructors,
 * matching XML-inflated and code-created buttons.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKButton extends Button {
    SessionState fonts;

    public CustomSDKButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fonts = SessionState.getInstance();
        // Read once at construction; later SessionState changes do not reach this button.
        setTypeface(fonts.fontRegular);
    }

    public CustomSDKButton(Context context) {
        super(context);
        fonts = SessionState.getInstance();
        setTypeface(fonts.fontRegular);
    }
}
