/*
 * Tests the profiling service against a real database. One Spring test context is opened for the
 * whole class in a temporary folder. Each test gets the profiling service from the
 * globalProfilingState bean, opens and closes regions, and then checks with SQL what was written
 * to the JIProfilingRecord table. The tests expect the following: regions entered on one thread
 * nest inside each other; nothing is written until the outermost region exits, and then the parent
 * is written first; each thread keeps its own nesting; the profiling switch persists across
 * contexts opened on the same folder; long descriptions are cut to at most 250 characters.
 */
package com.brirenex.ji.util.profiling.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.ji.ProTestContext;
import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingService;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class ProfilingTest {
    /**
     * JUnit creates this folder before openContext and deletes it after closeContext. Every
     * context opened on its root therefore shares the same stored state, which is what lets a
     * reopened context read a switch saved by an earlier one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static ClassPathXmlApplicationContext context;
    private static GlobalProfilingState state;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void openContext() {
        context = ProTestContext.open(folder.getRoot());
        state = (GlobalProfilingState) context.getBean("globalProfilingState");
        jdbc = ProTestContext.jdbc(context);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * Self-join on parent_id that returns the description of the parent of the record with this
     * description. Spring's queryForObject throws unless exactly one row matches, so the
     * description must be unique among saved records and its record must have a parent.
     */
    private static String parentOf(String description) {
        return (String) jdbc.queryForObject("select p.description from JIProfilingRecord r"
                + " join JIProfilingRecord p on r.parent_id = p.id where r.description = ?",
                new Object[] {description}, String.class);
    }

    @Test
    public void nestedRegionsAreSavedParentFirstWhenTheOutermostCloses() {
        // The 300-character text is longer than the 250-character limit, so the expected stored
        // description is the first 246 characters plus "...", 249 in all.
        char[] text = new char[300];
        Arrays.fill(text, 'o');
        String outer = new String(text, 0, 246) + "...";
        ProfilingService service = state.getProfilingService();
        service.enterProfilingRegion(ProfilingType.REPORT_EXECUTION, new String(text));
        service.enterProfilingRegion(ProfilingType.QUERY, "nested query");
        // exitProfilingRegion returns the region's duration, which is later compared with the
        // durationInMs that was saved.
        long innerDuration = service.exitProfilingRegion(ProfilingResult.SUCCESS);
        // The inner region is closed but the outer one is still open, so nothing may be written
        // yet.
        assertEquals(0, jdbc.queryForInt("select count(*) from JIProfilingRecord where description = 'nested query'"));
        long outerDuration = service.exitProfilingRegion(ProfilingResult.FAILURE);

        // Ordering by id puts the record written first in the first row, so the outer record must
        // come first.
        List<Map> rows = jdbc.queryForList("select description, durationInMs, result from JIProfilingRecord"
                + " where description in (?, ?) order by id", new Object[] {outer, "nested query"});
        assertEquals(2, rows.size());
        assertEquals(outer, rows.get(0).get("DESCRIPTION"));
        // A long compared with an Object picks assertEquals(Object, Object) with the long boxed to
        // Long, so this passes only if the column comes back as a Long with the same value.
        assertEquals(outerDuration, rows.get(0).get("DURATIONINMS"));
        assertEquals("FAILURE", rows.get(0).get("RESULT"));
        assertEquals(innerDuration, rows.get(1).get("DURATIONINMS"));
        // The outer region encloses the inner one, so its duration cannot be shorter.
        assertTrue(outerDuration >= innerDuration);
        assertEquals(outer, parentOf("nested query"));
    }

    @Test
    public void profilingSwitchIsStoredAcrossContexts() {
        // A GlobalProfilingState that the container has not set up ignores enableProfiling and
        // stays off.
        GlobalProfilingState uninitialized = new GlobalProfilingState();
        uninitialized.enableProfiling();
        assertFalse(uninitialized.isProfilingEnabled());
        uninitialized.disableProfiling();

        // The test expects the switch to be on in the shared context at this point, and it ends by
        // turning it back on.
        assertTrue(state.isProfilingEnabled());
        state.disableProfiling();
        ClassPathXmlApplicationContext reopened = ProTestContext.open(folder.getRoot());
        GlobalProfilingState reread = (GlobalProfilingState) reopened.getBean("globalProfilingState");
        assertFalse(reread.isProfilingEnabled());
        reread.enableProfiling();
        assertTrue(reread.isProfilingEnabled());
        reopened.close();
        // A third context, opened after the second one closes, still reads the switch as on, so
        // the stored value survives a close.
        assertTrue(((GlobalProfilingState) ProTestContext.open(folder.getRoot()).getBean("globalProfilingState")).isProfilingEnabled());
    }

    @Test
    public void eachThreadNestsItsOwnRegions() throws Exception {
        // A barrier of two makes both threads finish each step before either starts the next. Both
        // outer regions are open together, then both inner ones, so any region shared across
        // threads would nest one thread's record under the other's. If the partner does not arrive
        // within 10 seconds, await throws, and Future.get reports that failure.
        final CyclicBarrier step = new CyclicBarrier(2);
        ExecutorService threads = Executors.newFixedThreadPool(2);
        List<Future<ProfilingService>> results = new ArrayList<Future<ProfilingService>>();
        for (final String name : new String[] {"A", "B"}) {
            results.add(threads.submit(new Callable<ProfilingService>() {
                public ProfilingService call() throws Exception {
                    ProfilingService service = state.getProfilingService();
                    service.enterProfilingRegion(ProfilingType.REPORT_EXECUTION, name + " outer");
                    step.await(10, TimeUnit.SECONDS);
                    service.enterProfilingRegion(ProfilingType.FILL, name + " inner");
                    step.await(10, TimeUnit.SECONDS);
                    service.exitProfilingRegion(ProfilingResult.SUCCESS);
                    step.await(10, TimeUnit.SECONDS);
                    service.exitProfilingRegion(ProfilingResult.SUCCESS);
                    return service;
                }
            }));
        }
        threads.shutdown();
        // Each get waits up to 30 seconds. The two threads must have received different service
        // objects from the same state bean.
        assertNotSame(results.get(0).get(30, TimeUnit.SECONDS), results.get(1).get(30, TimeUnit.SECONDS));
        assertEquals("A outer", parentOf("A inner"));
        assertEquals("B outer", parentOf("B inner"));
        // No outer record may have a parent, so neither thread's outer region nested under the
        // other thread's regions.
        assertEquals(0, jdbc.queryForInt("select count(*) from JIProfilingRecord where description like '% outer' and parent_id is not null"));
    }

    @Test
    public void regionRules() {
        ProfilingServiceImpl service = new ProfilingServiceImpl();
        try {
            // Exiting with no open region throws EmptyStackException, which is how the service
            // shows that its regions are kept on a stack.
            service.exitProfilingRegion(ProfilingResult.SUCCESS);
            fail("no region is open");
        } catch (EmptyStackException expected) {
        }

        final List<ProfilingRecord> saved = new ArrayList<ProfilingRecord>();
        // This region finishes before any recorder is set. The saveProfilingData call after the
        // recorder is set must hand that recorder nothing, so the finished region is not kept for
        // a later recorder.
        service.enterProfilingRegion(ProfilingType.QUERY, "unrecorded");
        service.exitProfilingRegion(ProfilingResult.SUCCESS);
        service.setProfilingRecorder(new ProfilingRecorder() {
            protected void record(ProfilingRecord record) {
                saved.add(record);
            }
        });
        service.saveProfilingData();
        assertTrue(saved.isEmpty());

        char[] text = new char[251];
        Arrays.fill(text, 'x');
        // Truncation keeps null as null and keeps 250 characters whole. A 251-character
        // description becomes its first 246 characters plus "...", 249 in all.
        assertNull(service.truncateDescription(null));
        assertEquals(250, service.truncateDescription(new String(text, 0, 250)).length());
        assertEquals(new String(text, 0, 246) + "...", service.truncateDescription(new String(text)));
    }
}
