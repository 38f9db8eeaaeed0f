/*
 * Accepts names ending with the configured suffix; the default empty suffix accepts every name,
 * and "log" also matches "catalog".
 */
package com.alvitra.service.file;

import java.io.File;
import java.io.FilenameFilter;

public class FileDirectoryFilter implements FilenameFilter {

    private String fileExtension = "";

    public void setFileExtension(String ext) {
        fileExtension = ext;
    }

    @Override
    public boolean accept(File dir, String name) {

        return name.endsWith(fileExtension);
    }

}
