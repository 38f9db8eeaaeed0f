package com.alvitra.service.converter;

import javax.swing.JDialog;

/**
 * Converter plugin capable of converting given object of the parameterized type 
 * to a different type.
 *
 * @param <TFrom> Type of object to convert from.
 * @param <TTo> Type of object to convert to.
 */
public interface IConverterPlugin<TFrom,TTo> 
{
	/**
	 * Initialize plugin.
	 * @throws ConverterPluginException When plugin can not be initialized.
	 */
	void init() throws ConverterPluginException;
	
	/**
	 * Start plugin.
	 */
	void start ();
	
	/**
	 * Stop plugin.
	 */
	void stop ();
	
	/**
	 * Invoke converter plugin and return obtained object.
	 * @param source Source object used for conversion.
	 * @return Converted object.
	 * @throws ConverterPluginException When objects can not be converted.
	 */
	TTo invoke (TFrom source) throws ConverterPluginException;
	
	/**
	 * Launch plugin-specific wizard in case if plugin has extended properties to 
	 * be set.
	 * @param parentDialog Parent component.
	 */
	void launchWizard (JDialog parentDialog);
}
