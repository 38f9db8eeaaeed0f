package com.alvitra.lib.file;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import com.alvitra.lib.reflection.ReflectionProvider;

/**
 * Reads and sets values of record objects by path: "//a/b" and "/a/b" both name field b of the
 * object in field a of the record, whatever the fields' visibility.
 */
public class SdrManager {

	public Object getValueAtPath(String path, Object object) throws ReflectiveOperationException {
		for (String name : steps(path)) {
			if (object == null) {
				return null;
			}
			object = field(object.getClass(), name).get(object);
		}
		return object;
	}

	/**
	 * Sets the text, converted to the field's type, at the path, creating the objects on the way
	 * that are still null. Empty text leaves a field that is not a String unset.
	 */
	void setValueAtPath(String path, Object object, String text) throws ReflectiveOperationException {
		String[] steps = steps(path);
		for (int i = 0; i < steps.length - 1; i++) {
			Field f = field(object.getClass(), steps[i]);
			Object next = f.get(object);
			if (next == null) {
				next = ReflectionProvider.getInstance().newInstance(f.getType());
				f.set(object, next);
			}
			object = next;
		}
		Field f = field(object.getClass(), steps[steps.length - 1]);
		if (f.getType() == String.class) {
			f.set(object, text);
		} else if (!text.isEmpty()) {
			f.set(object, convert(f.getType(), text));
		}
	}

	private static Object convert(Class<?> type, String text) {
		if (type == int.class || type == Integer.class) return Integer.valueOf(text);
		if (type == long.class || type == Long.class) return Long.valueOf(text);
		if (type == short.class || type == Short.class) return Short.valueOf(text);
		if (type == double.class || type == Double.class) return Double.valueOf(text);
		if (type == float.class || type == Float.class) return Float.valueOf(text);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(text);
		if (type == char.class || type == Character.class) return text.charAt(0);
		if (type == BigDecimal.class) return new BigDecimal(text);
		throw new IllegalArgumentException("no conversion of text to " + type.getName());
	}

	private static String[] steps(String path) {
		String trimmed = path.replaceFirst("^/+", "");
		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("empty path '" + path + "'");
		}
		return trimmed.split("/");
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + " has no field '" + name + "'");
	}
}
