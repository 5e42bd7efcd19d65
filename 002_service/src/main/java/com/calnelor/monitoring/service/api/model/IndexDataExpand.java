/*
 * Holds the keyword values of an indexed record, with accessors generated by Lombok @Data. The
 * lists and the extend map start empty rather than null. Two hand-written getters derive values
 * from other fields: getInvoice from the invoice number and code, and getIndexDataType from the
 * indexDataTypes list. Because getIndexDataType is written by hand, Lombok does not generate a
 * getter for the stored indexDataType field.
 */
package com.calnelor.monitoring.service.api.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class IndexDataExpand {
    /**
     * indexData.indexDataTypes
     */
    private List<IndexDataType> indexDataTypes = Lists.newArrayList();
    /**
     * indexData.keywords
     */
    private List<String> keywords = Lists.newArrayList();

    /**
     * 关键字pid
     */
    private String pid;
    /**
     * indexDataTypes.type
     */
    private String indexDataType;
    /**
     * 关键字发票号码
     */
    private String invoiceNo;
    /**
     * 关键字发票代码
     */
    private String invoiceCode;
    /**
     * 关键字流水号
     */
    private String serialNo;
    /**
     * 关键字订单号
     */
    private String bizOrder;
    /**
     * 影像id
     */
    private String imageId;
    /**
     * 关键字批次号
     */
    private String batchNo;


    /**
     * 关键字sqs id
     */
    private String sqsId;

    /**
     * 关键字消息id
     */
    private String msgId;

    /**
     * 扩展关键字
     */
    private Map<String, String> extend = Maps.newHashMap();

    /**
     * When both are non-blank, joins number then code with a comma, e.g. number "123" and code
     * "ABC" give "123,ABC". Otherwise it returns the non-blank number, else the code as stored,
     * which may be null or blank.
     */
    public String getInvoice() {
        if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNo)) {
            return Joiner.on(",").join(invoiceNo, invoiceCode);
        }
        if (StringUtils.isNotBlank(invoiceNo)) {
            return invoiceNo;
        }
        return invoiceCode;
    }


    /**
     * Returns null for a null or empty list or a null first element; only the first element is
     * read.
     */
    public String getIndexDataType() {
        if (CollectionUtils.isEmpty(indexDataTypes)) {
            return null;
        }
        return Optional.ofNullable(indexDataTypes.get(0)).map(IndexDataType::code).orElse(null);
    }
}
