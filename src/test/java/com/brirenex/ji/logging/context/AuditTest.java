/*
 * Exercises the audit context, the logging context provider and the audit service from one project
 * context opened per class in a temporary folder. Events are created through the shared audit bean
 * under the enabled-event and property rules it is configured with, while recorded builds a
 * separate AuditContextImpl with rules of its own. The @After method flushes open events and
 * clears the request type and the security authentication, since the audit bean is shared by every
 * test and the security context stays with the thread. Listener calls are collected in calls as
 * "name:eventType" strings, in the order they happen.
 */
package com.brirenex.ji.logging.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventImpl;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.util.AuditEventPropertyConverter;
import com.brirenex.jasperserver.api.logging.audit.util.StringAuditEventPropertyConverter;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantUser;
import com.brirenex.ji.ProTestContext;
import com.brirenex.ji.logging.audit.context.AuditContextImpl;
import com.brirenex.ji.logging.audit.context.RequestType;
import com.brirenex.ji.logging.audit.custom.AuditEventListener;
import com.brirenex.ji.logging.audit.service.AuditService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class AuditTest {
    /**
     * Milliseconds in one day, as a long so that age * DAY cannot overflow: 400 * 86,400,000 is
     * 34,560,000,000, beyond the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static ClassPathXmlApplicationContext context;
    private static AuditContextImpl audit;
    private static ProLoggingContextProvider provider;
    /**
     * A new list for each test instance, so calls from one test never show up in another.
     */
    private final List<String> calls = new ArrayList<String>();

    @BeforeClass
    public static void openContext() {
        context = ProTestContext.open(folder.getRoot());
        audit = (AuditContextImpl) context.getBean("auditContext");
        provider = (ProLoggingContextProvider) context.getBean("loggingContextProvider");
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * Flushing closes whatever events a test left open; without clearing the request type and
     * authentication, the next test would inherit this test's user and request kind.
     */
    @After
    public void endRequest() {
        audit.flushContext();
        audit.setRequestType(null);
        SecurityContextHolder.clearContext();
    }

    /**
     * Records each call and then returns the fixed answer; false is the answer that stops an event
     * from being saved.
     */
    private AuditEventListener listener(final String name, final boolean answer) {
        return new AuditEventListener() {
            public boolean onSave(AuditEvent auditEvent) {
                calls.add(name + ":" + auditEvent.getEventType());
                return answer;
            }
        };
    }

    /**
     * Built directly rather than through the audit context, so only the event type is filled in.
     */
    private static AuditEvent event(String eventType) {
        AuditEvent event = new AuditEventImpl();
        event.setEventType(eventType);
        return event;
    }

    @Test
    public void eventsCarryTheRequestAndStayOpenUntilClosed() {
        // The principal's name and tenant become the event's username and tenantId.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new TenantUser("joe", "tenant1"), null));
        audit.setRequestType(RequestType.HTTP);
        AuditEvent event = audit.createAuditEvent("runReport", "/reports/sales", "ReportUnit");
        // The resource type "ReportUnit" given here comes back as "Report".
        assertEquals(Arrays.asList("runReport", "joe", "tenant1", "HTTP", "/reports/sales", "Report"),
                Arrays.asList(event.getEventType(), event.getUsername(), event.getTenantId(),
                        event.getRequestType(), event.getResourceUri(), event.getResourceType()));
        assertNotNull(event.getEventDate());
        // createAuditEvent opens a new event each time, while getOrCreateAuditEvent returns the
        // earlier open event of that type.
        AuditEvent second = audit.createAuditEvent("runReport", "/reports/stock", "ReportUnit");
        assertNotSame(event, second);
        assertEquals("/reports/sales", event.getResourceUri());
        assertSame(event, audit.getOrCreateAuditEvent("runReport"));
        assertEquals(Arrays.asList(event, second), audit.getAuditEvents("runReport"));
        assertEquals(Arrays.asList(event, second), audit.getOpenedAuditEvents());
        assertNull(audit.createAuditEvent("deleteReport"));

        // After closing, neither event counts as opened, yet getAuditEvents still lists both, as
        // the last assertion shows.
        audit.closeAuditEvent(event);
        audit.closeAuditEvent(second);
        assertNull(audit.getOpenedAuditEvent("runReport"));
        // With no request type set, new events record INTERNAL.
        audit.setRequestType(null);
        AuditEvent next = audit.getOrCreateAuditEvent("runReport");
        assertNotSame(event, next);
        assertEquals("INTERNAL", next.getRequestType());
        // "Folder" is stored as "Resource", and a null type clears the field.
        audit.setResourceTypeToAuditEvent("Folder", next);
        assertEquals("Resource", next.getResourceType());
        audit.setResourceTypeToAuditEvent(null, next);
        assertNull(next.getResourceType());
        assertEquals(Arrays.asList(event, second, next), audit.getAuditEvents("runReport"));
    }

    @Test
    public void propertiesFollowTheEventPattern() {
        // Under the context's rules parameter is kept, passwordField is dropped, and format has no
        // converter.
        AuditEvent event = audit.createAuditEvent("runReport");
        audit.addPropertyToAuditEvent("parameter", 42, event);
        audit.addPropertyToAuditEvent("passwordField", "secret", event);
        // The integer 42 is converted to the string "42".
        assertEquals(1, event.getAuditEventProperties().size());
        assertEquals("42", event.getAuditEventProperties().get(0).getValue());
        // The missing converter throws only after the property has been added, so it still appears
        // at index 1.
        try {
            audit.addPropertyToAuditEvent("format", "pdf", event);
            fail("no converter for format");
        } catch (JSException expected) {
        }
        assertEquals("format", event.getAuditEventProperties().get(1).getPropertyType());
    }

    @Test
    public void callbacksRunInTheAuditContext() {
        final List<AuditEvent> seen = new ArrayList<AuditEvent>();
        AuditContext.AuditContextCallbackWithEvent collect = new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                seen.add(auditEvent);
            }
        };
        // No runReport event is open yet, so the callback does not run.
        audit.doInAuditContext("runReport", collect);
        assertTrue(seen.isEmpty());
        AuditEvent event = audit.createAuditEvent("runReport");
        audit.doInAuditContext("runReport", collect);
        // Of the two types only runReport has an open event, so seen gains that event once more,
        // giving two entries.
        audit.doInAuditContext(new String[] {"runReport", "deleteReport"}, collect);
        assertEquals(Arrays.asList(event, event), seen);

        // The exception does not reach the test; it is recorded on the open event as an
        // "exception" property holding its toString() text.
        audit.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                throw new IllegalStateException("boom");
            }
        });
        assertEquals("exception", event.getAuditEventProperties().get(0).getPropertyType());
        assertEquals("java.lang.IllegalStateException: boom", event.getAuditEventProperties().get(0).getValue());
    }

    @Test
    public void flushClosesEventsAndRunsListeners() {
        // The assertions show listeners under "*" running before those for the event's own type,
        // and a false answer stopping the rest of that type's listeners.
        Map<String, List<AuditEventListener>> listeners = new HashMap<String, List<AuditEventListener>>();
        listeners.put("*", Arrays.asList(listener("all", true)));
        listeners.put("runReport", Arrays.asList(listener("deny", false), listener("after", true)));

        // Flushing through the audit context must close the event while calling no listener and
        // leaving no saved events.
        provider.setAuditEventListenerMap(listeners);
        AuditEvent event = audit.createAuditEvent("runReport");
        audit.flushContext();
        assertTrue(((CloseableEvent) event).isClosed());
        assertTrue(calls.isEmpty());
        assertTrue(audit.getAllAuditEvents().isEmpty());

        // A provider built by hand, whose context receives events directly through logEvent.
        ProLoggingContextProvider unlogged = new ProLoggingContextProvider();
        unlogged.setAuditEventListenerMap(listeners);
        AuditEvent rejected = event("runReport");
        AuditEvent kept = event("exportReport");
        unlogged.getContext().logEvent(rejected);
        unlogged.getContext().logEvent(kept);
        // deny answers false, so after never runs and runReport is dropped; exportReport matches
        // only "*" and is kept, and the rejected event is still closed.
        unlogged.onFlushContext();
        assertEquals(Arrays.asList("all:runReport", "deny:runReport", "all:exportReport"), calls);
        assertEquals(Arrays.asList(kept), unlogged.getContext().getAllEvents());
        assertTrue(((CloseableEvent) rejected).isClosed());
    }

    @Test
    public void auditStoreRefusesWritesAndReadsStoredRows() {
        AuditService store = (AuditService) context.getBean("auditService");
        JdbcTemplate jdbc = ProTestContext.jdbc(context);
        long now = System.currentTimeMillis();
        // Inserts live events aged 50, 100 and 1 days, each with one property found by its
        // username, then one archived event 400 days old with its property.
        for (int age : new int[] {50, 100, 1}) {
            jdbc.update("insert into JIAuditEvent (eventType, eventDate, username) values (?, ?, ?)",
                    new Object[] {"runReport", new Timestamp(now - age * DAY), "user" + age});
            jdbc.update("insert into JIAuditEventProperty (propertyType, value, auditEvent_id)"
                    + " select ?, ?, id from JIAuditEvent where username = ?", new Object[] {"parameter", "p" + age, "user" + age});
        }
        jdbc.update("insert into JIAuditEventArchive (eventType, eventDate, username) values (?, ?, ?)",
                new Object[] {"runReport", new Timestamp(now - 400 * DAY), "archived"});
        jdbc.update("insert into JIAuditEventPropertyArchive (propertyType, value, auditEvent_id)"
                + " select ?, ?, id from JIAuditEventArchive", new Object[] {"parameter", "old"});

        // None of these save, archive or purge calls may change the counts checked next: three
        // live rows and one archived row.
        AuditEvent event = audit.createAuditEvent("runReport");
        store.saveEvent(event);
        store.saveEvents(Collections.singletonList(event));
        store.saveAuditEvent(event, false);
        store.saveAuditEvent(event, true);
        store.archiveAuditEvents();
        store.purgeAuditEvents();
        assertEquals(3, store.getAuditEventCount(false));
        assertEquals(1, store.getAuditEventCount(true));

        // The assertions fit oldest-first order, ages 100, 50 and 1 days, so skipping one row and
        // taking two gives user50 and user1.
        List<AuditEvent> page = store.getAllAuditEvents(1, 2, false);
        assertEquals(2, page.size());
        assertEquals("user50", page.get(0).getUsername());
        assertEquals("user1", page.get(1).getUsername());
        // Rows come back as client AuditEventImpl objects whose properties point at that same
        // client event.
        assertTrue(page.get(0) instanceof AuditEventImpl);
        assertEquals("p50", page.get(0).getAuditEventProperties().get(0).getValue());
        assertSame(page.get(0), page.get(0).getAuditEventProperties().get(0).getAuditEvent());
        AuditEvent archived = store.getAllAuditEvents(0, 10, true).get(0);
        assertEquals("archived", archived.getUsername());
        assertEquals("old", archived.getAuditEventProperties().get(0).getValue());
    }

    /**
     * Builds a fresh context that allows only runReport for INTERNAL requests with the given
     * property pattern, adds each name with the value "v", and returns the property types kept, in
     * order.
     */
    private List<String> recorded(String pattern, Class<? extends AuditEventPropertyConverter> converter, String... names) {
        AuditContextImpl rules = new AuditContextImpl();
        rules.setClientClassFactory((ResourceFactory) context.getBean("clientClassFactory"));
        rules.setEnabledEventsMapping(Collections.singletonMap(RequestType.INTERNAL, Collections.singletonMap("runReport", pattern)));
        Map<String, Class<? extends AuditEventPropertyConverter>> converters = new HashMap<String, Class<? extends AuditEventPropertyConverter>>();
        for (String name : names)
            converters.put(name, converter);
        rules.setAuditEventPropertyConverterMap(converters);
        AuditEvent event = event("runReport");
        for (String name : names)
            rules.addPropertyToAuditEvent(name, "v", event);
        List<String> types = new ArrayList<String>();
        for (AuditEventProperty property : event.getAuditEventProperties())
            types.add(property.getPropertyType());
        return types;
    }

    @Test
    public void propertyPatternRules() {
        Class<StringAuditEventPropertyConverter> string = StringAuditEventPropertyConverter.class;
        // param* matches paramValue but not myparam, and exception matches by its whole name.
        assertEquals(Arrays.asList("paramValue", "exception"), recorded("param*;exception", string, "paramValue", "exception", "myparam"));
        assertEquals(Collections.emptyList(), recorded("|password", string, "parameter"));
        assertEquals(Arrays.asList("parameter"), recorded("param*|password|parameter", string, "parameter"));
        try {
            // A converter class that cannot be instantiated surfaces as a JSExceptionWrapper whose
            // cause is InstantiationException.
            recorded("*", AuditEventPropertyConverter.class, "parameter");
            fail("a converter that cannot be made");
        } catch (JSExceptionWrapper expected) {
            assertTrue(expected.getCause() instanceof InstantiationException);
        }
    }

    @Test
    public void blankEventTypeGivesNull() {
        // Both null and whitespace-only types count as blank.
        for (String blank : new String[] {null, " "}) {
            assertNull(audit.createAuditEvent(blank));
            assertNull(audit.getAuditEvents(blank));
            assertNull(audit.getOpenedAuditEvent(blank));
        }
    }
}
