/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.pkg;

/** The package a service was deployed from; here the loader of the service's class. */
public class PackageManifestManager {
    private final ClassLoader loader;

    public PackageManifestManager(ClassLoader loader) { this.loader = loader; }

    /** The class loader of the service package, for its plugins and drivers. */
    public ClassLoader getManifestClassLoader() { return loader; }
}
