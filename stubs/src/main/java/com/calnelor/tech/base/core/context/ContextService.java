// Stand-in for the maker's tech-base ContextService: per-thread request context values (the signed-in user under "user").
package com.calnelor.tech.base.core.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContextService {

    private final ThreadLocal<Map<String, Object>> context = ThreadLocal.withInitial(HashMap::new);

    /** A read-only view of the current thread's context values. */
    public Map<String, Object> getAll() {
        return Collections.unmodifiableMap(context.get());
    }

    /** Sets a context value of the current thread (null removes it). */
    public void set(String key, Object value) {
        if (null == value) {
            context.get().remove(key);
        } else {
            context.get().put(key, value);
        }
    }

    /** Forgets every context value of the current thread. */
    public void clear() {
        context.remove();
    }
}
