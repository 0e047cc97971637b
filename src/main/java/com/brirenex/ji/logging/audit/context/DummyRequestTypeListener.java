/*
 * Request type listener that ignores every request type it receives.
 */
package com.brirenex.ji.logging.audit.context;

public class DummyRequestTypeListener implements RequestTypeListener {
    public void setRequestType(RequestType requestType) {
        // do nothing
    }
}
