package com.alvitra.lib.ftp.client;

/**
 * Thrown when any kind of exception occurs in the library components.
 */
public class FTPException extends Exception
{
  /** error message associated with the exception */
  protected String message = "";
  
  /**
   * Instantiates a new FTP exception.
   * 
   * @param error  description of the error
   */
  public FTPException(String error)
  {
    // Only the message is kept; there is no cause.
    message = error;
  }
  /**
   * Instantiates a new FTP exception.
   * 
   * @param error  description of the error
   * @param exception exception cause
   */
  public FTPException(String error, Throwable exception)
  {
    super(exception);
    message = error;
  }
  /**
   * Instantiates a new FTP exception.
   * 
   * @param exception exception cause
   */
  public FTPException(Throwable exception)
  {
    super(exception);
    // The cause's message is copied once; a cause without a message leaves this null.
    message = exception.getMessage();
  }
  /**
   * Returns the detail error message of this throwable object.
   * 
   * @return the detail error message
   */
  public String getMessage()
  {
    // Reads the local field, not the message held by Throwable, which the constructors never set.
    return message;
  }
  /**
   * Returns an FTP exception string.
   * 
   * @return an FTP exception string
   */
  public String toString()
  {
    return "FTP Client Exception: "+message;
  }
}
