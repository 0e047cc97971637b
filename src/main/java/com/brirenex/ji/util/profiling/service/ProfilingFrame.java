/*
 * Mutable public fields for one profiling region: its kind, text, enclosing frame, start,
 * duration, outcome, and the record made from it.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

import java.util.Date;

/**
 * One open or closed profiling region.
 */
public class ProfilingFrame {
    public ProfilingType type;
    public String description;
    public ProfilingFrame parent;
    public Date beginTime;
    public long durationInMs;
    public ProfilingResult result;
    public ProfilingRecord record;
}
