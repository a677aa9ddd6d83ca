package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Method;

/** Stand-in for the platform's ReflectionUtils: finds a method by name, private ones too, up the class chain. */
public class ReflectionUtils {

    public static Method findMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return method;
                }
            }
        }
        return null;
    }
}
