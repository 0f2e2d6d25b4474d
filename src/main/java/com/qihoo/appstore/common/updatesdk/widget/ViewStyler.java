/*
 * Singleton styling helper for the dialog widgets. It converts dp to pixels using cached display
 * metrics and builds rounded, state-dependent backgrounds and close icons tinted from a shared
 * primary color. In every state list it builds with more than one entry, focused or pressed states
 * map to a darkened drawable and the remaining states to the normal one. primaryColor is read when
 * a background or text color is applied, so changing it affects only views styled afterwards.
 */
package com.qihoo.appstore.common.updatesdk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.appstore.common.utils.AppContextHolder;

/**
 * @Description: 内部集成sdk，弹出窗口的样式类，用做布局工具和View的设置使用
 */
public class ViewStyler {
	
	// 静态方法，单例类获取对象
	private static ViewStyler instance = new ViewStyler();
	/**
	 * The instance is created when the class loads, so every caller shares one primaryColor.
	 */
	public static ViewStyler getInstance() {
		return instance;
	}

	// 设置弹出框单例对象的主颜色（背景颜色）默认的颜色值为蓝色
	public int primaryColor = Color.parseColor("#0A93DB");
	public void setPrimaryColor(Context context, int c) {
		// 设置弹出框背景颜色
		if (c != -1) {
			// A value of -1 leaves the current color in place.
			this.primaryColor = c;
		} 
	}
	
