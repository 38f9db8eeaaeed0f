/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.runtime.mf.admin.obj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.config.ObjectPropertyValue;

/**
 * Loads repository objects: {@code <repository>/<reference context path>/<objectName>.xml}, in
 * XSerializer XML, where {@code <repository>} is the system property alvitra.repository
 * (default ./repository). Loads happen inside a read transaction held per thread.
 */
public final class SemanticObjectReferenceStore {
    private static final ThreadLocal<Boolean> XACT = new ThreadLocal<>();

    private SemanticObjectReferenceStore() {}

    public static void beginXact(ServiceContext ctx) { XACT.set(Boolean.TRUE); }

    public static void beginXact(RuntimeContext ctx) { XACT.set(Boolean.TRUE); }

    public static void commitXact() { XACT.remove(); }

    public static File getRepositoryDir() {
        return new File(System.getProperty("alvitra.repository", "repository"));
    }

    /** The file of a factory: {@code <repository>/factories/<factoryName>.properties}. */
    public static File getFactoryFile(String factoryName) {
        return new File(new File(getRepositoryDir(), "factories"), factoryName + ".properties").getAbsoluteFile();
    }

    /** The settings of a factory, read from its file. */
    public static Properties loadFactory(String factoryName) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(getFactoryFile(factoryName))) {
            properties.load(in);
        }
        return properties;
    }

    public static Object loadObject(ObjectPropertyValue value) throws ObjectConfigurationException {
        if (XACT.get() == null) throw new ObjectConfigurationException("No repository transaction is open.");
        if (value == null || value.getObjectName() == null) throw new ObjectConfigurationException("No object is named.");
        String path = value.getReferenceContext() == null ? "/" : value.getReferenceContext().toString();
        File file = new File(new File(getRepositoryDir(), path), value.getObjectName() + ".xml");
        try {
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return XSerializerFactory.getInstance().getDefaultSerializer().deserialize(xml);
        } catch (Exception e) {
            throw new ObjectConfigurationException("Unable to load object '" + value.getObjectName() + "' from " + file + ": " + e, e);
        }
    }
}
