/*
 * Turns an XMLEvent into a parameterised SQLQuery. init loads the template query from the
 * sql.query object property and reads the null handling strategy. It also builds a serializer
 * named after the service, which uses the package's manifest class loader and is tuned by the
 * strategy and an optional list of fields to read as XML attributes. invoke deserializes the XML
 * under the StructuredDataObject name, and mapPojo copies the object's field values into the
 * parameters of a clone of the template. init must complete before invoke, because serializer and
 * query are null until then.
 */
package com.alvitra.service.converter.plugins;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XConstants;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.service.converter.ConverterPluginException;
import com.alvitra.service.converter.IAbstractConverterPlugin;
import com.alvitra.service.converter.enums.XmlNullHandlingStrategy;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.swing.JDialog;

/**
 * This converter is used to transform POJO represented deserialized OMF datagrams into SQLQuery objects.
 * Incoming message contain POJO class and simple values are set thought their fields by names.
 * Query objects should be configured with parameters before the start.
 * 
 */
public class XmlToSQLQuery extends IAbstractConverterPlugin<XMLEvent, SQLQuery>
{

	private XSerializer serializer = null;

	public static final String SQL_QUERY = "sql.query";
	public static final String NULL_HANDLING_STRATEGY = "null.handling.strategy";
	public static final String CUSTOM_CLASSES_LIST = "custom.classes.list";
	
	private SQLQuery query = null;
	/**
	 * Required by init. EMPTY_STRING changes the mapping, EXPLICIT_NULL and EXPLICIT_XSI_NIL
	 * change the serializer, and any other constant leaves both as they are.
	 */
	private XmlNullHandlingStrategy nullHandlingStrategy = null;
	
	public XmlToSQLQuery() {
		super();
	}

	@Override
	public SQLQuery invoke(XMLEvent xmlEvent) throws ConverterPluginException {
		try {
			Trace.logDebug(this, "Invocation...");
			if( (xmlEvent == null) || (xmlEvent.getXML() == null) ) {
				throw new ConverterPluginException("Incoming XML event is NULL.");
			}
			Object obj = serializer.deserialize("StructuredDataObject", xmlEvent.getXML());
			if(obj == null) {
				throw new ConverterPluginException("Unable to convert incoming XML to Object.");
			}
			SQLQuery result = mapPojo(obj);
			Trace.logDebug(this, "Invoked.");
			return result;
		}
		catch( XSerializerException error ) {
			// Serializer errors keep only their message. ConverterPluginException from the checks
			// above and from mapPojo passes through unchanged, and anything else is wrapped.
			throw new ConverterPluginException("Unable to deserialize incoming XML. " + error.getErrorMessage());
		}
		catch( ConverterPluginException error ) {
			throw error;
		}
		catch( Exception error ) {
			throw new ConverterPluginException(error);
		}
	}

	/**
	 * Set parameters in the SQL Query objects using fields of the incoming POJO.
	 * 
	 * @param pojo - object representation of the incoming XML structure.
	 * 
	 * @return instance of SQLQuery, which contains parameter set with values of the POJO fields.
	 * 
	 * @throws ConverterPluginException in the case of any error occurred during POJO mapping to the SQL Query.
	 */
	private SQLQuery mapPojo(Object pojo) throws ConverterPluginException {
		try {

			Trace.logDebug(this, "Class of the POJO for mapping into SQL query: " + pojo.getClass().getName());
			// query is the shared template loaded in init, so parameters are set only on the
			// object returned by its clone method.
			SQLQuery result = (SQLQuery)query.clone();

			// getDeclaredFields returns only the fields declared by the object's own class, so
			// inherited fields are not mapped. Static fields are included and read like the rest.
			Field[] fields = pojo.getClass().getDeclaredFields();

			for(Field field : fields) {
				String fieldName = field.getName();
				if( !Modifier.isPublic(field.getModifiers()) ) {
					// Non-public fields must be made accessible before field.get, otherwise it
					// throws IllegalAccessException.
					field.setAccessible(true);
				}
				Object value = field.get(pojo);

				// Parameters are matched by exact field name. Fields with no matching parameter
				// are ignored, and parameters with no matching field keep whatever the clone
				// carries.
				SQLQueryParameter param = result.getParameters().get(fieldName);
				if(param != null) {
					// With EMPTY_STRING, a field holding "" becomes a null parameter: name="" is
					// set to null, while name="a" or any non-String value is copied as is. Under
					// the other strategies "" is copied unchanged.
					if(	(value != null) && 
						(nullHandlingStrategy == XmlNullHandlingStrategy.EMPTY_STRING) && 
						value.getClass().equals(java.lang.String.class) &&
						(((String)value).length() == 0) ) {
						result.getParameters().set(fieldName, null);
					}
					else {
						result.getParameters().set(fieldName, value);
					}
				}
			}
			return result;
		}
		catch( Exception error ) {
			throw new ConverterPluginException(error);
		}
	}
	
	@Override 
	public void launchWizard(JDialog parentDialog) {
	}

