// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.audit.domain;

import com.brirenex.jasperserver.api.logging.context.LoggableEvent;

import java.util.Date;
import java.util.List;

public interface AuditEvent extends LoggableEvent {
    String getEventType();
    void setEventType(String eventType);
    Date getEventDate();
    void setEventDate(Date eventDate);
    String getUsername();
    void setUsername(String username);
    String getTenantId();
    void setTenantId(String tenantId);
    String getRequestType();
    void setRequestType(String requestType);
    String getResourceUri();
    void setResourceUri(String resourceUri);
    String getResourceType();
    void setResourceType(String resourceType);
    List<AuditEventProperty> getAuditEventProperties();
}
