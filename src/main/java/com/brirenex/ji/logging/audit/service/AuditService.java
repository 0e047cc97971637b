/*
 * Adds audit reads, writes, archiving and purging to the logging service, where each fromArchive
 * flag picks between live and archived events.
 */
package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingService;

import java.util.List;

public interface AuditService extends LoggingService {
    void saveAuditEvent(AuditEvent auditEvent, boolean fromArchive);
    int getAuditEventCount(boolean fromArchive);
    List<AuditEvent> getAllAuditEvents(int firstResult, int maxResults, boolean fromArchive);
    void archiveAuditEvents();
    void purgeAuditEvents();
}
