/*
 * Shows an update prompt for an AppInfo passed in the "UpdateInfo" Intent extra, and ends the
 * activity when the prompt closes. onCreate hides the activity's own window and opens an
 * AlertDialog with a title, a size message with part of it in red, and three buttons. onClick
 * routes the choice to a patch download, a direct download or nothing. Each dismissal reaches
 * onDismiss, which finishes the activity, so the activity lives only as long as the dialog.
 * Download exceptions are caught and are logged only when UpdateManager.isDebug() is true.
 */
package com.qihoo.appstore.updatelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.WindowManager;

public class CheckUpdateAcitivty extends Activity implements DialogInterface.OnClickListener,DialogInterface.OnDismissListener{
	private static final String TAG = "CheckUpdateAcitivty";

	/**
	 * Set in onCreate; every later method assumes it is non-null.
	 */
	AppInfo mInfo;

	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate for it to take effect.
		setThemeWithSdkVersion();
		super.onCreate(savedInstanceState);
    	Bundle bundle = getIntent().getExtras();
		mInfo = bundle != null ? bundle.getParcelable("UpdateInfo") : null;

		// Without an AppInfo there is nothing to show, so the activity closes at once.
		if(mInfo == null){
			finish();
			return;
		}
		Dialog dialog = onCreateDialog();
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	private void setThemeWithSdkVersion(){ // 判断SDK版本
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
    		setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    	}else{
    		setTheme(android.R.style.Theme_Dialog);
    	}
		// An alpha of 0 makes the activity window invisible, so only the dialog is seen.
		WindowManager.LayoutParams params = getWindow().getAttributes();  
	     params.alpha = 0f;  
	     getWindow().setAttributes(params); 
    }
	
	public Dialog onCreateDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// For example, versioName "2.1" and versionCode 21 give "2.1（21）" with full-width
		// parentheses.
		String versionBody = String.format("%s（%s）",mInfo.versioName,mInfo.versionCode);
		builder.setTitle(RHelper.getString(this, "appstore_dialog_title_found_new_version", versionBody));
		
		setAlertDialogContent(this, mInfo, builder);

		// The positive button's label depends on patch mode and is coloured red.
		String posiText = RHelper.getString(this, mInfo.isPatchUpdate ? "appstore_update_patch"
				: "appstore_update_speed");
		SpannableString sp = new SpannableString(posiText);
		sp.setSpan(new ForegroundColorSpan(Color.RED), 0, posiText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setPositiveButton(sp, this);
		builder.setNeutralButton(
				RHelper.getString(this, "appstore_update"),
				this);
		builder.setNegativeButton(android.R.string.cancel, this);

		return builder.create();
	}

	private void setAlertDialogContent(Context context, AppInfo updateInfo,
			AlertDialog.Builder builder) {
		String totalSize = Formatter.formatFileSize(context, updateInfo.size);
		if (updateInfo.isPatchUpdate) {
			String diffSize = Formatter.formatFileSize(context,
					updateInfo.patchUpdateSize);
			String data = RHelper
					.getString(context,
							"appstore_dialog_message_update_patch",
							updateInfo.updateComment, totalSize, diffSize);

			SpannableString sp = new SpannableString(data);
			// Uses the last occurrence of the size text in the message. For example, "Total 10 MB,
			// save 3 MB" with diffSize "3 MB" gives start 18 and end 22. If the text is absent,
			// start is -1 and the plain string is used.
			int start = data.lastIndexOf(diffSize);
			int end = start + diffSize.length();
			if (start < 0 || end <= start || end > data.length()) {
				builder.setMessage(data);
			} else {
				sp.setSpan(new ForegroundColorSpan(Color.RED), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setMessage(sp);
			}
		} else {
			String data = RHelper
					.getString(context,
							"appstore_dialog_message_update",
							updateInfo.updateComment, totalSize);

			int start = data.lastIndexOf(totalSize);
			int end = start + totalSize.length();
			if (start < 0 || end <= start || end > data.length()) {
				builder.setMessage(data);
			} else {
				SpannableString sp = new SpannableString(data);
				sp.setSpan(new ForegroundColorSpan(Color.RED), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setMessage(sp);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismissing first triggers onDismiss, which finishes the activity, but the download calls
		// below still run within this call.
		dialog.dismiss();
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			// Passes the application context, which outlives this activity after it finishes.
			doPatchDownload(getApplicationContext());
			break;
		case AlertDialog.BUTTON_NEUTRAL:
			doDirectDownload();
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			break;
		}
	}
	
	private void doDirectDownload() {
		try {
			UpdateManager.doUpdate(this, mInfo);
		} catch (Exception e) {
			if(UpdateManager.isDebug()){
				Log.w(TAG,"doDirectDownload fail ",e);
			}
		}
	}
	
	private void doPatchDownload(Context context) {
		try {
			// If the store package is installed, the update is handed to it; otherwise the library
			// downloads the patch itself.
			if (Utils.isPackageInstalled(context, "com.qihoo.appstore")) {
				Utils.startAppStoreToUpdate(context, mInfo, mInfo.packageName, true);
			} else {
				UpdateManager.doPatchUpdate(context, mInfo);
			}
		} catch(Exception e) {
			if(UpdateManager.isDebug()){
				Log.w(TAG,"doPatchDownload fail ",e);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
	
}
