// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.engine.common.domain;

import net.sf.jasperreports.engine.JasperPrint;

public class Result {
    private final String requestId;
    private final JasperPrint jasperPrint;

    public Result(String requestId, JasperPrint jasperPrint) {
        this.requestId = requestId;
        this.jasperPrint = jasperPrint;
    }

    public String getRequestId() {
        return requestId;
    }

    public JasperPrint getJasperPrint() {
        return jasperPrint;
    }
}
