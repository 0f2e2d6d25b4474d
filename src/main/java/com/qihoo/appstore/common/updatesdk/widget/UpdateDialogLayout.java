/*
 * Builds the update prompt dialog entirely in code. A transparent root holds a 300dp-wide centered
 * column: a banner image with a close icon in its top-right corner, and below it a white panel
 * with a title, scrollable content text and a row of two buttons. The positive button is a
 * horizontal LinearLayout of four text views that read as "立即升级(old new)", with the old size
 * struck through. Callers reach the parts through the getters to set text and listeners, fill in
 * the sizes with setSizeTexts and swap the banner with setDialogTopBanner. Every constructor
 * builds the whole tree through initViews before returning.
 */
package com.qihoo.appstore.common.updatesdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.appstore.common.utils.DensityUtils;

/**
 * @Description: 弹出框的内容布局
 */
public class UpdateDialogLayout extends RelativeLayout {

	private ImageView dialogImg;// 标题图片
	private ImageView dialogCloseImg; // 顶部标题的关闭按钮
	private TextView dialogTitle;// 对话框标题
	private ScrollView scrollView; // 内容视图滚动条
	private LinearLayout contentLayout; // 内容布局的父容器
	private TextView dialogContent; // 内容文本

	private TextView oldSizeTv, newSizeTv; // 部分内容（原大小、新大小）
	private LinearLayout dialogButtonLayout; // 按钮的父容器
	private Button dialogNegtive;// 底部负按钮
	private LinearLayout dialogPositive;// 底部正按钮
	private RelativeLayout dialogBackgoundLayout;// 对话框内容区域布局
	private RelativeLayout rootLayout;// 弹出框根视图
	private RelativeLayout imgLayout;// 对话框容器布局
	private TextView upgradeTextTv, closeBracketTv;// 底部正按钮部分内容文本

	/**
	 * Corner radius shared by the banner, the panel and both buttons. initViews replaces the value
	 * with a 5dp one before any view reads it.
	 */
	private int cornorRadius = 10;
	
	public UpdateDialogLayout(Context context) {
		super(context);
		initViews(context);
	}

	public UpdateDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public UpdateDialogLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		// Set first because every rounded background built below reads it.
		cornorRadius = DensityUtils.dp(5);
		
		// 弹出框的背景布局
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// rootLayout is this view itself; the field only gives it a second name.
		rootLayout = this;
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		/** 创建内容视图 */
		int dialogWidth = ViewStyler.getInstance().toPx(300);
		RelativeLayout.LayoutParams layoutParamsDialog = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsDialog.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		imgLayout = new RelativeLayout(context);
		// The column is centered in the root. The banner and the panel both use the same 300dp
		// width, so their rounded corners line up.
		rootLayout.addView(imgLayout, layoutParamsDialog);

