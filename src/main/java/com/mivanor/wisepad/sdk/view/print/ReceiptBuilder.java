/*
 * Draws a receipt from top to bottom onto one white bitmap 384 pixels wide, keeping a running
 * position in currentY that each text or image call moves down. initCanvas must run before any
 * other call, since it creates the bitmap, canvas and paint they all use. getCurrentY then tells
 * how far the content reached, which can be less than the canvas height.
 */
package com.mivanor.wisepad.sdk.view.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class ReceiptBuilder {

	/**
	 * Grows by each item's height plus lineSpacing; nothing here resets it, so one builder holds
	 * one receipt.
	 */
	int currentY = 0;
	/**
	 * Left x for text; drawRightText changes it only while drawing and then puts it back to 0.
	 */
	int xOffset = 0;
	int lineSpacing = 12;

	Bitmap bitmap= null;
	Canvas canvas= null;
	Paint paint = null;

	ReceiptBuilder instance = null;
	
	/**
	 * Returns a builder stored on this object, creating it on the first call; that builder is a
	 * different object from the one the call was made on.
	 */
	public ReceiptBuilder getInstance()
	{
		if(ReceiptBuilder.this.instance == null)
		{
			instance = new ReceiptBuilder();
		}
		return ReceiptBuilder.this.instance;
    }

	protected void initCanvas(int yOffset)
	{
        Typeface serif = Typeface.SERIF;
		// Width 384 matches the centre of 192 used by drawCenteredBitmap; the height is the
		// caller's estimate.
		bitmap = Bitmap.createBitmap(384, yOffset, Bitmap.Config.ARGB_8888);
        canvas=new Canvas(bitmap);
        canvas.drawARGB(255,255,255,255);

        paint=new Paint();
        paint.setColor(0xFF000000);
        paint.setTypeface(Typeface.create(serif, Typeface.BOLD));
		paint.setAntiAlias(true);
		paint.setTextSize(40.0f);
	}

	protected void setTextSize(int size)
	{
		paint.setTextSize(size);
	}

	protected void setTypeface(Typeface type)
	{
		paint.setTypeface(type);
	}

	protected Bitmap getBitmap()
	{
		return bitmap;
	}

	protected int getCurrentY()
	{
		return currentY;
	}
	
	/**
	 * With the flag set, first moves currentY down by the ink height plus 12, so ink 15 high adds
	 * 27. The baseline is then shifted by half of ascent plus descent, which is negative for usual
	 * fonts, so centred lines sit higher than left or right lines at the same currentY.
	 */
	protected void drawCenteredText( String ch,boolean usessubstitution)
	{	
		paint.setTextAlign(Paint.Align.CENTER);	
		Rect textBounds = new Rect();
		paint.getTextBounds(ch, 0, ch.length(), textBounds);
		if(usessubstitution) {
			currentY += textBounds.height() + lineSpacing;
		}	
        canvas.drawText(ch, canvas.getWidth() / 2, currentY + (paint.descent() + paint.ascent()) / 2, paint);
	}
	
	/**
	 * Centres on x = 192, half the canvas width, so an image wider than 384 gets a negative left
	 * and is cut off on both sides. Its top uses the same text-metric shift as centred text, and
	 * then currentY moves past the image height plus lineSpacing.
	 */
	protected void drawCenteredBitmap( Bitmap bitmap1)
	{	
		int leftbound = 192-bitmap1.getWidth()/2;
		canvas.drawBitmap(bitmap1, leftbound, currentY + (paint.descent() + paint.ascent()) / 2, paint);
        currentY += bitmap1.getHeight() + lineSpacing;
	}

	protected void drawLeftText( String ch,boolean usessubstitution)
	{	
		paint.setTextAlign(Paint.Align.LEFT);	
		Rect textBounds = new Rect();
		paint.getTextBounds(ch, 0, ch.length(), textBounds);
		if(usessubstitution) {
			currentY += textBounds.height() + lineSpacing;
		}	
		canvas.drawText(ch, xOffset, currentY, paint);
	}
	/**
	 * Right-aligns by starting left-aligned text where its measured ink ends at 384: ink 100 wide
	 * starts at x 284.
	 */
	public void drawRightText(String ch, boolean useSubstitution) {
		paint.setTextAlign(Paint.Align.LEFT);	
		Rect textBounds = new Rect();
		paint.getTextBounds(ch, 0, ch.length(), textBounds);
		if(useSubstitution) {
			currentY += textBounds.height() + lineSpacing;
		}	
		int xPos = xOffset = 384 - textBounds.width();
		canvas.drawText(ch, xPos, currentY, paint);	
		xOffset = 0;
	}

}
