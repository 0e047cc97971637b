package com.brirenex.ji.logging.audit.domain.hibernate;

/**
 * An archived audit event; stored in its own table.
 */
public class RepoAuditEventArchive extends RepoAuditEvent {
    @Override
    protected RepoAuditEventProperty createRepoAuditEventProperty() {
        return new RepoAuditEventPropertyArchive();
    }
}
