/*
 * Holds one nested holder per stored entity: its static code() returns the entity code, and its
 * EntityField constants carry field codes. Each holder has only static members and a private
 * constructor, and EntityField's constructor is package-private, so field codes are created only
 * in this package. Where a bean for the entity is shown in this package, each field code equals
 * the lowerCamel name of that bean field, so a bean field and its code have to change together.
 * Codes are plain strings compared exactly, so case matters, as the two trace id codes below show.
 */
package com.calnelor.ultraman.app.monitoringplatform.metadata.meta;

/**
 * Entity metadata: per entity its code ({@code code()}) and the codes of its fields (lowerCamel field names).
 */
public final class EntityMeta {

    /**
     * Covers seven of the Chain bean's eight fields, all but flowDefinition.
     */
    public static final class Chain {

        public static final EntityField CHAIN = new EntityField("chain");
        public static final EntityField CHAIN_NAME = new EntityField("chainName");
        public static final EntityField ENABLED = new EntityField("enabled");
        public static final EntityField END_EVENT = new EntityField("endEvent");
        public static final EntityField ID = new EntityField("id");
        public static final EntityField INDEX_DATA_TYPE = new EntityField("indexDataType");
        public static final EntityField PRODUCT_LINE = new EntityField("productLine");

        public static String code() {
            return "chain";
        }

        private Chain() {
        }
    }

    /**
     * Only the two link columns are named; the relation's id and terminal flag have no constants.
     */
    public static final class ChainEventRelation {

        public static final EntityField CHAIN_ID = new EntityField("chainId");
        public static final EntityField EVENT_ID = new EntityField("eventId");

        public static String code() {
            return "chainEventRelation";
        }

        private ChainEventRelation() {
        }
    }

    /**
     * Only four of the Event bean's eleven instance fields have constants; productLine, the apply
     * and create fields and deleteFlag have none.
     */
    public static final class Event {

        public static final EntityField DESCRIPTION = new EntityField("description");
        public static final EntityField EVENT_NAME = new EntityField("eventName");
        public static final EntityField EVENT_TYPE = new EntityField("eventType");
        public static final EntityField ID = new EntityField("id");

        public static String code() {
            return "event";
        }

        private Event() {
        }
    }

    /**
     * All four codes match EventChain bean fields; the entity code "eventChain" differs from
     * Chain's "chain", which both holders also use as a field code.
     */
    public static final class EventChain {

        public static final EntityField CHAIN = new EntityField("chain");
        public static final EntityField FLOW_DEFINITION = new EntityField("flowDefinition");
        public static final EntityField ID = new EntityField("id");
        public static final EntityField TENANT_ID = new EntityField("tenantId");

        public static String code() {
            return "eventChain";
        }

        private EventChain() {
        }
    }

    /**
     * Covers every JanusMapping bean field except id.
     */
    public static final class JanusMapping {

        public static final EntityField CREATE_TIME = new EntityField("createTime");
        public static final EntityField HAS_TERRITORY_RECEIPT = new EntityField("hasTerritoryReceipt");
        public static final EntityField MSG_ID = new EntityField("msgId");
        public static final EntityField SQS_ID = new EntityField("sqsId");

        public static String code() {
            return "janusMapping";
        }

        private JanusMapping() {
        }
    }

    /**
     * The constant's long name differs from its code; the stored field is janusMappingId, as on
     * the bean.
     */
    public static final class JanusTerritoryReceiveStatus {

        public static final EntityField JANUS_TERRITORY_RECEIVE_STATUS_AND_JANUS_MAPPING_RELATION_ID = new EntityField("janusMappingId");

        public static String code() {
            return "janusTerritoryReceiveStatus";
        }

        private JanusTerritoryReceiveStatus() {
        }
    }

    /**
     * Covers every MonitorPoint bean field except id.
     */
    public static final class MonitorPoint {

        public static final EntityField BUSINESS_STATUS = new EntityField("businessStatus");
        public static final EntityField BUSINESS_TIME = new EntityField("businessTime");
        public static final EntityField EVENT_TYPE = new EntityField("eventType");
        public static final EntityField PID = new EntityField("pid");
        public static final EntityField TRACE_ID = new EntityField("traceId");

