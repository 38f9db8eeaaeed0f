/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef.service.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the DSL provider of a service class: the host builds it, as new clazz(serviceName,
 * serviceContext), when it deploys the service, and hands it the statements it answers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UserDefinedServiceDSLProviderAnnotation {
    Class<?> clazz();
}
