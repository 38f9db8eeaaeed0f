package com.alvitra.service.converter.api;

/**
 * Data types and generator actions are plain strings compared by value. DelimitedRecordField
 * starts both its data type and its generation action at UNDEFINED.
 */
public class Constants
{


	/**
	 * Undefined data type
	 */
	public static final String UNDEFINED="UNDEFINED";

	/**
	 * String data type
	 */
	public static final String STRING_TYPE="STRING_TYPE";

	/**
	 * Integer data type
	 */
	public static final String INT_TYPE="INT_TYPE";

	/**
	 * Double data type
	 */
	public static final String DOUBLE_TYPE="DOUBLE_TYPE";

	/**
	 * Long data type
	 */
	public static final String LONG_TYPE="LONG_TYPE";

	/**
	 * User Defined data type
	 */
	public static final String UDT_TYPE="UDT_TYPE";


	/**
	 * Add Field Generator Action
	 */
	public static final String ADD_FIELD="ADD_FIELD";

	/**
	 * Remove Field Generator Action
	 */
	public static final String REMOVE_FIELD="REMOVE_FIELD";

	/**
	 * Default Field Generator Action
	 */
	public static final String DEFAULT_FIELD="DEFAULT_FIELD";

	/**
	 * Source Field Generator Action
	 */
	public static final String SOURCE_FIELD="SOURCE_FIELD";

	/**
	 * Mapped Field Generator Action
	 */
	public static final String MAPPED_FIELD="MAPPED_FIELD";

}
