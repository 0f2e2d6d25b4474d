/*
 * Records uncaught exceptions to disk for later upload. getInstance returns one shared handler.
 * register stores the context, gathers app and device details into mCrashInfo, and installs itself
 * as the default handler while remembering the previous one. When a thread dies, uncaughtException
 * builds a JSON object from those details plus the exception, appends it to the JSON array in
 * MyCrashLog.newlog under UpdateLib/CrashLog, and then passes the exception on to the previous
 * handler. register must run before any crash, because the crash path reads mContext.
 */
package com.qihoo.appstore.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private Context mContext;
    private Thread.UncaughtExceptionHandler mOldHandler;

    /**
     * Created eagerly, so the installed handler is always this one instance.
     */
    private static final MyCrashHandler sMyCrashHandler = new MyCrashHandler();
    /**
     * Keeps insertion order, so keys appear in the JSON and in the text summary in the order
     * initCrashInfo adds them.
     */
    private LinkedHashMap<String, Object> mCrashInfo = new LinkedHashMap<String, Object>();

    public static MyCrashHandler getInstance(){
        return sMyCrashHandler;
    }
    public void register(Context context){
        if (context != null){
            mContext = context;
            // The identity check stops a second register from saving this handler as its own
            // predecessor, which would make uncaughtException call itself. While this handler
            // stays installed, details are not gathered again.
            if (Thread.getDefaultUncaughtExceptionHandler() != this){
                mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
                initCrashInfo();
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
        }
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try{
            // A one-element array used as an out parameter, which getCrashJson fills with a
            // plain-text summary.
            String[] crashInfo = new String[1];
            JSONObject jsonCrashInfo =  getCrashJson(ex, crashInfo);
            String fileNameNew = initNewLogFile(mContext.getFilesDir().getParent() + "/UpdateLib/CrashLog");
            saveCrashInfo2DataDirEx(fileNameNew, jsonCrashInfo);
        }catch(Throwable t){
            // ignore; the previous handler still gets the exception
        } finally {
            // Forwarding in finally means the previous handler sees the exception even if building
            // or writing the log failed; when there is none, nothing further is done here.
            if (mOldHandler != null) {
                mOldHandler.uncaughtException(thread, ex);
            }
        }
    }
    private void saveCrashInfo2DataDirEx(String fileName, JSONObject jsonCrashInfo) {
        if (jsonCrashInfo != null) {
            // Rereads the whole file, adds one entry, and writes the full array back, so every
            // crash since the last upload accumulates in one file.
            JSONArray jsonArray = getCrashJasonArray(fileName);
            jsonArray.put(jsonCrashInfo);
            FileUtils.writeBytesToFile(new File(fileName), jsonArray.toString().getBytes(), false);
        }
    }

    private JSONArray getCrashJasonArray(String fileName) {
        JSONArray jsonArray = null;
        File file = new File(fileName);
        if (file.exists()){
            String lastCrashInfo = FileUtils.readFileToString(file);
            try {
                if (! TextUtils.isEmpty(lastCrashInfo))
                    jsonArray = new JSONArray(lastCrashInfo);
            } catch (Exception e){
                // An unparseable file is deleted and replaced by a fresh array, dropping earlier
                // entries so that new ones can still be written; an empty file also starts fresh.
                FileUtils.deleteFile(file.getAbsolutePath());
            }
        }
        if (jsonArray == null){
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * The name is fixed, so every crash goes to the same MyCrashLog.newlog path, which matches
     * CrashReportManager's ".newlog" filter.
     */
    private String initNewLogFile(String logDirectory) {
        String fileName = "MyCrashLog";
        File fileNew = new File(logDirectory, fileName + ".newlog");
        return fileNew.getAbsolutePath();
    }

    private void initCrashInfo() {
        final String APP_PKG_NAME = "AppPkgName";
        final String VERSION_CODE = "VersionCode";
        final String VERSION_NAME = "VersionName";
        final String DEBUG = "Debug";

        final String RO_PRO_BOARD = "ro.product.board";
        final String RO_BOOTLOADER = "ro.bootloader";
        final String RO_PRO_BRAND = "ro.product.brand";
        final String RO_PRO_CPU_ABI = "ro.product.cpu.abi";
        final String RO_PRO_CPU_ABI2 = "ro.product.cpu.abi2";
        final String RO_PRO_DEVICE = "ro.product.device";
        final String RO_BUILD_DP = "ro.build.display.id";
        final String RO_BUILD_FINGE = "ro.build.fingerprint";
        final String RO_HARDWARE = "ro.hardware";
        final String RO_BUILD_HOST = "ro.build.host";
        final String RO_BUILD_ID = "ro.build.id";
        final String RO_PRO_MANU = "ro.product.manufacturer";
        final String RO_PRO_MODEL = "ro.product.model";
        final String RO_PRO_NAME = "ro.product.name";
        final String RO_GSM = "gsm.version.baseband";
        final String RO_BUILD_TAGS = "ro.build.tags";
        final String RO_BUILD_TYPE = "ro.build.type";
        final String RO_BUILD_USER = "ro.build.user";
        final String RO_VERSION_CODENAME = "ro.build.version.codename";
        final String RO_VERSION_INCREMENTAL = "ro.build.version.incremental";
        final String RO_VERSION_RELEASE = "ro.build.version.release";
        final String RO_VERSION_SDK = "ro.build.version.sdk";
        final String PROCESS_NAME = "ProcessName";
        final String MOBILE = "m";

        String appPkgName = mContext.getPackageName();
        mCrashInfo.put(APP_PKG_NAME, appPkgName);

        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(appPkgName, 0);
            mCrashInfo.put(VERSION_CODE, packageInfo.versionCode);
            mCrashInfo.put(VERSION_NAME, packageInfo.versionName);
            // Debug is true when the app's FLAG_DEBUGGABLE bit is set.
            mCrashInfo.put(DEBUG, 0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            mCrashInfo.put(VERSION_CODE, -1);
            mCrashInfo.put(VERSION_NAME, "null");
            mCrashInfo.put(DEBUG, "Unkown");
        }
        String processName = getProcessName();
        mCrashInfo.put(PROCESS_NAME, processName);
        // A failed device ID lookup just leaves the "m" key out.
        try {
            mCrashInfo.put(MOBILE, getIMEI(mContext));
        } catch (Exception e) {
        }
        // Each build property is read through SystemProperties.get, with "unknown" as the fallback
        // for properties the device does not define.
        mCrashInfo.put(RO_PRO_BOARD, getString(RO_PRO_BOARD, "unknown"));

        mCrashInfo.put(RO_BOOTLOADER, getString(RO_BOOTLOADER, "unknown"));

        mCrashInfo.put(RO_PRO_BRAND, getString(RO_PRO_BRAND, "unknown"));

        mCrashInfo.put(RO_PRO_CPU_ABI, getString(RO_PRO_CPU_ABI, "unknown"));

        mCrashInfo.put(RO_PRO_CPU_ABI2, getString(RO_PRO_CPU_ABI2, "unknown"));
        mCrashInfo.put(RO_PRO_DEVICE, getString(RO_PRO_DEVICE, "unknown"));

        mCrashInfo.put(RO_BUILD_DP, getString(RO_BUILD_DP, "unknown"));

        mCrashInfo.put(RO_BUILD_FINGE, getString(RO_BUILD_FINGE, "unknown"));

        mCrashInfo.put(RO_HARDWARE, getString(RO_HARDWARE, "unknown"));

        mCrashInfo.put(RO_BUILD_HOST, getString(RO_BUILD_HOST, "unknown"));

        mCrashInfo.put(RO_BUILD_ID, getString(RO_BUILD_ID, "unknown"));

        mCrashInfo.put(RO_PRO_MANU, getString(RO_PRO_MANU, "unknown"));

        mCrashInfo.put(RO_PRO_MODEL, getString(RO_PRO_MODEL, "unknown"));

        mCrashInfo.put(RO_PRO_NAME, getString(RO_PRO_NAME, "unknown"));

        mCrashInfo.put(RO_GSM, getString(RO_GSM, "unknown"));

        mCrashInfo.put(RO_BUILD_TAGS, getString(RO_BUILD_TAGS, "unknown"));

        mCrashInfo.put(RO_BUILD_TYPE, getString(RO_BUILD_TYPE, "unknown"));

        mCrashInfo.put(RO_BUILD_USER, getString(RO_BUILD_USER, "unknown"));

        mCrashInfo.put(RO_VERSION_CODENAME, getString(RO_VERSION_CODENAME, "unknown"));

        mCrashInfo.put(RO_VERSION_INCREMENTAL, getString(RO_VERSION_INCREMENTAL, "unknown"));

        mCrashInfo.put(RO_VERSION_RELEASE, getString(RO_VERSION_RELEASE, "unknown"));

        mCrashInfo.put(RO_VERSION_SDK, getString(RO_VERSION_SDK, "unknown"));

    }

    private Object getString(String key, String defaultValue) {
        // Looks up android.os.SystemProperties.get(String, String) by reflection on every call and
        // invokes it as a static method with a null receiver.
        Method method = ReflectUtils.getMethod("android.os.SystemProperties", "get", String.class, String.class);
        return ReflectUtils.invoke(null, method, key, defaultValue);
    }

    private JSONObject getCrashJson(Throwable ex, String[] crashInfo) {
        JSONObject jsonInfo = new JSONObject();
        StringBuilder content = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : mCrashInfo.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                content.append(key).append(":").append(value).append("\n");
                // In org.json, putting a null value removes the key, so a null process name leaves
                // "ProcessName" out of the JSON while the text summary shows "null".
                jsonInfo.put(key, value);
            }
            jsonInfo.put("exception_message", ex.getLocalizedMessage());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                String exceptionDetail = Log.getStackTraceString(ex);
                // The stack trace is Base64-encoded with NO_WRAP, which turns the multi-line text
                // into one string without line breaks. It is added only on API level 8 (FROYO) and
                // above.
                jsonInfo.put("_exception_detail", new String(Base64.encode(exceptionDetail.getBytes(), Base64.NO_WRAP)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        content.append("----------------------------Exception StackTrace:\n");
        crashInfo[0] = content.toString();
        return jsonInfo;
    }

    private String getIMEI(Context context) {
        return DeviceUtils.getIMEI(context);
    }

    private String getProcessName(){
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        for (Iterator<ActivityManager.RunningAppProcessInfo> iterator = infos.iterator(); iterator.hasNext();) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            // Picks the running process whose pid matches this one, and returns null when none
            // matches.
            if(info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

}
