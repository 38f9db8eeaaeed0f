package com.alvitra.lib.ftp.enums;

/**
 * The enumeration FTPOperation
 */
public enum FTPOperation {
    PUT,
    PUT_BYTES,
    GET,
    GET_BYTES,
    COMMAND
}
