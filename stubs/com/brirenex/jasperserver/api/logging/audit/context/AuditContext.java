// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

import java.util.List;

public interface AuditContext {
    interface AuditContextCallback {
        void execute();
    }

    interface AuditContextCallbackWithEvent {
        void execute(AuditEvent auditEvent);
    }

    List<AuditEvent> getAllAuditEvents();
    List<AuditEvent> getAuditEvents(String auditEventTypeName);
    AuditEvent getOpenedAuditEvent(String auditEventTypeName);
    List<AuditEvent> getOpenedAuditEvents();
    void closeAuditEvent(AuditEvent auditEvent);
    AuditEvent createAuditEvent(String auditEventTypeName);
    AuditEvent createAuditEvent(String auditEventTypeName, String resourceUri, String resourceType);
    AuditEvent getOrCreateAuditEvent(String auditEventTypeName);
    void addPropertyToAuditEvent(String propertyTypeName, Object param, AuditEvent auditEvent);
    void setResourceTypeToAuditEvent(String resourceType, AuditEvent auditEvent);
    void doInAuditContext(AuditContextCallback callback);
    void doInAuditContext(String auditEventType, AuditContextCallbackWithEvent callback);
    void doInAuditContext(String[] auditEventTypes, AuditContextCallbackWithEvent callback);
    void flushContext();
}
