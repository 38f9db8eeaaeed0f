package com.alvitra.lib.ftp.client;

/**
 * Contains FTP client specific property names.
 */
public class FTPClientProperties
{
  /** Passive connection mode (true|false) */
  public static final String PASSIVE = "Passive";
  /** Buffer size for data transfer */
  public static final String BUFFER_SIZE = "BufferSize";
  /** Data transfer type (true==ASCII/false==binary) */
  public static final String ASCII = "Ascii";
  /** Debug the flow of client responses (true|false)*/
  public static final String DEBUG = "Debug";
}
