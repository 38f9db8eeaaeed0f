package com.alvitra.service.converter;

/**
 * Converter plugin exception class.
 *
 */
public class ConverterPluginException
  extends Exception {
  /**
   * Constructor.
   */
  public ConverterPluginException() {
  }


  /**
   * Constructs exception with exception as a parameter.
   *
   * @param exception cause
   */
  public ConverterPluginException(Throwable exception) {
    // Keeps the underlying loader or plugin failure as the cause.
    super(exception);
  }


  /**
   * Creates a new ConverterPluginException object.
   *
   * @param exception message
   */
  public ConverterPluginException(String exception) {
    // Message-only form, for failures without an underlying exception.
    super(exception);
  }
}