        public static String code() {
            return "monitorPoint";
        }

        private MonitorPoint() {
        }
    }

    /**
     * Only chainId, chainType and nodeId have constants; node, prevNodeIds, nextNodeIds and flowId
     * have none.
     */
    public static final class NodeRelation {

        public static final EntityField CHAIN_ID = new EntityField("chainId");
        public static final EntityField CHAIN_TYPE = new EntityField("chainType");
        public static final EntityField NODE_ID = new EntityField("nodeId");

        public static String code() {
            return "nodeRelation";
        }

        private NodeRelation() {
        }
    }

    /**
     * Covers all seven Segment bean fields, keeping the "is" prefix in "isGenDefaultEvent".
     */
    public static final class Segment {

        public static final EntityField EVENT_TYPES = new EntityField("eventTypes");
        public static final EntityField FLOW_DEFINITION = new EntityField("flowDefinition");
        public static final EntityField GROUP_CODE = new EntityField("groupCode");
        public static final EntityField GROUP_NAME = new EntityField("groupName");
        public static final EntityField ID = new EntityField("id");
        public static final EntityField IS_GEN_DEFAULT_EVENT = new EntityField("isGenDefaultEvent");
        public static final EntityField PRODUCT_LINE = new EntityField("productLine");

        public static String code() {
            return "segment";
        }

        private Segment() {
        }
    }

    /**
     * Only groupId and nodeId have constants.
     */
    public static final class SegmentAttribute {

        public static final EntityField GROUP_ID = new EntityField("groupId");
        public static final EntityField NODE_ID = new EntityField("nodeId");

        public static String code() {
            return "segmentAttribute";
        }

        private SegmentAttribute() {
        }
    }

    /**
     * MY_TRACE_ID is "myTraceId" with a capital I, while TraceStatus uses "myTraceid"; each must
     * match its own store key exactly.
     */
    public static final class TraceRelation {

        public static final EntityField CHAIN_ID = new EntityField("chainId");
        public static final EntityField INDEX_DATA_TYPE = new EntityField("indexDataType");
        public static final EntityField KEYWORDS = new EntityField("keywords");
        public static final EntityField MONITOR_POINT_ID = new EntityField("monitorPointId");
        public static final EntityField MY_TRACE_ID = new EntityField("myTraceId");
        public static final EntityField OTLP_TRACE_ID = new EntityField("otlpTraceId");

        public static String code() {
            return "traceRelation";
        }

        private TraceRelation() {
        }
    }

    /**
     * These codes match the keys TraceStatus.fromOQSMap reads, including the lowercase-id
     * "myTraceid"; its startTime and endTime keys have no constants here.
     */
    public static final class TraceStatus {

        public static final EntityField CHAIN = new EntityField("chain");
        public static final EntityField CHAIN_CODE = new EntityField("chainCode");
        public static final EntityField DURATION = new EntityField("duration");
        public static final EntityField INTERVAL = new EntityField("interval");
        public static final EntityField INVOICE_CODE = new EntityField("invoiceCode");
        public static final EntityField INVOICE_NO = new EntityField("invoiceNo");
        public static final EntityField KEYWORDS = new EntityField("keywords");
        public static final EntityField MY_TRACEID = new EntityField("myTraceid");
        public static final EntityField PID = new EntityField("pid");

        public static String code() {
            return "traceStatus";
        }

        private TraceStatus() {
        }
    }

    /**
     * Only the id and warnType fields are named for the warn rule entity.
     */
    public static final class WarnRule {

        public static final EntityField ID = new EntityField("id");
        public static final EntityField WARN_TYPE = new EntityField("warnType");

        public static String code() {
            return "warnRule";
        }

        private WarnRule() {
        }
    }

    /**
     * Names the taxNo and warnRuleId fields of the warn rule company entity.
     */
    public static final class WarnRuleCompany {

        public static final EntityField TAX_NO = new EntityField("taxNo");
        public static final EntityField WARN_RULE_ID = new EntityField("warnRuleId");

        public static String code() {
            return "warnRuleCompany";
        }

        private WarnRuleCompany() {
        }
    }

    private EntityMeta() {
    }
}
