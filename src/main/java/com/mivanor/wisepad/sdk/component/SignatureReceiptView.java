package com.mivanor.wisepad.sdk.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.mivanor.wisepad.sdk.data.SessionState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receipt view drawn in code: the sale summary lines on top and, under them, a signature pad the
 * customer signs on with a finger. The card and cash receipt views give the summary lines.
 */
abstract class SignatureReceiptView extends View {

    private static final float TEXT_SIZE_SP = 14f;
    private static final float PAD_HEIGHT_DP = 160f;
    private static final float MARGIN_DP = 8f;
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final List<String> lines = new ArrayList<String>();
    /** Strokes in the coordinates of the signature pad (its top left corner is 0,0). */
    private final Path signaturePath = new Path();
    private boolean signatureDrawn = false;
    private float lastX;
    private float lastY;

    private final float margin;
    private final float padHeight;

    SignatureReceiptView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Pixel sizes are fixed at construction from the display density; at density 2, the 8dp
        // margin is 16px.
        margin = dp(MARGIN_DP);
        padHeight = dp(PAD_HEIGHT_DP);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        // A null typeface leaves the paint on the default font.
        textPaint.setTypeface(SessionState.getInstance().fontRegular);

        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1f));

        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(dp(STROKE_WIDTH_DP));

        setBackgroundColor(Color.WHITE);
        setFocusable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Replaces the summary lines shown above the signature pad. */
    void setSummaryLines(List<String> summary) {
        lines.clear();
        // The lines are copied, so later changes to the caller's list do not show.
        lines.addAll(summary);
        // The view's height depends on the number of lines, so a new layout is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /** "currency amount" with two decimals when the amount is a number, else as given. */
    static String amountText(String currency, String amount) {
        String shown = text(amount);
        try {
            if (shown.length() > 0) {
                // Commas are taken as thousands separators and Locale.US keeps the dot: "1,250.5"
                // gives "1250.50". A value that is not a number stays as given.
                shown = String.format(Locale.US, "%.2f", Double.parseDouble(shown.replace(",", "")));
            }
        } catch (NumberFormatException e) {
            // shown as given
        }
        // With a blank currency the trim drops the leading space.
        return (text(currency) + " " + shown).trim();
    }

    private float lineHeight() {
        // Line height is at least 1.2 times the text size.
        return Math.max(textPaint.getFontSpacing(), textPaint.getTextSize() * 1.2f);
    }

    /** Top of the signature pad in view coordinates. */
    private float padTop() {
        // Example: a 16px margin and 6 lines of 40px put the pad top at 16 + 240 + 16 = 272px.
        return margin + lines.size() * lineHeight() + margin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The requested height is the summary, the pad and the bottom margin; resolveSize lets the
        // parent's limit override it.
        int desiredHeight = (int) Math.ceil(padTop() + padHeight + margin);
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // ascent() is negative, so the top of the first line sits at the margin.
        float y = margin - textPaint.ascent();
        for (String line : lines) {
            canvas.drawText(line, margin, y, textPaint);
            y += lineHeight();
        }

        float top = padTop();
        // Kept at or below top, so a view shorter than the summary draws an empty pad rather than
        // an inverted one.
        float bottom = Math.max(top, getHeight() - margin);
        canvas.drawRect(margin, top, getWidth() - margin, bottom, borderPaint);

        canvas.save();
        // The strokes are stored in pad coordinates; the clip keeps them off the summary and off
        // the margins.
        canvas.translate(margin, top);
        canvas.clipRect(0, 0, getWidth() - 2 * margin, bottom - top);
        canvas.drawPath(signaturePath, strokePaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - margin;
        // This uses the same pad coordinates as the path. Since padTop depends on the line count,
        // changing the summary after signing moves the strokes with the pad.
        float y = event.getY() - padTop();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for the down event means no later events of this gesture come
                // here.
                if (y < 0) {
                    // touches on the summary text do not sign
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    // This keeps a scrolling parent from taking the stroke over as a scroll.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                signaturePath.moveTo(x, y);
                // a tap leaves a dot
                signaturePath.lineTo(x + 0.1f, y + 0.1f);
                lastX = x;
                lastY = y;
                signatureDrawn = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched into one move event are added first, so fast strokes keep their
                // shape.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i) - margin, event.getHistoricalY(i) - padTop());
                }
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                addPoint(x, y);
                break;
            default:
                // Other actions, such as cancel, go to View; the stroke stays as drawn.
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    private void addPoint(float x, float y) {
        // smooth the stroke through the middle of successive points
        signaturePath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
        lastX = x;
        lastY = y;
    }

    public boolean isSignatureDrawn() {
        return signatureDrawn;
    }

    public void clearSignature() {
        signaturePath.reset();
        // Resetting the flag makes getSignature return null and signatureData return "".
        signatureDrawn = false;
        invalidate();
    }

    /**
     * The signature pad as a bitmap (black strokes on white), for the receipt printers; null
     * while nothing is signed.
     */
    public Bitmap getSignature() {
        if (!signatureDrawn) {
            return null;
        }
        // This matches the pad area drawn in onDraw; strokes outside it fall off the bitmap.
        int width = (int) (getWidth() - 2 * margin);
        int height = (int) (getHeight() - margin - padTop());
        float dx = 0f;
        float dy = 0f;
        if (width <= 0 || height <= 0) {
            // not laid out: fit the bitmap to the strokes
            RectF bounds = new RectF();
            signaturePath.computeBounds(bounds, true);
            float pad = strokePaint.getStrokeWidth();
            width = (int) Math.ceil(bounds.width() + 2 * pad);
            height = (int) Math.ceil(bounds.height() + 2 * pad);
            // This shifts the strokes so the bounds start one stroke width in. Example: bounds 10
            // to 110 wide with a 6px stroke give width 112 and dx -4.
            dx = pad - bounds.left;
            dy = pad - bounds.top;
        }
        // At least 1×1, because createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The pad is filled opaque white so the printers get black strokes on white.
        canvas.drawColor(Color.WHITE);
        canvas.translate(dx, dy);
        canvas.drawPath(signaturePath, strokePaint);
        return bitmap;
    }

    /** The signature as a Base64 (NO_WRAP) PNG, as the receipt requests send it; "" while nothing is signed. */
    String signatureData() {
        Bitmap signature = getSignature();
        if (signature == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless; the quality value has no effect on it.
        signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps line breaks out of the string that goes into the request.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
