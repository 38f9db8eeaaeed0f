/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.security;

/** A failure of the runtime's security manager (declared by InstallScript.main). */
public class SecurityManagerException extends Exception {
    private static final long serialVersionUID = 1L;
    public SecurityManagerException(String message) { super(message); }
}
