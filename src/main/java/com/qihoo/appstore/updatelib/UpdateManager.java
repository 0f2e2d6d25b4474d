/*
 * Public entry point of a self-update library: it starts update checks and APK downloads through
 * CheckUpdateService and relays the results back to caller listeners. Each request can carry a
 * ResultReceiver wrapper. The service replies with a result code and a Bundle keyed by the
 * constants here, and the wrappers turn that reply into CheckUpdateListener or DownloadListener
 * calls. Success is signaled by an error code equal to ERROR_OK. The debug and test-mode flags are
 * process-wide static state held in atomics, and the debug flag gates every log call here. The
 * check and download methods catch exceptions and report failure by return value or silence
 * instead of throwing.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 360手机助手自升级组件
 * <br>如果360手机助手未安装，该组件可用于直接下载新版本<br>
 * 如果360手机助手已安装，该组件可用于启动360手机助手更新<br>
 * @see CheckUpdateListener
 * @see AppInfo
 * @see DownloadListener
 */
public class UpdateManager {
	/**
	 * Success marker: a result's error code equals -1 only on success. Because Bundle.getInt
	 * returns 0 for a missing key, a result without an error code counts as a failure.
	 */
	static final int ERROR_OK = -1;

    /**
     * Written into a synthesized Bundle when the check reply carries no data, so the listener sees
     * a failure.
     */
    static final int ERROR_FAIL = 2;
	
    /**
     * Result codes that DownloadResultReceiver dispatches on: start, progress and completion. Any
     * other code is only logged, and only in debug mode.
     */
    static final int RESULT_START = 0x11;//17;
	
    static final int RESULT_PROGRESSING = 0x12;//18;
	
    static final int RESULT_COMPLETE = 0x13;//19;

    static final String KEY_DOWNLOAD_INFO = "DownloadInfo";
	
    /**
     * Bundle keys for the downloaded byte count and the total size carried by progress results;
     * both read as 0 when absent.
     */
    static final String KEY_PROGRESS = "progress";
	
    static final String KEY_MAX = "max";

    /** CheckUpdateListener Bundle接口回调，表示错误代码*/
    public static final String KEY_ERROR_CODE = "error_code";

    /** CheckUpdateListener Bundle接口回调，表示错误消息*/
    public static final String KEY_ERROR_MSG = "error_msg";
	
    /**  CheckUpdateListener Bundle接口回调，表示检查升级返回的信息*/
    public static final String KEY_UPDATE_INFO = "UpdateInfo";
    
    /** CheckUpdateListener Bundle接口回调，表示异常名字*/
    public static final String KEY_EXCEPTION_CLASS_NAME = "ExceptionClassName";
    /** CheckUpdateListener Bundle接口回调，表示异常堆栈*/
    public static final String KEY_EXCEPTION_STACK_TRACE = "ExceptionStackTrace";
    
    /** sdk 版本*/
    static final String SDK_VERSION = "2.2";

    private static final String TAG = "UpdateManager";
	
    /**
     * Atomic so that setDebug may be called from any thread.
     */
    private static AtomicBoolean sDebug = new AtomicBoolean(false);
	
    /**
     * Raw test-mode value: 0 means normal, and any other value makes isTestMode return true.
     */
    private static AtomicInteger sTestMode = new AtomicInteger(0);

    /**
     * 是否开启log
     * @return true 表示开启
     */
    public static boolean isDebug() {
        return sDebug.get();
    }
     /**
      * 开关log，默认是关
      * <br>该函数可以在任意线程调用</br>
      * @param enable
      * @see #isDebug()
      */
    public static void setDebug(boolean enable) {
        sDebug.set(enable);
    }
	
    /**
     * 设置内部测试标识
     * @param mode
     * <li>0 表示正常版本</li>
     * <li>其他值为特殊用途</li>
     */
    public static void setTestMode(int mode) {
        sTestMode.set(mode);
    }
	
    /**
     * 测试标识
     * @return true 表示是特殊用途版本，而不是正常版本
     */
    public static boolean isTestMode() {
        return sTestMode.get() != 0;
    }
	
    /**
     * 内部函数，对应setTestMode中的值
     * @return
     */
    static int getTestMode() {
       // Returns the raw value, whereas isTestMode only tells whether it is nonzero.
       return sTestMode.get();
    }
	
	
    /**
     * 检查版本升级
     * @param context 
     */
    public static void checkUpdate(Context context) {
        // Checks the host app's own package with no notification and no listener, which makes the
        // service auto-show its dialog or notification.
        checkUpdate(context,false,null);
    }
	
