package com.alvitra.lib.ftp.enums;

/**
 * The enumeration FTPTransferType
 */
public class FTPTransferType {
	/** Private constructor. */
	private FTPTransferType() {}
	
	public static FTPTransferType ASCII = new FTPTransferType();
	public static FTPTransferType BINARY = new FTPTransferType();
	/** A character string which represent ASCII transfer type. */
	public static String ASCII_CHAR = "A";
	/** A character string which represent BINARY transfer type. */
	public static String BINARY_CHAR = "I";
}