		/** 标题区域的背景图片 */
		RelativeLayout.LayoutParams layoutParamsDialogImg = new RelativeLayout.LayoutParams(ViewStyler.getInstance().toPx(300),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dialogImg = new ImageView(context);
		// The hashCode serves as the view id because the RelativeLayout rules below (ALIGN_RIGHT,
		// ALIGN_TOP, BELOW) refer to siblings by id. The id must be set before those rules are
		// built.
		dialogImg.setId(dialogImg.hashCode());
		dialogImg.setMinimumHeight(ViewStyler.getInstance().toPx(30));
		dialogImg.setScaleType(ScaleType.FIT_XY);
		// Only the top two corners are rounded, matching the panel below, which rounds its bottom
		// two. The 30dp minimum height keeps a white strip visible when no banner image is set.
		ViewStyler.getInstance().setRoundBackgroundColor(dialogImg, 0xffffffff, cornorRadius, cornorRadius, 0, 0);
		imgLayout.addView(dialogImg, layoutParamsDialogImg);

		/** 标题区域的关闭图标 */
		int imgWidth = ViewStyler.getInstance().toPx(26);
		int imgHeight = ViewStyler.getInstance().toPx(26);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
		// 定位到标题区域的右上角
		lp.addRule(RelativeLayout.ALIGN_RIGHT, dialogImg.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, dialogImg.getId());
		// 对关闭图标加margin属性
		lp.setMargins(0, ViewStyler.getInstance().toPx(3), ViewStyler.getInstance().toPx(3), 0);
		dialogCloseImg = new ImageView(context);
		dialogCloseImg.setId(dialogCloseImg.hashCode());
		dialogCloseImg.setScaleType(ScaleType.FIT_XY);
		// 关闭图标的背景色
		ViewStyler.getInstance().setSelectableImage(dialogCloseImg, 0xffffffff);
		imgLayout.addView(dialogCloseImg, lp);

		/** 创建内容布局容器 */
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 对话框的基础布局性质
		contentLayoutParams.addRule(RelativeLayout.BELOW, dialogImg.getId());
		// The panel sits under the banner through the BELOW rule. Its 15dp bottom padding leaves
		// space under the button row.
		dialogBackgoundLayout = new RelativeLayout(context);
		dialogBackgoundLayout.setPadding(0, 0, 0, ViewStyler.getInstance().toPx(15));
		ViewStyler.getInstance().setRoundBackgroundColor(dialogBackgoundLayout, 0xffffffff, 0, 0, cornorRadius, cornorRadius);
		imgLayout.addView(dialogBackgoundLayout, contentLayoutParams);

		/** 标题 */
		RelativeLayout.LayoutParams layoutParamsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 标题上下左右的margin属性
		layoutParamsTitle.setMargins(0, ViewStyler.getInstance().toPx(7), 0, 0);
		// 定位到内容布局的正中间
		layoutParamsTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dialogTitle = new TextView(context);
		// The id lets the scroll view be placed below the title.
		dialogTitle.setId(dialogTitle.hashCode());
		// 标题的默认文本
		dialogTitle.setText("发现新版本啦");
		// 对话框标题的默认颜色
		dialogTitle.setTextColor(ViewStyler.getInstance().primaryColor);
		dialogTitle.setIncludeFontPadding(false);
		// 标题的文本大小(dip)
		dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		dialogBackgoundLayout.addView(dialogTitle, layoutParamsTitle);

		/** 内容滚动条 */
		RelativeLayout.LayoutParams layoutParamsScrollView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 内容滚动条的margin属性
		layoutParamsScrollView.setMargins(0, ViewStyler.getInstance().toPx(18), 0, 0);
		// 滚动条定位到标题下方并水平居中
		layoutParamsScrollView.addRule(RelativeLayout.BELOW, dialogTitle.getId());
		layoutParamsScrollView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		scrollView = new ScrollView(context);
		// The button row's BELOW rule refers to this id, so the buttons stay under the content
		// whatever its height.
		scrollView.setId(scrollView.hashCode());
		// 设置滚动条的滚动条的左右间距
		scrollView.setPadding(ViewStyler.getInstance().toPx(24), 0, ViewStyler.getInstance().toPx(24), 0);
		dialogBackgoundLayout.addView(scrollView, layoutParamsScrollView);

		/** 内容布局 */
		LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentLayout = new LinearLayout(context);
		scrollView.addView(contentLayout, layoutParamsContent);

		/** 内容文本 */
		ViewGroup.LayoutParams layoutParamsConent = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialogContent = new TextView(context);
		// Placeholder text, shown until a caller sets the real content through getContentTextView.
		dialogContent.setText("发现新版本啦\n发现新版本啦\n发现新版本啦\n发现新版本啦\n发现新版本啦\n发现新版本啦\n发现新版本啦\n");
		dialogContent.setTextColor(0xff000000);
		dialogContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		dialogContent.setLineSpacing(ViewStyler.getInstance().toPx(4), 1);
		contentLayout.addView(dialogContent, layoutParamsConent);

		/** 按钮的父容器 */
		RelativeLayout.LayoutParams layoutParamsButton = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParamsButton.addRule(RelativeLayout.BELOW, scrollView.getId());
		layoutParamsButton.setMargins(0, ViewStyler.getInstance().toPx(20), 0, ViewStyler.getInstance().toPx(8));
		// Horizontal row with 10dp padding on each side. Each button adds a further 10dp margin on
		// both of its sides.
		dialogButtonLayout = new LinearLayout(context);
		dialogButtonLayout.setPadding(ViewStyler.getInstance().toPx(10), 0, ViewStyler.getInstance().toPx(10), 0);
		dialogButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		dialogBackgoundLayout.addView(dialogButtonLayout, layoutParamsButton);

		/** 负按钮 */
		LinearLayout.LayoutParams layoutParamsNegative = new LinearLayout.LayoutParams(0, ViewStyler.getInstance().toPx(39));
		// Width 0 with weight 1 lets LinearLayout share the row's free width by weight, with a
		// fixed height of 39dp.
		layoutParamsNegative.weight = 1;
		layoutParamsNegative.setMargins(ViewStyler.getInstance().toPx(10), 0, ViewStyler.getInstance().toPx(10), 0);
		dialogNegtive = new Button(context);
		dialogNegtive.setText("WiFi下再下载");
		dialogNegtive.setTextColor(0xff0000ff);
		dialogNegtive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		dialogNegtive.setPadding(0, 0, 0, 0);
		/** 正按钮 */
		dialogPositive = new LinearLayout(context);
		dialogPositive.setId(dialogPositive.hashCode());
		dialogPositive.setOrientation(LinearLayout.HORIZONTAL);
		dialogPositive.setGravity(Gravity.CENTER);
		// 添加正按钮中的文本视图
		addUpgradeTexts(context, dialogPositive);
		// 底部按钮的背景颜色
		ViewStyler.getInstance().setRoundBackground(dialogPositive, cornorRadius, cornorRadius, cornorRadius, cornorRadius);
		// 底部按钮的背景颜色
		ViewStyler.getInstance().setButtonStyle(dialogNegtive, cornorRadius, cornorRadius, cornorRadius, cornorRadius);

		// 将两个按钮添加到布局中
		dialogButtonLayout.addView(dialogNegtive, layoutParamsNegative);
		// Both buttons are added with the same params object, so each gets weight 1, half the
		// row's width and the same 39dp height and margins.
		dialogButtonLayout.addView(dialogPositive, layoutParamsNegative);

		rootLayout.setVisibility(View.VISIBLE);
	}

	
	/**
	 * 立即升级背后的virtual sizes layout
	 * 
	 * @param context
	 * @param linearLayout
	 */
	private void addUpgradeTexts(Context context, LinearLayout linearLayout) {
		// LayoutParams here resolves to RelativeLayout.LayoutParams, which this class inherits.
		// When a child is added, the LinearLayout converts params that are not its own type.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		upgradeTextTv = new TextView(context);
		upgradeTextTv.setText("立即升级(");
		upgradeTextTv.setTextColor(0xffffffff);
		upgradeTextTv.setIncludeFontPadding(false);
		upgradeTextTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		upgradeTextTv.setPadding(0, 0, 0, 0);
		linearLayout.addView(upgradeTextTv, layoutParams);

		// 老的size，也就是原始的size
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// DeleteLineTextView draws the strike-through, so only the old size looks crossed out.
		oldSizeTv = new DeleteLineTextView(context);
		// 设置老的size初始显示值
		oldSizeTv.setText("0.0M");
		oldSizeTv.setTextColor(0xffffffff);
		oldSizeTv.setIncludeFontPadding(false);
		oldSizeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		oldSizeTv.setPadding(0, 0, 0, 0);
		linearLayout.addView(oldSizeTv, layoutParams2);

		// 新的size，也就是增量更新，需要下载的大小
		layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		newSizeTv = new TextView(context);
		// 设置新的size的默认初始值
		newSizeTv.setText(" 1.0M");
		newSizeTv.setTextColor(0xffffffff);
		newSizeTv.setIncludeFontPadding(false);
		newSizeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		newSizeTv.setPadding(0, 0, 0, 0);
		linearLayout.addView(newSizeTv, layoutParams2);

		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeBracketTv = new TextView(context);
		closeBracketTv.setText(")");
		closeBracketTv.setTextColor(0xffffffff);
		closeBracketTv.setIncludeFontPadding(false);
		closeBracketTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		closeBracketTv.setPadding(0, 0, 0, 0);
		// The four views are added in reading order: opening text, old size, new size, closing
		// bracket.
		linearLayout.addView(closeBracketTv, layoutParams3);
	}