    /**
     * 检查版本升级
     * @param context
     * @param listener
     * @see CheckUpdateListener
     */
    public static void checkUpdate(Context context,CheckUpdateListener listener) {
        checkUpdate(context,false,listener);
    }
	
    /**
     * 检查版本升级
     * @param context
     * @param notification 是否通知
     */
    public static void checkUpdate(Context context,boolean notification) {
        checkUpdate(context,notification,null);
    }
	
    /**
     * 检查版本升级
     * <br>有回调时不自动显示对话框或通知，没有回调时自动显示</br>
     * @param context
     * @param notification 是否通知
     * @param listener
     * @see CheckUpdateListener
     */
    static void checkUpdate(Context context,boolean notification,CheckUpdateListener listener) {
        
        try{
            // With a listener the caller handles the result, so automatic display is turned off;
            // without one the service is asked to show it itself. The package checked is always
            // the caller's own.
            if(listener != null) {
                CheckUpdateService.checkUpdate(context, context.getPackageName(), notification,
                    new CheckUpdateResultReceiver(listener),false);
            } else {
                CheckUpdateService.checkUpdate(context, context.getPackageName(), notification, null,true);
            }
        }catch(Exception e){
            if(isDebug())
            Log.e(TAG, "checkUpdate", e);
        }
    }
    
    /**
     * 检查指定包名的版本升级
     * @param context 上下文
     * @param notification 是否通知
     * @param autoShowDialogOrNotification 是否自动显示对话框或通知
     * @param packageName 要检查升级的包名
     * @param listener 回调
     */
    public static void checkUpdate(Context context,boolean notification,boolean autoShowDialogOrNotification,String packageName,CheckUpdateListener listener){
        // Unlike the other overloads, the caller chooses both the package and whether to
        // auto-show. A null listener means no receiver is passed to the service.
        try{
            CheckUpdateResultReceiver receiver = null;
            if(listener != null) {
                receiver = new CheckUpdateResultReceiver(listener);
            }
            CheckUpdateService.checkUpdate(context,packageName,notification,receiver,autoShowDialogOrNotification);
        }catch(Exception e){
            if(isDebug())
                Log.e(TAG, "checkUpdate", e);
        }
    }

    /**
     * 版本更新查询回调接口。
     * @see #checkUpdate(Context, CheckUpdateListener)
     */
    public static interface CheckUpdateListener {
         /**
          * 版本更新查询回调
          * @param updateAvailable true 有新版本，false 没有新版本或出错
          * @param info
          * <br> false时包含错误信息：
          * 错误码："error_code"
          * 错误消息："error_msg"
          * <br>true时包含升级信息："UpdateInfo"
          */
        public void onResult(boolean updateAvailable,Bundle info);
    }
	
    /**
     * Adapts the service's ResultReceiver reply into a CheckUpdateListener call. With a null
     * Handler, onReceiveResult runs on whichever thread delivers the result, so listeners should
     * not assume the UI thread.
     */
    private static class CheckUpdateResultReceiver extends ResultReceiver {
        private CheckUpdateListener mListener;
        public CheckUpdateResultReceiver(CheckUpdateListener listener) {
            super(null);
            mListener = listener;
        }
	
        @Override
        protected void onReceiveResult(final int resultCode,Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            try{
                if(mListener != null) {
                    // A missing Bundle is replaced by one carrying ERROR_FAIL, so the listener
                    // always gets a non-null Bundle and updateAvailable false.
                    if(resultData == null) {
                        resultData = new Bundle();
                        resultData.putInt(KEY_ERROR_CODE,ERROR_FAIL);
                    }
                    // updateAvailable is true only for exactly ERROR_OK (-1). For example,
                    // ERROR_FAIL (2) or an absent key (0) both give false.
                    int errorCode = resultData.getInt(KEY_ERROR_CODE);
                    mListener.onResult(errorCode == ERROR_OK,resultData);
                }
            }catch(Exception e){
                if(isDebug())
                Log.e(TAG, "onReceiveResult", e);

                // If anything above throws, the listener is called with false and an empty Bundle.
                // When the exception came from the listener's own onResult, this is a second call
                // for the same result.
                mListener.onResult(false,new Bundle());
            }
        }
	
    }

