package com.qihoo.appstore.crash;

import java.lang.reflect.Method;

/** Reflection helpers that give null instead of throwing. */
class ReflectUtils {

    static Method getMethod(String className, String name, Class<?>... params) {
        try {
            return Class.forName(className).getMethod(name, params);
        } catch (Throwable e) {
            return null;
        }
    }

    static Object invoke(Object target, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Throwable e) {
            return null;
        }
    }
}
