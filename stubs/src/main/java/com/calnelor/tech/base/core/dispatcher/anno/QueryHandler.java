// Stand-in for the maker's dispatcher annotation: marks a handler method and the SpEL condition (on `msg`) under which it takes a command.
package com.calnelor.tech.base.core.dispatcher.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryHandler {

    /**
     * SpEL expression evaluated with {@code msg} bound to the command, e.g. {@code msg.getMetaData().get('code').equals('chain')}.
     */
    String condition();
}
