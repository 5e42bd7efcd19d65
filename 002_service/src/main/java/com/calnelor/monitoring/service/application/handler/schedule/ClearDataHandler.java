/*
 * Runs a scheduled purge of expired rows from several tables at once and reports a total and a
 * time taken for each table. It reads a setting that maps a bean name to a number of days. A Redis
 * marker key stops runs from overlapping. One task per entry is submitted to a pool sized to the
 * map, and each task deletes in batches through a store adapter. The success text and error text
 * from every task are joined into the job result, which is marked failed when any error text
 * exists.
 */
package com.calnelor.monitoring.service.application.handler.schedule;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.collect.Lists;
import com.calnelor.general.cache.RedisService;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.MonitorPointDao;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 *
 * 清理数据
 */
@Service
@AllArgsConstructor
@Slf4j
public class ClearDataHandler {

    private final RedisService redisService;
    private final CommonProperties commonProperties;

    @XxlJob("clearDataHandler")
    public ReturnT<String> execute(String param) {
        // The job name doubles as the Redis marker key; while that key exists, a new run returns
        // failure without touching any data.
        String key = "clearDataHandler";
        Object data = redisService.get(key);
        if(null != data){
            log.info("清理数据正在执行中");
            return new ReturnT<>(ReturnT.FAIL_CODE, "清理数据任务正在执行中");
        }
        StringBuilder sucBuilder = new StringBuilder();
        StringBuilder errBuilder = new StringBuilder();
        Map<String, String> confMap = CommonUtils.str2Map(commonProperties.getDataClear());
        if(MapUtils.isNotEmpty(confMap)){
            // One thread per configured entry, so every entry is cleared at the same time; an
            // empty setting skips this block and returns success with an empty message.
            ExecutorService service = Executors.newFixedThreadPool(confMap.size());
            try {
                // The 20-minute expiry lets the marker lapse by itself if the finally block never
                // runs; normally the key is deleted when this block exits, including on the
                // failure return.
                redisService.set(key, "1", 20L, TimeUnit.MINUTES);
                List<Callable<Tuple2<String, String>>> tasks = Lists.newArrayList();
                confMap.forEach((mapper, days) -> tasks.add(() -> clearExpire(mapper, days)));
                // invokeAll blocks until every task has finished; clearExpire catches its own
                // exceptions, so a table's failure arrives as error text rather than through
                // future.get.
                List<Future<Tuple2<String, String>>> futures = service.invokeAll(tasks);
                for(Future<Tuple2<String, String>> future : futures){
                    Tuple2<String, String> result = future.get();
                    sucBuilder.append(result._1);
                    errBuilder.append(result._2);
                }
            }catch (Exception e){
                log.error("清理数据异常[{}]", e.getMessage(), e);
                return new ReturnT<>(ReturnT.FAIL_CODE, "执行失败" + e.getMessage());
            }finally {
                service.shutdown();
                redisService.delete(key);
            }
        }
        if(StringUtils.isNotBlank(errBuilder.toString())){
            log.info("清理数据完成[{}][{}]", errBuilder.toString(), sucBuilder.toString());
            return new ReturnT<>(ReturnT.FAIL_CODE, String.format("%s %s", errBuilder.toString(), sucBuilder.toString()));
        }
        log.info("清理数据完成[{}]", sucBuilder.toString());
        return new ReturnT<>(ReturnT.SUCCESS_CODE, String.format("%s", sucBuilder.toString()));
    }

    private Tuple2<String, String> clearExpire(String mapper, String days){
        StringBuilder sucBuilder = new StringBuilder();
        StringBuilder errBuilder = new StringBuilder();

        try{
            // The setting key must be the Spring bean name of an AbstractMySqlStoreAdapter; a
            // wrong name or type falls into the catch and becomes this entry's error text.
            AbstractMySqlStoreAdapter storeAdapter = (AbstractMySqlStoreAdapter)SpringCtxUtil.getBean(mapper);
            QueryWrapper wrapper = new QueryWrapper();
            // Only the bean named monitorPointDao gets an extra filter that excludes the event
            // types listed as values of the warn-type-events setting; the wrapper is built once
            // and reused for every batch.
            if(StringUtils.uncapitalize(MonitorPointDao.class.getSimpleName()).equals(mapper)){
                Map<String, String > eventMap = CommonUtils.str2Map(commonProperties.getWarnTypeEvents());
                wrapper.notIn("event_type", eventMap.values().toArray());
            }
            long start = System.currentTimeMillis();

            // total keeps the first element of the first call's result only; later calls never
            // change it.
            Long total = null;
            Tuple2<Long, Integer> result;
            do {
                result = storeAdapter.deleteExpireByDays(GeneralUtil.asInteger(days), commonProperties.getClearBatchSize(), wrapper);
                if(null == total){
                    total = result._1;
                }
            }while (result._1 > result._2);
            long cost = System.currentTimeMillis()-start;
            sucBuilder.append(String.format("清理数据[%s]总条数[%s]耗时[%s]", mapper, total, cost)).append(";");
        }catch (Exception e){
            log.error("清理数据 error {} {}", mapper, e.getMessage(), e);
            errBuilder.append(String.format("清理数据[%s]异常[%s]", mapper, e.getMessage())).append(";");
        }
        return Tuple.of(sucBuilder.toString(), errBuilder.toString());
    }

}
