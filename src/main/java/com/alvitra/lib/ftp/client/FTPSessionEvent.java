package com.alvitra.lib.ftp.client;

import com.alvitra.lib.ftp.enums.FTPOperation;
import com.alvitra.lib.ftp.enums.FTPSessionState;

/**
 * Keeps event data (state, operation, file, message). Objects of this class are received by the 
 * event listener which may be interested in the recorded file transfer sessions.
 */
public class FTPSessionEvent  
{
  /** ftp thread state description */
  protected FTPSessionState state = FTPSessionState.CLOSE;
  /** ftp operation description */
  protected FTPOperation operation = FTPOperation.COMMAND;
  /** data related to the operation */
  protected String msg = null;
  /** file name related to the operation */
  protected String fileName = null;

  /**
   * Instantiates a new FTP session event.
   *
   */
  public FTPSessionEvent()
  {
  }
  /**
   * Instantiates a new FTP session event.
   *
   */
  public FTPSessionEvent(FTPSessionState state, FTPOperation op, String file, String message)
  {
    // All four values are taken as given, nulls included, so the CLOSE and COMMAND defaults apply
    // only to the no-argument constructor.
    this.state = state;
    this.msg = message;
    this.operation = op;
    this.fileName = file;
  }
  
  /**
   * Sets the ftp session state.
   * 
   * @param state FTP session state
   */
  public void setState(FTPSessionState state)
  {
    this.state = state;
  }

  /**
   * Gets the ftp state description.
   * 
   * @return ftp state description
   */
  public FTPSessionState getState()
  {
    // CLOSE unless set by the constructor or the setter.
    return state;
  }
  /**
   * Sets the ftp operation associated with the event.
   * 
   * @param op FTP operation associated with the event
   */
  public void setOperation(FTPOperation op)
  {
    this.operation = op;
  }
  /**
   * Gets ftp operation associated with the event.
   * 
   * @return FTP operation associated with the event
   */
  public FTPOperation getOperation()
  {
    return operation;
  }
  /**
   * Sets the message associated with the FTP event or operation.
   * 
   * @param message message associated with the FTP event or operation
   */
  public void setMessage(String message)
  {
    this.msg = message;
  }
  /**
   * Gets the message associated with the FTP operation
   * 
   * @return message associated with the FTP operation
   */
  public String getMessage()
  {
    // Null unless a message was supplied.
    return msg;
  }
  /**
   * Sets the file name related to the ftp operation.
   * 
   * @param file file name related to the ftp operation
   */
  public void setFileName(String file)
  {
    this.fileName = file;
  }
  /**
   * Gets the file related to the ftp operation.
   * 
   * @return file related to the ftp operation
   */
  public String getFileName()
  {
    // Null unless a file name was supplied.
    return fileName;
  }
}
