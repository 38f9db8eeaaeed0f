package com.alvitra.lib.utils;

/**
 * A failure of one of the utilities, such as a class that cannot be loaded or instantiated.
 */
public class UtilitiesException extends Exception {
	private static final long serialVersionUID = 1L;

	public UtilitiesException(String message, Throwable cause) {
		super(message, cause);
	}
}
