package com.alvitra.lib.ftp.client;

import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;

import java.io.IOException;

/**
 * Base class for all FTP connection types, contains common command interface.
 */
abstract class AbstractFTPConnection implements FTPConnectionInterface
{
  /** defines if LIST command returns modification date using non-standard MDTM command */
  protected boolean useMdtm = false;
  /** keeps config factory */
  protected ClientFactory factory;
  
  // common connection methods
  public abstract void pingConnection() throws IOException, FTPException, IllegalStateException;
  public abstract void openConnection(String host, int port) throws IOException, FTPException, IllegalStateException;
  public abstract void closeConnection();
  
  /**
   * Keeps the factory for later use; subclasses read settings and login credentials from it, so
   * this must run before openConnection.
   */
  public void init(ClientFactory factory) throws ClientException
  {
    this.factory = factory;
  }
  /**
   * Takes effect on the next listing only, not on a listing already in progress.
   */
  public void useMdtm(boolean useMdtm)
  {
    this.useMdtm = useMdtm;
  }
}
