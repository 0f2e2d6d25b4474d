/*
 * Text view that, after its normal text drawing, draws a light gray 1dp line across its full width
 * as a strike-through. UpdateDialogLayout uses it for the old package size.
 */
package com.qihoo.appstore.common.updatesdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 删除线的textview
 * 
 */
public class DeleteLineTextView extends TextView {

	public DeleteLineTextView(Context context) {
		super(context);

	}

	public DeleteLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public DeleteLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// Skipped until the view has been measured with a nonzero width and height.
		if (w != 0 && h != 0) {
			int startX = 0;
			// The line runs from 60% of the height at the left edge to 40% at the right edge, so
			// it rises slightly. With h = 20 it goes from y = 12 to y = 8.
			int startY = (int)(h*6/10f);
			int endX = w;
			int endY = (int)(h*4/10f);
			Paint mPaint = new Paint();
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeWidth(ViewStyler.getInstance().toPx(1));
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.parseColor("#d7d7d7"));
			canvas.drawLine(startX, startY, endX, endY, mPaint);
		}

	}

}
