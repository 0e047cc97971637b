/*
 * Reads, changes and persists string properties by key.
 */
package com.brirenex.ji.util.properties.api;

public interface PropertiesManagementService {
    String getProperty(String key);
    void setProperty(String key, String value);
    void saveProperties();
}
