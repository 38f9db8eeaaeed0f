/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.file;

import java.io.File;
import java.io.Serializable;

/** Name and location of a file, taken when it is created. */
public class FileMetaInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String path;
    private final String absolutePath;

    public FileMetaInfo(File file) {
        this.name = file.getName();
        this.path = file.getPath();
        this.absolutePath = file.getAbsolutePath();
    }

    public String getName() { return name; }
    /** The path as it was given. */
    public String getPath() { return path; }
    public String getAbsolutePath() { return absolutePath; }
}
