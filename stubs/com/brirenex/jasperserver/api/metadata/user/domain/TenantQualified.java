// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.metadata.user.domain;

public interface TenantQualified {
    String getTenantId();
}
