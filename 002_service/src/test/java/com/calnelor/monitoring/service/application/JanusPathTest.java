/*
 * End-to-end tests of how the service handles Janus messages. Each test publishes through
 * JanusMessageServer, waits for the service to react, then checks rows read through the DAOs, REST
 * answers, the Redis cache, or receipts read through AidedService.receiptRecord. Keys are made
 * unique with a UUID or nanoTime because all test classes share one application and one database.
 * Waiting is done by polling with await, since message handling is asynchronous.
 */
package com.calnelor.monitoring.service.application;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.general.cache.RedisService;
import com.calnelor.monitoring.service.ServiceTestBase;
import com.calnelor.monitoring.service.api.model.ReceiptDTO;
import com.calnelor.monitoring.service.application.handler.schedule.GetTerritoryReceiveHandler;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.JanusProperties;
import com.calnelor.monitoring.service.infrastructure.port.AidedService;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.EventMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mapper.SegmentAttributeMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.JanusMappingDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.JanusTerritoryReceiveStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusMappingEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusTerritoryReceiveStatusEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.MonitorPointEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.standin.JanusMessageServer;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Event;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.SegmentAttribute;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.fasterxml.jackson.databind.JsonNode;
import com.xxl.job.core.biz.model.ReturnT;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Messages pushed through the Janus message server stand-in to the started service (user monitoring-service), and the
 * receipts read back through the gateway stand-in.
 */
class JanusPathTest extends ServiceTestBase {

    private static final String API = "/api/monitoring-platform/v1/";
    private static final String SERVICE = "monitoring-service";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private AidedService aidedService;
    @Autowired
    private JanusProperties janusProperties;
    @Autowired
    private JanusMappingDao janusMappingDao;
    @Autowired
    private JanusTerritoryReceiveStatusDao statusDao;
    @Autowired
    private TraceRelationDao traceRelationDao;
    @Autowired
    private TraceStatusDao traceStatusDao;
    @Autowired
    private MonitorPointDao monitorPointDao;
    @Autowired
    private EventMapper eventMapper;
    @Autowired
    private SegmentAttributeMapper segmentAttributeMapper;
    @Autowired
    private RedisService redisService;
    @Autowired
    private GetTerritoryReceiveHandler getTerritoryReceiveHandler;

    /**
     * A sqsJanusMappingEvent whose msgId matches a trace relation's keywords is expected to be
     * stored with that relation's tenant, not yet marked as having a territory receipt, and
     * acknowledged with receipt status 1.
     */
    @Test
    void mappingEventIsStoredWithTheTenantOfItsTraceRelation() {
        String sqsId = "sqs-" + UUID.randomUUID();
        String msgId = "msg-" + UUID.randomUUID();
        TraceRelationEntity relation = new TraceRelationEntity();
        relation.setKeywords(msgId);
        relation.setIndexDataType("sqsId");
        relation.setTenantId(42L);
        relation.setTenantCode("t42");
        traceRelationDao.insert(relation);

        String janusMsgId = JanusMessageServer.publish("integration", "sqsJanusMappingEvent",
                "{\"sqsId\":\"" + sqsId + "\",\"msgId\":\"" + msgId + "\"}", SERVICE);

        // The condition also requires tenantId, so the tenantCode assertion below runs only once
        // the tenant has been set on the row.
        JanusMappingEntity mapping = await(() -> janusMappingDao.findOneBySqsIdAndMsgId(sqsId, msgId),
                m -> m != null && m.getTenantId() != null);
        assertThat(mapping.getTenantCode()).isEqualTo("t42");
        assertThat(mapping.getHasTerritoryReceipt()).isFalse();
        assertThat(awaitReceipt(janusMsgId)).extracting(ReceiptDTO::getStatus).containsExactly("1");
    }

