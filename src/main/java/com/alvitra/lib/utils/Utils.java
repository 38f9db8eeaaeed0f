package com.alvitra.lib.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception text for logs and messages, and a quiet sleep.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * The exception and each of its causes as "class: message", one after the other, joined by
	 * the separator; each cause is marked "Caused by: ".
	 */
	public static String formatException(Throwable error, String separator) {
		StringBuilder text = new StringBuilder();
		List<Throwable> seen = new ArrayList<>();
		for (Throwable t = error; t != null && !seen.contains(t); t = t.getCause()) {
			if (!seen.isEmpty()) {
				text.append(separator).append("Caused by: ");
			}
			text.append(t);
			seen.add(t);
		}
		return text.toString();
	}

	/** As formatException(error, separator) with a line break as separator. */
	public static String formatException(Throwable error) {
		return formatException(error, "\n");
	}

	/**
	 * One line: the message of the exception and of each cause, leaving out any message that the
	 * text already holds (a wrapper's message often repeats its cause's). An exception without a
	 * message is given by its class name.
	 */
	public static String formatExceptionWithUnrepeatedCauses(Throwable error) {
		StringBuilder text = new StringBuilder();
		List<Throwable> seen = new ArrayList<>();
		for (Throwable t = error; t != null && !seen.contains(t); t = t.getCause()) {
			seen.add(t);
			String message = t.getMessage();
			if (message == null || message.trim().isEmpty()) {
				message = t.getClass().getName();
			}
			if (text.indexOf(message) >= 0) {
				continue;
			}
			if (text.length() > 0) {
				text.append(" Caused by: ");
			}
			text.append(message);
		}
		return text.toString();
	}

	/** Sleeps for the given milliseconds; an interrupt only ends the sleep early. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// the caller goes on as after a full sleep
		}
	}
}
