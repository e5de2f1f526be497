/*
 * Draws a PIN entry keypad onto a View, taking each button's rectangle from a table keyed by
 * button name that is handed in at construction. onDraw paints a background band, then for each
 * button a rounded face and the key's digit or symbol centred inside it, and finally a prompt
 * line. Digit keys share one text size fitted by fitTextSize to half the button's width and
 * height, while the action keys get fixed sizes inside drawSpecialKeyText. One Paint is reused for
 * every shape and glyph, so the order of setter calls before each draw decides how that draw
 * looks. Any exception while drawing is caught and passed to log, so a bad table leaves a partly
 * drawn frame rather than ending the draw pass with an error.
 */
package com.mivanor.wisepad.sdk.view.pinpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Hashtable;

class PinPadView extends View {

	private static final String LOG_TAG = "com.mivanor.wisepad.sdk.view.pinpad.b";
	/**
	 * Shared by onDraw and both text helpers; text size, color and style carry over from one draw
	 * to the next, so each draw depends on what was last set.
	 */
	Paint paint = new Paint();

	/**
	 * Maps names such as key0 to key9, enter, backspace, clear and cancel to pixel rectangles; a
	 * name outside that set still gets a face drawn but no label.
	 */
	Hashtable<String, Rect> buttonRects = null;

	String label;
	
	public PinPadView(Context context, Hashtable<String, Rect> diyButtons) {
		super(context);
		// Holds the caller's table itself, so changes made to it later appear on the next redraw.
		this.buttonRects = diyButtons;
	}

	@Override
	public void onDraw(final Canvas canvas) {		
		try
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#F1F1F2"));
			// The background band starts at the fixed y of 760 and runs to the canvas bottom; it
			// is not derived from the button rectangles.
			RectF rect = new RectF(0,760,canvas.getWidth(),canvas.getHeight());
			canvas.drawRect(rect, paint);
			
			// Loops over an array snapshot of the keys, in the Hashtable's own order rather than
			// keypad order.
			for (Object key: this.buttonRects.keySet().toArray()) 
			{
				String name = (String) key;
				// Float copy of the stored Rect; it is the face drawn second and the box the label
				// is centred in.
				RectF buttonRect = new RectF(this.buttonRects.get(name));
				
				log("[onDraw] buttonRect : " + buttonRect);
				
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.FILL);
				
				if(name.equalsIgnoreCase("key0") || name.equalsIgnoreCase("key1") || name.equalsIgnoreCase("key2") || name.equalsIgnoreCase("key3") || name.equalsIgnoreCase("key4") )
				{
					
				}
				else if(name.equalsIgnoreCase("key5") || name.equalsIgnoreCase("key6") || name.equalsIgnoreCase("key7") || name.equalsIgnoreCase("key8") || name.equalsIgnoreCase("key9") )
				{
					
				}
				else if(name.equalsIgnoreCase("backspace") || name.equalsIgnoreCase("clear") || name.equalsIgnoreCase("cancel") )
				{
					
				}
				else if(name.equalsIgnoreCase("enter") )
				{
					
				}
				
				paint.setColor(Color.parseColor("#F1F1F2"));
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(0);
				
				// Drawn first, underneath the face at buttonRect, and extending 8 pixels lower
				// than it.
				RectF rectF = new RectF(buttonRects.get(name).left, buttonRects.get(name).top, buttonRects.get(name).right, buttonRects.get(name).bottom+8);
				
				canvas.drawRoundRect(rectF, 20, 20, paint);
										

				paint.setColor(Color.parseColor("#F1F1F2"));
								
				canvas.drawRoundRect(buttonRect, 20, 20, paint);				
				
				// The target text box is half the button each way: a 200 x 120 button gives 100 x
				// 60, the sample digit 2 is sized to fit it, and that size is then used for
				// whichever digit this key shows.
				float wgap = (float)(buttonRect.width()*0.5);
				float hgap = (float)(buttonRect.height()*0.5); 
				
				fitTextSize(paint, wgap, hgap, "2");

				if(name.equalsIgnoreCase("key0") )
				{
					drawKeyText(canvas, buttonRect, paint, "0", true);
				}	
				else if(name.equalsIgnoreCase("key1") )
				{
					drawKeyText(canvas, buttonRect, paint, "1", true);
				}	
				else if(name.equalsIgnoreCase("key2") )
				{
					drawKeyText(canvas, buttonRect, paint, "2", true);
				}	
				else if(name.equalsIgnoreCase("key3") )
				{
					drawKeyText(canvas, buttonRect, paint, "3", true);
				}
				else if(name.equalsIgnoreCase("key4") )
				{
					drawKeyText(canvas, buttonRect, paint, "4", true);
				}	
				else if(name.equalsIgnoreCase("key5") )
				{
					drawKeyText(canvas, buttonRect, paint, "5", true);
				}	
				else if(name.equalsIgnoreCase("key6") )
				{
					drawKeyText(canvas, buttonRect, paint, "6", true);
				}	
				else if(name.equalsIgnoreCase("key7") )
				{
					drawKeyText(canvas, buttonRect, paint, "7", true);
				}
				else if(name.equalsIgnoreCase("key8") )
				{
					drawKeyText(canvas, buttonRect, paint, "8", true);
				}	
				else if(name.equalsIgnoreCase("key9") )
				{
					drawKeyText(canvas, buttonRect, paint, "9", true);
				}	
								
				else if(name.equalsIgnoreCase("enter") )
				{
					// Action keys replace the fitted size with the fixed size and typeface chosen
					// inside drawSpecialKeyText.
					drawSpecialKeyText(canvas, buttonRect, paint, "\u21b5", true);
				}	
				else if(name.equalsIgnoreCase("backspace") )
				{
					drawSpecialKeyText(canvas, buttonRect, paint, "\u21e6", true);
				}	
				else if(name.equalsIgnoreCase("clear") )
				{
					// Clear uses its own glyph, so it looks different from backspace.
					drawSpecialKeyText(canvas, buttonRect, paint, "\u21bc", true);
				}	
				else if(name.equalsIgnoreCase("cancel") )
				{
					drawSpecialKeyText(canvas, buttonRect, paint, "x", true);
				}
				
			}			
			
