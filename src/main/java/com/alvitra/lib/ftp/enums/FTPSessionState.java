/*
 * Enumerates the five states an FTP session can report.
 */
package com.alvitra.lib.ftp.enums;

/**
 * The enumeration FTPSessionState
 */
public enum FTPSessionState {
    BUFFER_SEND, 
    BUFFER_RECEIVE,
    OPEN,
    CLOSE,
    CANCEL
}
