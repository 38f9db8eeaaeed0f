/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.enums;

/** ASYNC: requests run in order on the service's own dispatcher thread; DIRECT: on the raiser's thread. */
public enum InvokeMode { ASYNC, DIRECT }
