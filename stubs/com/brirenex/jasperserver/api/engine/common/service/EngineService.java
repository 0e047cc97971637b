// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.engine.common.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;

public interface EngineService {
    Result execute(ExecutionContext context, Request request);
}
