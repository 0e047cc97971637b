// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.common.domain;

public interface ExecutionContext {
}
