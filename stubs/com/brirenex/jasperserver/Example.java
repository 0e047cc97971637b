// Stand-in for the report server: does the server's part for one report request.
package com.brirenex.jasperserver;

import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantUser;
import com.brirenex.ji.logging.audit.context.RequestType;
import com.brirenex.ji.logging.audit.context.RequestTypeListener;
import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.service.GlobalProfilingState;

import java.util.Arrays;

import net.sf.jasperreports.engine.JasperReport;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * Runs the report whose query is args[0] and whose fields are the other args; without args, one
 * listing the project's tables.
 */
public class Example {
    public static void main(String[] args) {
        ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext-pro.xml");
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new TenantUser("jasperadmin", "organization_1"), null));
        ((RequestTypeListener) context.getBean("auditContext")).setRequestType(RequestType.HTTP);

        // The three-argument JasperReport constructor (name, query, field names) exists only in
        // this stub. The library's JasperReport is produced by compiling a report design.
        JasperReport report = args.length > 0
                ? new JasperReport("query", args[0], Arrays.copyOfRange(args, 1, args.length))
                : new JasperReport("tables",
                        "select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'PUBLIC' order by TABLE_NAME",
                        "TABLE_NAME");
        GlobalProfilingState profiling = (GlobalProfilingState) context.getBean("globalProfilingState");
        boolean profilingEnabled = profiling.isProfilingEnabled();
        if (profilingEnabled)
            profiling.getProfilingService().enterProfilingRegion(ProfilingType.REPORT_EXECUTION, report.getQuery());
        Result result = ((EngineService) context.getBean("engineService")).execute(null, new Request(report));
        long duration = profilingEnabled ? profiling.getProfilingService().exitProfilingRegion(ProfilingResult.SUCCESS) : 0;

        AuditContext auditContext = (AuditContext) context.getBean("auditContext");
        AuditEvent event = auditContext.createAuditEvent("runReport", "/reports/" + report.getName(), "ReportUnit");
        auditContext.addPropertyToAuditEvent("parameter", report.getQuery(), event);
        auditContext.flushContext();

        System.out.println("report " + result.getJasperPrint().getName() + ":");
        // getRows exists only in this stub's JasperPrint. The library's JasperPrint holds pages of
        // print elements, not rows of field values.
        for (Object[] row : result.getJasperPrint().getRows())
            System.out.println(Arrays.toString(row));
        System.out.println("profiling region: " + duration + " ms");
        System.out.println("profiling enabled: " + profilingEnabled);
    }
}
