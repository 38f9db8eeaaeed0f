/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

import java.io.Serializable;

/** The value of a PASSWORD property; ServiceContext.lookupPasswordProperty answers its clear text. */
public class PasswordPropertyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String clearText;

    public PasswordPropertyValue(String clearText) { this.clearText = clearText; }

    public String getClearText() { return clearText; }
}
