/*
 * Meta-annotation that marks a class as a Spring REST controller and mounts all of its handler
 * mappings under one shared, versioned path prefix.
 */
package com.calnelor.monitoring.service.infrastructure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
@RequestMapping(MonitoringApiV1.PATH)
public @interface MonitoringApiV1 {

    String PATH = "/api/monitoring-platform/v1";
    String NAME = "monitoring-platform";

}
