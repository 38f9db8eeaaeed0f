package com.alvitra.lib.ftp.client;

import com.alvitra.Trace;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;

import java.io.IOException;
import java.util.List;

/**
 * Implementation of the FTP connection interface. Supports both ftp and sftp on a single
 * connection instance.
 */
public class FTPConnection extends AbstractClientConnection implements FTPConnectionInterface
{
  /** SFTP protocol enumeration */
  enum FTPProtocol {FTP,SFTP};
  
  /** ftp host name or IP address */
  protected String host;
  /** the port number to connect to the server */
  protected int port = 21;
  /** communications protocol */
  protected FTPProtocol protocol = FTPProtocol.FTP;
  /** defines if LIST command returns modification date using non-standard MDTM command */
  protected boolean useMdtm = false;

  /** protocol specific connection implementation */
  protected AbstractFTPConnection connection;
  
  /**
   * Gets the name of the ftp host.
   * 
   * @return host name or IP address
   */
  public String getHost()
  {
    return host;
  }
  
  /**
   * Sets the ftp host name.
   * 
   * @param hostName  host name or IP address
   */
  public void setHost(String hostName)
  {
    host = hostName;
  }
  
  /**
   * Gets the port number for the connection.
   * 
   * @return the ftp port to connect
   */
  public int getPort()
  {
    return port;
  }
  
  /**
   * Sets the port number for the connection.
   * 
   * @param port the port to connect to the server
   */
  public void setPort(int port)
  {
    this.port = port;
  }
  
  /**
   * Gets the communication protocol (standard ftp or ftp over SSH).
   * 
   * @return ftp protocol
   *
   */
  public FTPProtocol getProtocol()
  {
    return protocol;
  }
  
  /**
   * Sets the communication protocol (standard ftp or ftp over SSH).
   * 
   * @param protocol the ftp protocol
   *
   */
  public void setProtocol(FTPProtocol protocol)
  {
    this.protocol = protocol;
  }
  
  /**
   * Controls the use of MDTM commands for determining file modification time (non-standard).
   *  If "true" then use MDTM non-standard command. Default is false, so the modification date
   *  is taken from the directory listing.
   *   
   * @param useMdtm  true==use MDTM non-standard command for retrieving the file modification date, false otherwise
   */
  public void useMdtm(boolean useMdtm)
  {
    this.useMdtm = useMdtm;
    // an open connection takes the setting at once
    if(connection != null) connection.useMdtm(useMdtm);
  }

  
  // ************************************************
  //  Connection implementation
  // ************************************************
  
  public void connect() throws ClientException
  {
    try
    {
      openConnection();
    }
    catch(Exception exception)
    {
      throw new ClientException(1022, exception);
    }
  }
  public void disconnect() throws ClientException
  {
    try
    {
      closeConnection();
    }
    catch(Exception exception)
    {
      throw new ClientException(1022, exception);
    }
  }
  /**
   * Only "ftp" or "sftp", in any case, are accepted; anything else throws code 1006 and leaves
   * protocol, host and port unchanged.
   */
  public void setUrl(String url) throws ClientException
  {
    // validate protocol
    String proto = getUrlProtocol(url);
    if(proto.equalsIgnoreCase("ftp"))
      protocol = FTPProtocol.FTP;
    else if(proto.equalsIgnoreCase("sftp"))
      protocol = FTPProtocol.SFTP;
    else throw new ClientException(1006, "Invalid FTP proto '"+proto+"' in url '"+url+"'.");
    // set host and port
    host = getUrlHost(url);
    port = getUrlPort(url);
  }
  public String getUrl()
  {
    return protocol.toString().toLowerCase()+"://"+host+":"+port;
  }
  public String toString()
  {
    return "url: "+getUrl();
  }
  public void raiseException(Exception exception)
  {
    // With no listener registered the exception is dropped silently.
    if(getExceptionEventListener() != null)
    {
      getExceptionEventListener().onEvent(new ClientException(1022, exception));
    }
  }
  
  /**
   * Probes with a separate, newly opened connection, so the shared connection and its state are
   * untouched. Returns 0 on success, -1 on an FTP error, and -2 on an I/O or state error; a
   * ClientException from creating the probe still propagates.
   */
  public int ping() throws ClientException
  {
    AbstractFTPConnection c = null;
    try
    {
      c = createFTPConnectionAndConnect();
      c.pingConnection();
      return 0;
    }
    catch(FTPException fe)
    {
      return -1;      
    }
    catch(IOException ie)
    {
      return -2;
    }
    catch(IllegalStateException se)
    {
      return -2;
    }
    finally 
    {
      // The probe is always closed, and close errors are ignored so they cannot replace the ping
      // result.
      if(c != null) 
        try{ c.closeConnection(); } catch(Exception e){}
    }
  }

