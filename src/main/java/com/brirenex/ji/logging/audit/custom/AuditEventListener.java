package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

public interface AuditEventListener {
    /**
     * Returning false keeps the event from being saved.
     */
    boolean onSave(AuditEvent auditEvent);
}
