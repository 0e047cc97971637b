/*
 * Times nested regions for one caller. Entering a region pushes a frame linked to the enclosing
 * frame, and exiting pops it, measures its duration and turns it into a record. When the outermost
 * region exits, all collected records are saved through the recorder with their parent links set.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingService;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

import java.util.Date;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfilingServiceImpl implements ProfilingService {
    /**
     * Each instance keeps its own frames and records, so each thread's service nests on its own.
     */
    private Stack frames = new Stack();
    private Stack records = new Stack();
    private static final Log log = LogFactory.getLog(ProfilingServiceImpl.class);


    private ProfilingRecorder recorder;

    public ProfilingServiceImpl()
    {
    }

    public ProfilingServiceImpl(ProfilingRecorder r)
    {
        setProfilingRecorder(r);
    }

    /**
     * For example, a 300-character description becomes its first 246 characters plus "...", 249 in
     * all; descriptions of up to 250 characters are kept whole.
     */
    public String truncateDescription(String desc){
      	if( desc == null){
      		return null; //	<-- persist null
      	}else if( desc.length() <= 250 ){
      		return desc;
      	}
    	return desc.substring(0,246)+"...";
    }

    public void enterProfilingRegion(ProfilingType type, String description) {
        log.debug("*ENTER*");
        ProfilingFrame frame = new ProfilingFrame();
        frame.type = type;
        frame.description = truncateDescription(description);
        if (!frames.empty()) {
            frame.parent = (ProfilingFrame) frames.peek();
        }
        frames.push(frame);
        // The start time is taken after the frame is set up, so the setup itself is not counted.
        frame.beginTime = new Date();
    }

    public long exitProfilingRegion(ProfilingResult exitStatus) {
        log.debug("*EXIT*");
        Date now = new Date();
        // Each exit must match an earlier enter; with no open frame, pop throws
        // EmptyStackException.
        ProfilingFrame frame = (ProfilingFrame)frames.pop();
        frame.durationInMs = (now.getTime() - frame.beginTime.getTime());
        frame.result = exitStatus;

        ProfilingRecord record = new ProfilingRecord(frame);
        // Storing the record on the frame lets child records find their parent's record when they
        // are saved.
        frame.record = record;
        records.push(record);

        // Records are saved only when the outermost region closes, so a nested exit just queues
        // its record.
        if (frames.empty()) {
        	saveProfilingData();
        }

        return frame.durationInMs;
    }

    public void saveProfilingData() {
        log.debug("SAVING PROFILING DATA");
        // Records are pushed innermost first, so popping saves the outermost first, and each
        // parent record goes to the recorder before its children point at it.
        while(!records.empty()) {
            ProfilingRecord record = (ProfilingRecord)records.pop();
            if (record.getFrame().parent != null) {
                record.setParent(record.getFrame().parent.record);
            }
            if (recorder != null) {
                recorder.record(record);
            } else {
                log.warn("No recorder set");
            }
        }
    }

    public ProfilingRecorder getProfilingRecorder()
    {
        return recorder;
    }

    public void setProfilingRecorder(ProfilingRecorder r)
    {
        log.debug("recorder set: " + r);
        recorder = r;
    }

}