  /**
   * Without a "Name" property the name becomes "<factory type>.<factory name>".
   */
  public void init(ClientFactory factory) throws ClientException
  {
    this.factory = factory;
    if(factory.getProperty("Name") == null)
      setName(factory.getFactoryType()+"."+factory.getFactoryName());
    else setName(factory.getProperty("Name"));
    // The URL has to be applied before the inner connection is created, because the protocol it
    // sets decides which implementation is built.
    setUrl(factory.getUrl());

    // The implementation is fixed here; a later setProtocol or setUrl does not replace it.
    connection = createFTPConnection();    
    
    Trace.logInfo(this, "Initialized FTP connection to '"+getUrl()+"'.");
  }
  
  protected void openConnection() throws IOException, FTPException, IllegalStateException
  {
    // Opening an already open connection is a no-op.
    if(getState() == ConnectionState.OPEN) return;
    setState(ConnectionState.OPENING);
    Trace.logDebug(this, "Opening FTP connection to "+getUrl());

    try
    {
      connection.openConnection(host, port);
      // set state
      setState(ConnectionState.OPEN);
      // transport specific properties
      connection.useMdtm(useMdtm);
    }
    catch(IOException|FTPException|IllegalStateException exception)
    {
      // set state
      setState(ConnectionState.CLOSED);
      // Clears any partly opened transport so that a later open can start over.
      connection.closeConnection();
      // raise the same exception
      throw exception;
    }
  }
  
  protected void closeConnection() throws IOException, FTPException, IllegalStateException
  {
    // Throws if init never ran.
    assertState();
    setState(ConnectionState.CLOSING);
    Trace.logDebug(this, "Closing FTP connection to "+getUrl());
    
    try
    {
      connection.closeConnection();
    }
    finally
    {
      // The state ends as CLOSED even when the inner close throws.
      setState(ConnectionState.CLOSED);
    }
  }

  private AbstractFTPConnection createFTPConnection() throws ClientException
  {
    AbstractFTPConnection result = null;
    // Any protocol other than FTP falls back to SFTP.
    if(protocol == FTPProtocol.FTP)
      result = new FTPConnectionImpl();
    else result = new SFTPConnectionImpl();
    // init connection
    result.init(factory);
    return result;
  }
  private AbstractFTPConnection createFTPConnectionAndConnect() throws IOException, FTPException, IllegalStateException, ClientException
  {
    AbstractFTPConnection result = createFTPConnection();
    result.openConnection(host, port);
    return result;
  }
  
  /**
   * Checks only that init ran; whether the link is actually open is checked by the inner
   * connection, which throws its own IllegalStateException.
   */
  protected void assertState() throws IllegalStateException
  {
    // make sure connection is not null
    if(connection == null)
      throw new IllegalStateException("Illegal FTP Connection State: Disconnected");
  }
  

  // ************************************************
  //  FTP Commands - implementation
  // ************************************************
  
  public void ftpGetFileAsFile(String remoteFile, String localFile) throws IOException,
      FTPException, IllegalStateException
  {
    assertState();
    connection.ftpGetFileAsFile(remoteFile, localFile);
  }
  public byte[] ftpGetFileAsBytes(String remoteFile) throws IOException, FTPException,
      IllegalStateException
  {
    assertState();
    return connection.ftpGetFileAsBytes(remoteFile);
  }
  public void ftpPutFileAsFile(String localFile, String remoteFile, boolean append)
      throws IOException, FTPException, IllegalStateException
  {
    assertState();
    connection.ftpPutFileAsFile(localFile, remoteFile, append);
  }
  public void ftpPutFileAsBytes(byte[] data, String remoteFile, boolean append)
      throws IOException, FTPException, IllegalStateException
  {
    assertState();
    connection.ftpPutFileAsBytes(data, remoteFile, append);
  }
  public void cancelConnection() throws IOException, FTPException, IllegalStateException
  {
    assertState();
    connection.cancelConnection();
  }

  public void ftpChangeDir(String dir) throws IllegalStateException, FTPException, IOException
  {
    assertState();
    connection.ftpChangeDir(dir);
  }
  
  public List<FileEntry> ftpList(String path, boolean full) throws IOException,
      FTPException, IllegalStateException
  {
    assertState();
    return connection.ftpList(path, full);
  }
  public void ftpDel(String fileName) throws IOException, FTPException,
      IllegalStateException
  {
    assertState();
    connection.ftpDel(fileName);
  }

  public void ftpMkD(String dirName) throws IOException, FTPException,
      IllegalStateException
  {
    assertState();
    connection.ftpMkD(dirName);
  }

  public void ftpRen(String oldFileName, String newFileName)
      throws IOException, FTPException, IllegalStateException
  {
    assertState();
    connection.ftpRen(oldFileName, newFileName);
  }
  public void ftpRmD(String dirName) throws IOException, FTPException,
      IllegalStateException
  {
    assertState();
    connection.ftpRmD(dirName);
  }

  public List<String> ftpQuote(String cmd, String[] validRCList, boolean socketData)
      throws IOException, FTPException, IllegalStateException
  {
    assertState();
    return connection.ftpQuote(cmd, validRCList, socketData);
  }
  public boolean ftpSite(String cmd) throws IOException, FTPException, IllegalStateException
  {
    assertState();
    return connection.ftpSite(cmd);
  }
  public String ftpSyST() throws IOException, FTPException, IllegalStateException
  {
    assertState();
    return connection.ftpSyST();
  }
}
