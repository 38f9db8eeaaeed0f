/*
 * Statement kinds QueryBuilder accepts; each selects one SQLQueryFactory method.
 */
package com.alvitra.service.dbms;

enum QueryType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    CALL
}
