/*
 * Implements DashboardApi under MonitoringApiV1 without declaring any members of its own.
 */
package com.calnelor.monitoring.service.application.controller;

import com.calnelor.monitoring.service.api.DashboardApi;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@MonitoringApiV1
public class DashboardController implements DashboardApi {

}
