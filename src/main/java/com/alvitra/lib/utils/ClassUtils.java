package com.alvitra.lib.utils;

import com.alvitra.lib.reflection.ReflectionProvider;

/**
 * Loading classes by name through a given class loader and making instances of them.
 */
public final class ClassUtils {

	private ClassUtils() {
	}

	/**
	 * Loads the class through the given loader; without one, through the thread's context class
	 * loader.
	 */
	public static Class<?> loadClass(String className, ClassLoader classLoader) throws ClassNotFoundException {
		ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
		return Class.forName(className, true, loader);
	}

	/**
	 * A new instance, by its no-arg constructor, of the named class loaded through the given class
	 * loader. The caller only names who asks, in the error text.
	 */
	public static Object createFromClassName(Object caller, String className, ClassLoader classLoader)
			throws UtilitiesException {
		try {
			return ReflectionProvider.getInstance().newInstance(loadClass(className, classLoader));
		} catch (Exception | LinkageError error) {
			String who = caller == null ? "" : " for " + caller.getClass().getName();
			throw new UtilitiesException("Unable to create an instance of class '" + className + "'" + who + ". "
					+ error, error);
		}
	}
}
