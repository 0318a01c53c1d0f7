// Stand-in for the platform's miui.reflect.Method: a method found by name and JNI signature, called through reflection.
package miui.reflect;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class Method {
    private final java.lang.reflect.Method mMethod;

    private Method(java.lang.reflect.Method method) {
        mMethod = method;
    }

    /** Finds the method NAME whose JNI signature is SIGNATURE, e.g. "(Ljava/lang/String;Z)V", in CLS or its supertypes. */
    public static Method of(Class<?> cls, String name, String signature) {
        Class<?>[] types = parameterTypes(cls.getClassLoader(), signature);
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return new Method(method);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        try {
            return new Method(cls.getMethod(name, types));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no method " + name + signature + " in " + cls.getName(), e);
        }
    }

    /** Calls the method on RECEIVER (null for a static method); CLS is the class it was looked up in. */
    public Object invoke(Class<?> cls, Object receiver, Object... args) {
        try {
            return mMethod.invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static Class<?>[] parameterTypes(ClassLoader loader, String signature) {
        List<Class<?>> types = new ArrayList<>();
        int i = signature.indexOf('(') + 1;
        int end = signature.indexOf(')');
        while (i < end) {
            int start = i;
            while (signature.charAt(i) == '[') {
                i++;
            }
            if (signature.charAt(i) == 'L') {
                i = signature.indexOf(';', i);
            }
            i++;
            types.add(typeOf(loader, signature.substring(start, i)));
        }
        return types.toArray(new Class<?>[0]);
    }

    private static Class<?> typeOf(ClassLoader loader, String descriptor) {
        switch (descriptor) {
            case "Z": return boolean.class;
            case "B": return byte.class;
            case "C": return char.class;
            case "S": return short.class;
            case "I": return int.class;
            case "J": return long.class;
            case "F": return float.class;
            case "D": return double.class;
            default:
                String name = descriptor.startsWith("[") ? descriptor.replace('/', '.')
                        : descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
                try {
                    return Class.forName(name, false, loader);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("unknown type " + descriptor, e);
                }
        }
    }
}
