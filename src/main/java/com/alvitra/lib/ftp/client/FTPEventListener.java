package com.alvitra.lib.ftp.client;

/**
 * Defines interface for the FTP session event listener (observer pattern).
 */
public interface FTPEventListener  
{
  /**
   * defines a method for receiving the FTP events
   * 
   * @param event FTP session event
   */
  void onEvent(FTPSessionEvent event);
}
