/*
 * Holds a warning-rule request whose Bean Validation constraints are split across three groups, so
 * one class can be checked differently per call. Groups 1 and 3 require id. Group 2 requires the
 * rule's content fields and exactly one tax number and one company name. Group 3 also requires
 * enabled. Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.calnelor.monitoring.service.api.model;

import com.calnelor.monitoring.service.api.validator.ValidatorGroup1;
import com.calnelor.monitoring.service.api.validator.ValidatorGroup2;
import com.calnelor.monitoring.service.api.validator.ValidatorGroup3;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class WarnRuleRequest {

    /**
     * Checked only under groups 1 and 3, so a group 2 validation accepts a null id.
     */
    @NotNull(message = "id不能为空", groups = {ValidatorGroup1.class, ValidatorGroup3.class})
    private Long id;

    @NotBlank(message = "告警类型不能为空", groups = ValidatorGroup2.class)
    private String warnType;

    @NotBlank(message = "统计时间范围不能为空", groups = ValidatorGroup2.class)
    private String recentDays;

    @NotBlank(message = "预警数量类型不能为空", groups = {ValidatorGroup1.class, ValidatorGroup2.class})
    private String configType;

    @NotBlank(message = "预警数量值不能为空", groups = {ValidatorGroup1.class, ValidatorGroup2.class})
    private String configValue;

    @NotBlank(message = "通知方式必选", groups = ValidatorGroup2.class)
    private String noticeType;

    @Size(min = 1, max = 20, message = "邮箱个数最少{min},最多{max}个", groups = {ValidatorGroup1.class, ValidatorGroup2.class})
    private List<String> receiveEmails;

    @Size(min = 1, max = 24, message = "触发时间点个数最少{min},最多{max}个", groups = {ValidatorGroup1.class, ValidatorGroup2.class})
    private List<String> triggerTimes;

    /**
     * Under group 2 this allows exactly one entry, and taxNames has the same rule. Other groups
     * place no limit here.
     */
    @Size(min = 1, max = 1, message = "公司税号必须选择{min}个", groups = ValidatorGroup2.class)
    private List<String> taxNos;

    @Size(min = 1, max = 1, message = "公司名称必须选择{min}个", groups = ValidatorGroup2.class)
    private List<String> taxNames;

    @NotNull(message = "状态不能为空", groups = ValidatorGroup3.class)
    private Boolean enabled;

}
