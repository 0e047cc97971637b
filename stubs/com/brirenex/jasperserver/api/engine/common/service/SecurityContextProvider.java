// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.engine.common.service;

public interface SecurityContextProvider {
    String getContextUsername();
}
