/*
 * Mutable public fields with defaults describing one record field: its name, type text, default
 * text and two int bounds.
 */
package com.alvitra.service.converter;

/**
 *  Record field descriptor.
 */
public class RecordFieldNode
{
	public String FIELD_NAME="";
	
	public String DATATYPE="TEXT";
	
	public String DEFAULT="null";

	public int START=0;
	
	public int END=0;
	

}
