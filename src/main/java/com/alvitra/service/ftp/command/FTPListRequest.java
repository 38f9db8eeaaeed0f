package com.alvitra.service.ftp.command;

/**
 * Encapsulates information for the list command.
 */
public class FTPListRequest {

    /**
     * Leaves path null and full false.
     */
    public FTPListRequest() {
    }

    /**
     * Constructs request.
     * @param path path to list
     * @param full full listing flag
     */
    public FTPListRequest(String path, boolean full) {
        this.path = path;
        this.full = full;
    }

    /**
     * Gets path.
     * @return path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets path.
     * @param path path to list
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets full request.
     * @return full listing flag
     */
    public boolean isFull() {
        return full;
    }

    /**
     * Sets full request.
     * @param full full listing flag
     */
    public void setFull(boolean full) {
        this.full = full;
    }

    /**
     * Gets string representation of this request.
     * @return string representation
     */
    public String toString() {
        // Example: "path=/in, full=true".
        return "path=" + path +
               ", full=" + full + "";
    }

    private String path = null;
    private boolean full = false;
}
