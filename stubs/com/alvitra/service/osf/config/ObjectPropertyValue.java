/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

import java.io.Serializable;

import com.alvitra.repository.object.ReferenceContext;

/** The value of an OBJECT property: the name of a repository object, its type and its folder. */
public class ObjectPropertyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String objectName;
    private final String objectType;
    private final ReferenceContext referenceContext;

    public ObjectPropertyValue(String objectName) {
        this(objectName, null, ReferenceContext.ROOT);
    }

    public ObjectPropertyValue(String objectName, String objectType, ReferenceContext referenceContext) {
        this.objectName = objectName;
        this.objectType = objectType;
        this.referenceContext = referenceContext;
    }

    public String getObjectName() { return objectName; }
    public String getObjectType() { return objectType; }
    public ReferenceContext getReferenceContext() { return referenceContext; }

    @Override
    public String toString() { return objectName; }
}
