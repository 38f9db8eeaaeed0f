package com.alvitra.lib.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands ${name} macros: a system property of that name, else an environment variable of that name.
 * A macro that names neither is left as it is.
 */
public class MacroProcessor {

	private static final Pattern MACRO = Pattern.compile("\\$\\{([^${}]+)\\}");

	/** The text with its macros expanded; null stays null. */
	public String process(String text) {
		if (text == null || text.indexOf("${") < 0) {
			return text;
		}
		Matcher matcher = MACRO.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = System.getProperty(name);
			if (value == null) {
				value = System.getenv(name);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** A String value expanded; any other value as it is. */
	public Object process(Object value) {
		return value instanceof String ? process((String) value) : value;
	}
}
