/*
 * Feeds monitor points into the running service through both of its inputs and checks what it
 * stores. One input is OTLP spans serialized as TracesData onto the Kafka topic otlp_spans; the
 * other is MonitorEvent JSON on the two SQS queues. Each test first writes a fresh chain of two
 * events through the mappers, with the second marked terminal. It then publishes points for that
 * chain and polls with until, because collection runs asynchronously. Results are read back as
 * monitor points by trace id, and as the trace status reached through the trace relation of a
 * keyword such as a bizOrder, pid or invoice number.
 */
package com.calnelor.monitoring.service.application.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.amazonaws.services.sqs.AmazonSQS;
import com.calnelor.monitoring.service.ServiceTestBase;
import com.calnelor.monitoring.service.infrastructure.port.MessageProducer;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainEventRelationMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.ChainMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.ChainEventRelation;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.google.protobuf.ByteString;

import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.InstrumentationScope;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.ScopeSpans;
import io.opentelemetry.proto.trace.v1.Span;
import io.opentelemetry.proto.trace.v1.TracesData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Monitor points in: spans on otlp_spans, MonitorEvent JSON on both SQS queues, and KafkaAdapter out.
 */
class MonitorPointCollectTest extends ServiceTestBase {

    /**
     * The embedded broker takes the records written by publish and answers the admin query for
     * committed offsets.
     */
    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private AmazonSQS amazonSQS;
    @Autowired
    private MessageProducer messageProducer;
    @Autowired
    private EventMapper eventMapper;
    @Autowired
    private ChainMapper chainMapper;
    @Autowired
    private ChainEventRelationMapper chainEventRelationMapper;
    @Autowired
    private MonitorPointDao monitorPointDao;
    @Autowired
    private TraceRelationDao traceRelationDao;
    @Autowired
    private TraceStatusDao traceStatusDao;
    /**
     * Names of the two SQS queues; send creates each queue by name to get its URL.
     */
    @Value("${sqs.queue.monitor-point}")
    private String queue;
    @Value("${sqs.queue.monitor-point-compatibility}")
    private String compatibilityQueue;

    @Test
    void spansWithTwoPidsFollowTheChainToDone() throws Exception {
        String[] events = chainOfTwoEvents();
        String bizOrder = "bo-" + UUID.randomUUID();
        byte[] traceId = traceId();
        // One span of the start event carrying a bizOrder and two pids; version "0.0.1" is
        // accepted, unlike the "0.0.0" of the version test.
        publish(span(traceId, events[0], "0.0.1", true, bizOrder, "p1-" + bizOrder, "p2-" + bizOrder));

        // the second pid's point is the last one the span gives: its progress puts both pids on the status
        until(() -> StringUtils.contains(statusOf(bizOrder).getPid(), "p2-" + bizOrder));
        // Points are stored under the hex string that TraceId.fromBytes gives; the one span yields
        // two points, both of the start event.
        List<MonitorPointEntity> points = monitorPointDao.findByTraceIds(List.of(TraceId.fromBytes(traceId)));
        assertThat(points).extracting(MonitorPointEntity::getEventType).containsExactly(events[0], events[0]);
        TraceStatusEntity status = statusOf(bizOrder);
        // Only the start event has arrived, so the chain is still "ing".
        assertThat(status.getChainStatus()).isEqualTo("ing");
        assertThat(status.getPid()).contains("p1-" + bizOrder);
        // The status's relations cover both pids and the bizOrder, so any of the three keywords
        // leads to this status.
        assertThat(traceRelationDao.findByMyTraceId(status.getMyTraceid())).extracting(TraceRelationEntity::getKeywords)
                .containsOnly("p1-" + bizOrder, "p2-" + bizOrder, bizOrder);

        // The terminal event on the same trace finishes the chain and adds a third point.
        publish(span(traceId, events[1], "0.0.1", true, bizOrder));
        until(() -> "done".equals(statusOf(bizOrder).getChainStatus()));
        assertThat(monitorPointDao.findByTraceIds(List.of(TraceId.fromBytes(traceId)))).hasSize(3);
    }

    @Test
    void pidLedChainFinishesTheSecondPidOfOneTrace() {
        // A chain keyed by pid. The first message lists two pids, and the status is looked up
        // through the second one.
        String[] events = chainOfTwoEvents("pid");
        String pid = "p2-" + UUID.randomUUID();
        String traceId = UUID.randomUUID().toString();
        send(queue, "{\"traceId\":\"" + traceId + "\",\"eventType\":\"" + events[0] + "\",\"success\":true,"
                + "\"businessTime\":1700000000000,\"indexData\":{\"pid\":[\"p1-" + pid + "\",\"" + pid + "\"]}}");
        // Waiting for the end time makes sure the first message is fully collected before the
        // terminal one is sent.
        until(() -> null != statusOf(pid).getEndTime());
        // the terminal event of the second pid finishes the status its relations were merged into
        send(queue, "{\"traceId\":\"" + traceId + "\",\"eventType\":\"" + events[1] + "\",\"success\":true,"
                + "\"businessTime\":1700000001000,\"indexData\":{\"pid\":[\"" + pid + "\"]}}");
        until(() -> "done".equals(statusOf(pid).getChainStatus()));
    }

