/*
 * Drives the warn-rule feature end to end over HTTP. Rules are created, changed and deleted
 * through the REST API and the OQS endpoints, and the xxl-job handlers are run by posting trigger
 * requests to the job admin's port. Each test builds its own tax number from a random UUID, so its
 * rows never match another test's, and ruleOf finds the rule again through its company row. Every
 * REST and OQS call goes through call, which sends an access token naming TENANT; trigger goes to
 * the admin directly. Results are read back through the DAOs, Redis, the admin's job table and the
 * message center's list of sent messages.
 */
package com.calnelor.monitoring.service.application.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.general.cache.RedisService;
import com.calnelor.monitoring.service.ServiceTestBase;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.JanusMappingDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.WarnRuleCompanyDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.WarnRuleDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusMappingEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** Warn rules over REST and the OQS host, and the xxl-job handlers triggered through the admin stand-in. */
class WarnRuleJobsTest extends ServiceTestBase {

    private static final String API = "/api/monitoring-platform/v1/warn-rule/warn-rule";
    /**
     * Tenant id sent in every access token. The OQS test caches the tenant's company list under
     * "companies:" plus this id, so the two must agree.
     */
    private static final long TENANT = 960601L;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private WarnRuleDao warnRuleDao;
    @Autowired
    private WarnRuleCompanyDao warnRuleCompanyDao;
    @Autowired
    private MonitorPointDao monitorPointDao;
    @Autowired
    private JanusMappingDao janusMappingDao;
    @Autowired
    private RedisService redisService;

    @Test
    void ruleCreatedRefusedUpdatedDisabledAndBatchDeleted() {
        String taxNo = "TAX" + UUID.randomUUID();
        // Creation is only checked for code 1, so the new rule is then looked up through its tax
        // number.
        assertThat(call(HttpMethod.POST, API, rule(taxNo, "0", "2"))).containsEntry("code", 1);
        WarnRuleEntity rule = ruleOf(taxNo);
        // The rule keeps its xxl-job id as a string, while the job table is keyed by Integer,
        // hence Integer.valueOf.
        Map<String, String> job = XXL_JOB_ADMIN.jobs().get(Integer.valueOf(rule.getXxlJobTaskId()));
        // Trigger times "09" and "18" become the hours of one cron expression, "0 0 9,18 * * ?",
        // with the leading zero dropped. The job is started (triggerStatus "1") and carries the
        // rule id as its executor parameter.
        assertThat(job).containsEntry("jobCron", "0 0 9,18 * * ?").containsEntry("triggerStatus", "1")
                .containsEntry("executorHandler", "makeOutWarnHandler").containsEntry("executorParam", rule.getId().toString());

        // A second rule for the same tax number is refused even with another configType and
        // configValue; the message only has to contain the duplicate-type text.
        assertThat(call(HttpMethod.POST, API, rule(taxNo, "1", "5")).get("message")).asString().contains("已存在类型");
        Map<String, Object> missing = rule("TAX" + UUID.randomUUID(), "0", "2");
        // Without recentDays, creation fails validation with the empty-range message instead of
        // storing a rule.
        missing.remove("recentDays");
        assertThat(call(HttpMethod.POST, API, missing)).containsEntry("message", "统计时间范围不能为空");

        // The update body holds only configType, configValue and triggerTimes. The job map fetched
        // at creation is read again afterwards, so the test expects the admin to change that same
        // entry.
        call(HttpMethod.PUT, API + "/" + rule.getId(), Map.of("configType", "0", "configValue", "3", "triggerTimes", List.of("08")));
        // A single trigger time "08" gives the cron "0 0 8 * * ?".
        assertThat(job).containsEntry("jobCron", "0 0 8 * * ?");
        assertThat(warnRuleDao.findOneById(rule.getId()).getConfigValue()).isEqualTo("3");
        // PATCH with false in the path stops the job (triggerStatus "0") and disables the stored
        // rule; true starts the job again.
        call(HttpMethod.PATCH, API + "/" + rule.getId() + "/false", null);
        assertThat(job).containsEntry("triggerStatus", "0");
        assertThat(warnRuleDao.findOneById(rule.getId()).getEnabled()).isFalse();
        call(HttpMethod.PATCH, API + "/" + rule.getId() + "/true", null);
        assertThat(job).containsEntry("triggerStatus", "1");

        // Batch deletion takes the ids as a list in the body and removes the job, the rule and its
        // company rows together.
        assertThat(call(HttpMethod.DELETE, API, Map.of("ids", List.of(rule.getId())))).containsEntry("code", 1);
        assertThat(XXL_JOB_ADMIN.jobs()).doesNotContainKey(Integer.valueOf(rule.getXxlJobTaskId()));
        assertThat(warnRuleDao.findOneById(rule.getId())).isNull();
        assertThat(warnRuleCompanyDao.findByRuleId(rule.getId())).isEmpty();
    }

