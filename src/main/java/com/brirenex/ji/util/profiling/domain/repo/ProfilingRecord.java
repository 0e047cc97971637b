/*
 * Copies a profiling frame into plain fields for saving, storing the type and result enums by
 * name, and links to its parent record through setParent.
 */
package com.brirenex.ji.util.profiling.domain.repo;

import com.brirenex.ji.util.profiling.service.ProfilingFrame;

import java.util.Date;

/**
 * The saved form of a closed profiling region.
 */
public class ProfilingRecord {
    private Long id;
    private String type;
    private String result;
    private String description;
    private Date beginTime;
    private long durationInMs;
    private ProfilingRecord parent;
    private transient ProfilingFrame frame;

    public ProfilingRecord() {
    }

    /**
     * The frame's type and result must be set, since name() is called on both; the frame is kept
     * in a transient field.
     */
    public ProfilingRecord(ProfilingFrame frame) {
        this.frame = frame;
        type = frame.type.name();
        result = frame.result.name();
        description = frame.description;
        beginTime = frame.beginTime;
        durationInMs = frame.durationInMs;
    }

    public ProfilingFrame getFrame() {
        return frame;
    }

    public void setParent(ProfilingRecord parent) {
        this.parent = parent;
    }
}
