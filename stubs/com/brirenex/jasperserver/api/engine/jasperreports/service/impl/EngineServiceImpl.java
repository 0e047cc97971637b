// Stand-in for the host server's report engine: runs a report's query and fills it.
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EngineServiceImpl implements EngineService {
    private static final Log log = LogFactory.getLog(EngineServiceImpl.class);
    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Result execute(ExecutionContext context, Request request) {
        JasperReport report = request.getReport();
        Connection connection = null;
        JRQueryExecuter executer = null;
        try {
            connection = dataSource.getConnection();
            JRDataSource jrDataSource = null;
            if (report.getQuery() != null) {
                // This JRJdbcQueryExecuter constructor, taking a connection and the query text,
                // exists only in the stub. The library's constructor takes the report's dataset
                // and parameter values and reads the connection from those parameters.
                executer = new JRJdbcQueryExecuter(connection, report.getQuery());
                jrDataSource = createQueryDataSource(executer);
            }
            JasperPrint print = fillReport(report, new HashMap(), jrDataSource);
            return new Result(request.getId(), print);
        } catch (JRException e) {
            throw new JSExceptionWrapper(e);
        } catch (SQLException e) {
            throw new JSExceptionWrapper(e);
        } finally {
            if (executer != null)
                executer.close();
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.warn("Error closing connection", e);
                }
            }
        }
    }

    protected JRDataSource createQueryDataSource(JRQueryExecuter queryExecuter) throws JRException {
        return queryExecuter.createDatasource();
    }

    protected JasperPrint fillReport(JasperReport jasperReport, Map jrParameters, JRDataSource jrDataSource) throws JRException {
        JRBaseFiller filler = JRFiller.createFiller(jasperReport);
        return jrDataSource == null ? filler.fill(jrParameters) : filler.fill(jrParameters, jrDataSource);
    }
}
