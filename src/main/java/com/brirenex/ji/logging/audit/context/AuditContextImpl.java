/*
 * Builds and records audit events for the current request and attaches filtered properties to
 * them. The request type is kept per thread and is INTERNAL unless set. It selects an entry in
 * enabledEventsMapping, which decides which event types may be created and, through a pattern per
 * event type, which property types are kept. Events are created from the resource factory's
 * implementation class, filled from the security context and logged into the logging context,
 * where later calls find them again and tell open events from closed ones. Properties get their
 * values from a converter class registered per property type. The doInAuditContext methods run
 * callbacks only while audit logging is enabled, and they turn any exception into an exception
 * property on the open events.
 */
package com.brirenex.ji.logging.audit.context;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * Audit context allows the configuration of audit events
 * and their properties per request type.
 */
public class AuditContextImpl implements AuditContext, RequestTypeListener {

    private static final Log log = LogFactory.getLog(AuditContextImpl.class);

    /**
     * Source of the per-request logging context that holds every logged event. It also answers
     * whether audit logging is enabled.
     */
    private LoggingContextProvider loggingContextProvider;
    /**
     * Supplies the concrete classes for AuditEvent and AuditEventProperty and creates instances of
     * them.
     */
    private ResourceFactory clientClassFactory;
    private SecurityContextProvider securityContextProvider;

    /**
     * Maps external resource type names to the names stored on events.
     */
    private Map<String, String> resourceTypeMap;

    /**
     * Overrides get so callers never see null: a thread that never called setRequestType, or set
     * null, reads INTERNAL. A value stays with its thread until it is set again.
     */
    private ThreadLocal<RequestType> threadLocalRequestType = new ThreadLocal<RequestType>() {
        @Override
        public RequestType get() {
            RequestType requestType = super.get();
            // by default internal request type is assumed
            return (requestType != null) ? requestType : RequestType.INTERNAL;
        }
    };

    /**
     * For each request type, maps an event type name to a property pattern, and the presence of a
     * key enables that event type. A pattern holds enabled globs, optionally a pipe, then disabled
     * globs, each list split on commas or semicolons. Every request type that reaches these
     * lookups needs an entry, otherwise get returns null and the following call throws
     * NullPointerException.
     */
    private Map<RequestType, Map<String, String>> enabledEventsMapping;
    /**
     * Maps a property type name to a converter class. Each lookup creates a fresh converter
     * through its no-argument constructor.
     */
    private Map<String, Class<? extends AuditEventPropertyConverter>> auditEventPropertyConverterMap;

    /**
     * Called as a RequestTypeListener, and the value applies only to the calling thread.
     */
    public void setRequestType(RequestType requestType) {
        threadLocalRequestType.set(requestType);
    }

    public void setLoggingContextProvider(LoggingContextProvider loggingContextProvider) {
        this.loggingContextProvider = loggingContextProvider;
    }

