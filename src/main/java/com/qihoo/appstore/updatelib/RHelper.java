/*
 * Serves the library's user-facing strings from a fixed in-memory table keyed by resource-style
 * names instead of Android resources. Both getString overloads look the name up and throw
 * Resources.NotFoundException for an unknown or empty entry; the varargs form then runs
 * String.format with positional arguments. getStringResId works separately, reading an integer id
 * by reflection from the host package's generated R$string class.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * 用于获取自己的StringResId.
 */
class RHelper {
    /**
     * Filled once by the static block and only read afterwards; %1$s-style placeholders are
     * positional and filled by the varargs getString.
     */
    private static HashMap<String, String> sStringCache = new HashMap<String, String>();
    static {
        sStringCache.put("appstore_title", "360手机助手");
        
        sStringCache.put("appstore_notification_title_found_new_version", "%1$s有新版本了");
        sStringCache.put("appstore_notification_message_found_new_version_speed", "V%1$s，大小：%2$s");
        sStringCache.put("appstore_notification_message_found_new_version_patch", "V%1$s，可省流量%2$s");
        
        sStringCache.put("appstore_notification_title_apk_download_ok", "更新下载成功");
        sStringCache.put("appstore_notification_message_apk_download_ok", "%s下载成功");//显示 “app名”下载成功
        
        sStringCache.put("appstore_notification_title_apk_download_fail", "更新下载失败");
        sStringCache.put("appstore_notification_message_apk_download_fail", "%s下载失败");//显示 “app名”下载失败
        
        sStringCache.put("appstore_notification_tickertext_apk_downloading", "正在下载更新");
        sStringCache.put("appstore_notification_title_apk_downloading", "更新中...");
        sStringCache.put("appstore_notification_message_apk_downloading", "正在下载%s");//显示 ”正在下载app名“
        
        sStringCache.put("appstore_update_speed", "高速更新");
        sStringCache.put("appstore_update_patch", "省流量更新");
        sStringCache.put("appstore_update_gift", "更新领红包");
        sStringCache.put("appstore_update", "直接更新");
        
        sStringCache.put("appstore_dialog_title_found_new_version", "发现新版本 %1$s");
        // Takes three positional arguments: change notes, package size and patch download size.
        sStringCache.put("appstore_dialog_message_update_patch", "更新内容:\n%1$s\n\n更新包大小:%2$s\n使用360手机助手省流量更新仅需要%3$s\n建议更新");
        sStringCache.put("appstore_dialog_message_update", "更新内容:\n%1$s\n\n更新包大小:%2$s\n使用360手机助手更新，享受极速下载体验");
        sStringCache.put("appstore_dialog_message_update_normal", "更新内容:\n%1$s\n\n更新包大小:%2$s");
        // Has no placeholders, so either getString returns it unchanged.
        sStringCache.put("appstore_dialog_message_update_gift", "\n\n使用360手机助手更新，即可领取红包，最高可达200元");
        
    }
    
    /**
     * 根据给定的名字获取缓存中的String值.
     * */
    static String getString(Context context, String resName) {
        String rval = sStringCache.get(resName);
        // A missing key, which gives null, and an empty value both count as not found.
        if(TextUtils.isEmpty(rval)) {
            throw new Resources.NotFoundException("没有找到对应的字符串资源("
                + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
        }
        return rval;
    }
    
    /**
     * 根据给定的名字获取缓存中的String值，并用formatArgs格式化.
     * */
    static String getString(Context context, String resName, Object... formatArgs) {
        String rval = sStringCache.get(resName);
        // Same lookup rule as the single-argument overload, so a typo in resName throws instead of
        // formatting null.
        if(TextUtils.isEmpty(rval)) {
            throw new Resources.NotFoundException("没有找到对应的字符串资源("
                + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
        }
        // Example: the found_new_version title with argument "X" yields "X有新版本了"; fewer arguments
        // than placeholders makes String.format throw MissingFormatArgumentException, while extra
        // arguments are ignored.
        return String.format(rval, formatArgs);
    }
    
    /**
     * 根据给定的名字，获取对应的string资源值
     * @param context 参照物
     * @param resName 字符串名字
     * @return 返回名字resName对应的string路径id
     * @throws Resources.NotFoundException 若没找到名字为resName的字符串资源
     */
    static int getStringResId(Context context, String resName){
        
        try{
            // 包名
            String packageName = context.getPackageName();
            
            // 找到R对象的class
            String RClassName = packageName + ".R$string";
            // Throws ClassNotFoundException when the host package has no R$string class under that
            // name; the catch below rewraps it.
            Class<?> RClass = Class.forName(RClassName);
            
            // 找到对应资源名名的Id
            Field field = RClass.getField(resName);
            
            // 检测对应的资源是否有效，这个主要用于处理混淆时的情况，
            int modifiers = field.getModifiers();
            // Only a public static final int field counts as a string resource id; any other shape
            // is reported as not found.
            if(!field.getType().isAssignableFrom(int.class)
               // 必须满足修饰为constant
               || (modifiers & Modifier.FINAL) == 0
               // 必须满足修饰为public
               || (modifiers & Modifier.PUBLIC) == 0
               // 必须满足修饰为static
               || (modifiers & Modifier.STATIC) == 0) {
                throw new Resources.NotFoundException("没有找到对应的字符串资源("
                    + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
            }
            
            // 获取资源id
            return field.getInt(RClass);
        }catch(Exception e){
            // Every failure, including the NotFoundException thrown above and reflection errors
            // such as NoSuchFieldException, leaves as a single NotFoundException.
            Resources.NotFoundException e1 = new Resources.NotFoundException("没有找到对应的字符串资源("
                + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
            // Keeps the original exception as the cause so the real reflection error remains
            // visible in the stack trace.
            e1.initCause(e);
            throw e1;
        }
    }
}
