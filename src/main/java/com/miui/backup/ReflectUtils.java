/*
 * Static wrappers around Java reflection that log and swallow lookup, access and construction
 * failures, returning null or doing nothing instead of throwing. The field helpers use
 * getDeclaredField, so they only reach fields declared directly on cls, not inherited ones; the
 * Accessible variants call setAccessible(true) first so private fields can be read or written.
 * getMethod and invokeMethod work as a pair: a failed lookup yields a null Method, and
 * invokeMethod then returns null. A null result can't be told apart from a failure or a real null
 * value.
 */
package com.miui.backup;

import android.text.TextUtils;

import com.miui.backup.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
    private static final String TAG = "Backup:ReflectUtils";

    /**
     * Without setAccessible, a private or otherwise inaccessible field throws
     * IllegalAccessException and yields null; o may be null for a static field.
     */
    public static Object getFieldValue(Class cls, Object o, String name) {
        try {
            return cls.getDeclaredField(name).get(o);
        } catch (IllegalAccessException e) {
            LogUtils.w(TAG, "IllegalAccessException", e);
        } catch (NoSuchFieldException e) {
            LogUtils.w(TAG, "NoSuchFieldException", e);
        }
        return null;
    }

    public static Object getAccessibleFieldValue(Class cls, Object o, String name) {
        try {
            Field property = cls.getDeclaredField(name);
            property.setAccessible(true);
            return property.get(o);
        } catch (IllegalAccessException e) {
            LogUtils.w(TAG, "IllegalAccessException", e);
        } catch (NoSuchFieldException e) {
            LogUtils.w(TAG, "NoSuchFieldException", e);
        }
        return null;
    }

    /**
     * When o is null nothing is written, so static fields cannot be set through this method.
     */
    public static void setFieldValue(Class cls, Object o, String name, Object value) {
        if (o != null) {
            try {
                cls.getDeclaredField(name).set(o, value);
            } catch (IllegalAccessException e) {
                LogUtils.w(TAG, "IllegalAccessException", e);
            } catch (NoSuchFieldException e) {
                LogUtils.w(TAG, "NoSuchFieldException", e);
            }
        }
    }

    public static void setAccessibleFieldValue(Class cls, Object o, String name, Object value) {
        if (o != null) {
            try {
                Field property = cls.getDeclaredField(name);
                property.setAccessible(true);
                property.set(o, value);
            } catch (IllegalAccessException e) {
                LogUtils.w(TAG, "IllegalAccessException", e);
            } catch (NoSuchFieldException e) {
                LogUtils.w(TAG, "NoSuchFieldException", e);
            }
        }
    }

    /**
     * getDeclaredMethod finds methods of any visibility declared on cls itself, but not inherited
     * ones; the Method is not made accessible.
     */
    public static Method getMethod(Class cls, String name, Class<?> ... parameterTypes) {
        Method method = null;
        try {
            method = cls.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            LogUtils.w(TAG, "NoSuchMethodException", e);
        }
        return method;
    }

    /**
     * getConstructor matches only public constructors whose parameter types equal types exactly.
     * Any failure, including an exception thrown by the constructor, yields null. PackageSizeUtil
     * builds PackageStats this way.
     */
    public static Object newInstance(Class cls, Class<?>[] types, Object[] params) {
        try {
            Constructor<?> constructor = cls.getConstructor(types);
            return  constructor.newInstance(params);
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * Only IllegalAccessException and InvocationTargetException are caught; a wrong argument count
     * or type throws IllegalArgumentException to the caller. o may be null for a static method.
     */
    public static Object invokeMethod(Object o, Method method, Object ... args) {
        Object result = null;
        if(method != null) {
            try {
                result = method.invoke(o, args);
            } catch (IllegalAccessException e) {
                LogUtils.w(TAG, "IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                LogUtils.w(TAG, "InvocationTargetException", e);
            }
        }
        return result;
    }

    /**
     * getClasses lists public member classes, inherited ones included. The first whose simple name
     * equals innerClass is returned. Null comes back for an empty name, no match, or an outer
     * class that cannot be loaded.
     */
    public static Class getChildClass(String outClass,String innerClass){
        try{
            if (!TextUtils.isEmpty(outClass)) {
                Class[] childrens = Class.forName(outClass).getClasses();
                if (childrens != null) {
                    if (!TextUtils.isEmpty(innerClass)) {
                        for (int j = 0; j < childrens.length; j++) {
                            if (innerClass.equals(childrens[j].getSimpleName())) {
                                return childrens[j];
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Behaves like newInstance, but a null cls returns null at once and failures print a stack
     * trace.
     */
    public static Object getConstructor(Class cls,Class[]classes,Object[] object){
        Object result =null;
        if(cls!=null){
            try {
                Constructor innerClassConstructor = cls.getConstructor(classes);
                result = innerClassConstructor.newInstance(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
