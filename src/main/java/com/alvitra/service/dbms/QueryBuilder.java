/*
 * Command-line tool that turns flag arguments into a query description and prints it. main calls
 * parseParameters, which fills the connection and query fields from seven flag-value pairs. It
 * then calls exec, which reads those fields to open a SQL Server JDBC connection, asks
 * SQLQueryFactory for a query matching the query type, and prints the serializer's text for it.
 * exec depends on parseParameters having run first, since every field starts null.
 */
package com.alvitra.service.dbms;

import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryFactory;

import java.sql.Connection;
import java.sql.DriverManager;

public class QueryBuilder {

    String server = null;
    String port = null;
    String user = null;
    String password = null;
    String database = null;
    QueryType queryType = null;
    String table = null;
    String storedProc = null;

    /**
     * Any failure in parsing or execution is printed as a one-line message on standard output;
     * only a syntax error ends the process with status 1, through System.exit.
     */
    public static void main(String[] args) {
        try {
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.parseParameters(args);
            queryBuilder.exec();
        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
        }
    }

    public void parseParameters(String [] args) {
        int counter = 0;
        String previous = null;
        for(String param : args) {
            // The password value is masked in the output
            System.out.println("Parameter [" + ++counter + "]=" + ("-pwd".equals(previous) ? "****" : param));
            previous = param;
        }
        // Required parameters
        if(args.length != 14) {
            // Exactly 14 arguments means seven flag-value pairs: server, port, db, user, pwd,
            // queryType and one of table or procName. The count is checked before parsing, so any
            // other count prints the syntax and exits even if each flag is valid.
            printSyntax();
            System.exit(1);
        }
        int index = 0;

        // Each branch consumes a flag and its value. The index < args.length-1 guard sends a flag
        // in last position to the syntax error instead of reading past the end. A repeated flag
        // overwrites its earlier value and leaves another field null.
        while (index < args.length) {
            String current = args[index];
            if(current.equals("-server") && index < args.length-1) {
                ++index;
                this.server = args[index];
            } else if(current.equals("-port") && index < args.length-1) {
                ++index;
                this.port = args[index];
            } else if(current.equals("-db") && index < args.length-1) {
                ++index;
                this.database = args[index];
            } else if(current.equals("-user") && index < args.length-1) {
                ++index;
                this.user = args[index];
            } else if(current.equals("-pwd") && index < args.length-1) {
                ++index;
                this.password = args[index];
            } else if(current.equals("-queryType") && index < args.length-1) {
                ++index;
                // valueOf is case-sensitive and throws IllegalArgumentException for a name outside
                // QueryType, which main prints as an error.
                this.queryType = QueryType.valueOf(args[index]);
            } else if(current.equals("-table") && index < args.length-1) {
                ++index;
                this.table = args[index];
            } else if(current.equals("-procName") && index < args.length-1) {
                ++index;
                this.storedProc = args[index];
            } else {
                printSyntax();
                System.exit(1);
            }
            // Steps past the value just read, so the next iteration starts on a flag.
            ++index;
        }
    }

    private void printSyntax() {
        System.out.println("Syntax: \nQueryBuilder -server <server> -port <port> -db <database> -user <user>" +
                " -pwd <password> -queryType (SELECT|INSERT|UPDATE|DELETE|CALL)" +
                " (-table <tableName>|-procName <procName>)");
    }

    public void exec() throws Exception {
        // Init platform
        RuntimeContext.getInstance();
        // Open connection to SQL server.
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
        // The platform context is initialized and the driver class loaded before connecting. The
        // URL carries only host and port, and the database is selected afterwards through
        // setCatalog.
        Connection con = DriverManager.getConnection("jdbc:sqlserver://" + this.server + ":" + this.port,
                this.user, this.password);
        try {
            con.setCatalog(this.database);

            SQLQuery sqlQuery = null;
            // SELECT, INSERT, UPDATE and DELETE need -table, and CALL needs -procName; a missing
            // one throws before any query is built. A null queryType, left when -queryType was not
            // given, makes this switch throw NullPointerException.
            switch (queryType) {
                case SELECT:
                    if (this.table != null) {
                        sqlQuery = SQLQueryFactory.createForSelect(con, this.table);
                    } else {
                        throw new RuntimeException("-table parameter should be specified for 'SELECT' query type.");
                    }
                    break;
                case INSERT:
                    if (this.table != null) {
                        sqlQuery = SQLQueryFactory.createForInsert(con, this.table);
                    } else {
                        throw new RuntimeException("-table parameter should be specified for 'INSERT' query type.");
                    }
                    break;
                case UPDATE:
                    if (this.table != null) {
                        sqlQuery = SQLQueryFactory.createForUpdate(con, this.table);
                    } else {
                        throw new RuntimeException("-table parameter should be specified for 'UPDATE' query type.");
                    }
                    break;
                case DELETE:
                    if (this.table != null) {
                        sqlQuery = SQLQueryFactory.createForDelete(con, this.table);
                    } else {
                        throw new RuntimeException("-table parameter should be specified for 'DELETE' query type.");
                    }
                    break;
                case CALL:
                    if (this.storedProc != null) {
                        sqlQuery = SQLQueryFactory.createForCall(con, this.storedProc);
                    } else {
                        throw new RuntimeException("-procName parameter should be specified for 'CALL' query type.");
                    }
                    break;
            }
            if(sqlQuery != null) {
                // Create default serializer factory.
                XSerializerFactory factory = XSerializerFactory.getInstance();
                XSerializer serializer = factory.getDefaultSerializer();
                // Register java type with semantic one
                SemanticType st = new SemanticType("SQLQuery", SQLQuery.class.getName());
                // The alias is registered only when the type name is not already aliased, so an
                // existing alias is left as it is.
                if(!factory.isAliased(st.getTypeName())) {
                    factory.alias(st);
                }
                // Serialize object to string.
                System.out.println(serializer.serialize(sqlQuery));
            } else {
                throw new RuntimeException("Unable to build the query. Please check the parameters.");
            }
        } finally {
            // Closing in finally releases the connection whether the query was printed or building
            // it threw.
            con.close();
        }
    }
}
