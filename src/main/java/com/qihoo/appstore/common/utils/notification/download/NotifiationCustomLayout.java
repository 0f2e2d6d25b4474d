/*
 * Builds a download notification row entirely in code, with no layout resource. This
 * RelativeLayout is the root and holds an icon at the left, a grey "取消" text at the right, and a
 * vertical column between them. The column stacks a row with the app title and a status label
 * above a horizontal progress bar. Both constructors run initViews, which creates every child and
 * keeps a reference to each in the private fields, starting with fixed text and zero progress.
 */
package com.qihoo.appstore.common.utils.notification.download;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.appstore.common.utils.DensityUtils;

public class NotifiationCustomLayout extends RelativeLayout {

	/**
	 * After initViews this refers to this view itself, not to a separate child.
	 */
	private RelativeLayout rootLayout;
	private ImageView icon;
	private RelativeLayout rowLayout;
	private LinearLayout contentLayout;
	private TextView appTitle;
	private TextView statusText;
	private TextView cancelButton;
	private ProgressBar progressBar;

	/**
	 * Only the attribute-based constructors exist, so creating this view in code needs an
	 * AttributeSet argument, which may be null.
	 */
	public NotifiationCustomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public NotifiationCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {

		// 根布局
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				DensityUtils.dp(64));
		rootLayout = this;
		// Width wraps content and height is fixed at 64dp; a parent that adds this view with its
		// own layout params replaces these.
		rootLayout.setLayoutParams(rootParams);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);

		// 图标
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DensityUtils.dp(45),
				DensityUtils.dp(45));
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.setMargins(DensityUtils.dp(7), 0, 0, 0);
		icon = new ImageView(context);
		icon.setScaleType(ScaleType.CENTER_CROP);
		// Views built in code have no id, so hashCode supplies one that the content column's
		// RIGHT_OF rule can reference.
		icon.setId(icon.hashCode());
		rootLayout.addView(icon, iconParams);

		// 取消按钮
		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cancelParams.setMargins(DensityUtils.dp(10), 0, DensityUtils.dp(10), 0);
		cancelButton = new TextView(context);
		// The id must be set before the content column's rules read it; otherwise getId returns
		// NO_ID and the LEFT_OF rule would have no anchor.
		cancelButton.setId(cancelButton.hashCode());
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setPadding(DensityUtils.dp(10), DensityUtils.dp(3), DensityUtils.dp(10),
				DensityUtils.dp(3));
		cancelButton.setSingleLine();
		cancelButton.setText("取消");
		cancelButton.setTextColor(Color.parseColor("#909098"));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		rootLayout.addView(cancelButton, cancelParams);

		// 内容容器
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.CENTER_VERTICAL);
		contentParams.setMargins(DensityUtils.dp(8), 0, 0, 0);
		// Anchoring the column between the cancel text and the icon limits its width to the space
		// left between them, so both must be added with ids before these rules are built.
		contentParams.addRule(RelativeLayout.LEFT_OF, cancelButton.getId());
		contentParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(contentLayout, contentParams);

		// 行容器
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		rowParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rowLayout = new RelativeLayout(context);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		contentLayout.addView(rowLayout, rowParams);

		// app名
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(DensityUtils.dp(180),
				LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.setMargins(DensityUtils.dp(2), 0, DensityUtils.dp(2), 0);
		appTitle = new TextView(context);
		appTitle.setGravity(Gravity.CENTER_VERTICAL);
		// With a fixed 180dp width and a single line, a longer app name is cut and ends in an
		// ellipsis.
		appTitle.setEllipsize(TruncateAt.END);
		appTitle.setSingleLine();
		appTitle.setText("测试应用");
		appTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		rowLayout.addView(appTitle, titleParams);

		// 状态文本
		RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The status label sits at the row's right edge while the title stays at the left.
		statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		statusText = new TextView(context);
		statusText.setGravity(Gravity.CENTER_VERTICAL);
		statusText.setText("正在下载");
		statusText.setTextColor(Color.parseColor("#aaaaaa"));
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		rowLayout.addView(statusText, statusParams);

		// 进度条
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				DensityUtils.dp(10));
		// The 10dp top margin separates the bar from the title row, and the bar's own height is
		// fixed at 10dp.
		progressParams.setMargins(0, DensityUtils.dp(10), 0, 0);
		// The horizontal style is passed as the default style attribute, giving a determinate bar
		// that starts at 0 out of the ProgressBar default maximum of 100.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setProgress(0);
		contentLayout.addView(progressBar, progressParams);

		rootLayout.setVisibility(View.VISIBLE);

	}

}