    @Test
    void ruleSearchedJoinedWithTheTenantsCompaniesAndDeletedAsEntity() {
        String taxNo = "TAX" + UUID.randomUUID();
        call(HttpMethod.POST, API, rule(taxNo, "0", "2"));
        WarnRuleEntity rule = ruleOf(taxNo);
        // Caches the tenant's company list as JSON holding only this tax number, for five minutes;
        // the OQS query joins rules against this list.
        redisService.set("companies:" + TENANT, "[{\"taxNum\":\"" + taxNo + "\"}]", 5L, TimeUnit.MINUTES);

        // a condition on a column of the rule table, in the join with its companies
        Map<String, Object> query = Map.of("pageNo", 1, "pageSize", 10, "conditions", Map.of("fields", List.of(
                Map.of("code", "createTime", "operation", "ge_le", "value", List.of("2020-01-01 00:00:00", "2999-01-01 00:00:00")))));
        // Only rules whose tax number is in the cached list join, so the wide createTime range
        // from 2020 to 2999 still yields this test's rule alone.
        Map<String, Object> found = call(HttpMethod.POST, "/oqs/warnRule/query", query);
        assertThat(found).containsEntry("ok", true);
        // The row holds the rule id as a string, together with the joined company's tax number and
        // name and the receiving address.
        assertThat((List<Map<String, Object>>) ((Map<String, Object>) found.get("value")).get("rows"))
                .singleElement().satisfies(row -> assertThat(row).containsEntry("id", rule.getId().toString())
                        .containsEntry("taxNo", taxNo).containsEntry("taxName", "测试公司").containsEntry("receiveEmails", "ops@mail.example"));

        // Deleting through OQS removes both the job and the rule; a second delete of the same id
        // answers ok false.
        assertThat(call(HttpMethod.DELETE, "/oqs/warnRule/" + rule.getId(), null)).containsEntry("ok", true);
        assertThat(XXL_JOB_ADMIN.jobs()).doesNotContainKey(Integer.valueOf(rule.getXxlJobTaskId()));
        assertThat(warnRuleDao.findOneById(rule.getId())).isNull();
        assertThat(call(HttpMethod.DELETE, "/oqs/warnRule/" + rule.getId(), null)).containsEntry("ok", false);
    }

    @Test
    void makeOutWarnHandlerMailsTheFailedOrdersWhenTheThresholdIsPassed() {
        String taxNo = "TAX" + UUID.randomUUID();
        call(HttpMethod.POST, API, rule(taxNo, "0", "2"));
        WarnRuleEntity rule = ruleOf(taxNo);
        // Two failed make-out points for the rule's tax number, each with its own order and the
        // status message the mail must quote.
        for (String order : List.of("BO-1", "BO-2")) {
            MonitorPointEntity point = new MonitorPointEntity();
            point.setEventType("seller_makeout_pid");
            point.setSellerTaxNo(taxNo);
            point.setBusinessStatus("failed");
            point.setStatusCode("TXWRECMI8099");
            point.setStatusMessage("税控盘离线");
            point.setBizOrder(order);
            point.setOrderAmount(BigDecimal.TEN);
            monitorPointDao.insert(point);
        }
        // Counts the mails sent before the trigger, so the new mail is found at this index even
        // when earlier tests sent mails.
        int mails = MESSAGE_CENTER.messages().size();

        // Triggering by job id runs the handler with the rule id as its parameter. Two failures
        // against a configValue of 2 are enough to send exactly one mail.
        assertThat(trigger("id=" + rule.getXxlJobTaskId())).containsEntry("code", 200);
        assertThat(MESSAGE_CENTER.messages()).hasSize(mails + 1);
        Map<String, Object> mail = (Map<String, Object>) MESSAGE_CENTER.messages().get(mails).get("message");
        assertThat(mail).containsEntry("receiverList", List.of("ops@mail.example"))
                .containsEntry("subject", "【测试公司】订单累计开票失败张数大于2");
        // The content names the company, the failure count 2, the warn value 2 and the points'
        // status message.
        assertThat(mail.get("content")).asString().contains("【测试公司】", "累计开票失败 2", "预警值 2", "税控盘离线");
        String url = ((List<Map<String, String>>) mail.get("attachments")).get(0).get("fileUrl");
        // The attachment is downloaded from its fileUrl; its first two bytes, "PK", are the ZIP
        // file signature.
        assertThat(rest.getForObject(url, byte[].class)).startsWith((byte) 'P', (byte) 'K');
    }

