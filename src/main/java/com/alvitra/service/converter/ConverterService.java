package com.alvitra.service.converter;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

/**
 * Converter Service implementation.
 *
 */
public class ConverterService
    extends AbstractService {

  private ConverterPlugin plugin = null;

  /**
   * Constructor.
   */
  public ConverterService() {
  }

  @Override
  public void destroy() {
  }


  /**
   * Get service version.
   *
   * @return service version
   */
  public String getVersion() {
    return Version.getVersionString();
  }


  /**
   * Service initialization code.
   */
  public void doInit() {
    // Failures are logged and mark the service suspect instead of propagating; if loading fails,
    // plugin stays null.
    ctx.logInfo("Converter service initializing...");
    try {
      ObjectPropertyValue convPluginValue =
          ctx.lookupObjectProperty("converter.plugin");
      // The plugin object is loaded inside a reference-store transaction, which is committed
      // before the plugin is initialized, also when the load fails.
      SemanticObjectReferenceStore.beginXact(ctx);
      try {
        plugin = (ConverterPlugin)
            SemanticObjectReferenceStore.loadObject(convPluginValue);
      } finally {
        SemanticObjectReferenceStore.commitXact();
      }
      plugin.init(ctx);

      ctx.logInfo("Service initialized.");
    }
    catch (Exception exception) {
      String error = "Unable to initialize service. Cause: " + exception.getMessage();
      ctx.logError(error);
      ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), error);
    }
  }


  /**
   * Performs actual conversion from source object to destination using conversion
   * plugin class.
   *
   * @param source Source object
   * @return Destination object
   * @throws SemanticMapperException Indicates that object conversion error occured
   */
  public Object convert(Object source)
      throws SemanticMapperException {
    // A null source is rejected with an unchecked exception, not SemanticMapperException.
    if (null == source) {
      throw new RuntimeException("Null source data in Converter '" + sco.getServiceName() + "'.");
    }
    try {
      // This logs the ConverterPlugin wrapper's class name, not the loaded plugin class.
      Trace.logDebug(this, "Conversion request for plugin '" + plugin.getClass().getName() + "'.");
      Object result = plugin.invoke(source);
      Trace.logDebug(this, "Conversion successfull.");
      return result;
    }
    catch (Exception error) {
      // Any failure, checked or not, is logged and rethrown as SemanticMapperException code 3013
      // with the original message.
      ctx.logError("Conversion failed. " + error.getMessage());
      throw new SemanticMapperException(3013,
          error.getMessage());
    }
  }


  /**
   * Performs conversion of source object but does not return result back.
   *
   * @param source Source object
   * @throws SemanticMapperException Indicates that object conversion error occured
   */
  public void convertNoReturn(Object source)
      throws SemanticMapperException {
    // Same conversion and errors as convert; only the result is dropped.
    convert(source);
  }


  /* (non-Javadoc)
   * @see com.alvitra.sef.service.AbstractService#start()
   */
  @Override
  public void start() throws ServiceFrameworkException {
    // The service starts before the plugin; stop reverses this, stopping the plugin first.
    super.start();
    if (plugin != null) plugin.start();
  }


  /* (non-Javadoc)
   * @see com.alvitra.sef.service.AbstractService#stop()
   */
  @Override
  public void stop() throws ServiceFrameworkException {
    if (plugin != null) plugin.stop();
    super.stop();
  }

  /**
   * Get minor build number
   *
   * @return Minor build number
   */
  public int getMinorBuild() {
    return Version.getBuild();
  }


  /**
   * Get major version
   *
   * @return Major version
   */
  public int getMajorVersion() {
    return Version.getMajorVersion();
  }


  /**
   * Get minor version
   *
   * @return Minor version
   */
  public int getMinorVersion() {
    return Version.getMinorVersion();
  }


  /**
   * Converter Service metadata representation factory method.
   *
   * @return service metadata representation object
   * @throws Exception if the configuration cannot be created
   */
  public static ServiceConfigurationObject generateSco()
      throws Exception {
    RuntimeContext.getInstance();
    // Builds the prototype descriptor: an async handler named convert that takes and returns plain
    // objects, plus the converter.plugin object property.
    ServiceConfigurationObject sco =
        ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(),
        "prototype", "Converter", false);

    sco.setServiceClassName(ConverterService.class.getName());
    sco.setServiceDescription("Performs conversion of one object to another using " +
                              "converter plugin with custom conversion logic.");
    sco.setServiceDisplayName("Converter");
    sco.setInvokeMode(InvokeMode.ASYNC);

    ReferenceContext ref =
        new ReferenceContext(
        new ReferenceContext(
        null, null), "/converter");

    SemanticType objSemType = RuntimeContext.getInstance()
        .getSemanticTypeCache().lookupSemanticType("object");

    EventHandler handler = new EventHandler(sco, "convert", "ConversionHandler");
    handler.bindRequestObject("event.source.object", objSemType);
    handler.bindResponseObject("event.conversion.result", objSemType);
    sco.addEventHandler(handler);

    ServiceConfigurationProperty prop =
        sco.createProperty("converter.plugin", ServicePropertyType.OBJECT, null);
    prop.setLabel("Converter Plugin");
    prop.setDescription("Specifies converter plugin object which performs custom conversion.");
    // The default value points at the object named converter of type ConverterPlugin under
    // /converter; doInit resolves this property at startup.
    prop.setValue(new ObjectPropertyValue("converter",
        "ConverterPlugin", ref));
    sco.addProperty(prop);

    // Declares the exception type that convert reports.
    sco.addException("exception.omf.SemanticMapper");

    return sco;
  }

}