    /**
     * Without a msgId the event is still acknowledged with status 1, but no mapping row for its
     * sqsId may exist.
     */
    @Test
    void mappingEventWithoutMsgIdIsAcknowledgedAndStoredNowhere() {
        String sqsId = "sqs-" + UUID.randomUUID();
        String janusMsgId = JanusMessageServer.publish("integration", "sqsJanusMappingEvent",
                "{\"sqsId\":\"" + sqsId + "\"}", SERVICE);

        // The receipt is awaited first, so the message has been handled before the empty lookup
        // runs.
        assertThat(awaitReceipt(janusMsgId)).extracting(ReceiptDTO::getStatus).containsExactly("1");
        assertThat(janusMappingDao.findByCondition(new RequestBuilder().field("sqsId", ConditionOp.eq, sqsId).build())).isEmpty();
    }

    @Test
    void territoryReceiverListsTheReceiptsOfAMessage() {
        String msgId = invoiceMessageReceivedByTheService();

        // territory-b, which is not connected, is expected in the list with status 2, and the
        // service with status 1.
        JsonNode answer = rest.getForObject(API + "common/territory/receiver?msgId=" + msgId, JsonNode.class);
        assertThat(answer.path("code").asInt()).isEqualTo(1);
        assertThat(answer.path("result").toString())
                .contains("{\"status\":\"1\",\"requestName\":\"invoiceIssue\",\"userName\":\"monitoring-service\"}")
                .contains("{\"status\":\"2\",\"requestName\":\"invoiceIssue\",\"userName\":\"territory-b\"}");

        // A code other than 1 counts as a refusal, and the message text has to match exactly.
        JsonNode refused = rest.getForObject(API + "common/territory/receiver?msgId=abc", JsonNode.class);
        assertThat(refused.path("code").asInt()).isNotEqualTo(1);
        assertThat(refused.path("message").asText()).isEqualTo("msgId错误");
    }

    /**
     * Builds the chain the details endpoint walks. It has an event of type
     * janus_territory_receive_complete and a segment attribute linking a new group id to it. It
     * also has a trace status, a relation from the my trace id to an OTLP trace id, and a monitor
     * point on that OTLP trace whose indexData names the Janus message.
     */
    @Test
    void eventDetailsShowReceiptAndNonReceiptUsersAlsoFromTheRedisCache() {
        String msgId = invoiceMessageReceivedByTheService();
        String suffix = UUID.randomUUID().toString();
        Event event = new Event();
        event.setEventType("janus_territory_receive_complete");
        event.setEventName("属地接收完成");
        Long eventId = eventMapper.insert(event);
        SegmentAttribute attribute = new SegmentAttribute();
        // nanoTime gives a group id unlikely to clash with rows left by other tests in the shared
        // database.
        attribute.setGroupId(System.nanoTime());
        attribute.setNodeId(eventId);
        segmentAttributeMapper.insert(attribute);
        TraceStatusEntity traceStatus = new TraceStatusEntity();
        traceStatus.setMyTraceid("my-" + suffix);
        traceStatusDao.insert(traceStatus);
        TraceRelationEntity relation = new TraceRelationEntity();
        relation.setMyTraceId("my-" + suffix);
        relation.setOtlpTraceId("otlp-" + suffix);
        traceRelationDao.insert(relation);
        MonitorPointEntity point = new MonitorPointEntity();
        point.setTraceId("otlp-" + suffix);
        point.setEventType("janus_territory_receive_complete");
        point.setBusinessStatus("success");
        point.setBusinessTime(new Date());
        // The form type:value uses msgId, the code of IndexDataType.MSG_ID.
        point.setIndexData("msgId:" + msgId);
        monitorPointDao.insert(point);

        String url = API + "event/details?segmentId=" + attribute.getGroupId() + "&traceId=my-" + suffix;
        JsonNode first = rest.getForObject(url, JsonNode.class).path("result").path(0);
        assertThat(first.path("receiptUser").asText()).isEqualTo(SERVICE);
        assertThat(first.path("notReceiptUser").asText()).isEqualTo("territory-b");
        // The first call stores the two receipts under janus:<msgId> in Redis. The second call
        // must return the same users, which covers the cached path.
        assertThat((List<?>) redisService.get("janus:" + msgId)).hasSize(2);
        JsonNode cached = rest.getForObject(url, JsonNode.class).path("result").path(0);
        assertThat(cached.path("receiptUser").asText()).isEqualTo(SERVICE);
        assertThat(cached.path("notReceiptUser").asText()).isEqualTo("territory-b");
    }