    @Test
    void spanOfAnotherVersionIsAcknowledgedAndStoredNowhere() throws Exception {
        String[] events = chainOfTwoEvents();
        byte[] traceId = traceId();
        // Version "0.0.0" is not the accepted one; the record's offset is kept for the wait below.
        long offset = publish(span(traceId, events[0], "0.0.0", true, "bo-old"));

        TopicPartition partition = new TopicPartition("otlp_spans", 0);
        // A committed offset is the next one to read, so an offset above the record's means group
        // "monitoring-service" has consumed and acknowledged it.
        until(() -> broker.doWithAdminFunction(admin -> {
            try {
                var committed = admin.listConsumerGroupOffsets("monitoring-service").partitionsToOffsetAndMetadata().get().get(partition);
                return null != committed && committed.offset() > offset;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // Although the record was acknowledged, no point exists for its trace.
        assertThat(monitorPointDao.findByTraceIds(List.of(TraceId.fromBytes(traceId)))).isEmpty();
    }

    @Test
    void unregisteredEventTypeStoresNothing() throws Exception {
        String[] events = chainOfTwoEvents();
        byte[] unregistered = traceId();
        byte[] registered = traceId();
        // one TracesData: its spans are collected in order
        publish(span(unregistered, "unregistered_" + events[0], "0.0.1", true, "bo-" + UUID.randomUUID()),
                span(registered, events[0], "0.0.1", true, "bo-" + UUID.randomUUID()));

        // The registered span comes after the unregistered one in the same record. Once its point
        // exists, the unregistered span has been handled, so the empty result below is final.
        until(() -> !monitorPointDao.findByTraceIds(List.of(TraceId.fromBytes(registered))).isEmpty());
        assertThat(monitorPointDao.findByTraceIds(List.of(TraceId.fromBytes(unregistered)))).isEmpty();
    }

    @Test
    void monitorEventsOnBothQueuesAreCollectedAndAFailedPointFailsTheTrace() {
        String[] events = chainOfTwoEvents();
        String bizOrder = "bo-" + UUID.randomUUID();
        String traceId = UUID.randomUUID().toString();
        // Index data holds one bizOrder and an empty pid list.
        send(queue, "{\"traceId\":\"" + traceId + "\",\"eventType\":\"" + events[0] + "\",\"success\":true,"
                + "\"businessTime\":1700000000000,\"indexData\":{\"bizOrder\":[\"" + bizOrder + "\"],\"pid\":[]}}");
        // the end time is written by the progress update, the last step of collecting
        until(() -> null != statusOf(bizOrder).getEndTime());
        // Only the start event has been collected, so the chain stays "ing".
        assertThat(statusOf(bizOrder).getChainStatus()).isEqualTo("ing");

        // The terminal event arrives on the compatibility queue, with success false and a status
        // message.
        send(compatibilityQueue, "{\"traceId\":\"" + traceId + "\",\"eventType\":\"" + events[1] + "\",\"success\":false,"
                + "\"statusMessage\":\"seller refused\",\"businessTime\":1700000001000,\"indexData\":{\"bizOrder\":[\"" + bizOrder + "\"]}}");
        until(() -> "fail".equals(statusOf(bizOrder).getChainStatus()));
        // Here the trace id is the UUID string as sent, not a hex id from bytes.
        assertThat(monitorPointDao.findByTraceIds(List.of(traceId))).hasSize(2);
        TraceStatusEntity status = statusOf(bizOrder);
        assertThat(status.getStatusMessage()).isEqualTo("seller refused");
        // The interval is the difference of the two businessTimes: 1700000001000 - 1700000000000 =
        // 1000 ms.
        assertThat(status.getTraceInterval()).isEqualTo(1000L);
    }

    @Test
    void invoiceLedChainFindsItsTraceStatusByTheInvoiceNumber() {
        String[] events = chainOfTwoEvents("invoice");
        // The keyword is the whole invoice string, comma included, and the status is looked up by
        // it unchanged.
        String invoice = "no-" + UUID.randomUUID() + ",C1";
        String traceId = UUID.randomUUID().toString();
        // Both events carry the same invoice on one trace and are sent start first, then terminal.
        for (String event : events) {
            send(queue, "{\"traceId\":\"" + traceId + "\",\"eventType\":\"" + event + "\",\"success\":true,"
                    + "\"businessTime\":1700000000000,\"indexData\":{\"invoice\":[\"" + invoice + "\"]}}");
        }
        until(() -> "done".equals(statusOf(invoice).getChainStatus()));
    }

    @Test
    void kafkaAdapterPutsARecordWithItsHeadersOnTheBroker() {
        String topic = "adapter_" + UUID.randomUUID();
        broker.addTopics(topic);
        // Two headers are given; the blank value " " is expected to be dropped on sending.
        messageProducer.send(topic, Map.of("tenant", "t-1", "blank", " "), "hello");

        // Consumer group "adapter-test" without auto-commit; getSingleRecord waits up to 30 s for
        // the record.
        Map<String, Object> props = KafkaTestUtils.consumerProps("adapter-test", "false", broker);
        try (Consumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            ConsumerRecord<String, String> record = KafkaTestUtils.getSingleRecord(consumer, topic, 30_000L);
            assertThat(record.value()).isEqualTo("hello");
            assertThat(new String(record.headers().lastHeader("tenant").value())).isEqualTo("t-1");
            // No header named blank arrives with the record.
            assertThat(record.headers().lastHeader("blank")).isNull();
        }
    }

    /** Two events on a new chain keyed by bizOrder; the second is the chain's terminal event. */
    private String[] chainOfTwoEvents() {
        return chainOfTwoEvents("bizOrder");
    }

    private String[] chainOfTwoEvents(String indexDataType) {
        // The first 8 characters of a UUID keep the chain and event names distinct across tests.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        Chain chain = new Chain();
        chain.setChain("chain_" + suffix);
        chain.setChainName("chain " + suffix);
        chain.setIndexDataType(indexDataType);
        chain.setEnabled(true);
        // The mapper's insert answers the new id, which the relations below refer to.
        Long chainId = chainMapper.insert(chain);
        String[] types = {"start_" + suffix, "end_" + suffix};
        for (int i = 0; i < types.length; i++) {
            Event event = new Event();
            event.setEventType(types[i]);
            ChainEventRelation relation = new ChainEventRelation();
            relation.setChainId(chainId);
            relation.setEventId(eventMapper.insert(event));
            // Only the second event, index 1, is terminal; a chain reaches "done" through it.
            relation.setTerminal(i == 1);
            chainEventRelationMapper.insert(relation);
        }
        return types;
    }

    private TraceStatusEntity statusOf(String bizOrder) {
        // The cast selects the findOneByKeyWord overload whose second argument is a Long, here
        // passed as null.
        TraceRelationEntity relation = traceRelationDao.findOneByKeyWord(bizOrder, (Long) null);
        TraceStatusEntity status = null == relation ? null : traceStatusDao.findOneByTraceId(relation.getMyTraceId());
        // Answering an empty entity instead of null lets the until conditions call getters before
        // anything is stored.
        return null == status ? new TraceStatusEntity() : status;
    }

    private static byte[] traceId() {
        // 16 random bytes, the length of an OTLP trace id.
        byte[] bytes = new byte[16];
        ThreadLocalRandom.current().nextBytes(bytes);
        return bytes;
    }

    private static Span span(byte[] traceId, String eventType, String version, boolean success, String bizOrder, String... pids) {
        // The event data travels as span attributes: strings, a boolean success, and businessTime
        // as the current milliseconds.
        Span.Builder span = Span.newBuilder().setTraceId(ByteString.copyFrom(traceId)).setName(eventType)
                .addAttributes(string("eventType", eventType)).addAttributes(string("version", version))
                .addAttributes(KeyValue.newBuilder().setKey("success").setValue(AnyValue.newBuilder().setBoolValue(success)))
                .addAttributes(KeyValue.newBuilder().setKey("businessTime").setValue(AnyValue.newBuilder().setIntValue(System.currentTimeMillis())))
                .addAttributes(string("indexData.bizOrder.0", bizOrder));
        // Pids become indexData.pid.0, indexData.pid.1 and so on in the order given, while the
        // bizOrder is always at index 0.
        for (int i = 0; i < pids.length; i++) {
            span.addAttributes(string("indexData.pid." + i, pids[i]));
        }
        return span.build();
    }

    private static KeyValue string(String key, String value) {
        return KeyValue.newBuilder().setKey(key).setValue(AnyValue.newBuilder().setStringValue(value)).build();
    }

    /** Publishes the spans as a TracesData of the monitor platform's scope and answers the record's offset. */
    private long publish(Span... spans) throws Exception {
        // All spans go into one ResourceSpans and one ScopeSpans under the scope
        // monitor-platform-tracer, and so into one Kafka record.
        TracesData data = TracesData.newBuilder().addResourceSpans(ResourceSpans.newBuilder().addScopeSpans(ScopeSpans.newBuilder()
                .setScope(InstrumentationScope.newBuilder().setName("monitor-platform-tracer")).addAllSpans(List.of(spans)))).build();
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                new ByteArraySerializer(), new ByteArraySerializer())) {
            // No key is set. get() blocks until the broker acknowledges the write, so the offset
            // is that of the written record.
            return producer.send(new ProducerRecord<>("otlp_spans", data.toByteArray())).get().offset();
        }
    }

    private void send(String queueName, String body) {
        // createQueue answers the URL of the queue with that name and creates the queue when it is
        // absent.
        amazonSQS.sendMessage(amazonSQS.createQueue(queueName).getQueueUrl(), body);
    }

    /** Waits up to 30 s for the condition. */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // Polls every 200 ms; the assertion fails the test at the first check after the
            // deadline.
            assertThat(System.currentTimeMillis()).as("condition not met in 30 s").isLessThan(end);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
