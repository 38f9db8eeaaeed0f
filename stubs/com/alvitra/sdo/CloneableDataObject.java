/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/** A data object whose clone is a deep copy (made by serialization), so a copy never shares state with its original. */
public abstract class CloneableDataObject implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    public Object clone() {
        try {
            return deepCopy(this);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot clone " + getClass().getName() + ": " + e, e);
        }
    }

    /** A deep copy through Java serialization, resolving classes through the object's own loader. */
    public static Object deepCopy(Serializable object) throws java.io.IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        ClassLoader loader = object.getClass().getClassLoader();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        }
    }
}
