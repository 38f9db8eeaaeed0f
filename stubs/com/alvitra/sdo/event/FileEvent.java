/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import java.io.File;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.file.FileMetaInfo;

/** An event about a file: its names, last state and (optionally) its content. */
public class FileEvent extends IAbstractDataEvent {
    private String name;
    private String absoluteFileName;
    private String relativeFileName;
    private FileState lastState;
    private byte[] fileData;

    public FileEvent() {
    }

    public void init(File file, FileState state) {
        name = file.getName();
        absoluteFileName = file.getAbsolutePath();
        relativeFileName = file.getPath();
        lastState = state;
    }

    /** A file that has just been written. */
    public void init(FileMetaInfo info) {
        name = info.getName();
        absoluteFileName = info.getAbsolutePath();
        relativeFileName = info.getPath();
        lastState = FileState.CREATED;
    }

    public String getName() { return name; }
    public String getAbsoluteFileName() { return absoluteFileName; }
    /** The path as it was given. */
    public String getRelativeFileName() { return relativeFileName; }
    public FileState getLastState() { return lastState; }

    public byte[] getFileData() throws SecurityViolationException { return fileData; }
    public void setFileData(byte[] fileData) throws SecurityViolationException, SDOException { this.fileData = fileData; }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return absoluteFileName;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
