// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.audit.domain;

public interface AuditEventProperty {
    String getPropertyType();
    void setPropertyType(String propertyType);
    String getValue();
    void setValue(String value);
    AuditEvent getAuditEvent();
    void setAuditEvent(AuditEvent auditEvent);
}
