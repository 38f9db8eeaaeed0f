/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One configuration property. NUMERIC values are kept as Long whatever number is given; LIST and
 * TABLE properties start with an empty ArrayList / Hashtable of child properties.
 */
public class ServiceConfigurationProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final ServicePropertyType type;
    private final String group;
    private Object value;
    private String label;
    private String description;
    private String range;
    private boolean required;

    public ServiceConfigurationProperty(String name, ServicePropertyType type, String group) {
        this.name = name;
        this.type = type;
        this.group = group;
        if (type == ServicePropertyType.LIST) value = new ArrayList<ServiceConfigurationProperty>();
        if (type == ServicePropertyType.TABLE) value = new Hashtable<String, ServiceConfigurationProperty>();
    }

    public String getName() { return name; }
    public ServicePropertyType getType() { return type; }
    public String getGroup() { return group; }
    public Object getValue() { return value; }

    public void setValue(Object value) {
        if (type == ServicePropertyType.NUMERIC && value instanceof Number) {
            value = Long.valueOf(((Number) value).longValue());
        }
        this.value = value;
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getRange() { return range; }
    public void setRange(String range) { this.range = range; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }

    /** The value's text. */
    @Override
    public String toString() { return String.valueOf(value); }
}
