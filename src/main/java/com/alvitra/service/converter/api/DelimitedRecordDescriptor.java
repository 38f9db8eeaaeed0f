/*
 * Holds the record type name, description and fields of one delimited record. Fields are kept in
 * insertion order in a Vector, so each access is synchronized and indexes run from 0 to
 * getFieldCount()-1.
 */
package com.alvitra.service.converter.api;

import java.util.Enumeration;
import java.util.Vector;

public class DelimitedRecordDescriptor
{
	private String RecordTypeName="Delimited.Default";
	
	private String Description="";
	
	private Vector <IDataField> RecordFields = new Vector<IDataField>();

	public void setRecordTypeName (String name)
	{
		this.RecordTypeName = name;
	}
	
	public String getRecordTypeName()
	{
		return this.RecordTypeName;
	}
	
	public void addField (IDataField field) 
	{
		RecordFields.add (field);
	}
	
	public void setDescription (String desc)
	{
		Description = desc;
	}
	
	public String getDescription ()
	{
		return Description;
	}
	
	public IDataField getField (int index)
	{
		// elementAt throws ArrayIndexOutOfBoundsException for an index outside
		// 0..getFieldCount()-1.
		return RecordFields.elementAt (index);
	}
	
	public void removeField (int index)
	{
		// Later fields move down by one, so stored indexes past this one become stale.
		RecordFields.remove (index);
	}
	
	public void setField (int index, IDataField field)
	{
		// Replaces an existing slot only; set cannot append at index getFieldCount().
		RecordFields.set (index, field);
	}
	
	public Enumeration getFields()
	{
		return RecordFields.elements();
	}

	public int getFieldCount()
	{
		return RecordFields.size();
	}
}
