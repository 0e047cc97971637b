/*
 * Property subclass whose instances the archived audit event creates.
 */
package com.brirenex.ji.logging.audit.domain.hibernate;

public class RepoAuditEventPropertyArchive extends RepoAuditEventProperty {
}
