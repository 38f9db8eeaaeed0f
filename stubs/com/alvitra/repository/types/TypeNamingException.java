/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.repository.types;

public class TypeNamingException extends Exception {
    private static final long serialVersionUID = 1L;
    public TypeNamingException(String message) { super(message); }
}
