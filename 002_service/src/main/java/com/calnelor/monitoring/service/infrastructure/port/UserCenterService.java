/*
 * Feign client for the user center: it looks up tenants by name and pages through one tenant's
 * companies filtered by name. Both calls send JSON content-type and accept headers plus a fixed
 * caller application name header. Both return their results wrapped in ResponseEntity.
 */
package com.calnelor.monitoring.service.infrastructure.port;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyResult;
import com.calnelor.monitoring.service.infrastructure.constract.TenantResult;
import com.calnelor.monitoring.service.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

public interface UserCenterService extends ApiClient.Api {
    /**
     * The tenant name is the only filter, and the path uses the global segment rather than a
     * tenant id.
     */
    @RequestLine("GET /api/global/v2/tenants?tenantName={tenantName}")
    @Headers({
            "Content-type: application/json",
            "Accept: application/json",
            "X-Caller-AppName: monitoring-platform"
    })
    ResponseEntity<TenantResult> getTenants(@Param("tenantName") final String tenantName);

    /**
     * The tenant id goes into the path. current and size fill the page and row query parameters.
     * companyNameLike=true is always sent with the name.
     */
    @RequestLine("GET /api/{tenantId}/v2/companies?companyName={companyName}&companyNameLike=true&page={current}&row={size}")
    @Headers({
            "Content-type: application/json",
            "Accept: application/json",
            "X-Caller-AppName: monitoring-platform"
    })
    ResponseEntity<CompanyResult> getCompanies(@Param("tenantId") final Long tenantId,
                                               @Param("companyName") final String companyName,
                                               @Param("current") final Integer current,
                                               @Param("size") final Integer size);

}
