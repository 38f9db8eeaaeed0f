package com.alvitra.lib.ftp.client;

/**
 * Thrown when any kind of timeout exception occurs in the library components.
 */
public class FTPTimeoutException extends Exception
{
  /** error message associated with the exception */
  protected String message = "";
  
  /**
   * Instantiates a new FTP timeout exception.
   * 
   * @param error  description of the error
   */
  public FTPTimeoutException(String error)
  {
    message = error;
  }
  /**
   * Instantiates a new FTP timeout exception.
   * 
   * @param error  description of the error
   * @param exception exception cause
   */
  public FTPTimeoutException(String error, Throwable exception)
  {
    // This is not a subclass of FTPException, so a catch for FTPException does not catch it.
    super(exception);
    message = error;
  }
  /**
   * Instantiates a new FTP timeout exception.
   * 
   * @param exception exception cause
   */
  public FTPTimeoutException(Throwable exception)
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
   * Returns an FTP timeout exception string.
   * 
   * @return an FTP timeout exception string
   */
  public String toString()
  {
    return "FTP Operation Timeout Exception: "+message;
  }
}
