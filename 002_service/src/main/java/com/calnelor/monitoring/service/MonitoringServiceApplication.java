/*
 * Starts the Spring Boot service, scanning components under every com.calnelor package and
 * registering MyBatis mapper interfaces from the mysql mapper package.
 */
package com.calnelor.monitoring.service;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.calnelor")
@MapperScan("com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper")
public class MonitoringServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(MonitoringServiceApplication.class, args);
    }
}
