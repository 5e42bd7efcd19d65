package com.calnelor.monitoring.service.infrastructure.constract;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * xxl-job-admin 按任务id操作(jobinfo/start、stop、remove)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class XxlJobRequest {
    /**
     * 任务id
     */
    private Integer id;
}
