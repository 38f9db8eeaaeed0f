/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alvitra.omf.mapper.SemanticMapperException;

/** Parses the assignment {@code %Alias[.path] = %Alias[.path]}; path segments are fields, map keys or list indexes. */
public class Parser {
    private static final Pattern REFERENCE = Pattern.compile("%(\\w+)((?:\\.\\w+)*)");
    private static final Pattern ASSIGNMENT = Pattern.compile("\\s*(" + REFERENCE + ")\\s*=\\s*(" + REFERENCE + ")\\s*");

    public Statement parse(SemanticMapperContext context, String expression) throws SemanticMapperException {
        Matcher m = expression == null ? null : ASSIGNMENT.matcher(expression);
        if (m == null || !m.matches())
            throw new SemanticMapperException(3013, "Unable to parse mapping statement '" + expression + "'.");
        return new Statement(m.group(2), path(m.group(3)), m.group(5), path(m.group(6)));
    }

    private static String[] path(String text) {
        return text.isEmpty() ? new String[0] : text.substring(1).split("\\.");
    }
}
