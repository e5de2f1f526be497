/*
 * EditText that uses the regular typeface from the SessionState singleton, set by both
 * constructors so typed and hint text share that font.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKEditTextView extends EditText {
    SessionState fonts;

    public CustomSDKEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fonts = SessionState.getInstance();
        // The typeface is read once here; later changes to SessionState do not restyle existing
        // fields.
        setTypeface(fonts.fontRegular);
    }

    public CustomSDKEditTextView(Context context) {
        super(context);

        fonts = SessionState.getInstance();
        setTypeface(fonts.fontRegular);
    }
}
