/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.io.Serializable;
import java.util.Date;

/** What a service is about to run, for audit: the SQL as given and with its values, who runs it and where. */
public class SQLQueryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    String sqlScript;
    String renderedSql;
    String serviceType;
    String serviceName;
    String catalog;
    String url;
    Date time;
}
