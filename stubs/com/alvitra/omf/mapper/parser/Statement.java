/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper.parser;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * One assignment. The right side is read through the bound object's fields, map keys and list or
 * array indexes; an unbound alias or a null on the way reads as null. A bare left alias is bound to
 * the value (null unbinds it); a left path sets the last field or map key, creating missing
 * intermediate objects, and converts text, numbers and enums to the field's type.
 */
public class Statement {
    private final String targetAlias;
    private final String[] targetPath;
    private final String sourceAlias;
    private final String[] sourcePath;

    Statement(String targetAlias, String[] targetPath, String sourceAlias, String[] sourcePath) {
        this.targetAlias = targetAlias;
        this.targetPath = targetPath;
        this.sourceAlias = sourceAlias;
        this.sourcePath = sourcePath;
    }

    public String getSourceAlias() {
        return sourceAlias;
    }

    /** The value the right side reads from the given source object. */
    public Object read(Object source) throws SemanticMapperException {
        Object value = source;
        for (int i = 0; i < sourcePath.length && value != null; i++) {
            value = get(value, sourcePath[i]);
        }
        return value;
    }

    public void execute(SemanticMapperContext context) throws SemanticMapperException {
        Object value = read(context.getMappingObject(sourceAlias));
        if (targetPath.length == 0) {
            context.addMappingObject(targetAlias, value);
            return;
        }
        Object owner = context.getMappingObject(targetAlias);
        if (owner == null)
            throw new SemanticMapperException(3013, "Unable to resolve '" + targetAlias + "' in: " + this);
        for (int i = 0; i < targetPath.length - 1; i++) {
            Object next = get(owner, targetPath[i]);
            if (next == null) {
                try {
                    next = field(owner, targetPath[i]).getType().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new SemanticMapperException(3013, "Unable to create '" + targetPath[i] + "' in: " + this + ". " + e);
                }
                set(owner, targetPath[i], next);
            }
            owner = next;
        }
        set(owner, targetPath[targetPath.length - 1], value);
    }

    @Override
    public String toString() {
        return "%" + targetAlias + (targetPath.length == 0 ? "" : "." + String.join(".", targetPath))
                + " = %" + sourceAlias + (sourcePath.length == 0 ? "" : "." + String.join(".", sourcePath));
    }

    private Object get(Object owner, String name) throws SemanticMapperException {
        try {
            if (owner instanceof Map) return ((Map<?, ?>) owner).get(name);
            if (owner instanceof List) return ((List<?>) owner).get(Integer.parseInt(name));
            if (owner.getClass().isArray()) return Array.get(owner, Integer.parseInt(name));
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SemanticMapperException(3013, "Unable to read '" + name + "' of " + owner.getClass().getName() + " in: " + this + ". " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void set(Object owner, String name, Object value) throws SemanticMapperException {
        try {
            if (owner instanceof Map) {
                ((Map<String, Object>) owner).put(name, value);
                return;
            }
            Field field = field(owner, name);
            Object converted = convert(value, field.getType());
            if (converted != null || !field.getType().isPrimitive()) field.set(owner, converted);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SemanticMapperException(3013, "Unable to set '" + name + "' of " + owner.getClass().getName() + " in: " + this + ". " + e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> type) {
        if (value == null || wrap(type).isInstance(value)) return value;
        if (type == String.class) return value.toString();
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, value.toString());
        Class<?> wrapped = wrap(type);
        String text = value.toString().trim();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (wrapped == Long.class) return n.longValue();
            if (wrapped == Integer.class) return n.intValue();
            if (wrapped == Short.class) return n.shortValue();
            if (wrapped == Byte.class) return n.byteValue();
            if (wrapped == Double.class) return n.doubleValue();
            if (wrapped == Float.class) return n.floatValue();
        }
        if (wrapped == Character.class && text.length() == 1) return text.charAt(0);
        try {
            return wrapped.getMethod("valueOf", String.class).invoke(null, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot assign " + value.getClass().getName() + " to " + type.getName(), e);
        }
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
