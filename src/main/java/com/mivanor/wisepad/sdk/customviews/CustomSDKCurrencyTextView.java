/*
 * TextView in the regular typeface from SessionState whose XML constructor also shows the
 * session's currency code in lower case.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.SessionState;

public class CustomSDKCurrencyTextView extends TextView {

    SessionState fonts;

    public CustomSDKCurrencyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fonts = SessionState.getInstance();
        // Only the XML constructor sets this text; the one-argument constructor sets no text, so
        // code-created instances need setText from the caller.
        setText(SessionState.currencyCode.toLowerCase());
        setTypeface(fonts.fontRegular);
    }

    public CustomSDKCurrencyTextView(Context context) {
        super(context);

        fonts = SessionState.getInstance();
        setTypeface(fonts.fontRegular);
    }
}
