/*
 * MyBatis plugin that fills audit fields on entity parameters just before a write statement
 * executes. intercept reads the current user from the context map, unpacks the mapper parameter
 * into individual objects, and passes each one to setDefaultContext. setDefaultContext picks
 * create or update stamping from the statement's command type. Those methods write fields through
 * reflective setters and then let the statement proceed; other command types pass through
 * unchanged.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql;

import com.calnelor.general.utils.ReflectUtil;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.springframework.stereotype.Component;

/**
 * 默认sql拦截器.
 *
 **/
@Intercepts({
    // Executor.update carries INSERT, UPDATE and DELETE statements alike, so this one signature
    // sees every write, but only the first two get stamped.
    @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})
})
@Component
public class UserContextInterceptor implements Interceptor {

    private final ContextService contextService;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // If the context has no "user" entry, user is null and only the timestamps are set further
        // down.
        IAuthorizedUser user = (IAuthorizedUser) getContext().get("user");

        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();

        Object parameter = invocation.getArgs()[1];

        // Multi-argument mapper methods arrive as a ParamMap, which can hold the same object under
        // both its named key and a paramN key, so such an object may be stamped twice.
        if(parameter instanceof MapperMethod.ParamMap){

            MapperMethod.ParamMap<?> map = (MapperMethod.ParamMap) parameter;
            map.forEach((k,v) -> {
                // A List value is treated as a batch and each element is stamped; an empty list is
                // skipped.
                if (v instanceof List) {
                    List<?> batchList = (List<?>) v;
                    if (CollectionUtils.isNotEmpty(batchList)) {
                        for (Object o : batchList) {
                            setDefaultContext(sqlCommandType, user, o);
                        }
                    }
                } else {
                    setDefaultContext(sqlCommandType, user, v);
                }
            });
        } else {
            setDefaultContext(sqlCommandType, user, parameter);
        }

        return invocation.proceed();
    }

    private void setDefaultContext(SqlCommandType sqlCommandType, IAuthorizedUser user, Object o) {
        if (SqlCommandType.INSERT.equals(sqlCommandType)) {
            setDefaultCreate(user, o);
        } else if (SqlCommandType.UPDATE.equals(sqlCommandType)) {
            setDefaultUpdate(user, o);
        }
    }

    private void setDefaultCreate(IAuthorizedUser user, Object o) {
        // An already present createUserId is preserved. User and tenant fields are only filled
        // when it is null and a user exists, but createTime is always overwritten.
        Object value = ReflectUtil.getProperty(o, "createUserId");
        if (null == value) {
            Optional.ofNullable(user).ifPresent(u -> {
                ReflectUtil.invoke(o, "setCreateUserId", u.getId());
                // Uses getUsername when getUserName is blank.
                ReflectUtil.invoke(o, "setCreateUserName", StringUtils.isNotBlank(u.getUserName()) ? u.getUserName() : u.getUsername());
                ReflectUtil.invoke(o, "setTenantId", u.getTenantId());
                ReflectUtil.invoke(o, "setTenantCode", u.getTenantCode());
            });
        }
        ReflectUtil.invoke(o, "setCreateTime", new Date());
    }

    private void setDefaultUpdate(IAuthorizedUser user, Object o) {
        // Update stamping never touches tenant fields; updateTime is always refreshed.
        Object value = ReflectUtil.getProperty(o, "updateUserId");
        if (null == value) {
            Optional.ofNullable(user).ifPresent(u -> {
                ReflectUtil.invoke(o, "setUpdateUserId", u.getId());
                ReflectUtil.invoke(o, "setUpdateUserName", StringUtils.isNotBlank(u.getUserName()) ? u.getUserName() : u.getUsername());
            });
        }
        ReflectUtil.invoke(o, "setUpdateTime", new Date());
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {

    }

    public UserContextInterceptor(ContextService contextService) {
        this.contextService = contextService;
    }

    private Map<String, Object> getContext() {
        // A null contextService yields an empty map, so the user lookup returns null rather than
        // throwing.
        return Optional.ofNullable(contextService).map(ContextService::getAll).orElseGet(Collections::emptyMap);
    }

}
