// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.context;

public interface LoggingContextProvider {
    LoggingContext getContext();
    boolean isLoggingEnabled(Class eventClass);
    void flushContext();
}
