/*
 * Extends the join-aware MyBatis-Plus injector so that mappers keep every method the parent
 * supplies and also gain InsertBatchSomeColumn.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;
import com.github.yulichang.injector.MPJSqlInjector;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL注入器: 保留 mybatis-plus 与 mybatis-plus-join 的方法, 增加批量插入 insertBatchSomeColumn.
 */
public class MySqlInjector extends MPJSqlInjector {

    @Override
    public List<AbstractMethod> getMethodList(Class<?> mapperClass, TableInfo tableInfo) {
        // Copying into an ArrayList lets the extra method be added whatever list type the parent
        // returns.
        List<AbstractMethod> methods = new ArrayList<>(super.getMethodList(mapperClass, tableInfo));
        methods.add(new InsertBatchSomeColumn());
        return methods;
    }
}
