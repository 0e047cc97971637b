/*
 * Report engine service contract that adds canceling a running execution by request id.
 */
package com.brirenex.ji.engine;

import com.brirenex.jasperserver.api.engine.common.service.EngineService;

public interface ProEngineService extends EngineService {
    boolean cancelExecution(String requestId);
}
