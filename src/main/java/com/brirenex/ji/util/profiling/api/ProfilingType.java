/*
 * Kinds of work a profiling region can measure.
 */
package com.brirenex.ji.util.profiling.api;

public enum ProfilingType {
    REPORT_EXECUTION, QUERY, FILL
}
