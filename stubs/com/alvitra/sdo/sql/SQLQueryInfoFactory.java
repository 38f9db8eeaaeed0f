/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.sql;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** Describes queries for audit as SQLQueryInfo objects. */
public final class SQLQueryInfoFactory {
    private SQLQueryInfoFactory() {}

    public static SQLQueryInfo extractInfo(SQLQuery query, String serviceType, String serviceName, String catalog, String url) {
        SQLQueryInfo info = new SQLQueryInfo();
        info.sqlScript = query.getSqlScript();
        try {
            info.renderedSql = SQLQueryFactory.renderQuery(query);
        } catch (Exception e) {
            // a query that cannot be rendered is described by its script alone
        }
        info.serviceType = serviceType;
        info.serviceName = serviceName;
        info.catalog = catalog;
        info.url = url;
        info.time = new Date();
        return info;
    }

    /** One info per query of the batch, in order. */
    public static List<SQLQueryInfo> extractInfo(SQLQueryBatch batch, String serviceType, String serviceName, String catalog, String url) {
        List<SQLQueryInfo> infos = new ArrayList<SQLQueryInfo>();
        for (Iterator<SQLQuery> it = batch.getObjectIterator(); it.hasNext();) {
            infos.add(extractInfo(it.next(), serviceType, serviceName, catalog, url));
        }
        return infos;
    }
}
