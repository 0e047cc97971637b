/*
 * Tracks each report execution so that another thread can cancel it by request id. execute
 * registers a status object in a shared synchronized map and in a thread-local before handing off
 * to the parent engine. It removes the status in a finally block. While running, the query step
 * and the fill step each check the cancel flag, register a cancelable that wraps the live query
 * executer or filler, check the flag again, run, and then clear the cancelable. cancelExecution
 * looks up the status, sets its flag and calls whichever cancelable is registered, so a cancel
 * either stops the current step or blocks the next one from starting.
 */
package com.brirenex.ji.engine;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProEngineServiceImpl extends EngineServiceImpl implements ProEngineService {

    /**
     * Shared by the nested cancelable classes, which are static and log through this outer logger.
     */
    private static final Log log = LogFactory.getLog(ProEngineServiceImpl.class);
    /**
     * Status of the execution running on the current thread. startExecution sets it and
     * endExecution resets it to null, so the query and fill steps reach it without a parameter.
     */
    private final ThreadLocal<ReportExecutionStatus> currentExecutionStatus = new ThreadLocal<ReportExecutionStatus>();
    /**
     * Executions in progress, keyed by request id and read by cancelExecution from other threads.
     * A second execution with the same id replaces the first entry, and whichever of them ends
     * first removes the entry.
     */
    private final Map<String, ReportExecutionStatus> executions = Collections.synchronizedMap(new HashMap<String, ReportExecutionStatus>());

    /**
     * Wraps whatever step is running, so cancelExecution can stop it without knowing its kind. The
     * result tells whether the stop succeeded.
     */
    protected static interface ReportExecutionCancelable {
        boolean cancel(String requestId);
    }

    protected static class QueryExecuterCancelable implements ReportExecutionCancelable {
        private final JRQueryExecuter queryExecuter;

        public QueryExecuterCancelable(JRQueryExecuter queryExecuter) {
            super();
            this.queryExecuter = queryExecuter;
        }

        public boolean cancel(String requestId) {
            if (log.isDebugEnabled())
                log.debug("Canceling query executer for request " + requestId);

            try {
                // Returns the executer's own answer on whether it could cancel. A JRException is
                // logged and reported as false.
                return queryExecuter.cancelQuery();
            } catch (JRException e) {
                if (log.isWarnEnabled())
                    log.warn("Error canceling query executer", e);
            }

            return false;
        }
    }

    protected static class FillerCancelable implements ReportExecutionCancelable {
        private final JRBaseFiller filler;

        public FillerCancelable(JRBaseFiller filler) {
            super();
            this.filler = filler;
        }

        public boolean cancel(String requestId) {
            if (log.isDebugEnabled())
                log.debug("Canceling filler for request " + requestId);

            try {
                // Success is assumed once cancelFill returns without throwing.
                filler.cancelFill();
                return true;
            } catch (JRException e) {
                if (log.isWarnEnabled())
                    log.warn("Error canceling report filler", e);
            }

            return false;
        }
    }

    /**
     * Per-execution state shared between the worker thread and a canceling thread. The
     * synchronized accessors publish the flag and the current cancelable across threads, and
     * cancelExecution locks the same monitor.
     */
    protected static class ReportExecutionStatus {
        private final String requestId;
        /**
         * Set once and never cleared. checkRequestCanceled turns it into a JSException on the
         * worker thread.
         */
        private boolean cancelRequested;
        private ReportExecutionCancelable cancelable;

        public ReportExecutionStatus(Request request) {
            super();
            this.requestId = request.getId();
        }

        public String getRequestId() {
            return requestId;
        }

        public synchronized void setCancelable(ReportExecutionCancelable cancelable) {
            this.cancelable = cancelable;
        }

        public synchronized ReportExecutionCancelable getCancelable() {
            return cancelable;
        }

        public synchronized void cancel() {
            this.cancelRequested = true;
        }

        public synchronized boolean isCancelRequested() {
            return cancelRequested;
        }
    }

    @Override
    public Result execute(ExecutionContext context, Request request) {
        // Registered before handing off, so a cancel arriving at any point of the parent's
        // execution finds the status. The finally block removes it even when the run throws,
        // including the JSException raised by a cancel.
        startExecution(request);
        try {
            return super.execute(context, request);
        } finally {
            endExecution(request);
        }
    }

    protected void startExecution(Request request) {
        if (log.isDebugEnabled())
            log.debug("Launching execution " + request.getId());
        ReportExecutionStatus execution = new ReportExecutionStatus(request);
        executions.put(request.getId(), execution);
        currentExecutionStatus.set(execution);
    }

    protected void endExecution(Request request) {
        executions.remove(request.getId());
        currentExecutionStatus.set(null);
        if (log.isDebugEnabled())
            log.debug("Ended execution " + request.getId());
    }

    /**
     * Null when the calling thread is not inside execute.
     */
    protected ReportExecutionStatus currentExecutionStatus() {
        return currentExecutionStatus.get();
    }

    protected String currentExecutionId() {
        ReportExecutionStatus status = currentExecutionStatus();
        return status == null ? "Not tracked" : status.getRequestId();
    }

    /**
     * Outside a tracked execution the cancelable is only logged and dropped, so such a step cannot
     * be canceled.
     */
    protected void setExecutionCancelable(ReportExecutionCancelable cancelable) {
        ReportExecutionStatus status = currentExecutionStatus();
        if (status == null) {
            if (log.isDebugEnabled())
                log.debug("Execution not tracked");
        } else {
            status.setCancelable(cancelable);
        }
    }

    protected void clearExecutionCancelable() {
        setExecutionCancelable(null);
    }

    public boolean cancelExecution(String requestId) {
        boolean canceled = false;

        // An unknown or already finished id returns false.
        ReportExecutionStatus status = executions.get(requestId);

        if (status == null) {
            if (log.isDebugEnabled())
                log.debug("No execution found for request " + requestId);
        } else {
            // Holding the status monitor keeps the worker from swapping or clearing the cancelable
            // until cancel returns, because setCancelable synchronizes on the same object. The
            // flag is set first, so a step that registers afterwards still sees it at its second
            // check.
            synchronized (status) {
                status.cancel();

                ReportExecutionCancelable cancelable = status.getCancelable();

                if (cancelable != null) {
                    // The result depends on the step: a query executer reports its own outcome,
                    // and a filler counts as canceled unless cancelFill throws.
                    canceled = cancelable.cancel(requestId);
                } else {
                    // the cancel flag is checked before the next query or fill starts
                    canceled = true;
                    if (log.isDebugEnabled())
                        log.debug("No cancelable found for request " + requestId);
                }
            }
        }

        return canceled;
    }

    /**
     * Throws JSException rather than JRException, so the abort leaves through execute's finally
     * block to the caller. Threads that are not tracked never throw here.
     */
    protected void checkRequestCanceled() {
        ReportExecutionStatus status = currentExecutionStatus();

        if (status != null && status.isCancelRequested())
            throw new JSException("Report execution request canceled");
    }

    protected JRDataSource createQueryDataSource(JRQueryExecuter queryExecuter) throws JRException {
        // Rejects the step outright when a cancel was already requested.
        checkRequestCanceled();

        if (log.isDebugEnabled())
            log.debug("Executing query for request " + currentExecutionId());

        // Wrapping the executer before running it lets cancelExecution call cancelQuery on the
        // query still in progress.
        QueryExecuterCancelable cancelable = new QueryExecuterCancelable(queryExecuter);
        setExecutionCancelable(cancelable);
        try {
            // Checked again for a cancel that came in before the cancelable was registered.
            checkRequestCanceled();
            return super.createQueryDataSource(queryExecuter);
        } finally {
            // Cleared even on failure, so a later cancel does not reach a finished query. Cancels
            // after this point rely on the flag alone.
            clearExecutionCancelable();

            if (log.isDebugEnabled())
                log.debug("Ended query for request " + currentExecutionId());
        }
    }

    protected JasperPrint fillReport(JasperReport jasperReport, Map jrParameters, JRDataSource jrDataSource) throws JRException {
        checkRequestCanceled();

        if (log.isDebugEnabled())
            log.debug("Filling report for request " + currentExecutionId());

        // The filler is created here so that the instance itself can be handed to cancelExecution.
        JRBaseFiller filler = JRFiller.createFiller(jasperReport);

        FillerCancelable cancelable = new FillerCancelable(filler);
        setExecutionCancelable(cancelable);
        try {
            checkRequestCanceled();
            // A null data source selects the overload that fills from parameters only.
            return jrDataSource == null ? filler.fill(jrParameters) : filler.fill(jrParameters, jrDataSource);
        } finally {
            clearExecutionCancelable();

            if (log.isDebugEnabled())
                log.debug("Ended fill for request " + currentExecutionId());
        }
    }

}
