// Stand-in for the host server's logging context: one event list per thread, handed to the services at flush.
package com.brirenex.jasperserver.api.logging.context.impl;

import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContext;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.logging.context.LoggingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BasicLoggingContextProvider implements LoggingContextProvider {
    private final ThreadLocal<LoggingContext> context = new ThreadLocal<LoggingContext>() {
        @Override
        protected LoggingContext initialValue() {
            return new LoggingContext();
        }
    };
    private Map<Class, LoggingService> loggingServices;

    public void setLoggingServices(Map<Class, LoggingService> loggingServices) {
        this.loggingServices = loggingServices;
    }

    public LoggingContext getContext() {
        return context.get();
    }

    public boolean isLoggingEnabled(Class eventClass) {
        return loggingServices != null && loggingServices.get(eventClass) != null;
    }

    /**
     * Runs onFlushContext, hands each service the thread's events of its class, then empties the
     * thread's context.
     */
    public void flushContext() {
        onFlushContext();
        if (loggingServices != null) {
            for (Map.Entry<Class, LoggingService> entry : loggingServices.entrySet()) {
                List<LoggableEvent> events = new ArrayList<LoggableEvent>();
                for (LoggableEvent event : getContext().getAllEvents()) {
                    if (entry.getKey().isInstance(event))
                        events.add(event);
                }
                if (!events.isEmpty())
                    entry.getValue().saveEvents(events);
            }
        }
        context.remove();
    }

    protected void onFlushContext() {
    }
}
