/*
 * Sets up one MyBatis-Plus interceptor chain: a pagination interceptor declared through
 * properties, then a guard against updates and deletes on a whole table. A custom SQL injector is
 * registered as the primary bean.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class MybatisPlusConfiguration {

    /**
     * 分页插件
     */
    @Bean
    public MybatisPlusInterceptor paginationInterceptor() {
        MybatisPlusInterceptor paginationInterceptor = new MybatisPlusInterceptor();

        Properties properties = new Properties();
        // The "@page" key names the inner interceptor class, and "page:" keys set its fields.
        properties.setProperty("@page", "com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor");
        // With overflow on, a request past the last page returns the first page. maxLimit caps a
        // page at 500 rows.
        properties.setProperty("page:overflow", "true");
        properties.setProperty("page:dbType", "mysql");
        properties.setProperty("page:maxLimit", "500");
        // Pagination is registered first, so it runs ahead of the block-attack guard added below.
        paginationInterceptor.setProperties(properties);

        //防止全表更新与删除
        paginationInterceptor.addInnerInterceptor(new BlockAttackInnerInterceptor());
        return paginationInterceptor;

    }

    @Primary
    @Bean
    public MySqlInjector mySqlInjector(){

        return new MySqlInjector();

    }

}
