/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.mapper;

import java.util.List;

/**
 * Repository object of type "SemanticMap": the class of the target object, the alias the rules name
 * it by (Target unless set), and the assignment rules {@code %Target.field = %Alias.path}, run in order.
 */
public class SemanticMap {
    private String version;
    private String targetClass;
    private String targetAlias;
    private List<String> rules;
    private boolean validateSource;
    private boolean validateTarget;
    private String defaultDataspace;

    public String getVersion() { return version; }

    public void setValidateSource(boolean validateSource) { this.validateSource = validateSource; }

    public void setValidateTarget(boolean validateTarget) { this.validateTarget = validateTarget; }

    public String getDefaultDataspace() { return defaultDataspace; }

    public void setDefaultDataspace(String defaultDataspace) { this.defaultDataspace = defaultDataspace; }

    String getTargetClass() { return targetClass; }

    String getTargetAlias() { return targetAlias != null ? targetAlias : "Target"; }

    List<String> getRules() { return rules != null ? rules : List.of(); }

    boolean isValidateSource() { return validateSource; }

    boolean isValidateTarget() { return validateTarget; }
}
