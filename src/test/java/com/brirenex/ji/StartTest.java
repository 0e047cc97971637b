/*
 * Runs one report inside a profiling region and checks both the report's rows and the profiling
 * record saved for that region. The context uses a temporary folder, and profiling must already be
 * enabled by its configuration.
 */
package com.brirenex.ji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.service.GlobalProfilingState;

import java.util.List;

import net.sf.jasperreports.engine.JasperReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsReportInsideProfilingRegion() {
        ClassPathXmlApplicationContext context = ProTestContext.open(folder.getRoot());
        GlobalProfilingState profiling = (GlobalProfilingState) context.getBean("globalProfilingState");
        assertTrue(profiling.isProfilingEnabled());

        // The report runs between entering and exiting, so the region covers the whole execution;
        // the type, description and SUCCESS given here are the values the final SQL count looks
        // for.
        profiling.getProfilingService().enterProfilingRegion(ProfilingType.REPORT_EXECUTION, "two rows");
        // Fields are listed as Y then X, so each row is [Y, X]; SYSTEM_RANGE(1, 2) gives X = 1 and
        // 2, so the second row is {"x2", 2L}.
        Result result = ((EngineService) context.getBean("engineService")).execute(null, new Request(
                new JasperReport("r", "select X, 'x' || X as Y from SYSTEM_RANGE(1, 2)", "Y", "X")));
        profiling.getProfilingService().exitProfilingRegion(ProfilingResult.SUCCESS);

        List<Object[]> rows = result.getJasperPrint().getRows();
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[] {"x2", 2L}, rows.get(1));
        // Exactly one stored row must carry the region's description and the enum names of its
        // type and result.
        assertEquals(1, ProTestContext.jdbc(context).queryForInt(
                "select count(*) from JIProfilingRecord where description = ? and type = ? and result = ?",
                new Object[] {"two rows", "REPORT_EXECUTION", "SUCCESS"}));
    }
}
