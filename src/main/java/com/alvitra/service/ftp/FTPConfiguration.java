package com.alvitra.service.ftp;

import com.alvitra.sdo.CloneableDataObject;

/**
 * FTP connection settings. Only getters are declared here.
 */
public class FTPConfiguration extends CloneableDataObject {

    /** Server host. */
    private String host;
    
    /** Server port. */
    private int port;
    
    /** User name. */
    private String user;
    
    /** User password. */
    private String pswd;
    
    /** Passive mode. */
    private boolean isPassive;
    
    /** Transfer mode. */
    private boolean isAscii;
    
    /** Buffer size. */
    private int bufferSize;
    
    /**
     * Gets host.
     * @return host name.
     */
    public String getHost() {
        return host;
    }
    
    /**
     * Gets port.
     * @return port.
     */
    public int getPort() {
        return port;
    }
    
    /**
     * Gets user name.
     * @return user name.
     */
    public String getUser() {
        return user;
    }
    
    /**
     * Gets user password.
     * @return user password.
     */
    public String getPswd() {
        return pswd;
    }
    
    /**
     * Gets buffer size.
     * @return buffer size.
     */
    public int getBufferSize() {
        return bufferSize;
    }
    
    /**
     * Passive flag.
     * @return true if passive, otherwise false.
     */
    public boolean isPassive() {
        return isPassive;
    }
    
    /**
     * Transfer mode flag.
     * @return true if ASCII mode, otherwise false.
     */
    public boolean isAscii() {
        return isAscii;
    }
    
    /**
     * Gets string representation of this configuration.
     * @return string representation.
     */
    public String toString() {
        // The mode shows passive or active, then ascii or binary, then the buffer size with no
        // label, e.g. "passive binary 4096".
        return "ftp = "+host+":"+port+
               ", login = "+user+"-"+pswd+
               ", mode = "+(isPassive ? "passive " : "active ")+(isAscii ? "ascii " : "binary ")+bufferSize;
    }

}
