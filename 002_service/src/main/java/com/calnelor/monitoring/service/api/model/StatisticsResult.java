/*
 * Holds a list of StatisticsInfo entries alongside inherited StatisticsTab data, with Lombok
 * generating accessors, toString, equals and hashCode.
 */
package com.calnelor.monitoring.service.api.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class StatisticsResult extends StatisticsTab {
    public StatisticsResult(List<StatisticsInfo> statistics) {
        this.statistics = statistics;
    }

    public StatisticsResult() {
    }

    private List<StatisticsInfo> statistics;
}
