/*
 * Reads and writes Android system properties by calling the hidden android.os.SystemProperties
 * methods through CompatUtils reflection. Each call looks up the class and method again, with no
 * caching.
 */
package com.velrolia.AutoTest;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProperties {
    public static String get(String key) {
        Class<?> cls = CompatUtils.getClass("android.os.SystemProperties");
        Method get = CompatUtils.getMethod(cls,"get",String.class);
        get.setAccessible(true);
        // Only this overload calls setAccessible on the looked-up method.
        return (String) CompatUtils.invoke(cls,"",get,key);
    }
    public static String get(String key,String def) {
        Class<?> cls = CompatUtils.getClass("android.os.SystemProperties");
        Method get = CompatUtils.getMethod(cls,"get",String.class,String.class);
        return (String) CompatUtils.invoke(cls,"",get,key,def);
    }
    public static long getLong(String key,long def) {
        Class<?> cls = CompatUtils.getClass("android.os.SystemProperties");
        Method getLong = CompatUtils.getMethod(cls,"getLong",String.class,long.class);
        // The result is cast to Long and unboxed, so a null result would throw
        // NullPointerException.
        return (Long) CompatUtils.invoke(cls,def,getLong,key,def);
    }
    public static void set(String key,String val) {
        Class<?> cls = CompatUtils.getClass("android.os.SystemProperties");
        Method set = CompatUtils.getMethod(cls,"set",String.class,String.class);
        // After writing, both log calls re-read properties through get(key) to log the new value
        // and the product name.
        CompatUtils.invoke(cls,"",set,key,val);
        Log.d("properties2", "properties111=="+ SystemProperties.get("ro.build.product"));
        Log.d("properties2", "properties=="+ SystemProperties.get(key) );
    }
}
