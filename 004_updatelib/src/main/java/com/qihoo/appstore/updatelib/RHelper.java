/*
 * Supplies the library's user-visible strings from a built-in table keyed by resource name,
 * instead of from the host app's resources. Both getString variants look the name up and throw
 * Resources.NotFoundException for unknown names, and the second one also formats the result.
 * getStringResId separately finds a string resource id by reflection on the host package's
 * R$string class.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

class RHelper {

    /**
     * Filled once in the static initializer below; the shown code only reads it afterwards.
     */
    private static HashMap<String, String> sStringCache = new HashMap<String, String>();

    // built-in string table, keyed by resource name
    static {
        sStringCache.put("appstore_title", "360手机助手");

        sStringCache.put("appstore_notification_title_found_new_version", "%1$s有新版本了");
        sStringCache.put("appstore_notification_message_found_new_version_speed", "V%1$s，大小：%2$s");
        sStringCache.put("appstore_notification_message_found_new_version_patch", "V%1$s，可省流量%2$s");
        sStringCache.put("appstore_notification_title_apk_download_ok", "更新下载成功");
        sStringCache.put("appstore_notification_message_apk_download_ok", "%s下载成功");
        sStringCache.put("appstore_notification_title_apk_download_fail", "更新下载失败");
        sStringCache.put("appstore_notification_message_apk_download_fail", "%s下载失败");
        sStringCache.put("appstore_notification_tickertext_apk_downloading", "正在下载更新");
        sStringCache.put("appstore_notification_title_apk_downloading", "更新中...");
        sStringCache.put("appstore_notification_message_apk_downloading", "正在下载%s");

        sStringCache.put("appstore_update_speed", "高速更新");
        sStringCache.put("appstore_update_patch", "省流量更新");
        sStringCache.put("appstore_update", "直接更新");
        sStringCache.put("appstore_dialog_title_found_new_version", "发现新版本 %1$s");
        sStringCache.put("appstore_dialog_message_update", "更新内容:\n%1$s\n\n更新包大小:%2$s\n使用360手机助手省流量更新仅需要%3$s\n建议更新");
        sStringCache.put("appstore_dialog_message_update_patch", "更新内容:\n%1$s\n\n更新包大小:%2$s\n使用360手机助手更新，享受极速下载体验");

    }

    /**
     * Returns the raw template without formatting, so any placeholders stay literal.
     */
    static String getString(Context context, String resName){
        String resValue = sStringCache.get(resName);
        if (TextUtils.isEmpty(resValue)){
            throw new Resources.NotFoundException("没有找到对应的字符串资源("+resName+")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
        }
        return resValue;
    }

    /**
     * Templates use positional specifiers such as %1$s and %2$s, which String.format fills in
     * order from formatArgs. Extra arguments are ignored; too few arguments make String.format
     * throw.
     */
    static String getString(Context context, String resName, Object... formatArgs){
        String resValue = sStringCache.get(resName);
        if (TextUtils.isEmpty(resValue)){
            throw new Resources.NotFoundException("没有找到对应的字符串资源("+resName+")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
        }

        return String.format(resValue, formatArgs);
    }

    /**
     * Looks up "<package>.R$string" and accepts only a public static final int field. Every
     * failure, including the NotFoundException thrown inside the try, is rethrown as a new
     * NotFoundException with the original as its cause.
     */
    static int getStringResId(Context context, String resName){
        try{
            String packageName = context.getPackageName();
            String RClassName = packageName + ".R" + "$string";
            Class<?> RClass = Class.forName(RClassName);
            Field field = RClass.getField(resName);
            int modifiers = field.getModifiers();
            if (!field.getType().isAssignableFrom(int.class) || ((modifiers&Modifier.FINAL) == 0) || ((modifiers&Modifier.PUBLIC) == 0) || (( modifiers&Modifier.STATIC) == 0)){
                throw new Resources.NotFoundException("没有找到对应的字符串资源("+resName+")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
            }
            // For a static field, the object argument to getInt is ignored, so passing the Class
            // object still reads the constant.
            return field.getInt(RClass);
        } catch (Exception e){
            Resources.NotFoundException newException = new Resources.NotFoundException("没有找到对应的字符串资源("+resName+")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
            newException.initCause(e);
            throw newException;
        }
    }

}
