/*
 * Consumes messages from the sqsJanusMappingEvent queue, parses each body as a CallbackMapping and
 * forwards those carrying a message id to JanusService.pubCallback. Both return paths give the
 * same positive acknowledgement, so bodies without an id are accepted and dropped.
 */
package com.calnelor.monitoring.service.application.listener;

import com.alibaba.fastjson.JSON;
import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.apollo.janus.standalone.sdk.message.AbsGlobalMessageEventWithResultListener;
import com.calnelor.apollo.janus.standalone.sdk.message.AckTuple;
import com.calnelor.monitoring.service.api.model.CallbackMapping;
import com.calnelor.monitoring.service.application.serivce.JanusService;

import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@GlobalMessageEventListener(queueName = "sqsJanusMappingEvent")
@Component
@AllArgsConstructor
public class JanusMessageListener extends AbsGlobalMessageEventWithResultListener {

    private static final Logger log = LoggerFactory.getLogger(JanusMessageListener.class);


    private final JanusService janusService;

    @Override
    public AckTuple<Boolean, String> onMessageWithResult(String messageId, Map headers, String messageBody, String source) {
        // One success tuple serves both exits; if parsing or the callback throws, the method
        // leaves without returning it.
        AckTuple<Boolean, String> ackTuple = new AckTuple<>(true, "处理成功");
        log.info("janus pubCallback messageId[{}]headers[{}]source[{}]body[{}]", messageId, headers, source, messageBody);
        CallbackMapping mapping = JSON.parseObject(messageBody, CallbackMapping.class);
        // A blank or missing msgId stops handling here, before the service is called.
        if(StringUtils.isBlank(mapping.getMsgId())){
            return ackTuple;
        }
        janusService.pubCallback(mapping);
        return ackTuple;
    }

}
