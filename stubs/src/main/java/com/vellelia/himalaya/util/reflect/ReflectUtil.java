// Stand-in for the maker's helper library: com.vellelia.himalaya.util.reflect.ReflectUtil (class loading, calls, fields, deep copies).
package com.vellelia.himalaya.util.reflect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {

	/** Loads through the thread's context class loader first, then this library's. */
	public static Class<?> classForName(String name) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			try {
				return Class.forName(name, true, cl);
			} catch (ClassNotFoundException e) {
				// fall back below
			}
		}
		return Class.forName(name);
	}

	/** Calls the method of that name whose parameters accept the arguments (none when args is null). */
	public static Object callMethod(Object target, String name, Object[] args) {
		Object[] a = args == null ? new Object[0] : args;
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), a)) {
					return invoke(m, target, a);
				}
			}
		}
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), a)) {
				return invoke(m, target, a);
			}
		}
		throw new IllegalArgumentException("No method " + name + " on " + target.getClass().getName() + " for "
				+ a.length + " argument(s)");
	}

	/** Calls the method of that name with exactly these parameter types. */
	public static Object callMethod(Object target, String name, Object[] args, Class<?>[] types) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return invoke(c.getDeclaredMethod(name, types), target, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		try {
			return invoke(target.getClass().getMethod(name, types), target, args);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Object getFieldValue(Object target, String name) {
		try {
			return findField(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setFieldValue(Object target, String name, Object value) {
		try {
			findField(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A deep copy made by serializing and reading back; null stays null. */
	public static Object duplicateObject(Object o) {
		if (o == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot duplicate " + o.getClass().getName(), e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("No field " + name + " on " + c.getName());
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> t) {
		if (!t.isPrimitive()) {
			return t;
		}
		if (t == int.class) return Integer.class;
		if (t == long.class) return Long.class;
		if (t == boolean.class) return Boolean.class;
		if (t == double.class) return Double.class;
		if (t == float.class) return Float.class;
		if (t == short.class) return Short.class;
		if (t == byte.class) return Byte.class;
		return Character.class;
	}

	private static Object invoke(Method m, Object target, Object[] args) {
		try {
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Resolves classes through the context class loader, so plug-in classes copy too. */
	private static class ContextObjectInputStream extends ObjectInputStream {

		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null) {
				try {
					return Class.forName(desc.getName(), false, cl);
				} catch (ClassNotFoundException e) {
					// fall back below
				}
			}
			return super.resolveClass(desc);
		}
	}
}
