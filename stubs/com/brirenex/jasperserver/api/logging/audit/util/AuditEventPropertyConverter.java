// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.logging.audit.util;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;

public interface AuditEventPropertyConverter {
    void convert(Object param, AuditEventProperty property);
}
