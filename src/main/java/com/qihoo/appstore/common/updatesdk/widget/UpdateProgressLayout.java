/*
 * Shows a small status box: a translucent black rounded container, centered in a transparent root,
 * holding a small progress bar and a line of white text. setQueryStatus turns a numeric query
 * state into a message and decides whether the progress bar stays visible. Until it is called, the
 * box shows a querying message with the bar visible.
 */
package com.qihoo.appstore.common.updatesdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UpdateProgressLayout extends RelativeLayout {

	private TextView statusText;
	private ProgressBar progressBar;
	private LinearLayout container;
	private RelativeLayout rootLayout;// 弹出框根视图

	public UpdateProgressLayout(Context context) {
		super(context);
		initViews(context);
	}

	public UpdateProgressLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public UpdateProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		// 弹出框的背景布局
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rootLayout = this;
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);

		int contentWidth = LayoutParams.WRAP_CONTENT;
		int contentHeight = LayoutParams.WRAP_CONTENT;
		int padV = ViewStyler.getInstance().toPx(8);
		int padH = ViewStyler.getInstance().toPx(12);
		int cornorRadius = ViewStyler.getInstance().toPx(5);

		LayoutParams params = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// 添加内容布局
		container = new LinearLayout(context);
		container.setGravity(Gravity.CENTER);
		container.setPadding(padH, padV, padH, padV);
		// An alpha of 0x9c on black makes the box translucent. All four corners use the same 5dp
		// radius.
		ViewStyler.getInstance().setRoundBackgroundColor(container, 0x9c000000, cornorRadius, cornorRadius, cornorRadius, cornorRadius);
		rootLayout.addView(container, params);

		// 添加progress bar
		LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(ViewStyler.getInstance().toPx(22),
				ViewStyler.getInstance().toPx(22));
		progressLayoutParams.setMargins(0, 0, ViewStyler.getInstance().toPx(5), 0);
		// The three-argument constructor applies the platform's small progress bar style. It is
		// sized to 22dp here.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(false);
		container.addView(progressBar, progressLayoutParams);


		// 添加textview
		LayoutParams tparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tparams.setMargins(ViewStyler.getInstance().toPx(5), 0, 0, 0);
		statusText = new TextView(context);
		statusText.setText("正在查询最新版本信息");
		statusText.setTextColor(Color.WHITE);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		container.addView(statusText, tparams);
		rootLayout.setVisibility(View.VISIBLE);
	}

	private void updateStatus(String statusStr, boolean isShown) {
		// A null or empty message keeps the current text, so only the progress bar's visibility
		// changes.
		if (!TextUtils.isEmpty(statusStr)) {
			statusText.setText(statusStr);
		}
		if (isShown) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE frees the bar's space, so the centered container shows
			// the text alone.
			progressBar.setVisibility(View.GONE);
		}
	}

	public void setQueryStatus(int status) {
		// Code 1 is the only one that keeps the progress bar showing. Codes 0, 2 and 3 show a
		// final message without it, and any other value leaves the view unchanged.
		switch (status) {
		case 1:
			updateStatus("正在为您获取版本信息", true);
			break;
		case 0:
			updateStatus("已经是最新版本", false);
			break;
		case 2:
			updateStatus("获取失败，请稍后再试", false);
			break;
		case 3:
			updateStatus("无网络，请重试", false);
			break;
		default:
			break;
		}
	}

}