    /**
     * 手机是否存在360手机助手
     * @param context
     * @return true表示已经安装
     */
    public static boolean isAppStoreInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Looks up the store app by package name; NameNotFoundException means it is not
            // installed. Other exceptions, such as one from a null context, are not caught.
            ApplicationInfo applicationInfo =  pm.getApplicationInfo("com.qihoo.appstore", 0);
            return applicationInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 将软件信息传递给360手机助手下载
     * @param context
     * @param packageName
     * @param auto true表示启动360手机助手自动下载更新
     * @return context 为空或 packageName 为空时返回-1
     */
    public static int startAppStoreToUpdate(Context context,String packageName,boolean auto) {
        // Both guards return -1 before reaching Utils, and TextUtils.isEmpty covers null as well
        // as an empty string. Otherwise the result is whatever Utils returns, with no AppInfo
        // passed.
        if(context == null) {
            return -1;
        }
        if(TextUtils.isEmpty(packageName)) {
            return -1;
        }
        return Utils.startAppStoreToUpdate(context,null,packageName,auto);
    }
	
    /**
     * 下载apk升级包
     * <br>1、该接口可以和接口{@link #checkUpdate(Context, CheckUpdateListener)}一起使用</br>
     * <br>2、该函数默认“下载完成后自动触发安装”</br>
     * <br>3、该函数默认“显示通知栏”</br>
     * @param context  上下文
     * @param appInfo 升级信息
     * @return 如果已经是最新版本或出错，则返回 false，否则返回true
     * 
     * @see #checkUpdate(Context, CheckUpdateListener)
     */
    public static boolean doUpdate(Context context,AppInfo appInfo){
        // Defaults: auto-install after download, show the notification, no listener.
        return doUpdate(context, appInfo,true, true, null);
    }

    /**
     * 下载监听接口
     * <br>错误码见:{@link #KEY_ERROR_CODE}</br>
     * <br>错误消息:{@link #KEY_ERROR_MSG}</br>
     *
     */
    public static interface DownloadListener {

        /**
         * 开始下载回调
         * @param updateInfo 关联的升级信息
         * 
         */
        public void onDownloadStart(AppInfo updateInfo);

        /**
         * 下载进度回调
         * @param updateInfo 关联的升级信息
         * @param downloadedSize 已下载大小
         * @param totalSize 总大小
         */
        public void onDownloadProgress(AppInfo updateInfo,long downloadedSize,long totalSize);
        
        /**
         * 下载完成回调
         * @param updateInfo 关联的升级信息
         * @param downloadSuccess true 下载成功，false 下载失败
         * @param info 结果信息
         * {@link UpdateManager#KEY_ERROR_CODE}
         * {@link UpdateManager#KEY_ERROR_MSG}
         */
        public void onDownloadCompleted(AppInfo updateInfo,boolean downloadSuccess,Bundle info);
    }
    
    
    /**
     * Converts the download service's coded results into DownloadListener calls. It implements
     * DownloadListener itself so that each callback is forwarded only when a wrapped listener
     * exists. Like the check receiver it has no Handler, so callbacks run on the delivering
     * thread.
     */
    private static class DownloadResultReceiver extends ResultReceiver implements DownloadListener {
        private DownloadListener mListener;
        public DownloadResultReceiver(DownloadListener listener) {
            super(null);
            mListener = listener;	
        }

        public void onDownloadStart(AppInfo updateInfo) {
            if(mListener != null) {
                mListener.onDownloadStart(updateInfo);
            }
        }

        public void onDownloadProgress(AppInfo updateInfo, long progress,long total) {
            if(mListener != null) {
                mListener.onDownloadProgress(updateInfo, progress, total);
            }
        }

