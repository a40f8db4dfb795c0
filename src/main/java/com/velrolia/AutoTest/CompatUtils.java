/*
 * Reflection wrappers for looking up a class by name, finding a public method on it and invoking
 * that method. Each step returns null or a default instead of throwing, so calls can be chained.
 */
package com.velrolia.AutoTest;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class CompatUtils {
    private static final String TAG = "CompatUtils";

    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Class.getMethod finds only public methods, including inherited ones. A null class or an
     * empty name returns null without any lookup.
     */
    public static Method getMethod(Class<?> cls,
            String methodName, Class<?>... parameterTypes) {
        if (cls == null || TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            return cls.getMethod(methodName, parameterTypes);
        } catch (SecurityException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null method, wrong arguments, an access failure or an exception thrown by the target all
     * yield defaultValue. Pass a null obj for static methods.
     */
    public static Object invoke(Object obj, Object defaultValue,
            Method method, Object... args) {
        if (method != null) {
            try {
                return method.invoke(obj, args);
            } catch (IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                Log.e(TAG, "Exception in invoke", e);
            }
        }
        return defaultValue;
    }
}
