/*
 * Loads apollo-client.properties from the classpath once, at class load, into one shared instance.
 * Lookups give the system property "apollo." + key precedence over the file. A missing file leaves
 * the settings empty and a read error is only logged, so lookups then fall back to system
 * properties or the caller's default.
 */
package com.calnelor.apollo.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local client settings: the classpath file apollo-client.properties, each key overridable by the
 * system property "apollo." + key.
 */
public final class ClientConfig {

    private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);
    private static final String CONFIG_FILE = "apollo-client.properties";
    private static final String SYSTEM_PREFIX = "apollo.";
    private static final ClientConfig CONFIG = new ClientConfig();

    private final Properties properties = new Properties();

    private ClientConfig() {
        // The context class loader is tried first, and the class's own loader when the thread has
        // none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClientConfig.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
        } catch (IOException e) {
            log.warn("读取{}失败: {}", CONFIG_FILE, e.getMessage());
        }
    }

    public static ClientConfig getConfig() {
        return CONFIG;
    }

    public String getProperty(String key) {
        String value = System.getProperty(SYSTEM_PREFIX + key);
        return value != null ? value : properties.getProperty(key);
    }

    public int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key);
        // Blank or unparsable values give the default: " 3000 " gives 3000, and "5s" gives the
        // default with a warning.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            log.warn("配置{}不是整数: {}", key, value);
            return defaultValue;
        }
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        // Any text other than true, in any case, gives false rather than the default: "yes" gives
        // false.
        return Boolean.parseBoolean(value.trim());
    }
}
