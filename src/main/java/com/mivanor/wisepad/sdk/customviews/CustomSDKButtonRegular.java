/*
 * Button that applies the regular typeface held by the SessionState singleton, whether it is
 * inflated from XML or built in code.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKButtonRegular extends Button {
    SessionState fonts;

    public CustomSDKButtonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        fonts = SessionState.getInstance();
        // The typeface is fetched only here, so a button keeps the font it was created with.
        setTypeface(fonts.fontRegular);
    }

    public CustomSDKButtonRegular(Context context) {
        super(context);
        fonts = SessionState.getInstance();
        setTypeface(fonts.fontRegular);
    }
}
