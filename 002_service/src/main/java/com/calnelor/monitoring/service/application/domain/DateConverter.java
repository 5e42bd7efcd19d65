/*
 * EasyExcel write converter that turns Date fields into yyyy-MM-dd text cells, so the time of day
 * is dropped.
 */
package com.calnelor.monitoring.service.application.domain;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter implements Converter<Date> {

  private static final String PATTERN_YYYY_MM_DD = "yyyy-MM-dd";

  @Override
  public Class<Date> supportJavaTypeKey() {
    return Date.class;
  }

  @Override
  public WriteCellData<String> convertToExcelData(WriteConverterContext<Date> context)  {

    Date date = context.getValue();
    // A new SimpleDateFormat is made on each call, since that class is not thread-safe. It uses
    // the default time zone. A null date gives a null cell.
    return null == date ? null : new WriteCellData(new SimpleDateFormat(PATTERN_YYYY_MM_DD).format(date));
  }
}
