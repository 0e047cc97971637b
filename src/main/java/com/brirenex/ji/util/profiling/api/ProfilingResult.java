/*
 * Outcome a profiling region is closed with.
 */
package com.brirenex.ji.util.profiling.api;

public enum ProfilingResult {
    SUCCESS, FAILURE
}
