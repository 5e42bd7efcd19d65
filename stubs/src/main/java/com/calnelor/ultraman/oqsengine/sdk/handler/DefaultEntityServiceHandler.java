// Stand-in for the maker's OQS SDK default entity handler: create/update/delete/search on the entity store bean of the command's code.
package com.calnelor.ultraman.oqsengine.sdk.handler;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

@Slf4j
public class DefaultEntityServiceHandler implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    private final Map<String, AbstractDataStoreAdapter<?>> stores = new ConcurrentHashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        return onStore(cmd.getMetaData(), store -> store.insert(cmd.getBody()));
    }

    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        if (cmd.getId() == null) {
            return Either.left("id is required");
        }
        return onStore(cmd.getMetaData(), store -> store.updateById(cmd.getBody(), Long.valueOf(cmd.getId())));
    }

    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        if (cmd.getId() == null) {
            return Either.left("id is required");
        }
        return onStore(cmd.getMetaData(), store -> store.deleteById(Long.valueOf(cmd.getId())));
    }

    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return onStore(cmd.getMetaData(), store -> {
            Page<Map<String, Object>> page = store.findPageMapByCondition(cmd.getConditionQueryRequest());
            return Tuple.of(Math.toIntExact(page.getSummary().getTotal()), page.getRows());
        });
    }

    private <R> Either<String, R> onStore(Map<String, String> metaData, Function<AbstractDataStoreAdapter<?>, R> action) {
        String code = null == metaData ? null : metaData.get("code");
        if (!StringUtils.hasText(code)) {
            return Either.left("entity code is missing");
        }
        AbstractDataStoreAdapter<?> store = store(code);
        if (null == store) {
            return Either.left("no entity store for code [" + code + "]");
        }
        try {
            return Either.right(action.apply(store));
        } catch (Exception e) {
            log.error("entity store [{}] failed", code, e);
            return Either.left(String.valueOf(e.getMessage()));
        }
    }

    /**
     * The store bean whose entity class, in lowerCamel, is the code.
     */
    private AbstractDataStoreAdapter<?> store(String code) {
        AbstractDataStoreAdapter<?> cached = stores.get(code);
        if (null != cached) {
            return cached;
        }
        for (AbstractDataStoreAdapter<?> bean : applicationContext.getBeansOfType(AbstractDataStoreAdapter.class).values()) {
            Class<?> entityClass = ResolvableType.forClass(ClassUtils.getUserClass(bean))
                    .as(AbstractDataStoreAdapter.class).resolveGeneric(0);
            if (null != entityClass && code.equals(StringUtils.uncapitalize(entityClass.getSimpleName()))) {
                stores.put(code, bean);
                return bean;
            }
        }
        return null;
    }
}