    public void setClientClassFactory(ResourceFactory clientClassFactory) {
        this.clientClassFactory = clientClassFactory;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public void setEnabledEventsMapping(Map<RequestType, Map<String, String>> enabledEventsMapping) {
        this.enabledEventsMapping = enabledEventsMapping;
    }

    public void setAuditEventPropertyConverterMap(Map<String, Class<? extends AuditEventPropertyConverter>> auditEventPropertyConverterMap) {
        this.auditEventPropertyConverterMap = auditEventPropertyConverterMap;
    }

    public void setResourceTypeMap(Map<String, String> resourceTypeMap) {
        this.resourceTypeMap = resourceTypeMap;
    }

    public List<AuditEvent> getAllAuditEvents() {

        List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();

        // Keeps only audit events, in logging order, so other events logged in the same context
        // are ignored.
        for (LoggableEvent loggableEvent : loggingContextProvider.getContext().getAllEvents()) {
            if (loggableEvent instanceof AuditEvent) {
                auditEventList.add((AuditEvent) loggableEvent);
            }

        }

        return auditEventList;
    }

    public List<AuditEvent> getAuditEvents(String auditEventTypeName) {
        if (!StringUtils.hasText(auditEventTypeName)) {
            // A blank name returns null rather than an empty list, while a name with no events
            // gives an empty list.
            return null;
        }
        List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();
        for (AuditEvent auditEvent : getAllAuditEvents()) {
            if (auditEventTypeName.equals(auditEvent.getEventType())) {
                auditEventList.add(auditEvent);
            }
        }
        return auditEventList;
    }

    public AuditEvent getOpenedAuditEvent(String auditEventTypeName) {
        if (!StringUtils.hasText(auditEventTypeName)) {
            return null;
        }

        // Returns null for an event type not enabled for the current request type, even if an open
        // event of that type was logged earlier.
        if ( !enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) {
            return null;
        }

        for (AuditEvent auditEvent : getAllAuditEvents()) {
            // The cast comes before the type comparison, so every audit event in the context must
            // implement CloseableEvent, not just the matching ones. The first open match in
            // logging order wins.
            Boolean isClosed = ((CloseableEvent)auditEvent).isClosed();
            if (auditEventTypeName.equals(auditEvent.getEventType()) && !isClosed) {
                return auditEvent;
            }
        }
        return null;
    }

    public List<AuditEvent> getOpenedAuditEvents() {
        List<AuditEvent> auditEventList = new ArrayList<AuditEvent>();
        for (AuditEvent auditEvent : getAllAuditEvents()) {
            // Collects open events of all types in logging order, regardless of the request type
            // mapping.
            if (! ((CloseableEvent)auditEvent).isClosed()) {
                auditEventList.add(auditEvent);
            }
        }
        return auditEventList;
    }


    public void closeAuditEvent(AuditEvent auditEvent) {
        // A null event, or one that is not closeable, is left unchanged.
        if (auditEvent != null && auditEvent instanceof CloseableEvent) {
            ((CloseableEvent) auditEvent).close();
        }
    }

    private AuditEventProperty createEmptyAuditEventProperty(String propertyTypeName) {
        // Built through the factory's implementation class, so the concrete property type stays
        // configurable. The caller links the property to its event.
        AuditEventProperty auditEventProperty =
                (AuditEventProperty) clientClassFactory.newObject(
                        clientClassFactory.getImplementationClass(AuditEventProperty.class));
        auditEventProperty.setPropertyType(propertyTypeName);
        return auditEventProperty;
    }

    private String getContextTenantId() {
        // The tenant comes from the Spring Security principal. A missing authentication, or a
        // principal that is not TenantQualified, gives null.
        Authentication authenticationToken = SecurityContextHolder.getContext().getAuthentication();
        if (authenticationToken == null) {
            return null;
        }
        if (authenticationToken.getPrincipal() instanceof TenantQualified) {
            TenantQualified tenantQualified = (TenantQualified) authenticationToken.getPrincipal();
            return tenantQualified.getTenantId();
        }
        return null;
    }

    public AuditEvent createAuditEvent(String auditEventTypeName) {

        if (!StringUtils.hasText(auditEventTypeName)) {
            return null;
        }
        // A disabled type yields null without creating anything, so callers must handle a null
        // event.
        if(!enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName))  {
            return null;
        }

        // Each call logs a new event; getOrCreateAuditEvent reuses an open one.
        AuditEvent auditEvent =
                (AuditEvent) clientClassFactory.newObject(
                        clientClassFactory.getImplementationClass(AuditEvent.class));

        auditEvent.setEventType(auditEventTypeName);
        // The date is the creation time, and the username and tenant are read from the security
        // context at this moment.
        auditEvent.setEventDate(new Date());
        auditEvent.setUsername(securityContextProvider.getContextUsername());
        auditEvent.setTenantId(getContextTenantId());
        auditEvent.setRequestType(threadLocalRequestType.get().toString());
        if(enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventTypeName)) {
            // Logging the event here is what lets getOpenedAuditEvent and the doInAuditContext
            // callbacks find it later in the same context.
            loggingContextProvider.getContext().logEvent(auditEvent);
        }
        return auditEvent;
    }

    private String getResourceType(String externalResourceType) {
        // Null stays null, so an event without a resource gets no type. Any name absent from
        // resourceTypeMap becomes Resource.
        if (externalResourceType == null) {
            return null;
        }
        String resourceType = resourceTypeMap.get(externalResourceType);
        if (resourceType == null) {
            resourceType = "Resource";
        }
        return resourceType;
    }

    public AuditEvent createAuditEvent(String auditEventTypeName, String resourceUri, String resourceType) {
        // The resource fields are set only when the event type is enabled. Otherwise null is
        // returned, as with the one-argument form.
        AuditEvent auditEvent = createAuditEvent(auditEventTypeName);
        if (auditEvent != null) {
            auditEvent.setResourceUri(resourceUri);
            auditEvent.setResourceType(getResourceType(resourceType));
        }
        return auditEvent;
    }

    public AuditEvent getOrCreateAuditEvent(String auditEventTypeName) {
        // Reuses the first open event of the type, so repeated calls in one request extend a
        // single event. Once that event is closed, a new one is created, which is null if the type
        // is disabled.
        AuditEvent auditEvent = getOpenedAuditEvent(auditEventTypeName);
        if (auditEvent == null) {
            auditEvent = createAuditEvent(auditEventTypeName);
        }
        return auditEvent;
    }

    private boolean isPropertyTypePresentInPattern(String propertyTypeName, String pattern) {
        // Each comma- or semicolon-separated entry is trimmed and turned into a regex by replacing
        // * with .*, while other characters keep their regex meaning. Example: pattern "res*,
        // exception" against "resourceUri" gives regex "res.*", which matches the whole name, so
        // the result is true. An empty pattern splits into one empty entry, which matches only an
        // empty name.
        String[] splittedEnabledEventTypesPattern = pattern.split("[,;]");
        if (splittedEnabledEventTypesPattern.length > 0) {
            for (String eventTypePattern : splittedEnabledEventTypesPattern) {
                String regex = eventTypePattern.trim().replaceAll("\\*", ".*");
                Matcher matcher = Pattern.compile(regex).matcher(propertyTypeName);
                if (matcher.matches()) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    private boolean isAuditEnabledForProperty(String propertyTypeName, String auditEventTypeName) {

        // Worked case: with pattern "*|exception", "resourceUri" passes because it matches the
        // enabled glob and not the disabled one, while "exception" fails. Without a pipe the whole
        // string is the enabled list and the disabled list is empty, which excludes nothing since
        // the names checked here are never blank. Text after a second pipe is ignored. A missing
        // or blank pattern disables every property of the event.
        String propertiesPattern = enabledEventsMapping.get(threadLocalRequestType.get()).get(auditEventTypeName);
        if (StringUtils.hasText(propertiesPattern)) {

            String[] splittedEventTypesPattern = propertiesPattern.split("\\|");
            String enabledEventTypesPattern = propertiesPattern;
            String disabledEventTypesPattern = "";

            if (splittedEventTypesPattern.length > 1) {
                enabledEventTypesPattern = splittedEventTypesPattern[0];
                disabledEventTypesPattern = splittedEventTypesPattern[1];
            }
            if (isPropertyTypePresentInPattern(propertyTypeName, enabledEventTypesPattern)
                    && !isPropertyTypePresentInPattern(propertyTypeName, disabledEventTypesPattern)) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    private AuditEventPropertyConverter getAuditEventPropertyConverter(String propertyType) {
        try {
            // An unregistered property type is logged and raised as JSException, and reflection
            // failures are wrapped in JSExceptionWrapper, so a bad registration reaches the caller
            // instead of being skipped.
            Class<? extends AuditEventPropertyConverter> clazz = auditEventPropertyConverterMap.get(propertyType);
            if (clazz == null) {
                String message = MessageFormat.format("AuditEventPropertyConverter for property of type [{0}] was not registered", propertyType);
                log.warn(message);
                throw new JSException(message);
            }
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new JSExceptionWrapper(e);
        } catch (IllegalAccessException e) {
            throw new JSExceptionWrapper(e);
        }

    }

    public void addPropertyToAuditEvent(String propertyTypeName, Object param, AuditEvent auditEvent) {
        // Blank property names and null events are ignored silently, which lets callers pass the
        // possibly null result of createAuditEvent straight in.
        if (!StringUtils.hasText(propertyTypeName) || auditEvent == null) {
            return;
        }

        // Filters by the event's own type against the pattern of the current request type.
        if (isAuditEnabledForProperty(propertyTypeName, auditEvent.getEventType())) {
            AuditEventProperty auditEventProperty = createEmptyAuditEventProperty(propertyTypeName);
            auditEventProperty.setAuditEvent(auditEvent);
            // The property is attached before the converter is looked up, so an exception from the
            // lookup or from convert leaves it on the event.
            auditEvent.getAuditEventProperties().add(auditEventProperty);
            AuditEventPropertyConverter auditEventPropertyConverter = getAuditEventPropertyConverter(auditEventProperty.getPropertyType());
            // The converter fills the property from param, and what it stores depends on the
            // registered class.
            auditEventPropertyConverter.convert(param, auditEventProperty);

        }
    }

    public void setResourceTypeToAuditEvent(String resourceType, AuditEvent auditEvent) {
        if (auditEvent != null) {
            auditEvent.setResourceType(getResourceType(resourceType));
        }
    }

    /**
     * Audit failures are logged at warn level and recorded as an exception property on each open
     * event, subject to that event's property pattern, instead of reaching the caller.
     */
    private void catchDoInAuditContextException(Exception e) {
        log.warn(
                "An exception occurred during audit logging of last action, possibly not all action details will be available",
                e);
        for (AuditEvent openedAuditEvent : getOpenedAuditEvents()) {
            addPropertyToAuditEvent("exception", e, openedAuditEvent);
        }
    }

    public void doInAuditContext(AuditContextCallback callback) {
        try {
            // The callback is skipped when audit logging is off or the callback is null.
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && callback != null) {
                callback.execute();
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

    public void doInAuditContext(String auditEventType, AuditContextCallbackWithEvent callback) {
        try {
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && callback != null  &&
                enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventType)) {
                AuditEvent auditEvent = getOpenedAuditEvent(auditEventType);
                if (auditEvent != null) {
                    callback.execute(auditEvent);
                }
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

    public void doInAuditContext(String[] auditEventTypes, AuditContextCallbackWithEvent callback) {
        try {
            if (loggingContextProvider.isLoggingEnabled(AuditEvent.class) && callback != null) {
                // The open events are read once before the loop, so events opened or closed by a
                // callback do not change what later types receive. A null type array throws inside
                // the try and ends in the exception handler.
                List<AuditEvent> openedAuditEvents = getOpenedAuditEvents();
                for (String auditEventType : auditEventTypes) {
                    if(enabledEventsMapping.get(threadLocalRequestType.get()).containsKey(auditEventType)) {
                        // only the first opened event of each type is passed to the callback
                        for (AuditEvent openedAuditEvent : openedAuditEvents) {
                            if (openedAuditEvent.getEventType().equals(auditEventType)) {
                                callback.execute(openedAuditEvent);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            catchDoInAuditContextException(e);
        }
    }

    public void flushContext() {
        // Delegates to the provider, which decides what flushing does with the logged events.
        loggingContextProvider.flushContext();
    }

}
