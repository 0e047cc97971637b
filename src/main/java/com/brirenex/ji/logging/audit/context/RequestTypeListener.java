/*
 * Receives a request type, which AuditContextImpl stores per thread.
 */
package com.brirenex.ji.logging.audit.context;

public interface RequestTypeListener {
    void setRequestType(RequestType requestType);
}
