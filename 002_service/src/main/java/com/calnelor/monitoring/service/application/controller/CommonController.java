/*
 * Implements CommonApi with five independent endpoints that validate input, delegate to one
 * injected collaborator and wrap the outcome in a CommonResponse. Tenant, company and receipt
 * lookups forward to external ports and map the returned code onto success or failure. Event
 * import and mapping insertion write through the mapper and DAO, and data clearing resolves a
 * store adapter from the Spring context by bean name. The company lookup and event import read the
 * current user from UserInfoHolder.
 */
package com.calnelor.monitoring.service.application.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.monitoring.service.api.CommonApi;
import com.calnelor.monitoring.service.api.model.ReceiptDTO;
import com.calnelor.monitoring.service.infrastructure.annotation.MonitoringApiV1;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.JanusProperties;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyContent;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyResult;
import com.calnelor.monitoring.service.infrastructure.constract.TenantContent;
import com.calnelor.monitoring.service.infrastructure.constract.TenantResult;
import com.calnelor.monitoring.service.infrastructure.port.AidedService;
import com.calnelor.monitoring.service.infrastructure.port.UserCenterService;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.JanusMappingDao;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;

import io.vavr.Tuple2;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@MonitoringApiV1
@RequiredArgsConstructor
public class CommonController implements CommonApi {

    private final EventMapper eventMapper;

    private final UserCenterService userCenterService;

    private final JanusMappingDao janusMappingDao;

    private final AidedService aidedService;

    private final JanusProperties janusProperties;

    @Override
    public CommonResponse<List<TenantContent>> getTenants(String tenantName) {
        // StringUtils.length treats null as 0, so a missing name also meets the
        // fewer-than-two-characters condition passed to ValidatorUtils.validate.
        ValidatorUtils.validate(StringUtils.length(tenantName) < 2, "租户名称最少要输入2位以上");
        final ResponseEntity<TenantResult> response = userCenterService.getTenants(tenantName);
        // The remote code is compared as text with CommonResponse.OK.toString(); any other code
        // hands the remote message to ValidatorUtils.alert before the content is read.
        if (!CommonResponse.OK.toString().equals(response.getCode())) {
            ValidatorUtils.alert(response.getMessage());
        }
        return CommonResponse.ok("", response.getResult().getContent());
    }

    @Override
    public CommonResponse<List<CompanyContent>> getCompanies(String companyName) {
        ValidatorUtils.validate(StringUtils.length(companyName) < 2, "公司名称最少要输入2位以上");
        final IAuthorizedUser user = UserInfoHolder.get();
        // The tenant comes from the current user rather than the request, and the fixed arguments
        // 1 and 20 are passed to getCompanies unchanged.
        final ResponseEntity<CompanyResult> response = userCenterService.getCompanies(user.getTenantId(), companyName, 1, 20);
        if (!CommonResponse.OK.toString().equals(response.getCode())) {
            ValidatorUtils.alert(response.getMessage());
        }
        return CommonResponse.ok("", response.getResult().getContent());
    }

    @Override
    public CommonResponse importEvent(@RequestBody List<JSONObject> objects) {
        // Gets one entry per failed object; it stays empty when every object is skipped or
        // inserted, so the response message is then an empty string.
        final StringBuilder strBuilder = new StringBuilder();
        for (final JSONObject object : objects) {
            final String eventType = object.getString("eventType");
            final String eventName = object.getString("eventName");
            final String applyUser = object.getString("applyUser");
            final String productLine = object.getString("productLine");
            // Each object has its own try block, so a failure is recorded and the loop continues
            // with the next object instead of aborting the batch.
            try {
                final Event evt = eventMapper.findOneByEventType(eventType);
                // Only a type with no match from findOneByEventType is inserted, so existing
                // events are left untouched and re-importing the same list adds nothing.
                if (null == evt) {
                    final Event event = new Event();
                    event.setEventType(eventType);
                    event.setEventName(eventName);
                    event.setDeleteFlag("0");
                    event.setProductLine(productLine);
                    event.setCreateTime(LocalDateTime.now());
                    event.setApplyTime(LocalDateTime.now());
                    event.setApplyUserName(applyUser);
                    final IAuthorizedUser user = UserInfoHolder.get();
                    event.setCreateUserId(user.getId());
                    event.setCreateTime(LocalDateTime.now());
                    event.setCreateUserName(user.getUserName());
                    final long id = eventMapper.insert(event);
                    log.info("eventMapper insert id[{}] eventType[{}]", id, eventType);
                }
            } catch (Exception e) {
                log.error("eventMapper insert eventType[{}]", eventType, e);
                // Entries are concatenated with no separator, e.g. failures for types A and B give
                // eventType=A;err=...eventType=B;err=...
                strBuilder.append("eventType=").append(eventType).append(";err=").append(e.getMessage());
            }
        }
        return CommonResponse.ok(strBuilder.toString());
    }

    @Override
    public CommonResponse addJanusMapping(@RequestBody Map<String, Object> params) {
        // The request map goes to the DAO as is, without validation, and the value insert returns
        // is sent back as the response data.
        final long id = janusMappingDao.insert(params);
        return CommonResponse.ok("保存关系成功", id);
    }

    @Override
    public CommonResponse clearData(@RequestBody Map<String, Object> params) {
        final String beanName = MapUtils.getString(params, "beanName");
        // Defaults apply when a key is missing, so {"beanName":"x"} runs with days 30 and limit
        // 200.
        final Integer days = MapUtils.getInteger(params, "days", 30);
        final Integer limit = MapUtils.getInteger(params, "limit", 200);
        final Object bean = StringUtils.isEmpty(beanName) ? null : SpringCtxUtil.getBean(beanName);
        // An empty bean name, or a bean that is not an AbstractMySqlStoreAdapter, leaves adapter
        // null and yields the failure response below.
        final AbstractMySqlStoreAdapter adapter = bean instanceof AbstractMySqlStoreAdapter ? (AbstractMySqlStoreAdapter) bean : null;
        if (null == adapter) {
            return CommonResponse.failed(beanName + "未找到");
        }
        // A fresh, empty QueryWrapper is passed, and only the first element of the returned tuple
        // reaches the caller.
        final Tuple2<Long, Integer> result = adapter.deleteExpireByDays(days, limit, new QueryWrapper<>());
        return CommonResponse.ok("清理对象" + beanName + "成功", result._1);
    }

    @Override
    public CommonResponse getTerritoryReceiver(String msgId) {
        // Ids shorter than five characters, null included, meet the condition passed to validate.
        ValidatorUtils.validate(StringUtils.length(msgId) < 5, "msgId错误");
        // A new serial number is generated on every call and sent along with the configured action
        // and gateway authentication.
        final String serialNo = IdUtil.fastSimpleUUID();
        try {
            final ResponseEntity<List<ReceiptDTO>> response = aidedService.receiptRecord(
                    serialNo, janusProperties.getAction(), janusProperties.getGateWayAuthentication(), msgId);
            if (CommonResponse.OK.toString().equals(response.getCode())) {
                return CommonResponse.ok("", response.getResult());
            }
            return CommonResponse.failed(response.getMessage());
        } catch (Exception e) {
            log.error("", e);
            return CommonResponse.failed(e.getMessage());
        }
    }
}