	// 设置带按下状态的主颜色圆角背景
	public void setRoundBackground(View v, float leftTopR, float rightTopR, float leftBottomR, float rightBottomR) {
		// round backgroun打底颜色
		float[] outerR = {
				leftTopR, leftTopR, rightTopR, rightTopR, // TL, TR
				rightBottomR, rightBottomR, leftBottomR, leftBottomR}; // BR, BL
		
		// Radii go in x,y pairs per corner in the order top-left, top-right, bottom-right,
		// bottom-left. That is why rightBottomR comes before leftBottomR, although the parameters
		// list left before right.
		StateListDrawable d = new StateListDrawable();
		RoundRectShape shape = new RoundRectShape(outerR, null, null);
	    // normal
	    GradientDrawable gradientDrawable = new GradientDrawable();
	    gradientDrawable.setColor(primaryColor);
	    // The normal state uses a fixed 8px radius on every corner. Only the pressed shape uses
	    // the passed radii.
	    gradientDrawable.setCornerRadius(8);
	    gradientDrawable.setStroke(ViewStyler.getInstance().toPx(1), primaryColor);
	    // pressed
	    ShapeDrawable pressedDrawable = new ShapeDrawable(shape);
	    pressedDrawable.getPaint().setColor(darken(primaryColor));
	    
	    // StateListDrawable uses the first entry whose states all match. So focused or pressed
	    // wins over plain enabled, and the final empty set catches every remaining state.
	    d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, pressedDrawable);
	    d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedDrawable);
	    d.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
        d.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        d.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        d.addState(new int[] {}, gradientDrawable);
	    ViewStyler.setBackgroundCompat(v, d);
	}
	
	public void setButtonStyle(Button v, float leftTopR, float rightTopR, float leftBottomR, float rightBottomR) {
		// round backgroun打底颜色
		float[] outerR = {
				leftTopR, leftTopR, rightTopR, rightTopR, // TL, TR
				rightBottomR, rightBottomR, leftBottomR, leftBottomR}; // BR, BL
		
		StateListDrawable d = new StateListDrawable();
		// normal (white)
	    GradientDrawable gradientDrawable = new GradientDrawable();
	    gradientDrawable.setColor(Color.WHITE);
	    gradientDrawable.setCornerRadius(8);
	    gradientDrawable.setStroke(ViewStyler.getInstance().toPx(1), primaryColor);
	    // pressed
	    GradientDrawable pressedGradient = new GradientDrawable();
	    // darken lowers white's value from 1.0 to 0.8, a light gray, for the pressed look.
	    pressedGradient.setColor(darken(Color.WHITE));
	    pressedGradient.setCornerRadius(8);
	    pressedGradient.setStroke(ViewStyler.getInstance().toPx(1), primaryColor);
	    
	    d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, pressedGradient);
	    d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedGradient);
	    d.addState(new int[]{android.R.attr.state_focused}, pressedGradient);
        d.addState(new int[]{android.R.attr.state_pressed}, pressedGradient);
        d.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        d.addState(new int[] {}, gradientDrawable);
	    ViewStyler.setBackgroundCompat(v, d);
	    // The text takes the primary color to match the 1dp border.
	    v.setTextColor(primaryColor);
	}
	
	public void setRoundBackgroundColor(View v, int color, float leftTopR, float rightTopR, float leftBottomR, float rightBottomR) {
		// round backgroun打底颜色 顺序为四个角
		// TL->TR
		// LB->BR
		float[] outerR = {
				leftTopR, leftTopR, rightTopR, rightTopR, // TL, TR
				rightBottomR, rightBottomR, leftBottomR, leftBottomR}; // BR, BL
		
		StateListDrawable d = new StateListDrawable();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        // Per-corner radii let callers round only some corners. For example, (r, r, 0, 0) rounds
        // just the top two.
        gradientDrawable.setCornerRadii(outerR);
		
        // A single empty state set, so the same drawable shows in every state.
        d.addState(new int[] {}, gradientDrawable);
	    ViewStyler.setBackgroundCompat(v, d);
	}
	
	public void setSelectableImage(ImageView v, int color) {
		StateListDrawable d = new StateListDrawable();
		// normal
		CloseIconDrawable defDrawable = new CloseIconDrawable();
		defDrawable.setColor(color);
	    // pressed
		CloseIconDrawable pressedDrawable = new CloseIconDrawable();
		// The pressed icon uses the same color darkened, so a press is visible.
		pressedDrawable.setColor(darken(color));
	    
	    d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, pressedDrawable);
	    d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedDrawable);
	    d.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
        d.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        d.addState(new int[]{android.R.attr.state_enabled}, defDrawable);
        d.addState(new int[] {}, defDrawable);
	    v.setImageDrawable(d);
	}

	public void applyPrimaryTextColor(TextView v) {
		v.setTextColor(primaryColor);
	}
	
	public void applyLighterTextColor(TextView v) {
		// Starts from the view's current text color, so each call brightens it further.
		v.setTextColor(lighten(v.getCurrentTextColor()));
	}
	
	/**
	 * 设置View的背景颜色
	 * @param v
	 * @param d
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackgroundCompat(View v, Drawable d) {
		// API 16以下没有setBackground，使用setBackgroundDrawable
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// setBackground exists only from API 16; older devices use setBackgroundDrawable.
			v.setBackgroundDrawable(d);
		} else {
			v.setBackground(d);
		}
	}
	
	// 颜色加深或变浅
	public int darken(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Lowers the HSV value by 0.2 and keeps hue and saturation. HSVToColor sets alpha to 0xFF,
		// so a translucent input comes back opaque.
		hsv[2] -= 0.2f;
		return Color.HSVToColor(hsv);
	}
	public int lighten(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Same as darken, but raises the value by 0.2.
		hsv[2] += 0.2f;
		return Color.HSVToColor(hsv);
	}

	// 根据当前手机分辨率，把dip转成屏幕上对应的pixel像素值
	public int toPx(float dp) {
		final float scale = getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative dp. For
		// example, 300dp at density 1.5 gives 450.5, which becomes 450.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Public static cache, filled on first use and not refreshed afterwards, so later density
	 * changes are not seen.
	 */
	public static DisplayMetrics displayMetrics = null;
	public DisplayMetrics getDisplayMetrics() {
		if (displayMetrics == null) {
			// The first call reads through AppContextHolder.getContext(), so that holder needs a
			// context before any widget here converts dp.
			displayMetrics = AppContextHolder.getContext().getResources().getDisplayMetrics();
		}
		return displayMetrics;
	}
	
}
