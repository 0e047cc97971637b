// Stand-in for the host server's client audit event property bean.
package com.brirenex.jasperserver.api.logging.audit.domain;

public class AuditEventPropertyImpl implements AuditEventProperty {
    private String propertyType;
    private String value;
    private AuditEvent auditEvent;

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public AuditEvent getAuditEvent() {
        return auditEvent;
    }

    public void setAuditEvent(AuditEvent auditEvent) {
        this.auditEvent = auditEvent;
    }
}
