/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alvitra.omf.mapper.parser.LocalSemanticMapperContext;
import com.alvitra.omf.mapper.parser.Parser;
import com.alvitra.omf.mapper.parser.SemanticMapperContext;
import com.alvitra.omf.mapper.parser.Statement;
import com.alvitra.sdo.excp.ValidationException;

/**
 * Maps the source objects set under their aliases into a new instance of the map's target class by
 * running the map's rules. With validateSource, every path the rules read from a source must give a
 * value; with validateTarget, no field of the mapped target may be left null.
 */
public class SemanticMapperImpl {
    private final SemanticMapperContext context;
    private final Map<String, Object> sources = new LinkedHashMap<>();
    private final List<Statement> statements = new ArrayList<>();
    private SemanticMap map;
    private Class<?> targetClass;

    public SemanticMapperImpl(SemanticMapperContext context) {
        this.context = context;
    }

    public void setSemanticMap(SemanticMap map) {
        this.map = map;
    }

    /** Loads the target class through the context's loader and parses the rules; until it succeeds, convert fails. */
    public void init() throws SemanticMapperException {
        Class<?> type;
        try {
            type = Class.forName(map.getTargetClass(), true, context.getClassLoader());
        } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
            throw new SemanticMapperException(3013, "Unable to load target class '" + map.getTargetClass() + "'. " + e);
        }
        Parser parser = new Parser();
        statements.clear();
        for (String rule : map.getRules()) {
            statements.add(parser.parse(context, rule));
        }
        context.initDataspaceAccessor(map.getDefaultDataspace());
        targetClass = type;
    }

    public void resetSourceObjects() {
        sources.clear();
    }

    public void setSourceObject(String alias, Object object) throws SemanticMapperException, ValidationException {
        if (map.isValidateSource()) {
            for (Statement statement : statements) {
                if (alias.equals(statement.getSourceAlias()) && statement.read(object) == null)
                    throw new ValidationException("Source object '" + alias + "' gives no value for: " + statement);
            }
        }
        sources.put(alias, object);
    }

    /** A new target, filled by the rules in a context of its own that holds the sources and the target. */
    public Object convert() throws SemanticMapperException, ValidationException {
        if (targetClass == null) throw new SemanticMapperException(3013, "The semantic map is not initialized.");
        Object target;
        try {
            target = targetClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SemanticMapperException(3013, "Unable to create target object of " + targetClass.getName() + ". " + e);
        }
        SemanticMapperContext run = new LocalSemanticMapperContext(context.getClassLoader(), null);
        sources.forEach(run::addMappingObject);
        run.addMappingObject(map.getTargetAlias(), target);
        try {
            for (Statement statement : statements) {
                statement.execute(run);
            }
            target = run.getMappingObject(map.getTargetAlias());
        } finally {
            run.destroy();
        }
        if (map.isValidateTarget() && target != null) {
            for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
                    try {
                        field.setAccessible(true);
                        if (field.get(target) == null)
                            throw new ValidationException("Target field '" + field.getName() + "' was not mapped.");
                    } catch (IllegalAccessException | RuntimeException e) {
                        throw new SemanticMapperException(3013, "Unable to validate target field '" + field.getName() + "'. " + e);
                    }
                }
            }
        }
        return target;
    }

    public void destroy() {
        sources.clear();
        context.destroy();
    }
}
