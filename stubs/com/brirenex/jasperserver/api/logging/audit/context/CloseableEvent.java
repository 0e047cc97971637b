// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.audit.context;

public interface CloseableEvent {
    boolean isClosed();
    void close();
}
