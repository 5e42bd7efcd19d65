/*
 * Calls the common endpoints over HTTP with a JSON user token header and checks the JSON body each
 * returns. It covers tenant lookup by name, company lookup limited to the token's tenant, two
 * refusal paths, and the event import, whose stored row is read back through the event mapper.
 */
package com.calnelor.monitoring.service.application.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.monitoring.service.ServiceTestBase;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Tenants and companies through the user center stand-in, and the event import.
 */
class CommonControllerTest extends ServiceTestBase {

    private static final String BASE = "/api/monitoring-platform/v1/common/";
    /**
     * Sent as the x-access-token header. Its tenantId 1001 picks the tenant whose companies the
     * company lookup returns, and its userName is what the import records as creator.
     */
    private static final String TOKEN = "{\"id\":7,\"userName\":\"tester\",\"tenantId\":1001,\"tenantCode\":\"t1001\"}";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private EventMapper eventMapper;

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(HttpMethod method, String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (null != token) {
            headers.set("x-access-token", token);
        }
        return rest.exchange(BASE + path, method, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    @Test
    void tenantsByName() {
        assertThat(call(HttpMethod.GET, "tenants?tenantName=Demo", null, TOKEN).get("result"))
                .isEqualTo(List.of(Map.of("tenantId", 1002, "tenantCode", "t1002", "tenantName", "Demo Tenant")));
    }

    @Test
    void companiesOfTheUsersTenantByName() {
        assertThat((List<Map<String, Object>>) call(HttpMethod.GET, "companies?companyName=测试公司", null, TOKEN).get("result"))
                .extracting(c -> c.get("taxNum")).containsExactly("91310000TAX0001", "91310000TAX0002");
        assertThat((List<?>) call(HttpMethod.GET, "companies?companyName=Demo", null, TOKEN).get("result")).isEmpty();
    }

    @Test
    void tenantRefusals() {
        // A one-character tenant name is refused with the minimum-length message instead of a
        // result.
        assertThat(call(HttpMethod.GET, "tenants?tenantName=D", null, TOKEN)).containsEntry("message", "租户名称最少要输入2位以上");
        // without the caller's token the user center answers 401, which the service reports as failed
        assertThat(call(HttpMethod.GET, "tenants?tenantName=Demo", null, null)).containsEntry("code", -1);
    }

    @Test
    void eventImportStoresNewTypesOnly() {
        // A random suffix keeps the event type unique across runs, so findByEventTypes sees only
        // this test's rows.
        String type = "imp_" + UUID.randomUUID().toString().substring(0, 8);
        // Both entries share one type. The single stored row named Imported shows that the second
        // entry adds nothing. Its creator comes from the token's userName, not from the entry.
        List<Map<String, String>> events = List.of(
                Map.of("eventType", type, "eventName", "Imported", "applyUser", "ann", "productLine", "xforce"),
                Map.of("eventType", type, "eventName", "Again"));
        assertThat(call(HttpMethod.POST, "operator/event-import", events, TOKEN)).containsEntry("code", 1);
        assertThat(eventMapper.findByEventTypes(List.of(type))).singleElement()
                .satisfies(e -> assertThat(List.of(e.getEventName(), e.getApplyUserName(), e.getCreateUserName()))
                        .containsExactly("Imported", "ann", "tester"));
    }
}
