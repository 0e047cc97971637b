/*
 * Holds one stored audit property: its type, its text value and the event that owns it.
 * RepoAuditEvent's copy helper sets the owning event and, in the same step, appends the property
 * to that event's list.
 */
package com.brirenex.ji.logging.audit.domain.hibernate;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

public class RepoAuditEventProperty implements AuditEventProperty {
    private Long id;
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
