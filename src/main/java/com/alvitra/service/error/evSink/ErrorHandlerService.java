package com.alvitra.service.error.evSink;

import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.converter.ConverterPlugin;
import com.alvitra.service.converter.ConverterPluginException;
import com.alvitra.service.error.evSink.sco.SCOProperties;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

/**
 * This service is designed to perform conversion of erroneous data read from 
 * some external source - e.g. TXLog with rejected data - into some other 
 * representation more readable by human being - e.g. CSV or DB table. 
 * Conversion code is loaded from the plugin object which will perform all the job.
 * <br>
 * Invokes plugin code that performs conversion of the event. 
 *
 */
public class ErrorHandlerService extends AbstractService {

	/** Conversion plugin. */
	private ConverterPlugin plugin = null;
	
	/**
	 * Default constructor.
	 */
	public ErrorHandlerService() {
		super();
	}

	/**
	 * No resources needs to be destroyed.
	 */
	public void destroy() {
	}
	
	/**
	 * Returns the service version string.
	 */
	public String getVersion() {
		return com.alvitra.service.error.evSink.Version.getVersionString();
	}

	/**
	 * Initialize resources. Obtain conversion plugin object and 
	 * initialize that plugin object to hold input data.
	 */
	public void doInit() {
		ctx.logInfo("Service initializing...");
		
        // Any failure is logged and rethrown unchecked, so the service fails to initialise instead
        // of running with a null plugin. A missing property, a load error or a cast to
        // ConverterPlugin all count.
        try {
        	ObjectPropertyValue convPluginValue = ctx.lookupObjectProperty(SCOProperties.ERROR_HANDLER_PLUGIN);
			// The plugin object is loaded inside a reference store transaction, which is committed
			// also when the load or the cast fails.
			SemanticObjectReferenceStore.beginXact(ctx);
			try {
				plugin = (ConverterPlugin) SemanticObjectReferenceStore.loadObject( convPluginValue );
			} finally {
				SemanticObjectReferenceStore.commitXact();
			}
			// Initialised only after the load is committed. It receives the service context.
			plugin.init(ctx);
			ctx.logInfo("Service initialized.");
		} catch (Exception error) {
			ctx.logError("Unable to initialize service. " + error.getMessage());
			throw new RuntimeException(error);
		}
	}
	
	
	/**
	 * Request handler. Invokes plugin code that performs conversion.
	 * @param input object to be converted by the plugin
	 */
	public Object handle(Object input) {
						
		// Returns null on any failure, so a caller cannot tell a failed conversion from a plugin
		// that returned null.
		try {
			Object result = plugin.invoke(input);
			ctx.logDebug("Incoming request has been successfully handled.");
			return result;
		} catch (ConverterPluginException error) {
			ctx.logError("Unable to convert input data. " + error.getMessage());
		} catch (Exception error) {
			ctx.logError("Unable to handle incoming request. " + error);
		}
		return null;
	}
    
	@Override
	public void start() throws ServiceFrameworkException {
		// The service starts before the plugin. stop() reverses this, stopping the plugin before
		// the service.
		super.start();
		plugin.start();
	}
	
	@Override
	public void stop() throws ServiceFrameworkException {
		plugin.stop();
		super.stop();
	}

	/** {@inheritDoc} */
	public int getMajorVersion() { return Version.getMajorVersion(); }
	
	/** {@inheritDoc} */
	public int getMinorVersion() { return Version.getMinorVersion(); }
	
	/** {@inheritDoc} */
	public int getMinorBuild()   { return Version.getBuild(); }
	
	/** 
	 * Generates Service Configuration Object required for service deployment.
	 * 
	 * @return {@link ServiceConfigurationObject}
	 * @throws Exception
	 */
	public static ServiceConfigurationObject generateSco() throws Exception 
	{                
		ServiceConfigurationObject sco = 
		ServiceConfigurationFactory.createServiceConfiguration(
				RuntimeContext.getInstance(), 
				"prototype", 
				Version.SERVICE_NAME, false);

		sco.setServiceClassName(
				ErrorHandlerService.class.getName());
		sco.setServiceDescription(
		"Performs conversion of failure messages/objects to some readable format.");
		sco.setServiceDisplayName("Error Handler");
		// Requests are handled asynchronously.
		sco.setInvokeMode(InvokeMode.ASYNC);
		// repository reference to plugin directory
		ReferenceContext reference = 
			new ReferenceContext(new ReferenceContext(null, null), "/handler");		
		// generic object type for request and response
		SemanticType objSemType = 
			RuntimeContext.getInstance().getSemanticTypeCache()
				.lookupSemanticType("object"); 
		// service handle method        
		EventHandler eventHandler = 
			new EventHandler(sco, "handle", "ErrorHandler");
		// "handle" names the handle(Object) method above. Request and response are both typed as
		// the generic "object", so any payload is accepted.
		eventHandler.bindRequestObject("event.failure.object", objSemType);
		eventHandler.bindResponseObject("event.conversion.result", objSemType);
		sco.addEventHandler(eventHandler);		
		// configuration properties
		ServiceConfigurationProperty prop = 
			sco.createProperty(SCOProperties.ERROR_HANDLER_PLUGIN, 
					ServicePropertyType.OBJECT, null);
		prop.setLabel("Error Handler Plugin");
		prop.setDescription("Specifies error handler plugin object which performs conversion.");
		// Default points at object "handler" of type ConverterPlugin under "/handler". doInit
		// loads whatever this property holds.
		prop.setValue(new ObjectPropertyValue("handler", "ConverterPlugin", reference));
		sco.addProperty(prop);
		
		sco.addException("exception.omf.SemanticMapper");
		
		return sco;
	}
}
