/*
 * Parses YAML text with SnakeYAML and flattens its top-level map into string keys and values,
 * which ConfigStore.load merges into its settings.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Settings written as a YAML map of keys to plain values.
 */
public class YamlConfigStoreSource {

    private final String text;

    public YamlConfigStoreSource(String text) {
        this.text = text;
    }

    public Map<String, String> read() throws ConfigStoreException {
        Object yaml;
        try {
            // SnakeYAML reports bad input with runtime exceptions, which become checked
            // ConfigStoreExceptions here.
            yaml = new Yaml().load(text);
        } catch (RuntimeException e) {
            throw new ConfigStoreException("Settings are not valid YAML: " + e.getMessage());
        }
        // Null, scalars and lists all fail this check.
        if (!(yaml instanceof Map)) {
            throw new ConfigStoreException("Settings must be a map of keys to values, found: " + yaml);
        }
        Map<String, String> settings = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) yaml).entrySet()) {
            // Nested values keep only their toString text, e.g. a list becomes "[a, b]". A null
            // value stays null, so ConfigStore.get answers it as if the key were unset.
            settings.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return settings;
    }
}
