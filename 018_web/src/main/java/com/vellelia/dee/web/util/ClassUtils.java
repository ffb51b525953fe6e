package com.vellelia.dee.web.util;

/**
 * Class helpers: the short names come from commons-lang3; loadClass looks in the thread's
 * context class loader first, then in the loader of the calling class.
 */
public class ClassUtils extends org.apache.commons.lang3.ClassUtils {

    public static Class<?> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return Class.forName(className, true, cl);
            } catch (ClassNotFoundException e) {
                // falls through to the caller's loader
            }
        }
        return Class.forName(className, true, callingClass.getClassLoader());
    }
}
