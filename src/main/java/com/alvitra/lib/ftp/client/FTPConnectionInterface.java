package com.alvitra.lib.ftp.client;

import java.io.IOException;
import java.util.List;

/**
 * Defines ftp and SSH access methods.
 */
interface FTPConnectionInterface
{
  /**
   * Downloads a file from the ftp source and stores it in a local file.
   * 
   * @param remoteFile name of the remote ftp file
   * @param localFile  local file path
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpGetFileAsFile(
      String remoteFile, String localFile) 
    throws IOException, FTPException, IllegalStateException;
  
  /**
   * Downloads a file from the ftp source and sends the content.
   * 
   * @param remoteFile name of the remote ftp file
   * 
   * @return in-memory file content
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  byte[] ftpGetFileAsBytes(String remoteFile)
    throws IOException, FTPException, IllegalStateException;
  
  /**
   * Uploads a file from a local file to the remote ftp.
   * 
   * @param localFile  local file path
   * @param remoteFile name of the remote ftp file
   * @param append     defines if the local file should be appended to the remote, or should it be abandoned 
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpPutFileAsFile(
      String localFile, String remoteFile, boolean append) 
    throws IOException, FTPException, IllegalStateException;
  
  /**
   * Uploads a file to the remote ftp.
   * 
   * @param data       data stream
   * @param remoteFile name of the remote ftp file
   * @param append     defines if the data should be appended to the remote, or should it be abandoned
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpPutFileAsBytes(
      byte[] data, String remoteFile, boolean append)
    throws IOException, FTPException, IllegalStateException;

  /**
   * Gets the filtered file list from the remote ftp.
   * 
   * @param path mask for filtering file names from the directory where files are located
   * @param full when true all files and directories are returned from the filtered location,
   *             otherwise only files are returned
   * 
   * @return an array list of file names
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  List<FileEntry> ftpList(String path, boolean full) 
    throws IOException, FTPException, IllegalStateException;

  /**
   * Changes current directory on the remote ftp. 
   * 
   * @param dir directory to change to
   * 
   * @throws FTPException thrown when ftp error is occurred
   * @throws IOException thrown when IO problem is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpChangeDir(String dir) throws IllegalStateException, FTPException, IOException;

  /**
   * Removes a file from the remote ftp.
   * 
   * @param fileName name of the file to be removed
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpDel(String fileName)
    throws IOException, FTPException, IllegalStateException;

  /**
   * Creates a directory on the remote ftp.
   * 
   * @param dirName name of the directory to be created
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpMkD(String dirName)
    throws IOException, FTPException, IllegalStateException;

  /**
   * Renames file on the remote ftp source.
   * 
   * @param oldFileName current file name
   * @param newFileName new file name
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpRen(String oldFileName, String newFileName)
    throws IOException, FTPException, IllegalStateException;

  /**
   * Removes a directory from the remote ftp.
   * 
   * @param dirName name of the directory to be removed
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void ftpRmD(String dirName)
    throws IOException, FTPException, IllegalStateException;

  /**
   * Closes existing connection, forcing the pending transfer to fail.
   * 
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  void cancelConnection()
    throws IOException, FTPException, IllegalStateException;

  /**
   * Performs low-level interactions with the server, executing the commands 
   * directly as they appear in a line of text.
   * <p>
   * Format: "quote command [, response-codes]"
   * <p>
   * For example:<br>
   * quote RNFR "/large/a/file/with a \"quote\".cpp", 350<br>
   * quote RNTO file2.cpp, 250, 600
   * 
   * @param cmd           quoted command for remote ftp source
   * @param validRCList   valid response code list
   * @param socketData    if the result has to be picked from the ftp data socket (instead of control socket)
   *  
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  List<String> ftpQuote(String cmd, String[] validRCList, boolean socketData) 
    throws IOException, FTPException, IllegalStateException;

  /**
   * Invokes SITE commands against the remote server, skipping sending the quoted command
   * 
   * @param cmd command to execute in SITE mode
   * 
   * @return true if request is successful
   *  
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  boolean ftpSite(String cmd) 
    throws IOException, FTPException, IllegalStateException;

  /**
   * Retrieves the operating system type of the server.
   * 
   * @return remote operating system type
   *  
   * @throws IOException thrown when IO problem is occurred
   * @throws FTPException thrown when ftp error is occurred
   * @throws IllegalStateException thrown when ftp connection is closed
   */
  String ftpSyST() 
    throws IOException, FTPException, IllegalStateException;

  /**
   * Controls the use of MDTM commands for determining file modification time (non-standard).
   *  If "true" then use MDTM non-standard command. Default is false, so the modification date
   *  is taken from the directory listing.
   *   
   * @param mdtm  true==use MDTM non-standard command for retrieving the file modification date, false otherwise
   */
  void useMdtm(boolean mdtm);

}