			// Set after the loop because the last key left the paint at a key size; drawKeyText
			// below also sets the prompt's color.
			paint.setTextSize(40.0f);
			
			drawKeyText(canvas, new RectF(0,870,685,740), paint, "please input pin", true);
			
			paint.setColor(Color.GRAY);
			paint.setTextSize(100.0f);

			
		}
		catch(Exception e)
		{
			log("[onDraw] e : " + e.toString());
		}
		
	}
	
	/**
	 * Draws text at the paint's current size, which the caller must set first. tx centres the ink
	 * rather than the advance box by subtracting the bounds' left: in a box 200 wide with ink 40
	 * wide whose left is 2, tx = 100 - 20 - 2 = 78. With centerY the baseline puts the ink's
	 * vertical middle at the box's middle; without it textBounds.bottom is not subtracted, so the
	 * text sits that much lower.
	 */
	private void drawKeyText(Canvas canvas, RectF bounds, Paint paint, String text, boolean centerY){

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL);
		Rect textBounds = new Rect();
		
		if(text.equalsIgnoreCase("\u21b5") || text.equalsIgnoreCase("\u21e6") || text.equalsIgnoreCase("\u21bc") || text.equalsIgnoreCase("X")  )
		{
			paint.setColor(Color.parseColor("#201E1E"));
		}
		else
		{
			paint.setColor(Color.parseColor("#201E1E"));
		}
		
		float bh = bounds.height();
		float bw = bounds.width();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		float tx = bw/2.0f - textBounds.width()/2.0f - textBounds.left + bounds.left;
		float ty = bh/2.0f + textBounds.height()/2.0f - textBounds.bottom + bounds.top;

		if(centerY) {
			canvas.drawText(text, tx, ty, paint);
		}
		else
		{
			ty = bh/2.0f + textBounds.height()/2.0f + bounds.top;
			canvas.drawText(text, tx, ty, paint);
		}
		
	}
	/**
	 * Same centring as drawKeyText, but picks its own size, weight and color per glyph: 70 by
	 * default, 120 and bold with a separate color for the glyph passed for enter, and bold at 70
	 * for backspace. Size and color stay set afterwards; only the typeface is reset.
	 */
	private void drawSpecialKeyText(Canvas canvas, RectF bounds, Paint paint, String text, boolean centerY){

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(70.0f);
		Rect textBounds = new Rect();
		
		if(text.equalsIgnoreCase("\u21e6") )
		{
			paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			paint.setColor(Color.parseColor("#201E1E"));
		}
		else if(text.equalsIgnoreCase("\u21b5") )
		{
			paint.setTextSize(120f);
			paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			paint.setColor(Color.parseColor("#228B22"));
		}
		else if(text.equalsIgnoreCase("\u21bc") || text.equalsIgnoreCase("X")  )
		{
			paint.setColor(Color.parseColor("#201E1E"));
		}
		else
		{
			paint.setColor(Color.parseColor("#201E1E"));
		}
		
		float bh = bounds.height();
		float bw = bounds.width();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		float tx = bw/2.0f - textBounds.width()/2.0f - textBounds.left + bounds.left;
		float ty = bh/2.0f + textBounds.height()/2.0f - textBounds.bottom + bounds.top;

		if(centerY) {
			canvas.drawText(text, tx, ty, paint);
		}
		else
		{
			ty = bh/2.0f + textBounds.height()/2.0f + bounds.top;
			canvas.drawText(text, tx, ty, paint);
		}
		// Restores the normal weight so the next key drawn with the shared paint is not bold.
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

	}
	
	/**
	 * Measures the text at 48 and scales linearly, on the basis that glyph bounds grow in
	 * proportion to text size. scaleX and scaleY are the sizes at which the ink would exactly fill
	 * the width and the height; the smaller one is applied so the text fits both ways. Example:
	 * ink 26 x 35 at 48 in a 100 x 60 box gives scaleX 184.6 and scaleY 82.3, so the size becomes
	 * 82.3. Returns the ink bounds re-measured at the new size.
	 */
	static RectF fitTextSize(Paint paint, float width, float height, final String text) {
	    final float fontSizeMeasuredFrom = 48f;

	    paint.setTextSize(fontSizeMeasuredFrom);
	    final Rect textBounds = new Rect();

	    // get current text width and height
	    paint.getTextBounds(text, 0, text.length(), textBounds);

	    // calculate the ratio between current text width and wanted text width
	    float scaleX = (width * fontSizeMeasuredFrom) / textBounds.width();

	    // calculate the ratio between current text height and wanted text height
	    float scaleY = (height * fontSizeMeasuredFrom) / textBounds.height();

	    // choose the smaller ratio and multiply it with the text size
	    if (scaleX < scaleY) {
	        paint.setTextSize(scaleX);
	    } else {
	        paint.setTextSize(scaleY);
	    }

	    paint.getTextBounds(text, 0, text.length(), textBounds);

	    return new RectF(textBounds);
	}

	
	void setLabel(String label) {
		this.label = label;
	}

	private void log(String msg)
	{
	}
}
