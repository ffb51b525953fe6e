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
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), a)) {
				return invoke(m, target, a);
			}
		}
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), a)) {
					return invoke(m, target, a);
				}
			}
		}
		throw new IllegalArgumentException("No method " + name + " on " + target.getClass().getName() + " for "
				+ a.length + " argument(s)");
	}

	/** Calls the method of that name with exactly these parameter types. */
	public static Object callMethod(Object target, String name, Object[] args, Class<?>[] types) {
		try {
			return invoke(target.getClass().getMethod(name, types), target, args);
		} catch (NoSuchMethodException e) {
			// look among the declared ones below
		}
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return invoke(c.getDeclaredMethod(name, types), target, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("No method " + name + Arrays.toString(types) + " on "
				+ target.getClass().getName());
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
			if (!m.isAccessible()) {
				try {
					m.setAccessible(true);
				} catch (RuntimeException e) {
					// a closed module: a public method is still callable as it is
				}
			}
			return publicDeclaration(m).invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A public method of a hidden class is called through the public type that declares it. */
	private static Method publicDeclaration(Method m) {
		if (m.isAccessible() || Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
			return m;
		}
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (Class<?> c = m.getDeclaringClass(); c != null; c = c.getSuperclass()) {
			types.add(c);
		}
		for (int i = 0; i < types.size(); i++) {
			Class<?> c = types.get(i);
			if (Modifier.isPublic(c.getModifiers())) {
				try {
					return c.getMethod(m.getName(), m.getParameterTypes());
				} catch (NoSuchMethodException e) {
					// try the next type
				}
			}
			types.addAll(Arrays.asList(c.getInterfaces()));
		}
		return m;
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
