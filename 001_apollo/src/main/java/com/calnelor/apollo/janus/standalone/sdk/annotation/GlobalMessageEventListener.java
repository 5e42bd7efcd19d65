package com.calnelor.apollo.janus.standalone.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an AbsGlobalMessageEventWithResultListener with the queue it takes messages from: a Janus
 * message belongs to the queue named by its header requestName. Inherited, so subclasses (and
 * class-based proxies) keep it.
 */
@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalMessageEventListener {

    String queueName();
}
