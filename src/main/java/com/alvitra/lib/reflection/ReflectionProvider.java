package com.alvitra.lib.reflection;

import java.lang.reflect.Constructor;

/**
 * Makes instances of classes by their no-arg constructor, also where that constructor is not
 * public.
 */
public final class ReflectionProvider {

	private static final ReflectionProvider INSTANCE = new ReflectionProvider();

	private ReflectionProvider() {
	}

	public static ReflectionProvider getInstance() {
		return INSTANCE;
	}

	public Object newInstance(Class<?> type) throws ReflectiveOperationException {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
