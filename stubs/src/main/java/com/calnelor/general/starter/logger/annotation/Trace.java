// Stand-in for the maker's logger starter @Trace: marks a traced method (plain marker, no aspect).
package com.calnelor.general.starter.logger.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Trace {

    /** whether the method's exceptions are logged */
    boolean logException() default true;
}
