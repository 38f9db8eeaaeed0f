/*
 * An empty class with no fields, methods or behavior.
 */
package com.alvitra.service.converter;

public class PositionalToXML
{
}
