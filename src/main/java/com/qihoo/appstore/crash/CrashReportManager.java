/*
 * Uploads saved crash logs at most once per CRASH_REPORT_INTERVAL. postCrashFile checks an
 * in-flight flag, the last-report time kept in shared preferences, and whether a non-empty
 * ".newlog" file exists under UpdateLib/CrashLog beside the app's files directory. If all pass, it
 * runs postNew on an AsyncTask thread, which sends the first such file through MultipartUtility;
 * that class's callback runs onReportFinished on the same thread. Only a report the server accepts
 * deletes the logs and stamps the report time, so a failed upload is retried on the next eligible
 * call.
 */
package com.qihoo.appstore.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportManager {
	
	private AsyncTask<Void, Void, Void> mTask;
	private Context mContext;
	private static final long CRASH_REPORT_INTERVAL = 43200000; //12h
	private static final String KEY_CRASH_LAST_REPORT = "key_crash_last_report";
	private static final String CRASH_LAST_REPORT = "crash_last_report";
    /**
     * Set when a task starts and cleared by onReportFinished or onPostExecute, so repeated calls
     * cannot start overlapping uploads.
     */
    private boolean hasRunning= false;
	
	public CrashReportManager(Context contxt){
		mContext = contxt;
	}

	/**
	 * Accepts only existing regular files that end in ".newlog" and have content, so an empty log
	 * is neither uploaded nor counted as pending.
	 */
	private static FilenameFilter sNewLogFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
        	File file = new File(dir,filename);
        	return file.exists() && file.isFile() && (file.length() > 0) && filename.endsWith(".newlog");
        }
    };
	
	public void postCrashFile(){
        // The flag is tested first; the preference read and directory listing run on the calling
        // thread before any task starts.
        if(!hasRunning && shouldReportCrash(mContext) && hasCrashLog(mContext)){
            hasRunning= true;
            mTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // This is the directory MyCrashHandler writes into: the parent of the
                        // files directory plus UpdateLib/CrashLog.
                        File logDir = new File(mContext.getFilesDir().getParent(),"UpdateLib/CrashLog");
                        if (logDir.exists() && logDir.isDirectory()){
                            postByHttpUrlConnection(mContext, logDir);
                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        hasRunning= false;
                    }
                }.execute();
        }
	}
	
	public void cancel(){
		if (mTask!=null)
			mTask.cancel(true);
	}
	private boolean hasCrashLog(Context c) {
        if (c != null) {
            try{
                File logDir = new File(c.getFilesDir().getParent(), "UpdateLib/CrashLog");
                // A null listing, as for a missing directory, counts as no log, and any exception
                // also yields false.
                File[] logs = logDir.listFiles(sNewLogFilter);
                return logs != null && logs.length > 0;
            }catch(Exception e){
                return false;
            }
        } else {
            return false;
        }
    }
	private void postByHttpUrlConnection(Context context,File logDir){
        try{
            postNew(logDir,context);
        }catch (Throwable e){
            e.printStackTrace();
        }
	}

    private boolean shouldReportCrash(Context context) {
    	SharedPreferences sp = context.getSharedPreferences(KEY_CRASH_LAST_REPORT, Context.MODE_PRIVATE);
    	long lastReport = sp.getLong(CRASH_LAST_REPORT, 0);
    	long curTime = System.currentTimeMillis();
    	// lastReport defaults to 0, so the first call ever passes. Example: a report stamped at
    	// time T and a call at T + 39,600,000 ms (11 h) give a difference below 43,200,000, so
    	// this returns false.
    	return curTime - lastReport >= CRASH_REPORT_INTERVAL;
    }

    /**
     * Removes every ".newlog" file the filter matches, not only the uploaded one, and returns
     * whether any were found.
     */
    private boolean deleteLogFile() {
        File logDir = new File(mContext.getFilesDir().getParent(), "UpdateLib/CrashLog");
        File[] logs = logDir.listFiles(sNewLogFilter);
        if (logs != null && logs.length > 0) {
            for (File f : logs) {
                f.delete();
            }
            return true;
        }
        return false;
    }
	private void onReportFinished(Context context,File des,boolean isSuccess){
		// Files are deleted and the time is recorded only on success; after a failure both are
		// left, so the same file is sent again on a later call.
		if(isSuccess) {
            if (des.exists()) {
                des.delete();
            }
            //new log file
            deleteLogFile();

            SharedPreferences sp = context.getSharedPreferences(KEY_CRASH_LAST_REPORT, Context.MODE_PRIVATE);
            sp.edit().putLong(CRASH_LAST_REPORT, System.currentTimeMillis()).commit();
        }
        hasRunning= false;
	}

    private static String getSendErrorLogUrl(Context context) {
        StringBuilder builder = new StringBuilder();
        String url = "http://errorlog.example/intf/getErrorLog?";
        builder.append(url);
        // The sign parameter is the lowercase MD5 of the second device ID followed by the literal
        // "errorlog"; that same ID is also sent as m2.
        builder.append("sign=").append(Md5Utils.md5(DeviceUtils.getIMEI2(context) + "errorlog").toLowerCase());
        builder.append("&m=").append(DeviceUtils.getIMEI(context));
        builder.append("&m2=").append(DeviceUtils.getIMEI2(context));
        builder.append("&v=").append(DeviceUtils.getVersionName(context));
        builder.append("&vc=").append(DeviceUtils.getVersionCode(context));
        return builder.toString();
    }

    private void postNew(final File logDir, Context context){
        try{
            // Only s[0], the first file in listing order, is uploaded per call.
            final File[] s = logDir.listFiles(sNewLogFilter);
            final String urlNew = getSendErrorLogUrl(context);
            if (s!=null && s.length > 0){
                final MultipartUtility mRequest = new MultipartUtility(urlNew, new MultipartUtility.UploadCallback() {
                    @Override
                    public void onFinish(String response, boolean success) {
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean jsonSuccess = false;
                        if (object != null) {
                            // The reply counts as accepted only when its JSON "errno" field is the
                            // string "0", and a missing field defaults to "-1"; this is combined
                            // with the HTTP 200 flag below.
                            jsonSuccess = object.optString("errno", "-1").equals("0");
                        }
                        onReportFinished(mContext, s[0], success && jsonSuccess);
                    }
                });
                try {
                    mRequest.upload(s[0], "data=");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // finish runs even if upload threw; it reads the response and fires the
                    // callback synchronously on this background thread.
                    mRequest.finish();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