	public TextView getTitleTextView() {
		return dialogTitle;
	}

	public TextView getContentTextView() {
		return dialogContent;
	}

	public Button getNegtiveButton() {
		return dialogNegtive;
	}

	public View getPositiveButton() {
		return dialogPositive;
	}

	/**
	 * oldSize goes to the struck-through old size and newSize to the new size. Both are set as
	 * given, with no formatting.
	 */
	public void setSizeTexts(String oldSize, String newSize) {
		// Relies on addUpgradeTexts having created both views, which each constructor does through
		// initViews.
		oldSizeTv.setText(oldSize);
		newSizeTv.setText(newSize);
	}

	// 获得内容布局
	public View getDialogBackgroundLayout() {
		return dialogBackgoundLayout;
	}

	// 获得标题区域的背景图片
	public ImageView getDialogTopImg() {
		return dialogImg;
	}

	// 获取标题区域的关闭图标
	public ImageView getDialogTopCloseImg() {
		return dialogCloseImg;
	}

	// 更新标题区域关闭图标的布局属性
	private void updateCloseImageLayout() {
		int w = ViewStyler.getInstance().toPx(26);
		int h = ViewStyler.getInstance().toPx(26);
		// Rebuilds the close icon's params with the same 26dp size and top-right alignment as
		// initViews but with zero margins, so over a banner image the icon sits in the very
		// corner.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, dialogImg.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, dialogImg.getId());
		lp.setMargins(0, 0, 0, 0);
		dialogCloseImg.setLayoutParams(lp);
	}