    @Test
    void territoryReceiveJobStoresTheStatusesOfOldMappingsAndMarksThem() {
        String msgId = invoiceMessageReceivedByTheService();
        String sqsId = "sqs-" + UUID.randomUUID();
        JanusMessageServer.publish("integration", "sqsJanusMappingEvent",
                "{\"sqsId\":\"" + sqsId + "\",\"msgId\":\"" + msgId + "\"}", SERVICE);
        JanusMappingEntity mapping = await(() -> janusMappingDao.findOneBySqsIdAndMsgId(sqsId, msgId), m -> m != null);
        // Moves the creation time back ten minutes (10 * 60 * 1000 = 600000 ms) so that the job
        // picks the mapping up as an old one.
        mapping.setCreateTime(new Date(System.currentTimeMillis() - 10 * 60 * 1000));
        janusMappingDao.updateById(mapping);

        // Runs the scheduled handler directly with an empty parameter rather than waiting for
        // xxl-job to trigger it.
        assertThat(getTerritoryReceiveHandler.execute("")).isEqualTo(ReturnT.SUCCESS);

        JanusMappingEntity marked = janusMappingDao.findOneById(mapping.getId());
        assertThat(marked.getHasTerritoryReceipt()).isTrue();
        assertThat(marked.getIsArrived()).isTrue();
        List<JanusTerritoryReceiveStatusEntity> statuses = statusDao.findByCondition(
                new RequestBuilder().field("janusMappingId", ConditionOp.eq, mapping.getId()).build());
        // One status row per receiving user is expected, tied to the mapping id, with the same
        // status codes the receipts showed.
        assertThat(statuses).extracting(s -> s.getUserName() + ":" + s.getStatus() + ":" + s.getMsgId())
                .containsExactlyInAnyOrder(SERVICE + ":1:" + msgId, "territory-b:2:" + msgId);
    }

    /** An invoice message to the service and to territory-b (not connected); the service, with no listener on its queue, acknowledges it. */
    private String invoiceMessageReceivedByTheService() {
        String msgId = JanusMessageServer.publish("integration", "invoiceIssue", "{\"invoiceNo\":\"1\"}", SERVICE, "territory-b");
        // Returning only after the service's receipt lets callers rely on it existing, while
        // territory-b's receipt stays at status 2.
        awaitReceipt(msgId);
        return msgId;
    }

    private List<ReceiptDTO> awaitReceipt(String msgId) {
        // A receipt counts only when it belongs to the service and its status is not 2, so the
        // wait ends once the service has answered.
        return await(() -> {
            ResponseEntity<List<ReceiptDTO>> response = aidedService.receiptRecord("test", janusProperties.getAction(),
                    janusProperties.getGateWayAuthentication(), msgId);
            return response.getResult();
        }, receipts -> receipts.stream().anyMatch(r -> SERVICE.equals(r.getUserName()) && !"2".equals(r.getStatus())));
    }

    /**
     * Polls up to 100 more times with 100 ms sleeps, about 10 seconds, until done holds. It then
     * asserts done, so a timeout fails with the last value in the message. An interrupt restores
     * the flag and polling goes on; later sleeps then throw at once, so the loop ends quickly.
     */
    private static <T> T await(Supplier<T> supplier, Predicate<T> done) {
        T value = supplier.get();
        for (int i = 0; i < 100 && !done.test(value); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            value = supplier.get();
        }
        assertThat(done.test(value)).as("awaited %s", value).isTrue();
        return value;
    }
}
