/*
 * Marks nested timed regions and saves their timings once recorded.
 */
package com.brirenex.ji.util.profiling.api;

public interface ProfilingService {
    void enterProfilingRegion(ProfilingType type, String regionDescription);
    long exitProfilingRegion(ProfilingResult exitStatus);
    void saveProfilingData();
}
