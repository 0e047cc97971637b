/*
 * Adds license-aware audit listeners to the basic logging context provider. When the context is
 * flushed, each audit event is first handed to the subclass's processAuditEvent, then offered to
 * the listeners registered under "*" for all types and under its own event type. Any listener can
 * veto an event, and vetoed events are removed from the context before the flush goes on.
 */
package com.brirenex.ji.logging.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.impl.BasicLoggingContextProvider;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.logging.audit.custom.AuditEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BasicProLoggingContextProvider extends BasicLoggingContextProvider {
    private static final Log log = LogFactory.getLog(BasicProLoggingContextProvider.class);
    private Map<String, List<AuditEventListener>> auditEventListenerMap;
    public static final String ALL_AUDIT_EVENT_TYPES = "*";

    public void setAuditEventListenerMap(Map<String, List<AuditEventListener>> auditEventListenerMap)
    {
        // When audit logging is on but the license lacks the feature, the map is not stored, so it
        // stays null and no listener ever runs.
        if (isLoggingEnabled(AuditEvent.class) && !LicenseManager.isAuditFeatureSupported()) {
            String message  = "Audit feature is unavailable under the current license. "
                + "Please contact support at Jaspersoft.com for help.";
            log.warn(message);
            return;
        }
        this.auditEventListenerMap = auditEventListenerMap;
    }

    protected abstract void processAuditEvent(AuditEvent auditEvent);

    @Override
    protected void onFlushContext()
    {
        List<LoggableEvent> eventsToRemove = new ArrayList<LoggableEvent>();
        for (LoggableEvent loggableEvent : getContext().getAllEvents())
        {
            if (loggableEvent instanceof AuditEvent)
            {
                AuditEvent auditEvent = (AuditEvent)loggableEvent;
                processAuditEvent(auditEvent);

                String auditEventTypeName = auditEvent.getEventType();
                // Wildcard listeners are added before type-specific ones, so they are asked first.
                List<AuditEventListener> listeners = new ArrayList<AuditEventListener>();

                if (auditEventListenerMap != null) {
                    if (auditEventListenerMap.get(ALL_AUDIT_EVENT_TYPES) != null)
                        listeners.addAll(auditEventListenerMap.get(ALL_AUDIT_EVENT_TYPES));
                    if (auditEventListenerMap.get(auditEventTypeName) != null)
                        listeners.addAll(auditEventListenerMap.get(auditEventTypeName));
                }

                boolean shouldBeSaved = true;
                for (AuditEventListener auditEventListener : listeners)
                {
                    // The short-circuit means that once a listener returns false, the remaining
                    // listeners are not called for this event.
                    shouldBeSaved = shouldBeSaved && auditEventListener.onSave(auditEvent);
                }

                if (!shouldBeSaved)
                {
                    eventsToRemove.add(loggableEvent);
                }
            }
        }

        // Vetoed events are removed in one call after the loop instead of during it, so the event
        // list being iterated is not changed underneath the loop.
        if (!eventsToRemove.isEmpty())
            getContext().removeEvents(eventsToRemove);
    }
}
