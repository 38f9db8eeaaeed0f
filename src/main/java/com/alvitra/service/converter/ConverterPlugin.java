package com.alvitra.service.converter;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SystemDataObject;
import com.alvitra.sef.service.ServiceContext;

import java.util.Date;

/**
 * Converter Plugin Implementation.
 *
 */
public class ConverterPlugin extends CloneableDataObject implements SystemDataObject {

  public static final String SEMANTIC_TYPE = "ConverterPlugin";

  private String pluginClass = "";
  private String inputObjectClass = "";
  private String outputObjectClass = "";
  private Date timestamp = null;

  /**
   * Null until init succeeds, and for a class that is an omf.mapper.ConverterPlugin, which is held in
   * converter instead; start, stop and invoke call through whichever is set.
   */
  IAbstractConverterPlugin plugin = null;
  com.alvitra.omf.mapper.ConverterPlugin converter = null;

  /**
   * Creates a new ConverterPlugin object.
   */
  public ConverterPlugin() {
    timestamp = null;
  }


  /**
   * Creates a new ConverterPlugin object.
   *
   * @param className plugin class name
   */
  public ConverterPlugin(String className) {
    this.pluginClass = className;
    // Only the constructors given a class name stamp the time; the no-argument one leaves it null.
    touch();
  }


  /**
   * Creates a new ConverterPlugin object.
   *
   * @param className plugin class name
   * @param objectClass input object class name
   */
  public ConverterPlugin(String className, String objectClass) {
    this(className);
    inputObjectClass = objectClass;
  }

  public long getSerialVersionUID() {
    return 8436257379275944131L;
  }

  /**
   * Loads the plugin class by name through the package manifest class loader, then hands it the
   * context before its own init. Loader failures surface as ConverterPluginException.
   */
  public void init(ServiceContext ctx)
    throws ConverterPluginException {
    try {
      Object instance =
        ClassUtils.createFromClassName(this,
                                       pluginClass,
                                       ctx.getPackageManifestManager().getManifestClassLoader());
      if (instance instanceof com.alvitra.omf.mapper.ConverterPlugin) {
        converter = (com.alvitra.omf.mapper.ConverterPlugin) instance;
        return;
      }
      plugin = (IAbstractConverterPlugin) instance;
      plugin.setService(ctx);
      plugin.init();
    }
    catch (UtilitiesException error) {
      throw new ConverterPluginException(error);
    }
  }

  public void start() {
    if (plugin != null) plugin.start();
  }

  public void stop() {
    if (plugin != null) plugin.stop();
  }

  public Object invoke(Object source)
    throws ConverterPluginException {
    if (converter != null) {
      try {
        return converter.convert(source);
      }
      catch (com.alvitra.omf.mapper.ConverterException error) {
        throw new ConverterPluginException(error);
      }
    }
    return plugin.invoke(source);
  }


  /**
   * @return The timestamp value
   */
  public Date getTimestamp() {
    return timestamp;
  }

  public void touch() {
    timestamp = new Date(System.currentTimeMillis());
  }

}