	// 设置标题区域的背景图片属性
	public void setDialogTopBanner(Bitmap bitmap) {
		// 设置标题区域的背景图片和按钮
		if (bitmap != null) {
			int w = ViewStyler.getInstance().toPx(300);
			// The height is half the bitmap's pixel height, taken as dp, with integer division. A
			// 200px-tall bitmap gives 100dp, which is 200px at density 2.
			int h = ViewStyler.getInstance().toPx(bitmap.getHeight() / 2);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			// These params replace the 300dp-wide, wrap-height ones set in initViews.
			dialogImg.setLayoutParams(lp);
			// Removing the white rounded background lets the bitmap's own edges show.
			dialogImg.setBackgroundColor(Color.TRANSPARENT);
			dialogImg.setImageBitmap(bitmap);
			// A white close icon is drawn over the image, and its margins are then cleared.
			ViewStyler.getInstance().setSelectableImage(dialogCloseImg, 0xffffffff);
			updateCloseImageLayout();
		} else {
			// Without a bitmap, the white rounded strip with its 30dp minimum height is applied
			// again. The close icon turns gray so it shows against the white.
			dialogImg.setMinimumHeight(ViewStyler.getInstance().toPx(30));
			ViewStyler.getInstance().setRoundBackgroundColor(dialogImg, Color.WHITE, cornorRadius, cornorRadius, 0, 0);
			ViewStyler.getInstance().setSelectableImage(dialogCloseImg, Color.GRAY);
		}
	}

}
