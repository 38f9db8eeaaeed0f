/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.repository.cli;

public class RepositoryAccessorException extends Exception {
    private static final long serialVersionUID = 1L;
    public RepositoryAccessorException(String message) { super(message); }
}