	@Override 
	public void init() throws ConverterPluginException {
		RuntimeContext runtimeCtx = RuntimeContext.getInstance();
		
		ConfigurationObject sco = super.getService().getServiceConfiguration();
		ServiceConfigurationProperties props = sco.getServiceConfigurationProperties();
		// SQL query
		if(props.hasProperty(SQL_QUERY)) {
			try {
				ObjectPropertyValue queryObject = (ObjectPropertyValue)props.getProperty(SQL_QUERY).getValue();
				// The load runs inside an object store transaction, which is committed in finally
				// so it closes even when loading throws.
				SemanticObjectReferenceStore.beginXact(runtimeCtx);
				try {
					query = (SQLQuery)SemanticObjectReferenceStore.loadObject(queryObject);
				} finally {
					SemanticObjectReferenceStore.commitXact();
				}
				if(query == null) {
					throw new ConverterPluginException("Unable to load specified SQL query.");
				}
			}
			catch( ServiceConfigurationException error ) {
				throw new ConverterPluginException(error);
			}
			catch( ObjectConfigurationException error ) {
				throw new ConverterPluginException(error);
			}
		}
		else {
			throw new ConverterPluginException("SQL query parameter should be set for the converter plugin.");
		}
		// Null Handling Strategy
		if(props.hasProperty(NULL_HANDLING_STRATEGY)) {
			try {
				// The property's toString result must match an enum constant exactly. Otherwise
				// valueOf throws IllegalArgumentException, which is reported as an incorrect
				// value.
				nullHandlingStrategy = XmlNullHandlingStrategy.valueOf(props.getProperty(NULL_HANDLING_STRATEGY).toString());
			} catch(IllegalArgumentException error) {
				throw new ConverterPluginException("Specified Null Handling Strategy parameter value is incorrect.");
			} catch( ServiceConfigurationException error ) {
				throw new ConverterPluginException(error);
			}
		}
		else {
			throw new ConverterPluginException("Null Handling Strategy should be set for the converter plugin.");
		}
		// System serializer customizing
		String serializerName = getService().getType() + '.' + getService().getName() + "$Serializer";
		serializer = RuntimeContext.getInstance().getXSerializerFactory().createSerializer(serializerName);
		if(serializer == null) {
			throw new ConverterPluginException("Unable to get system serializer.");
		}
		// The manifest class loader lets the serializer resolve classes packaged with the service;
		// the custom classes below are loaded the same way.
		serializer.setClassLoader(getService().getPackageManifestManager().getManifestClassLoader());
		
		// This runs after the strategy check above, so nullHandlingStrategy is set here. The two
		// explicit strategies differ only in which XConstants marker becomes the String default.
		switch(nullHandlingStrategy) {
			case EXPLICIT_NULL:
				serializer.setEnforceXSerializer(true);
				serializer.getDefaultsProvider().setClassDefault(java.lang.String.class, XConstants.NULL);
				break;
			case EXPLICIT_XSI_NIL:
				serializer.setEnforceXSerializer(true);
				serializer.getDefaultsProvider().setClassDefault(java.lang.String.class, XConstants.XSI_NIL);
				break;
			default:
				break;
		}
		// Optional. Each entry's name is a class name, and its value is a list whose entry names
		// are fields of that class to read as XML attributes. Unknown classes and non-list values
		// are logged and skipped instead of failing init.
		if(props.hasProperty(CUSTOM_CLASSES_LIST)) {
			try {
				ServiceConfigurationProperty customClassesProperty = props.getProperty(CUSTOM_CLASSES_LIST);
				if(checkPropertyIsList(customClassesProperty)) {
					List<ServiceConfigurationProperty> customClasses = 
						(List<ServiceConfigurationProperty>)customClassesProperty.getValue();
					for(ServiceConfigurationProperty customClass: customClasses) {
						String className = customClass.getName();
						try {
							Class<?> clazz = getService().getPackageManifestManager().getManifestClassLoader().loadClass(className);
							if(checkPropertyIsList(customClass)) {
								List<ServiceConfigurationProperty> fieldsAsAttributes = 
									(List<ServiceConfigurationProperty>)customClass.getValue();
								for(ServiceConfigurationProperty field: fieldsAsAttributes) {
									Trace.logDebug(this, "Field '" + field.getName() + "' of the '" + 
										clazz.getName() + "' class are treated as XML tag attribute during deserialization.");
									serializer.useAttributeFor(clazz, field.getName());
								}
							}
						} 
						catch (java.lang.ClassNotFoundException error) {
							getService().logError("Specified in the configuration class '" + className + "' not found.");
						}
					}
				}
			} catch(ServiceConfigurationException error) {
				throw new ConverterPluginException(error);
			}
		}
	}
	
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
	
	/**
	 * Returns true when the value is a List. Otherwise it logs an error naming the property and
	 * returns false, so the caller skips that property.
	 */
	private boolean checkPropertyIsList(ServiceConfigurationProperty property) {
		Object propValue = property.getValue();
		if( List.class.isAssignableFrom(propValue.getClass()) ) {
			return true;
		}
		getService().logError("Property '" + property.getName() + "' has incompatible type. It should be of LIST type.");
		return false;
	}
	
}
