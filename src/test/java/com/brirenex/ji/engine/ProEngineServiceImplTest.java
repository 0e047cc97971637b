/*
 * Exercises the report engine's execute and cancelExecution against the project context, which is
 * opened once per class in a temporary folder and closed after all tests. The tests check that a
 * request is tracked by id only while it runs, that a cancel from another thread stops a running
 * query, and that cancels issued from engine hooks during the fill or right after start make
 * execute throw JSException. Engines built as anonymous subclasses are outside Spring and get the
 * context's data source set by hand.
 */
package com.brirenex.ji.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.ji.ProTestContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ProEngineServiceImplTest {
    /**
     * Three rows with fields Y then X, so row 0 is {"x1", 1L}.
     */
    private static final JasperReport ROWS = new JasperReport("rows", "select X, 'x' || X as Y from SYSTEM_RANGE(1, 3)", "Y", "X");
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static ClassPathXmlApplicationContext context;
    private static ProEngineServiceImpl engine;
    /**
     * Set from inside overridden engine hooks; JUnit makes a new instance for each test method, so
     * it starts false in each.
     */
    private boolean canceled;

    @BeforeClass
    public static void openContext() {
        context = ProTestContext.open(folder.getRoot());
        engine = (ProEngineServiceImpl) context.getBean("engineService");
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * Passes only when execute throws JSException; the AssertionError from fail is not caught
     * here.
     */
    private static void assertFails(ProEngineServiceImpl service, Request request) {
        try {
            service.execute(null, request);
            fail("execution did not fail");
        } catch (JSException expected) {
        }
    }

    @Test
    public void executesReportAndStopsTrackingIt() {
        Request request = new Request(ROWS);
        Result result = engine.execute(null, request);
        assertEquals(request.getId(), result.getRequestId());
        assertEquals(3, result.getJasperPrint().getRows().size());
        assertArrayEquals(new Object[] {"x1", 1L}, result.getJasperPrint().getRows().get(0));
        // Once execute has returned, the id is no longer tracked, so cancel reports false.
        assertFalse(engine.cancelExecution(request.getId()));
        // A report with no query gives an empty print rather than an error.
        assertTrue(engine.execute(null, new Request(new JasperReport("empty", null))).getJasperPrint().getRows().isEmpty());

        // A failing query must also leave its id untracked.
        Request failing = new Request(new JasperReport("bad", "select NO_SUCH_COLUMN", "A"));
        assertFails(engine, failing);
        assertFalse(engine.cancelExecution(failing.getId()));
        assertFalse(engine.cancelExecution("unknown"));
    }

    @Test
    public void cancelsRunningQueryFromAnotherThread() throws Exception {
        // Summing a range of 10^11 values runs long enough for the cancel to arrive while the
        // query is still running.
        final Request request = new Request(new JasperReport("long", "select sum(X) as N from SYSTEM_RANGE(1, 100000000000)", "N"));
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<Result> execution = thread.submit(new Callable<Result>() {
            public Result call() {
                return engine.execute(null, request);
            }
        });
        // The submitted task keeps running; shutdown only stops the executor from taking new
        // tasks.
        thread.shutdown();
        // Polls the database's session list every 20 ms for up to 60 s until the statement shows
        // up, so the cancel is not sent before the query starts.
        long deadline = System.currentTimeMillis() + 60000;
        while (ProTestContext.jdbc(context).queryForInt(
                "select count(*) from INFORMATION_SCHEMA.SESSIONS where STATEMENT like 'select sum(X)%'") == 0) {
            assertTrue("the query did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // true means the request was still tracked when the cancel was sent.
        assertTrue(engine.cancelExecution(request.getId()));
        try {
            execution.get(60, TimeUnit.SECONDS);
            fail("query was not canceled");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof JSException);
            assertTrue(expected.getCause().getCause() instanceof JRException);
        }
    }

    @Test
    public void cancelsRunningFill() {
        final Request request = new Request(ROWS);
        // Wraps the query's data source so the first next() during the fill cancels its own
        // request; the || short-circuit stops further cancel calls once canceled is true.
        ProEngineServiceImpl cancelingOnFirstRecord = new ProEngineServiceImpl() {
            protected JRDataSource createQueryDataSource(JRQueryExecuter queryExecuter) throws JRException {
                final JRDataSource records = super.createQueryDataSource(queryExecuter);
                return new JRDataSource() {
                    public boolean next() throws JRException {
                        canceled = canceled || cancelExecution(request.getId());
                        return records.next();
                    }

                    public Object getFieldValue(String fieldName) throws JRException {
                        return records.getFieldValue(fieldName);
                    }
                };
            }
        };
        // Not a Spring bean, so the context's data source is set here.
        cancelingOnFirstRecord.setDataSource((DataSource) context.getBean("dataSource"));
        assertFails(cancelingOnFirstRecord, request);
        assertTrue(canceled);
    }

    @Test
    public void cancelBeforeQueryOrFillStopsExecution() {
        ProEngineServiceImpl cancelingAtStart = new ProEngineServiceImpl() {
            // Cancels just after the base method has registered the request, before any query or
            // fill runs.
            protected void startExecution(Request request) {
                super.startExecution(request);
                canceled = cancelExecution(request.getId());
            }
        };
        cancelingAtStart.setDataSource((DataSource) context.getBean("dataSource"));
        // Covers a report with a query and one without; both must fail with the cancel message.
        for (JasperReport report : new JasperReport[] {ROWS, new JasperReport("empty", null)}) {
            // Reset for each report so the later check proves this run's cancel succeeded.
            canceled = false;
            try {
                cancelingAtStart.execute(null, new Request(report));
                fail("execution was not canceled");
            } catch (JSException expected) {
                assertEquals("Report execution request canceled", expected.getMessage());
            }
            assertTrue(canceled);
        }
    }
}
