/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.repository.types;

import java.io.Serializable;

/** A named type of the repository: a type name bound to a Java class. */
public class SemanticType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String typeName;
    private final String className;
    private String description;
    private String ancestorType;
    private boolean isInterface;

    public SemanticType(String typeName, String className) {
        this.typeName = typeName;
        this.className = className;
    }

    public String getTypeName() { return typeName; }
    public String getClassName() { return className; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAncestorType() { return ancestorType; }
    public void setAncestorType(String ancestorType) { this.ancestorType = ancestorType; }
    public boolean isInterface() { return isInterface; }
    public void setInterface(boolean isInterface) { this.isInterface = isInterface; }

    @Override
    public String toString() { return typeName; }
}
