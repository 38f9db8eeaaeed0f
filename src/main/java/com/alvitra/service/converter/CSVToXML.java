/*
 * Declares a class whose only member is a no-argument constructor.
 */
package com.alvitra.service.converter;

public class CSVToXML {

  public CSVToXML() {
    super();
  }
}
