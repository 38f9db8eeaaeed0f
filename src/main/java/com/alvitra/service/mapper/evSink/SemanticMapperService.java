package com.alvitra.service.mapper.evSink;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.omf.mapper.SemanticMapperImpl;
import com.alvitra.omf.mapper.parser.LocalSemanticMapperContext;
import com.alvitra.omf.mapper.parser.Parser;
import com.alvitra.omf.mapper.parser.SemanticMapperContext;
import com.alvitra.omf.mapper.parser.Statement;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.ValidationException;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Maps one inbound object to a target object with a SemanticMap. Source objects are rebuilt on
 * every call by running each configured expression against the inbound object.
 */
public class SemanticMapperService extends AbstractService
{
	// system variables
	private static final String CURRENT_EVENT = "CurrentEvent"; 
	private static final String CURRENT_OBJECT = "CurrentObject"; 

	// member variables
	private SemanticMapperImpl mapper;
	/**
	 * Loaded once in doInit and shared by every call. map() resets and refills the mapper's source
	 * objects each time, so all calls share that mapper state.
	 */
	private SemanticMap map;
	
	// configuration meta data
	public static class ObjectMeta
	{
		String alias;
		String expression;
		DataFormat dataFormat;
		String encoding;
		TextSerializer serializer;
	}
	
	/**
	 * Only when true are source.validation, target.validation and default.dataspace read.
	 * Otherwise the semantic map's own settings stay in force.
	 */
	boolean enableCustomization = false;
	ObjectMeta targetObject = null;
	List<ObjectMeta> sourceObjects = new ArrayList<ObjectMeta>();
	
	@Override
	public int getMajorVersion()
	{
		return Version.getMajorVersion();
	}

	@Override
	public int getMinorVersion()
	{
		return Version.getMinorVersion();
	}

	@Override
	public int getMinorBuild()
	{
		return Version.getBuild();
	}

	@Override
	public String getVersion()
	{
		return Version.getVersionString();
	}

