package com.alvitra.service.converter.api;

/**
 * One field of a record descriptor. Data type and generation action are free strings, which the
 * shown implementation starts at Constants.UNDEFINED.
 */
public interface IDataField
{

	/**
	 * Set the field name.
	 * @param name
	 */
	public abstract void setName(String name);

	/**
	 * Set the data type.
	 * @param dtype
	 */
	public abstract void setDataType(String dtype);

	/**
	 * Set the generation action.
	 * @param action
	 */
	public abstract void setGenAction(String action);

	/**
	 * Return the default value for this field.
	 * @return the field default value.
	 */
	public abstract String getDefault();

	/**
	 * Set the default value for this field.
	 * @param deflt
	 */
	public abstract void setDefault(String deflt);

	/**
	 * Return the data type.
	 * @return the field data type
	 */
	public abstract String getDataType();

	/**
	 * Return the field name.
	 * @return the field name
	 */
	public abstract String getName();

	/**
	 * Return the generation action.
	 * @return the generation action
	 */
	public abstract String getGenAction();

}
