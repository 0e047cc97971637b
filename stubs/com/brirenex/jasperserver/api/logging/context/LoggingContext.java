// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.context;

import java.util.ArrayList;
import java.util.List;

public class LoggingContext {
    private final List<LoggableEvent> events = new ArrayList<LoggableEvent>();

    public void logEvent(LoggableEvent event) {
        events.add(event);
    }

    public List<LoggableEvent> getAllEvents() {
        return events;
    }

    public void removeEvents(List<LoggableEvent> eventsToRemove) {
        events.removeAll(eventsToRemove);
    }
}
