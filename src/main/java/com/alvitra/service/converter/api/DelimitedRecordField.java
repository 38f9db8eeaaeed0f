/*
 * Mutable IDataField holding name, data type, generation action and default as plain strings.
 * Setters store whatever is passed, null included, with no check against the Constants values.
 */
package com.alvitra.service.converter.api;

public class DelimitedRecordField implements IDataField
{
	private String Name="";
	
	/**
	 * Stays Constants.UNDEFINED until setDataType is called, so an untouched field reports an
	 * undefined type rather than null.
	 */
	private String DataType=Constants.UNDEFINED;
	
	/**
	 * Also starts as Constants.UNDEFINED, which lets callers tell a field with no generation
	 * action apart from one set to ADD_FIELD or another action.
	 */
	private String GenAction=Constants.UNDEFINED;
	
	/**
	 * Starts as null rather than empty, so getDefault returns null for a field whose default was
	 * never set.
	 */
	private String Default=null;
	
	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#getDataType()
	 */
	public String getDataType()
	{
		return DataType;
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#getName()
	 */
	public String getName()
	{
		return Name;
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#getGenAction()
	 */
	public String getGenAction()
	{
		return GenAction;
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#setName(java.lang.String)
	 */
	public void setName(String name)
	{
		this.Name=name;		
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#setDataType(java.lang.String)
	 */
	public void setDataType(String dtype)
	{
		this.DataType = dtype;
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#setGenAction(java.lang.String)
	 */
	public void setGenAction(String action)
	{
		this.GenAction = action;
	}

	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#getDefault()
	 */
	public String getDefault()
	{
		return Default;
	}

	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.api.IDataField#setDefault(java.lang.String)
	 */
	public void setDefault(String deflt)
	{
		this.Default = deflt;
	}
}
