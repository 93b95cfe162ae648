/*
 * Invokes methods by name through reflection, guarding each call with hasDeclaredMethod and
 * turning every exception into a logged null result.
 */
package com.lenovo.device.impl;

import com.alrotra.in.g.Logger;

import java.lang.reflect.Method;

/**
 * Reflection helpers for looking up and invoking methods.
 */
public final class ReflectUtils {

    /**
     * Loads the class by name and calls a static method on it; the class passed as the invoke
     * receiver is ignored for static methods.
     */
    public static Object invokeStaticMethod(String className, String methodName,
                                            Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            if (hasDeclaredMethod(clazz, methodName)) {
                Method m = clazz.getMethod(methodName, parameterTypes);
                return m.invoke(clazz, args);
            }
        } catch (Exception e) {
            Logger.d("ReflectUtils", "", e);
        }
        return null;
    }

    public static Object invokeMethod(Object instance, String methodName,
                                      Class<?>[] parameterTypes, Object... args) {
        try {
            // Only methods declared directly on the runtime class pass this check, so a method
            // inherited from a superclass yields null even though getMethod could find it.
            if (hasDeclaredMethod(instance.getClass(), methodName)) {
                Method m = instance.getClass().getMethod(methodName, parameterTypes);
                return m.invoke(instance, args);
            }
        } catch (Exception e) {
            Logger.d("ReflectUtils", e.getMessage());
        }
        return null;
    }

    /**
     * Matches by name only, ignoring parameter types; an overload with other types passes here,
     * then getMethod throws and the caller logs and returns null.
     */
    public static boolean hasDeclaredMethod(Class<?> clazz, String methodName) {
        try {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method m : methods) {
                if (methodName.equals(m.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.d("ReflectUtils", "", e);
        }
        return false;
    }
}
