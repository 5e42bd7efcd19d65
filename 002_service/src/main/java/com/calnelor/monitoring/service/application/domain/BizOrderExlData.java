/*
 * Row model for an EasyExcel export of business orders. Each field becomes one column headed by
 * its label, and the business time is written through DateConverter.
 */
package com.calnelor.monitoring.service.application.domain;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class BizOrderExlData {

  @ExcelProperty("业务单号")
  private String bizOrder;

  @ExcelProperty("业务状态")
  private String businessStatus;

  @ExcelProperty("失败原因")
  private String statusMessage;

  @ExcelProperty(value = "业务时间", converter = DateConverter.class)
  private Date businessTime;

}
