/*
 * An API interface that declares no endpoints or methods.
 */
package com.calnelor.monitoring.service.api;

public interface DashboardApi {

}
