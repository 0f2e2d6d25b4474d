/*
 * Draws a close icon: a thin circle with an X inside, sized to the drawable's bounds and painted
 * in one color. ViewStyler makes two of these per close button, one darker, and puts them in a
 * state list.
 */
package com.qihoo.appstore.common.updatesdk.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * @Description: 取消按钮
 */
public class CloseIconDrawable extends Drawable {
	
	/**
	 * Read on every draw call. setColor does not redraw by itself.
	 */
	private int color = Color.WHITE;
	public void setColor(int c) {
		color = c;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		float width = r.width() * 1.0f;
		float height = r.height() * 1.0f;
		
		// The radius is half the height less 2dp, so the 1dp stroke stays inside the bounds. For
		// example, a 52px height at density 2 gives 26 - 4 = 22px.
		float circleR = height / 2 - ViewStyler.getInstance().toPx(2);
		
		Paint p = new Paint();
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(ViewStyler.getInstance().toPx(1));
		p.setAntiAlias(true);
		p.setColor(color);
		
		canvas.drawCircle(width / 2, height / 2, circleR, p);
		
		p.setStyle(Style.FILL);
		float v = ViewStyler.getInstance().toPx(5);
		float x1 = (float) (width / 2 - circleR * Math.sin(45.0) + v);
		float y1 = x1;
		float x2 = (float) (width / 2 + circleR * Math.sin(45.0) - v);
		float y2 = x2;
		// The 1dp stroke width set above still applies after the switch to FILL, so both diagonals
		// are drawn as 1dp lines.
		canvas.drawLine(x1, y1, x2, y2, p);
		canvas.drawLine(x1, y2, x2, y1, p);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

}
