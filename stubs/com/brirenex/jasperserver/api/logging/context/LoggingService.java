// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.context;

import java.util.List;

public interface LoggingService {
    void saveEvent(LoggableEvent loggableEvent);
    void saveEvents(List<LoggableEvent> loggableEvents);
}
