/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.mf.admin;

public class DatagramFactoryException extends Exception {
    private static final long serialVersionUID = 1L;
    public DatagramFactoryException(String message) { super(message); }
    public DatagramFactoryException(String message, Throwable cause) { super(message, cause); }
}