        public void onDownloadCompleted(AppInfo updateInfo,boolean install, Bundle info) {
            if(mListener != null) {
                mListener.onDownloadCompleted(updateInfo, install, info);
            }
        }
        
        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            // The AppInfo and both sizes are read before the code is examined; for start and
            // completion results the sizes go unused.
            AppInfo updateInfo = resultData.getParcelable(KEY_UPDATE_INFO);
            long progress = resultData.getLong(KEY_PROGRESS,0);
            long max = resultData.getLong(KEY_MAX,0);
            if(resultCode == RESULT_START) {
                onDownloadStart(updateInfo);
            } else if(resultCode == RESULT_PROGRESSING) {
                onDownloadProgress(updateInfo,progress,max);
            } else {
                // Completion counts as success only when the error code equals ERROR_OK. The whole
                // Bundle is passed on so the listener can read the error code and message.
                if(resultCode == RESULT_COMPLETE) {
                    int errorCode = resultData.getInt(KEY_ERROR_CODE);
                    onDownloadCompleted(updateInfo,errorCode == ERROR_OK,resultData);
                } else if(isDebug()) {
                    Log.e(TAG,"Unkown request code:" + resultCode);
                }
            }

        }
	
    }
  /**
   * 下载APK升级包
   * <br>该接口可以和接口{@link #checkUpdate(Context, CheckUpdateListener)}一起使用</br>
   * @param context 上下文
   * @param appInfo 升级信息
   * @param auotoInsall	下载完成后是否自动触发安装
   * @param showNotification 是否显示通知栏
   * @param listener 下载监听
   * @return 如果已经是最新版本或出错，则返回 false，否则返回true
   * @see #checkUpdate(Context, CheckUpdateListener)
   */
    public static boolean doUpdate(Context context,AppInfo appInfo,boolean auotoInsall,boolean showNotification,DownloadListener listener){
		
        try{
            // An AppInfo not flagged as a new version ends the call with false and no download. A
            // null appInfo throws here and is caught below, which also returns false.
            if(!appInfo.isNewVersion) {
                return false;
            }
            DownloadResultReceiver downloadListener = null;
            if(listener != null) {
                downloadListener = new DownloadResultReceiver(listener);			
            }
			
            // Builds the download request from the update info, then applies the two caller flags
            // before handing it to the service.
            DownloadInfo info = new DownloadInfo(context, appInfo);
            info.autoInstall = auotoInsall;
            info.showNotification = showNotification;
            // Returning true only means the download was handed to the service, not that it
            // finished; progress and outcome arrive through the listener.
            CheckUpdateService.startDownload(context.getApplicationContext(), info, downloadListener);
            return true;
        }catch(Exception e){
            if(isDebug())
                Log.w(TAG, "doDirectDownload fail ", e);
        }
        return false;
    }
    
    
    
    /**
     * 如果已安装360手机助手，则启动360手机助手更新；否则下载360手机助手，下载完成后安装并打开。
     * <br>该接口可以和接口{@link #checkUpdate(Context, CheckUpdateListener)}一起使用</br>
     * @param context 上下文
     * @param appInfo 升级信息
     * @return 如果已经是最新版本、没有助手下载地址或出错，则返回 false，否则返回true
     * @see #checkUpdate(Context, CheckUpdateListener)
     */
    public static boolean doPatchUpdate(Context context,AppInfo appInfo){
        // Defaults: install and open the store app after download, show the notification, no
        // listener.
        return doPatchUpdate(context, appInfo, true,true,null);
    }
    
    
    
    /**
     * 如果已安装360手机助手，则启动360手机助手更新；否则下载360手机助手，下载完成后安装并打开。
     * <br>该接口可以和接口{@link #checkUpdate(Context, CheckUpdateListener)}一起使用</br>
     * @param context 上下文
     * @param appInfo 升级信息
     * @param auotoInsall	360手机助手下载完成后是否安装并打开
     * @param showNotification 是否显示通知栏
     * @param listener 下载监听
     * @return 如果已经是最新版本、没有助手下载地址或出错，则返回 false，否则返回true
     * @see #checkUpdate(Context, CheckUpdateListener)
     */   
    public static boolean doPatchUpdate(Context context,AppInfo appInfo,boolean auotoInsall,boolean showNotification,DownloadListener listener){
        try{
            if(!appInfo.isNewVersion) {
                return false;
            }
            Context appContext = context.getApplicationContext();
            // There are three outcomes. If the store app is installed, this package is handed to
            // it for automatic update, and the download flags and listener are ignored. If it is
            // not installed but a store download URL exists, the store app itself is downloaded.
            // Otherwise the method returns false.
            if(Utils.isPackageInstalled(appContext,"com.qihoo.appstore")) {
                // The method returns true after this branch whatever Utils returns.
                Utils.startAppStoreToUpdate(appContext,appInfo,appInfo.packageName,true);
            }else if(!TextUtils.isEmpty(appInfo.appStoreDownloadUrl)) {
                DownloadResultReceiver downloadListener = null;
                if(listener != null) {
                    downloadListener = new DownloadResultReceiver(listener);
                }
                DownloadInfo info = DownloadInfo.createAppStoreDownloadInfo(appContext, appInfo);
                // Plain auto-install is turned off, and the caller's flag drives install-and-open
                // instead, so the store app is launched once installed.
                info.autoInstall = false;//不使用普通的自动安装
                info.autoInstallAndOpen = auotoInsall;//下载完成后安装并打开
                info.showNotification = showNotification;
                CheckUpdateService.startDownload(context, info, downloadListener);
            }else {
                if(isDebug()) {
                    Log.e(TAG, "服务器没有返回助手下载地址，需要后台配置");
                }
                return false;
            }
            return true;
        }catch(Exception e){
            // Exceptions, including one from a null appInfo, are logged only in debug mode and
            // give false.
            if(isDebug())
                Log.w(TAG, "doPatchDownload fail ", e);
        }
        return false;
    }
}
