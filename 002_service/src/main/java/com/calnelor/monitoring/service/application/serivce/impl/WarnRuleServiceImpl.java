/*
 * Keeps each warning rule as a database row paired with an XXL-JOB scheduled job, and runs a
 * rule's check on demand. Insert, update, enable and delete call the job admin through
 * xxlJobService first. The database is written only after the admin returns SUCCESS_CODE, so a
 * failed remote call leaves the tables unchanged. Rule and company rows are written and deleted
 * together inside handlerSupport.callWithTx. execute(id) loads the rule and its first linked
 * company, picks a checker by config type, and when the check raises an alarm it builds an Excel
 * attachment and emails it. build maps a rule entity onto the job definition and passes the rule
 * id as the executor parameter.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.calnelor.general.message.MessageFactory;
import com.calnelor.general.message.enums.SendType;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.general.message.model.EmailAttachment;
import com.calnelor.general.message.model.MessageContext;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.api.model.WarnRuleBatchDeleteRequest;
import com.calnelor.monitoring.service.api.model.WarnRuleRequest;
import com.calnelor.monitoring.service.api.validator.ValidatorGroup1;
import com.calnelor.monitoring.service.api.validator.ValidatorGroup2;
import com.calnelor.monitoring.service.api.validator.ValidatorGroup3;
import com.calnelor.monitoring.service.application.domain.WarnRuleCheckResult;
import com.calnelor.monitoring.service.application.serivce.AbstractWarnRuleCheckService;
import com.calnelor.monitoring.service.application.serivce.WarnRuleCheckContext;
import com.calnelor.monitoring.service.application.serivce.WarnRuleService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.constract.XxlJobInfo;
import com.calnelor.monitoring.service.infrastructure.constract.XxlJobRequest;
import com.calnelor.monitoring.service.infrastructure.constract.XxlJobResponse;
import com.calnelor.monitoring.service.infrastructure.enums.NoticeTypeEnum;
import com.calnelor.monitoring.service.infrastructure.enums.WarnTypeEnum;
import com.calnelor.monitoring.service.infrastructure.port.XxlJobService;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.WarnRuleCompanyDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.WarnRuleDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleCompanyEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ConfigType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.WarnType;
import com.xxl.job.core.biz.model.ReturnT;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WarnRuleServiceImpl implements WarnRuleService {

    @NonFinal
    @Value("${xxl.job.executor.jobGroup:2}")
    String jobGroup;
    XxlJobService xxlJobService;
    CommonProperties commonProperties;
    WarnRuleDao warnRuleDao;
    WarnRuleCompanyDao warnRuleCompanyDao;
    DataTranslator dataTranslator;
    HandlerSupport handlerSupport;
    WarnRuleCheckContext warnRuleCheckContext;
    MessageFactory messageFactory;
    MonitorPointDao monitorPointDao;

    @Override
    public void insertWarnRule(WarnRuleRequest request) {
        // Checks the request against ValidatorGroup2; update uses group 1 and enable uses group 3,
        // so each operation validates a different set of fields.
        ValidatorUtils.failValidate(request, ValidatorGroup2.class);

        // fromCode yields null for an unknown code, and the next line rejects that with the
        // "invalid warning type" message.
        WarnType warnType = WarnType.fromCode(request.getWarnType());
        ValidatorUtils.isNull(warnType, "预警类型不正确");

        int warnTypeCode = GeneralUtil.asInteger(warnType.getCode());
        // 查询税号关联的规则
        List<WarnRuleCompanyEntity> ruleCompanyEntities = warnRuleCompanyDao.findByTaxNo(request.getTaxNos().get(0));

        // 校验该税号是否已存在同类型的规则
        if (CollectionUtils.isNotEmpty(ruleCompanyEntities)) {
            // Gathers the ids of every rule already linked to the first tax number, so
            // findOneByWarnType can look among them for one with the same type.
            Set<Long> ruleIds = ruleCompanyEntities.stream().map(WarnRuleCompanyEntity::getWarnRuleId).collect(Collectors.toSet());

            WarnRuleEntity entity = warnRuleDao.findOneByWarnType(warnTypeCode, ruleIds);
            // A match here stops the insert with the "tax number already has a rule of this type"
            // message, so the tax number keeps at most one rule per type.
            ValidatorUtils.isNotNull(entity, "税号[{}]已存在类型[{}]的规则", request.getTaxNos().get(0), warnType.getDesc());
        }

        // 生成主键ID
        Long genId = CommonUtils.nextId();

        // 新建JobTask,并关联本地数据
        String cron = CommonUtils.getCronWithHour(request.getTriggerTimes());
        // The id, enabled flag and cron are set right after conversion and before build, because
        // build copies the id into the job's executor parameter and the cron into its schedule.
        WarnRuleEntity ruleEntity = dataTranslator.convert(request, warnType);
        ruleEntity.setId(genId);
        ruleEntity.setEnabled(true);
        ruleEntity.setCron(cron);

        // The entity has no task id yet, so build leaves the job id unset and the admin assigns
        // one, which comes back in the response content.
        XxlJobResponse createResponse = xxlJobService.addJobInfo(build(ruleEntity));
        // Aborts before any local write when the admin does not answer SUCCESS_CODE.
        ValidatorUtils.validate(!createResponse.getCode().equals(ReturnT.SUCCESS_CODE),
                "同步创建Job任务失败 {}", createResponse.getMsg());
        // The task id is stored as a string and parsed back with asInteger whenever the job is
        // started, stopped or removed.
        ruleEntity.setXxlJobTaskId(GeneralUtil.asString(createResponse.getContent()));
        log.info("预警规则[{}]关联XxlJob[{}]成功", genId, ruleEntity.getXxlJobTaskId());

        // The new job is started at once, matching the enabled=true set on the entity above.
        XxlJobResponse startResponse = xxlJobService.startJobInfo(XxlJobRequest.builder()
                .id(GeneralUtil.asInteger(ruleEntity.getXxlJobTaskId())).build());
        ValidatorUtils.validate(!startResponse.getCode().equals(ReturnT.SUCCESS_CODE),
                "启动Job任务失败 {}", startResponse.getMsg());

        // 在事务中保存规则及关联公司数据
        handlerSupport.callWithTx(() -> {
            // The id returned by insert, not genId, becomes warnRuleId on every company row and
            // the transaction's result.
            long id = warnRuleDao.insert(ruleEntity);

            List<WarnRuleCompanyEntity> companyEntities = Lists.newArrayList();
            List<String> taxNos = request.getTaxNos();
            // Tax numbers and names are paired by index, so getTaxNames() needs at least as many
            // entries as getTaxNos().
            for (int i = 0; i < taxNos.size(); i++) {
                companyEntities.add(WarnRuleCompanyEntity.builder()
                        .warnRuleId(id)
                        .taxNo(taxNos.get(i))
                        .taxName(request.getTaxNames().get(i))
                        .build());
            }

            // All company links are written in one batch inside the same transaction as the rule
            // row.
            int rows = warnRuleCompanyDao.insertBatch(companyEntities);

            log.info("insert warnRule id={} genId={} companies={} createJobResponse={} startResponse={}",
                    id, genId, rows, createResponse.toString(), startResponse.toString());
            return id;
        });

    }

    @Override
    public void updateWarnRule(WarnRuleRequest request) {
        // Only the id is required to exist; every other field is optional in this update.
        ValidatorUtils.failValidate(request, ValidatorGroup1.class);

        WarnRuleEntity entity = warnRuleDao.findOneById(request.getId());
        // Rejects an id with no stored rule before any job call is made.
        ValidatorUtils.isNull(entity, "未查到有效数据{}", request.getId());
        // 更新数据
        WarnRuleEntity update = WarnRuleEntity.builder()
                .id(request.getId())
                .build();
        // Only blank-checked or non-empty request fields are copied onto update; the rest stay
        // null on the builder-made entity.
        if (StringUtils.isNotBlank(request.getConfigType())) {
            update.setConfigType(GeneralUtil.asInteger(request.getConfigType()));
        }
        if (StringUtils.isNotBlank(request.getConfigValue())) {
            update.setConfigValue(request.getConfigValue());
        }
        List<String> receiveEmails = request.getReceiveEmails();
        if (CollectionUtils.isNotEmpty(receiveEmails)) {
            // Emails are stored as one comma-joined string, e.g. ["a","b"] becomes "a,b".
            update.setReceiveEmails(CommonUtils.join(receiveEmails, ","));
        }
        // 时间点有变更
        List<String> triggerTimes = request.getTriggerTimes();
        // An empty triggerTimes list leaves both the stored trigger times and the job schedule as
        // they are.
        if (CollectionUtils.isNotEmpty(triggerTimes)) {
            String cron = CommonUtils.getCronWithHour(request.getTriggerTimes());
            // cron有变更，调用JobApi修改cron
            if (!StringUtils.equals(entity.getCron(), cron)) {
                update.setTriggerTime(CommonUtils.join(triggerTimes, ","));
                update.setCron(cron);
                // Copying the stored task id makes build set the job id, so the admin updates the
                // existing job instead of creating one.
                update.setXxlJobTaskId(entity.getXxlJobTaskId());

                // update carries the request id, so the rebuilt job keeps the same rule id as its
                // executor parameter.
                XxlJobResponse updateResponse = xxlJobService.updateJobInfo(build(update));
                ValidatorUtils.validate(!updateResponse.getCode().equals(ReturnT.SUCCESS_CODE),
                        "同步修改Job任务cron失败 {}", updateResponse.getMsg());
            }
        }
        // Runs only after any needed job update succeeded, so a cron failure never reaches the
        // database.
        int rows = warnRuleDao.updateById(update);

        log.info("update warnRule id={} rows={}", request.getId(), rows);
    }

    @Override
    public void enabledWarnRule(WarnRuleRequest request) {
        ValidatorUtils.failValidate(request, ValidatorGroup3.class);

        WarnRuleEntity entity = warnRuleDao.findOneById(request.getId());
        ValidatorUtils.isNull(entity, "未查到有效数据{}", request.getId());
        // 更新数据
        WarnRuleEntity update = WarnRuleEntity.builder()
                .id(request.getId())
                .enabled(request.getEnabled())
                .build();

        // The job is started or stopped to match the requested flag before the enabled column is
        // written.
        if (request.getEnabled()) {
            XxlJobResponse startResponse = xxlJobService.startJobInfo(XxlJobRequest.builder()
                    .id(GeneralUtil.asInteger(entity.getXxlJobTaskId())).build());
            ValidatorUtils.validate(!startResponse.getCode().equals(ReturnT.SUCCESS_CODE),
                    "启动Job任务失败 {}", startResponse.getMsg());
        } else {
            XxlJobResponse stopResponse = xxlJobService.stopJobInfo(XxlJobRequest.builder()
                    .id(GeneralUtil.asInteger(entity.getXxlJobTaskId())).build());
            ValidatorUtils.validate(!stopResponse.getCode().equals(ReturnT.SUCCESS_CODE),
                    "停止Job任务失败 {}", stopResponse.getMsg());
        }

        // Reached only when the start or stop call returned SUCCESS_CODE.
        int rows = warnRuleDao.updateById(update);

        log.info("update warnRule id={} rows={}", request.getId(), rows);
    }

    @Override
    public void deleteWarnRule(WarnRuleBatchDeleteRequest request) {
        // Validates with the default group, since the batch request has no group argument.
        ValidatorUtils.failValidate(request);

        List<WarnRuleEntity> ruleEntities = warnRuleDao.findByIds(request.getIds());
        // Fails only when none of the ids match; ids that are not found are skipped when at least
        // one matches.
        ValidatorUtils.isEmpty(ruleEntities, "未查到有效预警规则");

        // Each rule is removed with its own job call and transaction, so a failure partway through
        // keeps the earlier deletions.
        for (WarnRuleEntity ruleEntity : ruleEntities) {
            deleteWarnRule(ruleEntity);
        }
    }

    @Override
    public void deleteWarnRule(WarnRuleEntity warnRuleEntity) {
        // A rule with a blank task id has no job to remove, and its local rows are still deleted.
        if (StringUtils.isNotBlank(warnRuleEntity.getXxlJobTaskId())) {
            XxlJobResponse removeResponse = xxlJobService.removeJobInfo(XxlJobRequest.builder()
                    .id(GeneralUtil.asInteger(warnRuleEntity.getXxlJobTaskId())).build());
            ValidatorUtils.validate(!removeResponse.getCode().equals(ReturnT.SUCCESS_CODE),
                    "移除Job任务[{}]失败:{}", warnRuleEntity.getId(), removeResponse.getMsg());

            log.info("remove warnRule[{}] taskId[{}] removeResponse[{}]",
                    warnRuleEntity.getId(), warnRuleEntity.getXxlJobTaskId(), removeResponse.toString());
        }

        // Company links and the rule row are deleted in one transaction, links first.
        handlerSupport.callWithTx(() -> {
            List<WarnRuleCompanyEntity> warnRuleCompanyEntities = warnRuleCompanyDao.findByRuleId(warnRuleEntity.getId());

            int delCompanyRows = 0;
            // deleteBatch is skipped when the rule has no company links, and the count stays 0.
            if (CollectionUtils.isNotEmpty(warnRuleCompanyEntities)) {
                delCompanyRows = warnRuleCompanyDao.deleteBatch(warnRuleCompanyEntities.stream()
                        .map(WarnRuleCompanyEntity::getId).collect(Collectors.toList()));
            }

            int rows = warnRuleDao.deleteById(warnRuleEntity.getId());

            log.info("delete warnRule={} companies={}", rows, delCompanyRows);
        });
    }

    @Override
    public ReturnT<String> execute(Long id) {
        WarnRuleEntity ruleEntity = warnRuleDao.findOneById(id);
        if (null == ruleEntity) {
            return new ReturnT<>(ReturnT.FAIL_CODE,
                    String.format("未找到预警规则:%s 有效数据", id));
        }

        // A disabled rule is rejected even if its job still fires.
        if (!ruleEntity.getEnabled()) {
            return new ReturnT<>(ReturnT.FAIL_CODE,
                    String.format("预警规则:%s 已被禁用", id));
        }

        List<WarnRuleCompanyEntity> ruleCompanyEntities = warnRuleCompanyDao.findByRuleId(id);
        if (CollectionUtils.isEmpty(ruleCompanyEntities)) {
            return new ReturnT<>(ReturnT.FAIL_CODE,
                    String.format("预警规则:%s 未找到有效公司信息", id));
        }

        // Only the first linked company is checked and reported, even when the rule lists several.
        WarnRuleCompanyEntity companyEntity = ruleCompanyEntities.get(0);

        // A stored warning type with no WarnTypeEnum value gives null, which the next check
        // reports as not implemented.
        WarnTypeEnum warnTypeEnum = EnumUtil.fromValue(WarnTypeEnum.class, ruleEntity.getWarnType());

        if (warnTypeEnum == null) {
            return new ReturnT<>(ReturnT.FAIL_CODE,
                    String.format("预警规则:%s 预警类型%s未实现", id, ruleEntity.getWarnType()));
        }

        // 根据预警类型获取对应的event
        Map<String, String> eventMap = CommonUtils.str2Map(commonProperties.getWarnTypeEvents());
        // warnTypeEvents is parsed into a map keyed by the enum value as a string, and the
        // matching entry is split on commas, e.g. a value "a,b" gives ["a","b"].
        List<String> events = Splitter.on(",").splitToList(eventMap.get(warnTypeEnum.getValue().toString()));

        // The configType integer is turned into a string code so ConfigType can select the checker
        // implementation for this rule.
        AbstractWarnRuleCheckService warnRuleCheckService = warnRuleCheckContext.choose(ConfigType
                .fromCode(GeneralUtil.asString(ruleEntity.getConfigType())));

        // 读取配置中的状态码列表
        List<String> statusCodes = Splitter.on(",").splitToList(commonProperties.getWarnRuleStatusCodes());

        // The same event list and status codes are reused below to fetch the monitor points listed
        // in the attachment.
        WarnRuleCheckResult checkResult = warnRuleCheckService.check(ruleEntity, events, companyEntity, statusCodes);

        if (checkResult.isAlarmFlag()) {
            // Fetches monitor points for the rule's events, the company's tax number and its
            // recentDays window, passing BusinessStatus.SUCCESS and the configured status codes.
            List<MonitorPointEntity> failedMonitorPoints = monitorPointDao.findByNeBusinessStatus(events, companyEntity.getTaxNo(),
                    ruleEntity.getRecentDays(), BusinessStatus.SUCCESS, statusCodes);

            // 里面需要根据 statusMessage 分组
            Map<String, Long> failedGroup = failedMonitorPoints.stream().map(MonitorPointEntity::getStatusMessage)
                    .filter(Objects::nonNull).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

            // 获取校验结果Map holder
            Map<String, Object> holder = checkResult.getHolder();
            // These holder entries feed warnTypeEnum.getTemplate when the email body is rendered.
            holder.put("companyName", companyEntity.getTaxName());
            holder.put("time", DateUtils.nowFormatYmdHfm());
            // Picks the message with the highest count, "timeout" in the example above, or null
            // when no point has a message.
            holder.put("top1FailedMsg", failedGroup.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null));

            // Times the Excel build, the upload and the send, and the elapsed time goes into the
            // log and the result message.
            Stopwatch stopwatch = Stopwatch.createStarted();

            // 生成并上传Excel，获取邮件附件
            EmailAttachment attachment = warnRuleCheckService.uploadExcelAndGet(ruleEntity, failedMonitorPoints);

            // 获取消息类型
            List<Integer> noticeTypes = Lists.newArrayList(StringUtils.split(ruleEntity.getNoticeType(), ","))
                    .stream().map(GeneralUtil::asInteger).collect(Collectors.toList());

            // Notice types are stored comma-separated, e.g. "1,2" gives [1,2], and mail is sent
            // only when an attachment exists and the EMAIL value is among them.
            if (null != attachment
                    && noticeTypes.contains(NoticeTypeEnum.EMAIL.getValue())) {
                // TODO now only implement the email type
                MessageContext messageContext = MessageContext.builder()
                        .tenantId(ruleEntity.getTenantId())
                        .subject(checkResult.getSubject())
                        .receiverList(Splitter.on(",").splitToList(ruleEntity.getReceiveEmails()))
                        .content(warnTypeEnum.getTemplate(holder))
                        .attachments(Collections.singletonList(attachment))
                        .build();

                // The send response is logged and embedded in the success message only.
                CommonResponse response = messageFactory.send(SendType.Email, messageContext);

                log.info("预警规则:{} 推送邮件[{}] 返回[{}] 生成Excel并上传文件发送邮件耗时[{}]",
                        id, messageContext.getReceiverList(), response.toString(), stopwatch.toString());

                return new ReturnT<>(ReturnT.SUCCESS_CODE,
                        String.format("预警规则:%s 推送邮件%s  返回[%s] 生成Excel并上传文件邮件耗时[%s]",
                                id, messageContext.getReceiverList(), response.toString(), stopwatch.toString()));
            }

            // Reached when the alarm fired but the attachment is null or the notice types do not
            // include EMAIL.
            return new ReturnT<>(ReturnT.FAIL_CODE,
                    String.format("预警规则:%s 触发了预警 附件生成或上传失败!", id));
        }

        // No alarm is a success result, so the job run counts as successful.
        return new ReturnT<>(ReturnT.SUCCESS_CODE,
                String.format("预警规则:%s 未触发预警", id));
    }

    /**
     * 根据预警规则数据，创建JobTask requestData
     *
     * @param ruleEntity 预警规则
     * @return JobTask requestData
     */
    private XxlJobInfo build(WarnRuleEntity ruleEntity) {
        XxlJobInfo xxlJobInfo = new XxlJobInfo();
        // The job id is set only when the rule already has a task id: insert leaves it unset, and
        // update points at the existing job.
        if (StringUtils.isNotBlank(ruleEntity.getXxlJobTaskId())) {
            xxlJobInfo.setId(GeneralUtil.asInteger(ruleEntity.getXxlJobTaskId()));
        }
        // Places the job in the executor group injected from configuration.
        xxlJobInfo.setJobGroup(jobGroup);
        xxlJobInfo.setJobDesc("监控运维自动生成");
        xxlJobInfo.setAuthor("developer");
        xxlJobInfo.setAlarmEmail("alerts@mail.example");
        xxlJobInfo.setScheduleType("CRON");
        // The job follows the rule's cron under the CRON schedule type.
        xxlJobInfo.setScheduleConf(ruleEntity.getCron());
        xxlJobInfo.setGlueType("BEAN");
        xxlJobInfo.setExecutorHandler("makeOutWarnHandler");
        // The job runs the makeOutWarnHandler bean handler with the rule id as its parameter.
        xxlJobInfo.setExecutorParam(GeneralUtil.asString(ruleEntity.getId()));
        // In XXL-JOB terms, FIRST routes to the group's first executor, DO_NOTHING skips missed
        // fire times, and SERIAL_EXECUTION queues overlapping runs.
        xxlJobInfo.setExecutorRouteStrategy("FIRST");
        xxlJobInfo.setChildJobId("");
        xxlJobInfo.setMisfireStrategy("DO_NOTHING");
        xxlJobInfo.setExecutorBlockStrategy("SERIAL_EXECUTION");
        // Zero retries and a zero timeout mean a failed run is not retried and a run has no time
        // limit.
        xxlJobInfo.setExecutorFailRetryCount(0);
        xxlJobInfo.setExecutorTimeout(0);
        xxlJobInfo.setGlueRemark("代码初始化");
        xxlJobInfo.setGlueSource("");
        return xxlJobInfo;
    }

}
