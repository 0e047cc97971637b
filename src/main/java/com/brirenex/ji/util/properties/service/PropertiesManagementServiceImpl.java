/*
 * Keeps all properties in one in-memory Properties object that is read from and written back to a
 * single repository uri. initialize loads the stored text, getProperty and setProperty work only
 * on memory, and saveProperties serializes everything and replaces the stored content.
 */
package com.brirenex.ji.util.properties.service;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.util.properties.api.PropertiesManagementService;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Keeps the properties as java.util.Properties text at one repository uri.
 */
public class PropertiesManagementServiceImpl implements PropertiesManagementService {
    private static final String PROPERTIES_URI = "/properties/GlobalProperties.properties";
    private RepositoryService repository;
    private final Properties properties = new Properties();

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    /**
     * Needs setRepository first; null content leaves the properties as they are, and loaded
     * entries are added to any already in memory.
     */
    public void initialize() {
        String content = repository.getContent(PROPERTIES_URI);
        if (content == null)
            return;
        try {
            properties.load(new StringReader(content));
        } catch (IOException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Only the in-memory copy changes; nothing reaches the repository until saveProperties.
     */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Writes every property, not just changed ones, and overwrites the whole content at the uri.
     */
    public void saveProperties() {
        StringWriter writer = new StringWriter();
        try {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new JSExceptionWrapper(e);
        }
        repository.saveContent(PROPERTIES_URI, writer.toString());
    }
}
