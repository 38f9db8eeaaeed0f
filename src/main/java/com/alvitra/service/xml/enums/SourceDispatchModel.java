package com.alvitra.service.xml.enums;

/**
* <p>
* Title: SourceDispatchModel.java
* </p>
* <p>
* Description:
* </p>
* Enumeration of available source dispatch models for XML Event Source.
*/
public enum SourceDispatchModel {
  /**
   * Dispatch model of the XML Event Source: file polling or a raised event.
   */
  FILE_POLL, RAISED_EVENT;
}
