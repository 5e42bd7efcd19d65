/*
 * Maps warning kinds to integer codes, and each constant renders its own notification body from a
 * template file. The constant's code picks which template file is read. The caller's map supplies
 * the values that the template reads.
 */
package com.calnelor.monitoring.service.infrastructure.enums;

import com.calnelor.general.utils.EnumValue;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import jetbrick.template.JetEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: WarnTypeEnum
 */
public enum WarnTypeEnum implements EnumValue {
    /**
     * 销方开具失败订单
     */
    SELLER_MAKE_FAIL_ORDER(0) {
        @Override
        public String getTemplate(Map<String, Object> holder) {
            // The path is built from the code, so SELLER_MAKE_FAIL_ORDER, whose code is 0, reads
            // "/template/email_0.tpl".
            InputStream templateStream = CommonUtils.getResourceAsStream("/template/email_" + SELLER_MAKE_FAIL_ORDER.value + ".tpl");
            String content = CommonUtils.asString(templateStream);
            StringWriter out = new StringWriter();
            // Renders the template text with holder as its variables, writing the output into out,
            // whose text is then returned.
            JetEngine.create().createTemplate(content).render(holder, out);
            return out.toString();
        }
    };

    private final static Logger log = LoggerFactory.getLogger(WarnTypeEnum.class);

    private final Integer value;

    WarnTypeEnum(Integer value) {
        this.value = value;
    }

    public abstract String getTemplate(Map<String, Object> holder);

    @Override
    public Integer getValue() {
        return value;
    }
}
