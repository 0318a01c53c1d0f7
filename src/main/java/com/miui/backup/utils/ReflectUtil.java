/*
 * Thin wrappers over java.lang.reflect that look up a method or field by name, then invoke, read
 * or write it. Instance variants resolve the member on the object's runtime class. Static variants
 * resolve it on the given class and pass null as the receiver. Lookups use getMethod and getField,
 * which find only public members, inherited ones included. Every reflection exception is declared
 * and passed to the caller unchanged.
 */
package com.miui.backup.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {
    /**
     * The cls argument only fixes the generic return type; lookup still uses obj's runtime class.
     * The cast is unchecked, so a type mismatch shows up as ClassCastException where the caller
     * assigns the result.
     */
    public static <T> T callObjectMethod(Object obj, Class<T> cls, String methodName, Class<?>[] paramTypes, Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return (T) callObjectMethod(obj, methodName, obj.getClass(), paramTypes, args);
    }

    /**
     * A null obj throws NullPointerException from getClass before any lookup happens.
     */
    public static Object callObjectMethod(Object obj, String methodName, Class<?>[] paramTypes, Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return callObjectMethod(obj, methodName, obj.getClass(), paramTypes, args);
    }

    public static Object callObjectMethod(Object obj, String methodName, Class<?> cls, Class<?>[] paramTypes, Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // paramTypes must match the declared parameter types exactly; getMethod neither widens nor
        // boxes, so int.class and Integer.class name different methods.
        Method method = cls.getMethod(methodName, paramTypes);
        method.setAccessible(true);
        // An exception thrown by the target method itself arrives wrapped in
        // InvocationTargetException.
        return method.invoke(obj, args);
    }

    public static <T> T callStaticObjectMethod(Class<?> cls, Class<T> cls2, String methodName, Class<?>[] paramTypes, Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method method = cls.getMethod(methodName, paramTypes);
        method.setAccessible(true);
        // With a null receiver the method must be static; invoking an instance method this way
        // throws NullPointerException.
        return (T) method.invoke(null, args);
    }

    public static Object callStaticObjectMethod(Class<?> cls, String methodName, Class<?>[] paramTypes, Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method method = cls.getMethod(methodName, paramTypes);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    public static void setObjectField(Object obj, String fieldName, Object value) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        // Only public fields are found, and a value of the wrong type makes set throw
        // IllegalArgumentException.
        Field field = obj.getClass().getField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

    public static Object getObjectField(Object obj, String fieldName) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = obj.getClass().getField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static <T> T getObjectField(Object obj, String fieldName, Class<T> type) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = obj.getClass().getField(fieldName);
        field.setAccessible(true);
        return (T) field.get(obj);
    }

    public static void setStaticObjectField(Class<?> cls, String fieldName, Object value) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = cls.getField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getStaticObjectField(Class<?> cls, String fieldName) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = cls.getField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    public static <T> T getStaticObjectField(Class<?> cls, String fieldName, Class<T> type) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = cls.getField(fieldName);
        field.setAccessible(true);
        return (T) field.get(null);
    }
}
