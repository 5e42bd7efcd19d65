/*
 * Consumes OTLP trace batches from the otlp_spans Kafka topic and turns qualifying spans into
 * MonitorEvent objects for the monitor point service. Each message is decoded as TracesData, and
 * only spans under the scope named monitor-platform-tracer with attribute version 0.0.1 are kept.
 * Span attributes are copied into event fields, and prefixed attributes are grouped into the index
 * map and the trace map. The whole batch is then handed to a dedicated thread pool as one task.
 * The message is acknowledged only after that hand-off succeeds, or when nothing in it was usable.
 */
package com.calnelor.monitoring.service.application.listener.kafka;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.calnelor.general.executor.thread.MyThreadPoolExecutor;
import com.calnelor.general.starter.logger.TraceContext;
import com.calnelor.general.starter.logger.annotation.Trace;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.application.serivce.MonitorPointService;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.ScopeSpans;
import io.opentelemetry.proto.trace.v1.Span;
import io.opentelemetry.proto.trace.v1.TracesData;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Component;

/**
 *
 * 接收kafka算子事件
 *
 */
@Component
@Slf4j
public class MonitorPointListener {

    private final MonitorPointService monitorPointService;

    private final MyThreadPoolExecutor myThreadPoolExecutor;

    /**
     * When no alarm service bean exists, processing errors are only logged.
     */
    private final Optional<XplatExceptionAlarmService> alarmService;


    /**
     * The qualifier selects the thread pool bean named receiveKafkaThreadPoolExecutor, which runs
     * all event collection.
     */
    public MonitorPointListener(MonitorPointService monitorPointService, @Qualifier("receiveKafkaThreadPoolExecutor") MyThreadPoolExecutor myThreadPoolExecutor, Optional<XplatExceptionAlarmService> alarmService) {
        this.monitorPointService = monitorPointService;
        this.myThreadPoolExecutor = myThreadPoolExecutor;
        this.alarmService = alarmService;
    }

    /**
     * The acknowledgement is manual. A message is acknowledged when its events were queued or it
     * held none. A decode or collection error is logged without acknowledging. A rejection by the
     * pool is rethrown without acknowledging.
     */
    @Trace(logException = false)
    @KafkaListener(topics = "otlp_spans")
    public void onMessage(byte[] buff, Acknowledgment ack) {
        // false 可能因为系统资源问题无法接收数据
        boolean isAck = false;
        try {
            // parseFrom throws on bytes that are not a valid TracesData message; the general catch
            // logs that and leaves the message unacknowledged.
            TracesData tracesData = TracesData.parseFrom(buff);
            List<MonitorEvent> monitorEvents = parseTracesData(tracesData);
            if (CollectionUtils.isNotEmpty(monitorEvents)) {
                isAck = collect(monitorEvents);
            } else {
                // 有可能出现无法解析的数据无法ACK 导致堵塞
                isAck = true;
            }
        } catch (RejectedExecutionException rejectedExecutionException) {
            // Rethrown so that the Kafka listener container sees a pool that is full, instead of
            // the message being dropped silently.
            throw rejectedExecutionException;
        } catch (Exception e) {
            log.error("", e);
        } finally {
            if (isAck) {
                ack.acknowledge();
            }
        }
    }

    /**
     * Returns true only if the batch was accepted by the pool; this says nothing about whether
     * collection later succeeds inside the worker.
     */
    private boolean collect(List<MonitorEvent> monitorEvents) {
        boolean result = false;
        try {
            //异步线程处理
            myThreadPoolExecutor.executor().execute(() -> monitorEvents.forEach(monitorEvent -> monitorPointService.collect(monitorEvent, false)));
            result = true;
        } catch (RejectedExecutionException rejectedExecutionException) {
            if (log.isDebugEnabled()) {
                log.debug("reject execute message topic[{}] data[{}]", "otlp_spans", monitorEvents);
            }
            throw rejectedExecutionException;
        } catch (Exception e) {
            log.error("process spans error", e);
            // Other submission errors raise a notice tagged with the current trace id and leave
            // the result false.
            alarmService.ifPresent(service -> service.createNotice(TraceContext.getTraceId(), e, "executeSpans"));
        }
        return result;
    }

