/*
 * Maps an audit event between its client form and its stored form. copyFromClient fills this
 * object from any AuditEvent, and toClient builds a new client event through a ResourceFactory.
 * Both copy the seven scalar fields with one copyFields helper and rebuild each property with the
 * other helper, which links the property to its owning event and appends it to that event's list.
 * The kind of stored property is chosen by createRepoAuditEventProperty, which the archive
 * subclass overrides to get archive properties.
 */
package com.brirenex.ji.logging.audit.domain.hibernate;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A live audit event as stored.
 */
public class RepoAuditEvent implements AuditEvent, IdedObject {
    private Long id;
    private String eventType;
    private Date eventDate;
    private String username;
    private String tenantId;
    private String requestType;
    private String resourceUri;
    private String resourceType;
    /**
     * Starts empty, so a new event has no properties; the property copy helper fills it by
     * appending.
     */
    private List<AuditEventProperty> auditEventProperties = new ArrayList<AuditEventProperty>();

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public List<AuditEventProperty> getAuditEventProperties() {
        return auditEventProperties;
    }

    /**
     * The stored copy of one of this event's properties.
     */
    protected RepoAuditEventProperty createRepoAuditEventProperty() {
        return new RepoAuditEventProperty();
    }

    /**
     * The argument is cast to AuditEvent, so any other type fails with ClassCastException; id is
     * not among the copied fields.
     */
    public void copyFromClient(Object clientObject, PersistentObjectResolver resolver) {
        AuditEvent auditEvent = (AuditEvent) clientObject;
        copyFields(auditEvent, this);
        for (AuditEventProperty property : auditEvent.getAuditEventProperties()) {
            // Going through the overridable factory lets an archive event get archive properties;
            // copyFields then points the property at this event and appends it to
            // auditEventProperties.
            RepoAuditEventProperty repoProperty = createRepoAuditEventProperty();
            copyFields(property, repoProperty, this);
        }
    }

    public Object toClient(ResourceFactory clientMappingFactory) {
        // The factory picks the concrete class that stands for AuditEvent, so the result is a
        // fresh client object rather than this one.
        AuditEvent auditEvent = (AuditEvent) clientMappingFactory.newObject(clientMappingFactory.getImplementationClass(AuditEvent.class));
        copyFields(this, auditEvent);
        for (AuditEventProperty property : auditEventProperties) {
            AuditEventProperty clientProperty = (AuditEventProperty) clientMappingFactory.newObject(
                    clientMappingFactory.getImplementationClass(AuditEventProperty.class));
            // Passing the client event rather than this makes each client property point at, and
            // be listed in, the new client event.
            copyFields(property, clientProperty, auditEvent);
        }
        return auditEvent;
    }

    /**
     * Copies scalar fields only; the target's id and property list are left as they are.
     */
    private static void copyFields(AuditEvent from, AuditEvent to) {
        to.setEventType(from.getEventType());
        to.setEventDate(from.getEventDate());
        to.setUsername(from.getUsername());
        to.setTenantId(from.getTenantId());
        to.setRequestType(from.getRequestType());
        to.setResourceUri(from.getResourceUri());
        to.setResourceType(from.getResourceType());
    }

    /**
     * Copies the property into "to" and adds it to the given event.
     */
    private static void copyFields(AuditEventProperty from, AuditEventProperty to, AuditEvent event) {
        to.setPropertyType(from.getPropertyType());
        to.setValue(from.getValue());
        to.setAuditEvent(event);
        event.getAuditEventProperties().add(to);
    }
}
