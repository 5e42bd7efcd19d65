/*
 * Declares HTTP endpoints under common/ for looking up tenants and the companies of the current
 * user's tenant, importing events, and store operations that the Swagger notes mark as test-only.
 * Each method returns a CommonResponse, typed with its payload where one is declared.
 */
package com.calnelor.monitoring.service.api;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyContent;
import com.calnelor.monitoring.service.infrastructure.constract.TenantContent;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

public interface CommonApi {

    @ApiOperation(value = "查询租户信息", notes = "查询租户信息")
    @GetMapping("common/tenants")
    CommonResponse<List<TenantContent>> getTenants(String keyword);

    @ApiOperation(value = "查询当前用户所属租户下公司信息", notes = "查询当前用户所属租户下公司信息")
    @GetMapping("common/companies")
    CommonResponse<List<CompanyContent>> getCompanies(String companyName);

    /**
     * Events arrive as untyped JSON objects, so any field checking is left to the implementing
     * class, and the response declares no payload type.
     */
    @ApiOperation(value = "事件导入", notes = "事件导入")
    @PostMapping("common/operator/event-import")
    CommonResponse importEvent(List<JSONObject> events);

    /**
     * Both store operations take open key-value maps, so the accepted keys are set only by the
     * implementation.
     */
    @ApiOperation(value = "保存集成下发关系", notes = "保存集成下发关系，测试专用")
    @PostMapping("common/store/add-mapping")
    CommonResponse addJanusMapping(Map<String, Object> mapping);

    @ApiOperation(value = "清除数据", notes = "清除数据，测试专用")
    @PostMapping("common/store/clear")
    CommonResponse clearData(Map<String, Object> params);

    @ApiOperation(value = "集成属地接收列表", notes = "保存集成下发关系，测试专用")
    @GetMapping("common/territory/receiver")
    CommonResponse getTerritoryReceiver(String msgId);
}
