/*
 * Static helpers that check, rename, delete and list filesystem paths through java.io.File. Each
 * check first calls fileResourceAvailable, so a missing path gives false before canRead, canWrite,
 * renameTo or delete is ever reached. The two listing methods share a suffix filter through
 * FileDirectoryFilter, and an empty filter string lists every entry.
 */
package com.alvitra.service.file;

import java.io.File;
import java.util.Arrays;
import java.util.ListIterator;

public class FileAccessUtils {

    /**
     * Wraps File.exists, which is false both for a missing path and when the path cannot be
     * checked.
     */
    public static boolean fileResourceAvailable(String fileURL) {

        File fileResource = null;
        boolean exists = false;

        fileResource = new File(fileURL);
        exists = fileResource.exists();

        fileResource = null;

        return exists;
    }

    public static boolean fileResourceReadable(String fileURL) {

        File fileResource = null;
        boolean readable = false;

        if (fileResourceAvailable(fileURL)) {
            fileResource = new File(fileURL);
            readable = fileResource.canRead();
        }
        return readable;
    }

    public static boolean fileResourceWritable(String fileURL) {
        File fileResource = null;
        boolean writable = false;

        if (fileResourceAvailable(fileURL)) {
            fileResource = new File(fileURL);
            writable = fileResource.canWrite();
        }
        return writable;
    }

    /**
     * Returns false both when the old path is missing and when renameTo fails.
     */
    public static boolean fileResourceRename(String oldURL, String newURL) {

        File oldFile = null, newFile = null;

        if (fileResourceAvailable(oldURL)) {
            oldFile = new File(oldURL);
            newFile = new File(newURL);
            boolean renamed = oldFile.renameTo(newFile);
            oldFile = null;
            newFile = null;
            return renamed;
        }

        return false;
    }

    /**
     * Returns false for a missing path as well as when File.delete fails, for example on a
     * non-empty directory.
     */
    public static boolean fileResourceDelete(String fileURL) {
        File fileResource = null;
        boolean rc = false;

        if (fileResourceAvailable(fileURL)) {
            fileResource = new File(fileURL);
            rc = fileResource.delete();
        } else {
            return false;
        }

        return rc;
    }

    /**
     * Returns absolute paths of the directory's entries, or null when listFiles gives null because
     * the path is not a directory or cannot be read. fileFilter must be non-null, since equals is
     * called on it. The suffix match means filter "log" accepts both "app.log" and "catalog".
     */
    public static String[] fileDirectoryAbsoluteList(String directoryURL, String fileFilter) {
        File[] files = null;
        String[] absoluteFiles = null;
        int idx = 0;
        if (!(fileFilter.equals(""))) {
            FileDirectoryFilter filter = new FileDirectoryFilter();
            filter.setFileExtension(fileFilter);
            File dir = new File(directoryURL);
            files = dir.listFiles(filter);
            if (files == null) return null;
            // idx moves through the result array in step with the iterator, so entry i of files
            // becomes entry i of absoluteFiles.
            ListIterator<File> filesList = Arrays.asList(files).listIterator();
            absoluteFiles = new String[Arrays.asList(files).size()];
            while (filesList.hasNext()) {
                absoluteFiles[idx] = new String(filesList.next().getAbsolutePath());
                idx++;
            }
        } else {
            File dir = new File(directoryURL);
            files = dir.listFiles();
            if (files == null) return null;
            ListIterator<File> filesList = Arrays.asList(files).listIterator();
            absoluteFiles = new String[Arrays.asList(files).size()];
            while (filesList.hasNext()) {
                absoluteFiles[idx] = new String(filesList.next().getAbsolutePath());
                idx++;
            }
        }
        return absoluteFiles;
    }

    /**
     * Selects the same entries as fileDirectoryAbsoluteList but returns bare names, and passes on
     * a null from File.list rather than returning early.
     */
    public static String[] fileDirectoryList(String directoryURL, String fileFilter) {
        String[] files = null;

        if (!(fileFilter.equals(""))) {
            FileDirectoryFilter filter = new FileDirectoryFilter();
            filter.setFileExtension(fileFilter);
            File dir = new File(directoryURL);
            files = dir.list(filter);
        } else {
            File dir = new File(directoryURL);
            files = dir.list();
        }
        return files;
    }

}
