// Stand-in for the maker's general-core SpringCtxUtil: static bean lookups in the application context.
package com.calnelor.general.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringCtxUtil implements ApplicationContextAware {

    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /** The bean of that name. */
    public static Object getBean(String name) {
        return context().getBean(name);
    }

    /** The bean of that type. */
    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    private static ApplicationContext context() {
        ApplicationContext current = context;
        if (null == current) {
            throw new IllegalStateException("the application context is not started yet");
        }
        return current;
    }
}
