package com.alvitra.service.converter;

/**
 * Name and value of a field.
 *
 */
public class FieldNode {

  /**
   * Constructor for the FieldNode object
   */
  public FieldNode() {
    // Both fields start as empty strings, never null.
    NAME = "";
    VALUE = "";
  }

  /**
   * Field NAME
   */
  public String NAME = "";
  /**
   * Field VALUE
   */
  public String VALUE = "";

}
