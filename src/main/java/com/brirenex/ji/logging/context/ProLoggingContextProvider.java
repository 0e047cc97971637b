package com.brirenex.ji.logging.context;

import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

public class ProLoggingContextProvider extends BasicProLoggingContextProvider {
    /**
     * The event's request is over when the context is flushed, so the event is closed.
     */
    @Override
    protected void processAuditEvent(AuditEvent auditEvent) {
        ((CloseableEvent) auditEvent).close();
    }
}
