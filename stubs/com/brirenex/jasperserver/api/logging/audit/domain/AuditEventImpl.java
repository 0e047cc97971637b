// Stand-in for the host server's client audit event bean; open until closed.
package com.brirenex.jasperserver.api.logging.audit.domain;

import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditEventImpl implements AuditEvent, CloseableEvent {
    private String eventType;
    private Date eventDate;
    private String username;
    private String tenantId;
    private String requestType;
    private String resourceUri;
    private String resourceType;
    private List<AuditEventProperty> auditEventProperties = new ArrayList<AuditEventProperty>();
    private boolean closed;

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

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
