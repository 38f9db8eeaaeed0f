package com.alvitra.service.converter;

import java.util.Enumeration;

/**
 * Interface used to implement plugin-specific wizards. Such objects can be 
 * obtained from plugin itself.
 * 
 */
public interface IConverterPluginWizard
{
	/**
	 * Get the extended property value.
	 * @param key Property key.
	 * @return Property value, or NULL if property is not set, or can not be 
	 * found.
	 */
	Object getExtendedProperty (String key);
	
	/**
	 * Set the extended property value.
	 * @param key Property key.
	 * @param value Property value. 
	 */
	void setExtendedProperty (String key, Object value);
	
	/**
	 * Get an enumeration of all extended properties.
	 * @return Enumeration of all extended properties.
	 */
	Enumeration getExtendedProperties ();
}
