/*
 * Holds one process-wide map of client properties, replaced as a whole by addAll, and reads typed
 * values from it with a fallback default. getVal takes the expected type from the default's
 * runtime class, so a stored value of another type, such as an Integer read with a String default,
 * is logged and the default returned.
 */
package com.calnelor.apollo.client.netty;

import com.google.common.collect.Maps;
import com.calnelor.apollo.utils.JacksonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JanusClientProperties{
	private static final Logger log = LoggerFactory.getLogger(JanusClientProperties.class);
	static volatile Map<String, Object> JANUS_CLIENT_PROPERTIES = Maps.newConcurrentMap();
	static String MD5Hex = null;
	
	protected static <V> V getVal(String name,V defaultValue) {
	    Object value = JANUS_CLIENT_PROPERTIES.get(name);
	    if(value ==null) {
	    	return defaultValue;
	    }
		@SuppressWarnings("unchecked")
		Class<V> type = (Class<V>) defaultValue.getClass();
		if (!type.isAssignableFrom(value.getClass())) {
			if (log.isWarnEnabled()) {
				log.warn("Skipping header '" + name + "'expected type [" + type + "], but got ["
						+ value.getClass() + "]");
			}
			return defaultValue;
		}
		return type.cast(value);
	}
	
	static void addAll(Map<String, Object> properties) {
		// The new map is copied into a fresh ConcurrentHashMap and published through the volatile
		// field, so readers see either the old map or the new one.
		JANUS_CLIENT_PROPERTIES = new ConcurrentHashMap<>(properties);
	}
	
	public static void main(String[] args) {
		JANUS_CLIENT_PROPERTIES.put("111", 11);
		String json = JacksonUtil.getInstance().toJson(JANUS_CLIENT_PROPERTIES);
		Map<String, Object> map = JacksonUtil.getInstance().fromJson(json, HashMap.class);
		addAll(map);
		int intValue = getVal("111",10);
		System.out.println(intValue);
	}
}
