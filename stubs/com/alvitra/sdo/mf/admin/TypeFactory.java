/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.repository.types.TypeNamingException;

/** Registers semantic types in the runtime's SemanticTypeCache. */
public final class TypeFactory {
    private TypeFactory() {
    }

    public static boolean existsSemanticType(String typeName) {
        return SemanticTypeCache.getInstance().exists(typeName);
    }

    /** @throws TypeNamingException if a type of that name is already registered */
    public static void addSemanticType(SemanticType type) throws TypeNamingException {
        SemanticTypeCache cache = SemanticTypeCache.getInstance();
        synchronized (cache) {
            if (cache.exists(type.getTypeName()))
                throw new TypeNamingException("Semantic type '" + type.getTypeName() + "' already exists");
            cache.put(type);
        }
    }
}