	/**
	 * Initialize Service
	 */
	@Override
	protected void doInit() throws ServiceFrameworkException
	{
		// Any failure here, including a missing required property, sets the service suspect with
		// the exception message instead of throwing. map and mapper can then still be null.
		try
		{
			// check if user wants ot customize values taken from the map
			this.enableCustomization = this.ctx.lookupBooleanProperty("enable.customization");
			
			// init object configurations
			
			// initialize target object configuration
			this.targetObject = initObjectMeta("target", this.ctx.lookupTableProperty("target.object"));

			// intialize all source objects configuration
			List<ServiceConfigurationProperty> sources = this.ctx.lookupListProperty("source.objects");
			for (ServiceConfigurationProperty object : sources)
			{
				// Each list entry must hold a table with the keys initObjectMeta reads. Any other
				// value fails the cast and ends in the suspect state.
				ObjectMeta meta = initObjectMeta("source", (Hashtable<String, ServiceConfigurationProperty>)object.getValue());
				this.sourceObjects.add(meta);
			}
			
			// get validation flags
			
			// init source object validation flag
			boolean validateSource = false;
			if (this.enableCustomization && this.ctx.existsProperty("source.validation"))
			{
				validateSource = this.ctx.lookupBooleanProperty("source.validation");	
				ctx.logInfo("Validate source : " + validateSource);
			}
	
			// init target object validation flag
			boolean validateTarget = false;
			if (this.enableCustomization && this.ctx.existsProperty("target.validation"))
			{
				validateTarget = this.ctx.lookupBooleanProperty("target.validation");	
				ctx.logInfo("Validate target : " + validateTarget);
			}
	
			// get value for default dataspace
			String defaultDataspace = null;
			// The dataspace is overridden only when the property exists; otherwise the map's
			// default is kept.
			if (this.enableCustomization && this.ctx.existsProperty("default.dataspace"))
				defaultDataspace = this.ctx.lookupStringProperty("default.dataspace");
	    
			// create semantic table
			ObjectPropertyValue semTableObject = this.ctx.lookupObjectProperty("semantic.map");
	    	SemanticObjectReferenceStore.beginXact(this.ctx);
	    	this.map = (SemanticMap)SemanticObjectReferenceStore.loadObject(semTableObject);
	    	SemanticObjectReferenceStore.commitXact();
			ctx.logInfo("Semantic map version: " + this.map.getVersion() + ", successfully loaded.");
			
			// create mapper
			SemanticMapperContext semanticMapperContext = new LocalSemanticMapperContext(this.ctx.getPackageManifestManager().getManifestClassLoader(), this.ctx);
			this.mapper = new SemanticMapperImpl(semanticMapperContext);
			
			// customize map if configuration enabled
	    	if (this.enableCustomization)
	    	{
	    		// Overrides are applied before setSemanticMap and init, so the mapper starts with
	    		// the customized settings.
	    		this.map.setValidateSource(validateSource);
	    		this.map.setValidateTarget(validateTarget);
	    		if (defaultDataspace != null)
	    			this.map.setDefaultDataspace(defaultDataspace);
	    	}
	    	
	    	this.mapper.setSemanticMap(this.map);
	    	this.mapper.init();
		}
		catch (Exception exception)
		{
	    	ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), exception.getMessage());
	    	Trace.logException(this, exception, true);
		}
	}
	
	/**
	 * Initializes configuration object based on configuration properties
	 * 
	 * @param objectType
	 * @param config
	 * @return
	 */
	private ObjectMeta initObjectMeta(String objectType, Hashtable<String, ServiceConfigurationProperty> config)
	{
		ObjectMeta meta = new ObjectMeta();
		
		// alias and data.format are required. A missing key makes get return null and throws
		// NullPointerException.
		meta.alias = (String)config.get("alias").getValue();
		this.ctx.logInfo("Loading " + objectType + " object " + meta.alias + " configuration.");
		
		// get expression
		if (config.containsKey("expression"))
		{
			meta.expression = (String)config.get("expression").getValue();
			this.ctx.logDebug("Expression : " + meta.expression);
		}
		
		// get data format
		meta.dataFormat = DataFormat.valueOf(((String)config.get("data.format").getValue()));
		this.ctx.logInfo("Data Format : " + meta.dataFormat);

		// if data format is not plain object
		if (meta.dataFormat != DataFormat.DATA_OBJECT)
		{
			// get encoding (stored in object's data)
			if (   meta.dataFormat == DataFormat.XML_ARRAY
			    || meta.dataFormat == DataFormat.JSON_ARRAY)
			{
				// Encoding is read only for array formats. Document formats keep it null because
				// they stay String.
				if (config.containsKey("encoding"))
				{
					meta.encoding = (String)config.get("encoding").getValue();
					this.ctx.logDebug("Encoding : " + meta.encoding);
				}
			}
			
			// get date pattern
			String datePattern = null;
			if (config.containsKey("date.pattern"))
			{
				datePattern = (String)config.get("date.pattern").getValue();
				this.ctx.logDebug("Date Pattern : " + datePattern);
			}
			
			// create appropriate serializer based on data format
			switch (meta.dataFormat)
			{
				case XML_DOCUMENT:
				case XML_ARRAY:
					meta.serializer = RuntimeContext.getInstance().getXSerializer();
					break;
				case JSON_DOCUMENT:
				case JSON_ARRAY:
					meta.serializer = RuntimeContext.getInstance().getJSONSerializer();
					break;
			}
			if (datePattern != null)
				meta.serializer = meta.serializer.withDatePattern(datePattern);
		}
		
		return meta;
	}

	/**
	 * Method that performs actual mapping
	 * 
	 * @param inbound
	 * @return
	 * @throws SemanticMapperException
	 * @throws ValidationException
	 */
	public Object map(Object inbound) throws SemanticMapperException, ValidationException
	{
		// Sources must be in place before convert(), so each call maps only the current inbound
		// object.
		ctx.logDebug("Inbound request for mapping...");
		
		// add inbound objects to source objects
		prepareSourceObjects(inbound);
		
		// prepare target object
		Object result = prepareTargetObject(this.mapper.convert());
		
		ctx.logDebug("Mapping completed.");
		
		return result;
	}
	
	/**
	 * Initializes source objects for mapping
	 * 
	 * @param inbound
	 * @throws ValidationException
	 * @throws SemanticMapperException
	 */
	private void prepareSourceObjects(Object inbound) throws ValidationException, SemanticMapperException
	{
		ctx.logDebug("Preparing inbound objects...");
		
		// reset all source objects
		this.mapper.resetSourceObjects();

		// prepare expression parser and set of objects required for its evaluation
		Parser parser = new Parser();
		// A fresh context per call keeps mapping objects from one call out of the next. Its
		// dataspace is the map's default, which may be customized.
		SemanticMapperContext mapperContext = new LocalSemanticMapperContext(this.ctx.getPackageManifestManager().getManifestClassLoader(), this.ctx);
		mapperContext.initDataspaceAccessor(this.map.getDefaultDataspace());
		if (inbound instanceof ImmutableEventDatagram)
			mapperContext.setMacroProcessorEvent((ImmutableEventDatagram)inbound);
		// An event is bound as CurrentEvent and anything else as CurrentObject, so expressions
		// must name the matching variable. A null inbound throws NullPointerException here.
		if (ImmutableEventDatagram.class.isAssignableFrom(inbound.getClass()))
			mapperContext.addMappingObject(CURRENT_EVENT, inbound);
		else
			mapperContext.addMappingObject(CURRENT_OBJECT, inbound);
		
		// we got the objects - execute expression separately for every object to populate it's value 
		for (ObjectMeta meta : this.sourceObjects)
		{
			// create expression and execute it
			Statement stat = parser.parse(mapperContext, meta.expression);
			// All statements share one context in list order, so a later expression can use an
			// alias bound by an earlier one. The default "%SourceObject = %CurrentObject" binds
			// alias SourceObject.
			stat.execute(mapperContext);
			
			// get value from the context
			Object obj = mapperContext.getMappingObject(meta.alias);
			// An alias the expression did not bind raises 3013, and the remaining sources are not
			// processed.
			if (obj != null)
			{
				// convert it to expected meta
				obj = prepareSourceObject(meta, obj);
				
				// set source object
				this.mapper.setSourceObject(meta.alias, obj);
			}
			else
				throw new SemanticMapperException(3013,
					"Unable to resolve '" + meta.alias + "' source object."); 
		}
		
		// clean up
		mapperContext.destroy();
		
		ctx.logDebug("Objects initialized.");
	}
	
	/**
	 * Converts source object to expected meta - will decode it and convert to specified object if needed 
	 * @param meta
	 * @param result
	 * @throws SemanticMapperException
	 */
	private Object prepareSourceObject(ObjectMeta meta, Object result) throws SemanticMapperException
	{
		// if data format is not plain object
		if (meta.dataFormat != DataFormat.DATA_OBJECT)
		{
			// if result is byte array
			if (result instanceof byte[])
			{
				// get string value from the byte array
				if (meta.encoding != null)
				{
					try
					{
						// An unknown charset name is reported as 3015.
						result = new String((byte[])result, meta.encoding);
					}
					catch (Exception error)
					{
						throw new SemanticMapperException(3015,
							"Unable to decode source object using specified encoding '" + meta.encoding + "'. " + error.getMessage());
					}
				}
				else
				{
					// Document formats always take this branch for byte[] input, since their
					// encoding is never read, and so decode with the platform default charset.
					result = new String((byte[])result);
				}
			}
			
			// checks assumption that data is string
			if (!(result instanceof String))
				throw new IllegalArgumentException("Unknown source object received. Expected either string or byte[].");

			// deserialize object
			try
			{
				result = meta.serializer.deserialize((String)result);
			}
			catch (Exception error)
			{
				throw new SemanticMapperException(3015,
					"Unable to deserialize source object. " + error.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Converts result object to expected format (e.g. encodes it or converts to string)
	 * 
	 * @param outbound
	 * @return
	 * @throws SemanticMapperException
	 */
	private Object prepareTargetObject(Object outbound) throws SemanticMapperException
	{
		// if data format is not plain object
		if (this.targetObject.dataFormat != DataFormat.DATA_OBJECT)
		{
	    	// serialize result object
	    	String text = null;
	    	try
	    	{
	    		text = this.targetObject.serializer.serialize(outbound);
	    	}
			catch (Exception error)
			{
				throw new SemanticMapperException(3014,
					"Unable to serializer target object. " + error.getMessage());
			}

	    	// if data format is incoded object
			if (   this.targetObject.dataFormat != DataFormat.XML_DOCUMENT
			    && this.targetObject.dataFormat != DataFormat.JSON_DOCUMENT)
			{
		    	if (this.targetObject.encoding != null)
		    	{
		    		try
		    		{
		    			outbound = text.getBytes(this.targetObject.encoding);
		    		}
		    		catch (Exception error)
		    		{
		    			throw new SemanticMapperException(3015,
		    				"Unable to encode target object using specified encoding '" + this.targetObject.encoding + "'. " + error.getMessage());
		    		}
		    	}
		    	else
		    	{
		    		// With no encoding configured, bytes use the platform default charset.
		    		outbound = text.getBytes();
		    	}
			}
			else
				outbound = text;
		}
		
		return outbound;
	}
	
	/**
	 * Create service configuration object for the service
	 * 
	 * @return
	 * @throws Exception
	 */
	public static ServiceConfigurationObject generateSco() throws Exception 
	{
		RuntimeContext.getInstance();
		ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(),
				"prototype", "SemanticMapper", false);
		
		sco.setServiceClassName(SemanticMapperService.class.getName());
		sco.setServiceDescription("Performs mapping from one object format to another.");
		sco.setServiceDisplayName("Semantic Mapper");
		sco.setInvokeMode(InvokeMode.ASYNC);

		ServiceConfigurationProperty prop;

		// semantic.map defaults to the SemanticMap object mappingTable under /mapper.
		ReferenceContext ref = new ReferenceContext(new ReferenceContext(null, null), "/mapper");
		SemanticType objectSemType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType("object");
		
		// add mapping event handler
		EventHandler handler = new EventHandler(sco, "map", "MappingHandler");
		
		handler.bindRequestObject("event.source", objectSemType);
		handler.bindResponseObject("event.target", objectSemType);
		sco.addEventHandler(handler);	
		
		// enable customization property
		prop = sco.createProperty("enable.customization", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Enable Customization");
		prop.setDescription("Specifies whether some semantic map fields should be overwritten (e.g. validation or default dataspace).");
		prop.setValue(false);
		sco.addProperty(prop);
		
		// validation options
		prop = sco.createProperty("source.validation", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Source Validation");
		prop.setDescription("Specifies whether source object should be validated.");
		prop.setValue(false);
		sco.addProperty(prop);
		prop = sco.createProperty("target.validation", ServicePropertyType.BOOLEAN, null);
		prop.setLabel("Target Validation");
		prop.setDescription("Specifies whether target object should be validated.");
		prop.setValue(false);
		sco.addProperty(prop);
		
		// change default dataspace
		prop = sco.createProperty("default.dataspace", ServicePropertyType.STRING, null);
		prop.setLabel("Default Dataspace");
		prop.setDescription("Specifies default dataspace.");
		// The default dataspace is TSPACE followed by ".SDS".
		prop.setValue(DataspaceType.TSPACE + "." + "SDS");
		sco.addProperty(prop);
		
		// target object configuration
		prop = getObjectConfiguration("TargetObject", "target.object", true, sco);
		prop.setLabel("Target Object");
		prop.setDescription("Desribes target object configuration.");
		sco.addProperty(prop);
		
		// add source objects configuration
		prop = sco.createProperty("source.objects", ServicePropertyType.LIST, null);
		prop.setLabel("Source Objects");
		prop.setDescription("Contains source object configurations.");
		List<ServiceConfigurationProperty> sources = new ArrayList<ServiceConfigurationProperty>();
		// The list starts with one source entry, alias SourceObject, whose default expression
		// copies CurrentObject into it.
		ServiceConfigurationProperty source = getObjectConfiguration("SourceObject", "source.object", false, sco);
		source.setLabel("Source Object");
		source.setDescription("Desribes source object configuration.");
		sources.add(source);
		prop.setValue(sources);
		
		sco.addProperty(prop);
	
		prop = sco.createProperty("semantic.map", ServicePropertyType.OBJECT, null);
		prop.setLabel("Semantic Table");
		prop.setDescription("Specifies semantic table object which contains mapping rules.");
		prop.setValue(new ObjectPropertyValue("mappingTable", "SemanticMap", ref));
		sco.addProperty(prop);
	
		sco.addException("exception.omf.SemanticMapper");

		return sco;
	}
	
	/**
	 * Creates configuration properties for a source or target object
	 * 
	 * @param objectType
	 * @param propName
	 * @param target
	 * @param sco
	 * @return
	 * @throws Exception
	 */
	private static ServiceConfigurationProperty getObjectConfiguration(String objectType, String propName, boolean target, ServiceConfigurationObject sco) throws Exception
	{
		// object configuration property
		ServiceConfigurationProperty configuration = sco.createProperty(propName, ServicePropertyType.TABLE, null);
		Hashtable<String, ServiceConfigurationProperty> configValue = 
			(Hashtable<String, ServiceConfigurationProperty>) configuration.getValue();

		// object alias property
		ServiceConfigurationProperty prop = sco.createProperty("alias", ServicePropertyType.STRING, null);
		prop.setLabel("Object Alias");
		prop.setDescription("Specifies alias for this object which is used for mapping.");
		prop.setValue(objectType);
		configValue.put(prop.getName(), prop);

		// Only sources get an expression. The target is the mapper's output and is never looked up
		// by alias.
		if (!target)
		{
			prop = sco.createProperty("expression", ServicePropertyType.STRING, null);
			prop.setLabel("Object Evaluation Expression");
			prop.setDescription("Specifies expression for object evaluation.");
			prop.setValue("%SourceObject = %CurrentObject");
			configValue.put(prop.getName(), prop);
		}
	
		// object format property
		prop = sco.createProperty("data.format", ServicePropertyType.ENUMERATION, null);
		prop.setLabel("Data Format");
		prop.setDescription("Specifies object format.");
		// The range names every DataFormat constant. A new constant must be added here as well as
		// to the switch in initObjectMeta.
		prop.setRange(   DataFormat.DATA_OBJECT + ","
		               + DataFormat.XML_DOCUMENT + ","
		               + DataFormat.JSON_DOCUMENT + ","
			           + DataFormat.XML_ARRAY + ","
		               + DataFormat.JSON_ARRAY);
		prop.setValue(DataFormat.DATA_OBJECT.name());
		configValue.put(prop.getName(), prop);

		// object encoding property
		prop = sco.createProperty("encoding", ServicePropertyType.STRING, null);
		prop.setLabel("Encoding");
		prop.setDescription("Specifies encoding for XML or JSON array data format.");
		// utf-8 is stored for every format but is read only for XML_ARRAY and JSON_ARRAY.
		prop.setValue("utf-8");
		configValue.put(prop.getName(), prop);
		
		// date pattern
		prop = sco.createProperty("date.pattern", ServicePropertyType.STRING, null);
		prop.setLabel("Date Pattern");
		prop.setDescription("Specifies pattern which should be used for date decoding from the source document.");
		// The pattern uses 12-hour hh with an aaa marker.
		prop.setValue("yyyy/MM/dd hh:mm:ss aaa");
		configValue.put(prop.getName(), prop);
		
		return configuration;
	}
	
	/**
	 * Destroy service
	 */
	@Override
	public void destroy() throws ServiceFrameworkException
	{
		// destroy mapper
		if (this.mapper != null)
		{
			this.mapper.destroy();
			// Cleared so a second destroy does not destroy the mapper twice.
			this.mapper = null;
		}
		
		// destroy service
		super.destroy();
	}
}
