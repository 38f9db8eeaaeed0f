/*
 * Builds the descriptors of the semantic types this module supplies. Each call returns a new list
 * of five SemanticType entries, appended in this order: four concrete structured data object
 * types, then one interface type. Each entry pairs a type name with the fully qualified name of a
 * Java class, and every entry gives StructuredDataObject as its ancestor.
 */
package com.alvitra.service.dbms.evSource.sco;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryBatch;
import com.alvitra.sdo.sql.SQLQueryInfo;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.service.dbms.evSource.mod.IDatabaseEventSource;

import java.util.ArrayList;
import java.util.List;

public class SCOTypes 
{
    public static List<SemanticType> getSupportedTypes()
    {
        List<SemanticType> semanticTypes = new ArrayList<SemanticType>();

        // The instance is created only so that getClass().getName() can supply the fully qualified
        // class name that the semantic type is bound to.
        SQLQuery sdo = new SQLQuery();
        SemanticType sType = new SemanticType("SQLQuery", sdo.getClass().getName());
        sType.setDescription("An object that holds an SQL Query.");
        sType.setAncestorType("StructuredDataObject");
        sType.setInterface(false);
        semanticTypes.add(sType); 
        
        SQLQueryParameter pdo = new SQLQueryParameter();
        sType = new SemanticType("SQLQueryParameter", pdo.getClass().getName());
        sType.setDescription("An object that holds an SQL Query Parameter.");
        sType.setAncestorType("StructuredDataObject");
        sType.setInterface(false);
        semanticTypes.add(sType); 
        
        SQLQueryBatch bdo = new SQLQueryBatch();
        sType = new SemanticType("SQLQueryBatch", bdo.getClass().getName());
        sType.setDescription("An object that holds a group(batch) of SQL Queries.");
        sType.setAncestorType("StructuredDataObject");
        sType.setInterface(false);
        semanticTypes.add(sType); 
        
        SQLQueryInfo idso = new SQLQueryInfo();
        sType = new SemanticType("SQLQueryInfo", idso.getClass().getName());
        sType.setDescription("An object that holds information for audit of SQL Queries.");
        sType.setAncestorType("StructuredDataObject");
        sType.setInterface(false);
        semanticTypes.add(sType);  
                
        // No instance can stand in for an interface, so the class literal supplies the name here,
        // and setInterface(true) sets this entry apart from the four concrete types before it.
        sType = new SemanticType("DatabaseEventSource", IDatabaseEventSource.class.getName());
        sType.setDescription("A Database Event Source module object used by the event source service.");
        sType.setAncestorType("StructuredDataObject");
        sType.setInterface(true);
        semanticTypes.add(sType);   
        
        // A new list is built on every call, so changes a caller makes to it do not affect later
        // calls.
        return (semanticTypes);        
    }
}
