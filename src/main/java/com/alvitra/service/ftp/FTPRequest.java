package com.alvitra.service.ftp;

import com.alvitra.sdo.CloneableDataObject;

/**
 * The command name plus source and destination paths for one FTP operation. Only getters are
 * declared here.
 */
public class FTPRequest extends CloneableDataObject {

    /** FTP command. */
    private String command;
    
    /** Source file path. */
    private String sourcePath;

    /** Destination file path. */
    private String destinationPath;

    /**
     * Gets FTP command.
     * @return command.
     */
    public String getCommand() {
        return command;
    }
    
    /**
     * Gets source file path.
     * @return source path.
     */
    public String getSourcePath() {
        return sourcePath;
    }
    
    /**
     * Gets destination file path.
     * @return destination path.
     */
    public String getDestinationPath() {
        return destinationPath;
    }

}
