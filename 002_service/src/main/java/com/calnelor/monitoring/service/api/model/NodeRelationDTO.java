package com.calnelor.monitoring.service.api.model;

import com.google.common.collect.Lists;
import lombok.Data;

import java.util.List;
import java.util.Objects;

/**
 * flow展示出来了信息
 */
@Data
public class NodeRelationDTO {
    /**
     * 节点id
     */
    private Long id;
    /**
     * 节点id
     */
    private Long nodeId;
    /**
     * 当前节点唯一标识
     */
    private String flowId;
    /**
     * 节点
     */
    private String node;

    /**
     * 节点名
     */
    private String nodeName;

    /**
     * 层级
     */
    private Integer level;

    /**
     * 1：落下 2:处理中  3:处理完成
     */
    private Integer receiveStatus;

    /**
     * 当前节点产生的事件数量
     */
    private Integer count;

    /**
     * 前置节点  唯一标识
     */
    private List<Long> prevNodeIds;

    /**
     * 后置节点  唯一标识
     */
    private List<Long> nextNodeIds;

    /**
     * 当前节点的操作类型0：处理中 1：处理完成
     */
    private List<Integer> operatorTypes;

    /**
     * 时间间隔
     */
    private String interval;

    /**
     * 流转当前 Node 的节点，如果是一个， 那么直接是 子节点属性放 nextNodeIds， 如果有多个，那么 从上而下依次挂在儿子节点 childNodes
     */
    private List<NodeRelationDTO> childNodes;

    public List<Integer> getOperatorTypes() {
        if (Objects.equals("janus_territory_receive_complete", this.getNode())) {
            this.operatorTypes = Lists.newArrayList(0, 1);
        } else {
            this.operatorTypes = Lists.newArrayList(0);
        }
        return this.operatorTypes;
    }
}
