/*
 * Base for warning-rule checks of one ConfigType: subclasses report their type and check a rule
 * against monitoring codes, collecting reasons in failReasons. The shared uploadExcelAndGet turns
 * failed monitor points into an Excel sheet, uploads it through FileService under the rule's
 * tenant and creator, and returns an email attachment that points at the file URL.
 */
package com.calnelor.monitoring.service.application.serivce;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcel;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.file.FileService;
import com.calnelor.general.message.model.EmailAttachment;
import com.calnelor.monitoring.service.application.domain.BizOrderExlData;
import com.calnelor.monitoring.service.application.domain.WarnRuleCheckResult;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleCompanyEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.ConfigType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预警规则检测
 *
 */
public abstract class AbstractWarnRuleCheckService {

    private static final Logger log = LoggerFactory.getLogger(AbstractWarnRuleCheckService.class);

    /**
     * 获取规则类型
     * @return
     */
    protected abstract ConfigType configType();

    /**
     * 规则号检测
     * @param ruleEntity
     * @param monitoringCodes
     * @param ruleCompanyEntity
     * @param failReasons
     * @return
     */
    public abstract WarnRuleCheckResult check(WarnRuleEntity ruleEntity,
                                              List<String> monitoringCodes,
                                              WarnRuleCompanyEntity ruleCompanyEntity,
                                              List<String> failReasons);

    /**
     * 构建上传excel文件返回
     * @param ruleEntity
     * @param failedMonitorPoints
     * @return
     */
    public EmailAttachment uploadExcelAndGet(WarnRuleEntity ruleEntity, List<MonitorPointEntity> failedMonitorPoints) {
        // One sheet row per failed point, carrying its order, business status, business time and
        // status message.
        List<BizOrderExlData> orderExlDataList = failedMonitorPoints.stream().map(mp -> {
            BizOrderExlData orderExlData = new BizOrderExlData();
            orderExlData.setBizOrder(mp.getBizOrder());
            orderExlData.setBusinessStatus(mp.getBusinessStatus());
            orderExlData.setBusinessTime(mp.getBusinessTime());
            orderExlData.setStatusMessage(mp.getStatusMessage());
            return orderExlData;
        }).collect(Collectors.toList());


        EmailAttachment emailAttachment = new EmailAttachment();
        emailAttachment.setDisplayName("失败订单明细清单");

        FileService fileService = SpringCtxUtil.getBean(FileService.class);
        // The name carries a timestamp to the second and is used both as the local path and as the
        // uploaded file name.
        String fileName = String.format("累计开票失败订单数_%s.xlsx", DateUtils.format(new Date(), "yyyyMMddHHmmss"));

        File file = null;
        InputStream inputStream = null;
        try {
            // EasyExcel writes the workbook to a path relative to the process working directory.
            EasyExcel
                    .write(fileName, BizOrderExlData.class)
                    .sheet("失败订单明细清单")
                    .doWrite(orderExlDataList);

            // The same relative path is reopened so the written file can be streamed to the file
            // service.
            file = new File(fileName);
            inputStream = new FileInputStream(file);


            // Tenant and creating user of the rule own the upload and are needed again to resolve
            // its URL.
            Long fileId = fileService.uploadFile(ruleEntity.getTenantId(), ruleEntity.getCreateUserId(), inputStream, fileName);
            String fileUrl = fileService.getFileUrl(ruleEntity.getTenantId(), ruleEntity.getCreateUserId(), fileId);
            emailAttachment.setFileUrl(fileUrl);
            return emailAttachment;
        } catch (Exception e) {
            // Any failure in writing or uploading is only logged; the method then falls through
            // and returns null instead of throwing.
            log.error("累计开票失败预警[{}] 生产Excel和上传文件服务 异常[{}]", ruleEntity.getId(), e.getMessage(), e);
        } finally {
            // The stream is closed before the file is deleted, and a close failure is logged
            // without hiding the result.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
            // The local file is removed on both success and failure, so no workbook stays in the
            // working directory.
            FileUtil.del(file);
        }

        // Reached only after an exception, so callers must handle a null attachment.
        return null;
    }
}