    /**
     * Flattens resource spans into scope spans and then into spans, keeping only events that
     * parseSpan accepted.
     */
    private List<MonitorEvent> parseTracesData(TracesData tracesData) {
        return tracesData.getResourceSpansList().stream()
                .map(ResourceSpans::getScopeSpansList)
                .flatMap(Collection::stream)
                .filter(s -> StringUtils.equals(s.getScope().getName(), "monitor-platform-tracer"))
                .map(ScopeSpans::getSpansList)
                .flatMap(Collection::stream)
                .map(this::parseSpan)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Returns empty for any span whose version attribute is not exactly 0.0.1; a missing version
     * becomes an empty string and is rejected the same way.
     */
    private Optional<MonitorEvent> parseSpan(Span span) {
        // 指标, 外部参数, 外部上下文
        List<KeyValue> attributesList = span.getAttributesList();

        // OpenTelemetry renders the trace id bytes as a lowercase hex string.
        String traceId = TraceId.fromBytes(span.getTraceId().toByteArray());


        MonitorEvent monitorEvent = new MonitorEvent();
        monitorEvent.setTraceId(traceId);

        getKeyValue(attributesList, "tenantId", AnyValue::getStringValue).ifPresent(monitorEvent::setTenantId);

        String version = getKeyValue(attributesList, "version", AnyValue::getStringValue).orElse("");
        monitorEvent.setVersion(version);

        getKeyValue(attributesList, "eventType", AnyValue::getStringValue).ifPresent(monitorEvent::setEventType);

        getKeyValue(attributesList, "ip", AnyValue::getStringValue).ifPresent(monitorEvent::setIp);
        getKeyValue(attributesList, "clientId", AnyValue::getStringValue).ifPresent(monitorEvent::setClientId);
        getKeyValue(attributesList, "env", AnyValue::getStringValue).ifPresent(monitorEvent::setEnv);

        // 低版本不解析
        if (!StringUtils.equals("0.0.1", version)) {
            log.info("version is not match 0.0.1 ,version:{},eventType:{},env:{},clientId:{},ip:{},traceId:{}",
                    version, monitorEvent.getEventType(), monitorEvent.getEnv(), monitorEvent.getClientId(), monitorEvent.getIp(), monitorEvent.getTraceId());
            return Optional.empty();
        }

        String chainMainName = getKeyValue(attributesList, "chainMainName", AnyValue::getStringValue).orElse(null);
        String chainSubName = getKeyValue(attributesList, "chainSubName", AnyValue::getStringValue).orElse(null);

        // skipNulls drops missing parts, so main order with sub pay gives order-pay, main order
        // alone gives order, and neither gives an empty string.
        String chain = Joiner.on("-").skipNulls().join(chainMainName, chainSubName);
        monitorEvent.setChain(chain);

        Multimap<String, String> indexMultimap = ArrayListMultimap.create();
        final Map<String, List<String>> indexData = new HashMap<>();
        // Values sharing a grouped key keep their attribute order in the list stored for that key.
        mapValue(attributesList, "indexData", indexMultimap);
        indexMultimap.keySet().forEach(k -> indexData.put(k, Lists.newArrayList(indexMultimap.get(k))));
        monitorEvent.setIndexData(indexData);

        monitorEvent.setTraceData(getTraceData(attributesList));

        // A protobuf AnyValue getter returns the type's default value when the attribute holds a
        // different type, so a string-typed interval yields 0 rather than being skipped.
        getKeyValue(attributesList, "interval", AnyValue::getIntValue).ifPresent(monitorEvent::setInterval);
        getKeyValue(attributesList, "statusCode", AnyValue::getStringValue).ifPresent(monitorEvent::setStatusCode);

        getKeyValue(attributesList, "businessTime", AnyValue::getIntValue).ifPresent(monitorEvent::setBusinessTime);

        getKeyValue(attributesList, "success", AnyValue::getBoolValue).ifPresent(monitorEvent::setSuccess);

        // A blank message leaves statusMessage unset.
        getKeyValue(attributesList, "statusMessage", AnyValue::getStringValue).ifPresent(msg -> {
            if (StringUtils.isNotBlank(msg)) {
                monitorEvent.setStatusMessage(msg);
            }
        });

        log.info("collect monitorPoint:{}", monitorEvent);
        return Optional.of(monitorEvent);
    }

    private Map<String, String> getTraceData(List<KeyValue> attributesList) {
        final Map<String, String> traceData = new HashMap<>();
        // Strips the prefix, so traceData.orderNo becomes key orderNo; when a key repeats, the
        // later attribute overwrites the earlier one.
        attributesList.stream().filter(kv -> kv.getKey().startsWith("traceData."))
                .forEach(keyValue -> traceData.put(StringUtils.substringAfter(keyValue.getKey(), "traceData."), keyValue.getValue().getStringValue()));
        return traceData;
    }

    /**
     * The first attribute with a matching key wins, and any later duplicates are ignored.
     */
    private <T> Optional<T> getKeyValue(List<KeyValue> attributesList, String key, Function<AnyValue, T> function) {
        return attributesList.stream()
                .filter(kv -> StringUtils.equals(kv.getKey(), key))
                .map(keyValue -> {
                    T value = function.apply(keyValue.getValue());
                    log.debug("getKeyValue[{}][{}]", key, value);
                    return value;
                })
                .findFirst();
    }

    private void mapValue(List<KeyValue> attributesList, String key, Multimap<String, String> result) {
        String prefix = key + ".";
        attributesList.forEach(kv -> {
            if (kv.getKey().startsWith(prefix)) {
                // Drops the prefix and then the last dotted segment, so indexData.cpu.0 groups
                // under cpu; indexData.cpu has no further dot and stays cpu, because
                // substringBeforeLast returns the whole string when the separator is absent.
                String mpKey = StringUtils.substringBeforeLast(StringUtils.substringAfter(kv.getKey(), prefix), ".");
                String value = kv.getValue().getStringValue();
                result.put(mpKey, value);
                log.debug("getKeyValue[{}][{}]", kv.getKey(), value);
            }
        });
    }

}
