// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.engine.common.domain;

import java.util.UUID;

import net.sf.jasperreports.engine.JasperReport;

public class Request {
    private final String id = UUID.randomUUID().toString();
    private final JasperReport report;

    public Request(JasperReport report) {
        this.report = report;
    }

    public String getId() {
        return id;
    }

    public JasperReport getReport() {
        return report;
    }
}
