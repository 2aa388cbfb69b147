package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugin's settings, key to value. A later load overrides the keys it holds.
 */
public class ConfigStore {

    private final Map<String, String> settings = new HashMap<>();

    public void load(YamlConfigStoreSource source) throws ConfigStoreException {
        settings.putAll(source.read());
    }

    /**
     * Returns null when the key is not set.
     */
    public String get(String key) {
        return settings.get(key);
    }
}
