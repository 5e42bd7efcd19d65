/*
 * When the class loads, a static set of entity codes is built by reflectively invoking a static
 * code() method on each nested class of EntityMeta. It also holds a shared map and a default page
 * size of 1000.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import cn.hutool.core.util.ReflectUtil;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMetaConfiguration {

    private static final Logger log = LoggerFactory.getLogger(EntityMetaConfiguration.class);

    /**
     * Only the static block fills this set, and duplicate codes collapse into one entry.
     */
    public static final Set<String> ENTITY_META_CODES = Sets.newHashSet();

    public static final Map<String, Object> EMPTY_MAP = Maps.newHashMap();

    public static final Integer DEFAULT_PAGE_SIZE = 1000;

    static {
        // EntityMeta 实体对象
        for (Class innerClass : EntityMeta.class.getDeclaredClasses()) {
            try {

                // The target argument is ignored for a static method. Any failure here is caught
                // below, so one bad nested class only drops its own code.
                String entityCode = (String) ReflectUtil.getMethod(innerClass, "code")
                        .invoke(innerClass, null);
                ENTITY_META_CODES.add(entityCode);
            } catch (Exception e) {
                log.error("获取元数据对象代码失败", e);
            }
        }

        log.debug("EntityMetaCodes {}", ENTITY_META_CODES);
    }

}