    @Test
    void makeOutWarnHandlerAnswersNotTriggeredDisabledAndUnknownRules() {
        String taxNo = "TAX" + UUID.randomUUID();
        // A rule with configValue 100 and no points for its tax number does not fire, yet the
        // handler still answers 200 with a not-triggered message.
        call(HttpMethod.POST, API, rule(taxNo, "1", "100"));
        WarnRuleEntity rule = ruleOf(taxNo);
        // Triggering by handler name and parameter runs the handler without going through the
        // rule's job id.
        assertThat(trigger("executorHandler=makeOutWarnHandler&executorParam=" + rule.getId()))
                .containsEntry("code", 200).containsEntry("msg", "预警规则:" + rule.getId() + " 未触发预警");
        call(HttpMethod.PATCH, API + "/" + rule.getId() + "/false", null);
        // Once disabled, the rule is refused with code 500 even when reached through its own job.
        assertThat(trigger("id=" + rule.getXxlJobTaskId()))
                .containsEntry("code", 500).containsEntry("msg", "预警规则:" + rule.getId() + " 已被禁用");
        // The test expects no rule with id 1, so the handler reports that it found no valid data.
        assertThat(trigger("executorHandler=makeOutWarnHandler&executorParam=1"))
                .containsEntry("code", 500).containsEntry("msg", "未找到预警规则:1 有效数据");
    }

    @Test
    void clearDataHandlerDeletesExpiredRowsUnlessLocked() {
        // Both rows are inserted now; only the first is backdated by 40 days so that it counts as
        // expired.
        Long expiredId = janusMappingDao.insert(new JanusMappingEntity());
        Long freshId = janusMappingDao.insert(new JanusMappingEntity());
        JanusMappingEntity expired = janusMappingDao.findOneById(expiredId);
        expired.setCreateTime(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)));
        janusMappingDao.updateById(expired);

        // A value under the key "clearDataHandler" acts as the handler's lock: while it is set,
        // the handler answers 500 and deletes nothing.
        redisService.set("clearDataHandler", "1", 1L, TimeUnit.MINUTES);
        assertThat(trigger("executorHandler=clearDataHandler")).containsEntry("code", 500).containsEntry("msg", "清理数据任务正在执行中");
        redisService.delete("clearDataHandler");
        assertThat(janusMappingDao.findOneById(expiredId)).isNotNull();

        // Without the lock, the run answers 200 and reports a total for each DAO it cleared, among
        // them janusMappingDao and janusTerritoryReceiveStatusDao.
        assertThat(trigger("executorHandler=clearDataHandler")).containsEntry("code", 200).extracting("msg").asString()
                .contains("清理数据[janusMappingDao]总条数[", "清理数据[janusTerritoryReceiveStatusDao]总条数[");
        // The 40-day-old row is gone and the fresh one remains; the lock key is removed again
        // after the run.
        assertThat(janusMappingDao.findOneById(expiredId)).isNull();
        assertThat(janusMappingDao.findOneById(freshId)).isNotNull();
        assertThat(redisService.get("clearDataHandler")).isNull();
    }

    /**
     * Body of a rule-creation request. Copying it into a HashMap lets a test remove a field, which
     * a Map.of map would refuse.
     */
    private Map<String, Object> rule(String taxNo, String configType, String configValue) {
        return new HashMap<>(Map.of("warnType", "0", "recentDays", "7", "configType", configType,
                "configValue", configValue, "noticeType", "1", "receiveEmails", List.of("ops@mail.example"),
                "triggerTimes", List.of("09", "18"), "taxNos", List.of(taxNo), "taxNames", List.of("测试公司")));
    }

    private WarnRuleEntity ruleOf(String taxNo) {
        // Tax numbers are unique per test, so the first company row found belongs to this test's
        // rule.
        return warnRuleDao.findOneById(warnRuleCompanyDao.findByTaxNo(taxNo).get(0).getWarnRuleId());
    }

    private Map<String, Object> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        // The access token is plain JSON naming a user and TENANT.
        headers.set("x-access-token", "{\"id\":7,\"userName\":\"tester\",\"tenantId\":" + TENANT + "}");
        // The answer is read as a raw Map, so JSON numbers such as code 1 are compared as Integer.
        return rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    private Map<String, Object> trigger(String query) {
        // Posts to the admin's trigger endpoint with either id= of a job or executorHandler and
        // executorParam; the answer holds code and msg.
        return rest.postForObject("http://127.0.0.1:" + XXL_JOB_ADMIN.port() + "/xxl-job-admin/jobinfo/trigger?" + query,
                null, Map.class);
    }
}
