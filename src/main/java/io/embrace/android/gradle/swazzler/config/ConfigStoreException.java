/*
 * A checked exception for settings that can't be read as a YAML map.
 */
package io.embrace.android.gradle.swazzler.config;

public class ConfigStoreException extends Exception {

    public ConfigStoreException(String message) {
        super(message);
    }
}
