package com.alvitra.lib.ftp.client;

import com.alvitra.Trace;
import com.alvitra.lib.ftp.enums.FTPTransferType;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Implements ftp (no ssh) connection (port #21).
 */
class FTPConnectionImpl extends AbstractFTPConnection
{
  /** data transfer buffer size */
  protected int bufferSize = 1024;
  /** file transfer type (when "true" - ASCII, binary otherwise) */
  protected FTPTransferType transferType = FTPTransferType.ASCII;
  /** passive flag */
  protected boolean passive = true;
  /** log-level debug flag */
  protected boolean debug = false;

  /** ftp transport layer */
  protected FTPTransport transport;

  public FTPConnectionImpl()
  {
  }
  
  /**
   * Initializes the client. If any required properties are missing or invalid then an
   * exception is thrown.
   * 
   * @param factory client factory contains properties
   * 
   * @throws ClientException generated when a required property is missing or has an invalid value
   */
  public void init(ClientFactory factory) throws ClientException
  {
    // init super
    super.init(factory);
    // obtain client properties
    String property = factory.getProperty(FTPClientProperties.PASSIVE);
    // Boolean.valueOf gives false for any text but "true" in any case, so a value such as "yes"
    // turns passive off and fails below.
    if(property != null)
      passive = Boolean.valueOf(property);
    // only passive mode supported now
    if(!passive) throw new ClientException(1022, "Only passive mode now supported in FTP connection.");
    Trace.logInfo(this, "Passive: "+passive);
    
    property = factory.getProperty(FTPClientProperties.BUFFER_SIZE);
    // A non-numeric value throws NumberFormatException here.
    if(property != null)
      bufferSize = Integer.valueOf(property);
    Trace.logInfo(this, "BufferSize: "+bufferSize);
    
    property = factory.getProperty(FTPClientProperties.ASCII);
    // Only "false", trimmed and in any case, selects binary; a missing or any other value gives
    // ASCII.
    if(property != null && property.trim().equalsIgnoreCase(Boolean.FALSE.toString()))
      transferType = FTPTransferType.BINARY;
    else transferType = FTPTransferType.ASCII;
    Trace.logInfo(this, "Ascii: "+transferType);
    
    property = factory.getProperty(FTPClientProperties.DEBUG);
    if(property != null)
      debug = Boolean.valueOf(property);
    Trace.logInfo(this, "Debug: "+debug);
  }
  /**
   * Returns the "passive" property.
   * 
   * @return passive transfer flag
   */
  public boolean getPassive()
  {
    return passive;
  }
  /**
   * Returns the configured buffer size.
   * 
   * @return file data transfer buffer size
   */
  public int getBufferSize()
  {
    return bufferSize;
  }
  
  /**
   * Gets the type of file transfer, either ASCII or Binary.
   * 
   * @return transfer type enumeration value
   */
  public FTPTransferType getTransferType()
  {
    return transferType;
  }


  
  // *********************************************************
  //  Overrides
  // *********************************************************

  public void openConnection(String host, int port) throws IOException, FTPException, IllegalStateException
  {
    // One transport per instance; reopening requires closeConnection first.
    if(transport != null)
      throw new IllegalStateException("Illegal FTP Connection State: Opened");
    // open connection
    transport = new FTPTransport(host, port);
    transport.debugResponses(debug);
    // Credentials come from the factory, so init must have run. If login throws, the transport
    // stays set until closeConnection clears it.
    transport.login(factory.getDefaultUser(), factory.getDefaultPassword());
  }
  
  public void closeConnection()
  {
    // Closing twice or before opening does nothing.
    if(transport == null)
      return;
    // close connection
    try
    {
      transport.quit();
    }
    catch(Exception e)
    {
      // Quit failures are logged only, so closing never throws.
      Trace.logError(this, "Failed to quit ftp connection. Cause: "+e.getMessage());
    }
    // Cleared in every case, so the instance can be opened again.
    transport = null;
  }
  
  public void pingConnection() throws IOException, FTPException, IllegalStateException
  {
    // make sure ftp connection is open
    assertState();
    // call ftp SYST command
    transport.system();
  }
  
  public void ftpGetFileAsFile(String remoteFile, String localFile) 
    throws IOException, FTPException, IllegalStateException
  {
    // make sure ftp connection is open
    assertState();
    // set transfer settings
    transport.setType(transferType);
    // receive file
    transport.get(localFile, remoteFile, bufferSize);
  }
  public byte[] ftpGetFileAsBytes(String remoteFile) 
    throws IOException, FTPException, IllegalStateException
  {
    // make sure ftp connection is open
    assertState();
    // set transfer settings
    transport.setType(transferType);
    // receive file
    return transport.get(remoteFile, bufferSize);
  }
  public void ftpPutFileAsFile(String localFile, String remoteFile, boolean append) 
    throws IOException, FTPException, IllegalStateException
  {
    // make sure ftp connection is open
    assertState();
    // set transfer settings
    transport.setType(transferType);
    // send file
    transport.put(localFile, remoteFile, append, bufferSize);
  }
  public void ftpPutFileAsBytes(byte[] data, String remoteFile, boolean append) 
    throws IOException, FTPException, IllegalStateException
  {
    // make sure ftp connection is open
    assertState();
    // set transfer settings
    transport.setType(transferType);
    // send file
    transport.put(data, remoteFile, append, bufferSize);
  }
  public void cancelConnection() throws IOException, FTPException, IllegalStateException
  {
    // make sure ftp connection is open
    assertState();
    transport.cancel();
  }

  public void ftpChangeDir(String dir) throws IllegalStateException, FTPException, IOException
  {
    // check for active connection
    assertState();
    // change directory
    transport.chdir(dir);
  }
  
  public List<FileEntry> ftpList(String path, boolean full) throws IOException,
      FTPException, IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);

    // check for OS type
    String sysType = transport.sysType();
    // use an empty mask when no path is given
    String sysMask = (path == null? "" : path);

    // A null path lists with an empty mask.
    List<FileEntry> result = new ArrayList<>();
    // check for MDTM use
    if(useMdtm && isModificationTimeFeatureSupported())
    {
      List<String> entries = transport.list(sysMask, false);
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      // MDTM times are UTC (RFC 3659)
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
        
      // process only file names
      for(String entryName :  entries)
      {
        // Keeps only the name part of the entry, for example "in/a.txt" gives "a.txt".
        FileEntry entry = new FileEntry(getDirAndFile(entryName)[1]);
        try
        {
          // call MDTM to get modification date
          String root = "";
          // Bare names are prefixed with the mask, for example mask "in" and entry "a.txt" give
          // "MDTM in/a.txt"; with an empty mask they stay relative to the current directory.
          if(entryName.indexOf('/') < 0 && sysMask.length() > 0) root = sysMask+"/";
          // response looks like this: "213 20090306203101"
          String dateString = ftpQuote("MDTM "+root+entryName, null, false).get(0);
          // Text after the first space is parsed as UTC; "213 20090306203101" gives 06 Mar 2009
          // 20:31:01 UTC.
          entry.setModificationDate(format.parse(dateString.substring(dateString.indexOf(' ')+1)));
          // add entry to result
          result.add(entry);
        }
        catch(java.text.ParseException pe)
        {
          // An entry whose MDTM reply is not a date is treated as a directory and kept only for a
          // full listing.
          if(full)
          {
            entry.setDirectory(true);
            result.add(entry);
          }
        }
      }
    }
    else
    {
      // normal directory
      List<String> files;
      // check if MVS system
      if(sysType.equals("MVS_OS390"))
      {
        // On this system type the first listed line is dropped before parsing; the match on the
        // type name is exact and case-sensitive.
        files = transport.list(sysMask, true);
        // remove first line
        if(files.size() > 0) files.remove(0);
      }
      else files = transport.list(sysMask, true);
      // parse ls lines to create get file entries
      for(String line: files)
      {
        // Directories are recognised only by a leading 'd'. One line that cannot be parsed fails
        // the whole listing with FTPException.
        try
        {
          // skip directories if not full list is required
          if(full || !line.startsWith("d"))
            result.add(getFileEntryFromLs(line));
        }
        catch(ParseException e)
        {
          // report parse failure
          throw new FTPException("Failed to parse data for file '"+line+"'. Cause: "+e.getMessage());
        }
      }
    }
    return result;
  }
  /** divides path into directory and file parts */
  protected static String[] getDirAndFile(String path)
  {
    // Examples: "a/b/c.txt" gives {"a/b/","c.txt"}, "/c.txt" gives {"","c.txt"}, "dir/" gives
    // {"dir/",""}, "c.txt" gives {"","c.txt"}, and null gives {"",""}.
    String[] dirAndFile = {"",""};
    if(path != null)
    {
      int slashIndex = path.lastIndexOf('/');
      if(slashIndex > 0) dirAndFile[0] = path.substring(0, slashIndex+1);
      if(slashIndex < (path.length()-1)) dirAndFile[1] = path.substring(slashIndex+1);
    }
    return dirAndFile;
  }

  /**
   * Gets the file entry object from the 'ls' result input.
   * 
   * @param lsLine entry from the remote file system directory list
   *  
   * @return file entry object
   * 
   * @throws ParseException thrown when an error occurs while parsing the input
   */
  protected static FileEntry getFileEntryFromLs(String lsLine) throws ParseException
  {
    // parse ls string with tokenizer
    StringTokenizer tokenizer = new StringTokenizer(lsLine, " \t");
    // at least 9 tokens are expected
    if(tokenizer.countTokens() < 9)
      throw new ParseException("Invalid number of tokens in 'ls' result: "+ lsLine, 0);
    // create date from ls data
    // example wo files:
    // -rw-r--r--   1 user1    staff      46424 Apr 16 16:19 access.log
    // example wo dirs:
    //   drwxr-xr-x   7 user1    staff        238 Jan 10 18:01 abc
    String permissions = tokenizer.nextToken();
    // Tokens are taken in fixed ls order; the nine-token check above guarantees that a name token
    // remains after these.
    String links = tokenizer.nextToken();
    String user = tokenizer.nextToken();
    String group = tokenizer.nextToken();
    String size = tokenizer.nextToken();
    String month = tokenizer.nextToken();
    String day = tokenizer.nextToken();
    String timeOrYear = tokenizer.nextToken();
    // rest of the line is the file name
    String file = tokenizer.nextToken("'").trim();
    // parse date
    String dateString = month+" "+day+" ";
    // "Apr 16 16:19" has no year, so the current year is appended. A year in place of the time
    // gives midnight of that day.
    if(timeOrYear.indexOf(':') > 0)
      dateString += timeOrYear + " " + Calendar.getInstance().get(Calendar.YEAR);
    else dateString += " 00:00 "+timeOrYear;
    // US locale so that English month abbreviations parse whatever the default locale is.
    SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm yyyy", Locale.US);
    // create new file entry for the discovered file
    FileEntry entry = new FileEntry(file, format.parse(dateString), permissions.startsWith("d"),
        permissions, links, user, group, size);
    // check for directory
    entry.setDirectory(lsLine.startsWith("d"));
    return entry;
  }
  /**
   * Checks if the MDTM command is listed among the server features (FEAT command).
   *  
   * @return true if the MDTM command is supported by the server
   */
  protected boolean isModificationTimeFeatureSupported()
  {
    // Any failure counts as not supported. A reply line must be exactly "MDTM" after trimming,
    // ignoring case.
    try
    {
      List<String> commands = ftpQuote("FEAT", null, false);
      for(String command : commands)
      {
        if(command.trim().equalsIgnoreCase("MDTM"))
          return true;
      }
    }
    catch(Exception e)
    {
      return false;
    }
    return false;
  }
  public void ftpDel(String fileName) throws IOException, FTPException,
      IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);
    // delete file
    transport.delete(fileName);
  }

  public void ftpMkD(String dirName) throws IOException, FTPException,
      IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);
    // create directory
    transport.mkdir(dirName);
  }

  public void ftpRen(String oldFileName, String newFileName)
      throws IOException, FTPException, IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);
    // rename file
    transport.rename(oldFileName, newFileName);
  }
  public void ftpRmD(String dirName) throws IOException, FTPException,
      IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);
    // remove directory
    transport.rmdir(dirName);
  }

  public List<String> ftpQuote(String cmd, String[] validRCList, boolean socketData)
      throws IOException, FTPException, IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);
    // send quoted command
    return transport.quote(cmd, validRCList, socketData);
  }
  public boolean ftpSite(String cmd) throws IOException, FTPException, IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);
    // send SITE command
    return transport.site(cmd);
  }
  public String ftpSyST() throws IOException, FTPException, IllegalStateException
  {
    // check for active connection
    assertState();
    // set transfer settings
    transport.setType(FTPTransferType.ASCII);
    // get system type
    return transport.sysType();
  }
  
  /**
   * A null transport means never opened or already closed.
   */
  protected void assertState() throws IllegalStateException
  {
    // make sure ftp connection is open
    if(transport == null)
      throw new IllegalStateException("Illegal FTP Connection State: Closed");
  }
}
