package com.alvitra.lib.ftp.client;

public class IllegalStateException extends Exception {

    /**
     * Constructs an  instance with the specified detail message.
     *
     * @param	error		the detailed message.
     */
    public IllegalStateException(String error) {
        super();
        message = error;
    }

    /**
     * Constructs an  instance initialized with the specified throwable.
     * @param	error		the detailed message.
     * @param	exception	the throwable.
     */
    public IllegalStateException(String error, Throwable exception) {
        super(exception);
        message = error;
    }

    /**
     * Constructs an  instance initialized with the specified throwable.
     * @param	exception	the throwable.
     */
    public IllegalStateException(Throwable exception)  {
        super(exception);
        message = exception.getMessage();
    }

    /** Returns the exception message string. */
    @Override
    public String getMessage() {
        return message;
    }

    /** Returns the exception message string with class note. */
    @Override
    public String toString() {
        return "FTP Client Illegal State Exception: " + message;
    }

    protected String message = "";
}
