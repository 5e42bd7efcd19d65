/*
 * Answers paged condition queries for the 'traceRelation' entity by passing the query request to
 * the DAO, rewriting each returned row's keys with CommonUtils.replaceKey, and pairing the rows
 * with the page's total count. The DAO, supplied through the constructor, is the only state the
 * handler uses.
 */
package com.calnelor.monitoring.service.application.handler;

import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TraceRelationHandler extends DefaultEntityServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(TraceRelationHandler.class);
    private final TraceRelationDao traceRelationDao;

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('traceRelation')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        Page<Map<String, Object>> pageResult = traceRelationDao.findPageMapByCondition(cmd.getConditionQueryRequest());
        // Row order from the page is kept, and each row map is transformed on its own.
        List<Map<String,Object>> records = pageResult.getRows().stream().map(CommonUtils::replaceKey).collect(Collectors.toList());
        // Every completed call returns a Right; DAO exceptions propagate rather than becoming a
        // Left.
        return Either.right(Tuple.of(GeneralUtil.asInteger(pageResult.getSummary().getTotal()), records));
    }

    public TraceRelationHandler(final TraceRelationDao traceRelationDao) {
        this.traceRelationDao = traceRelationDao;
    }
}
