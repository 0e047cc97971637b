// Stand-in for the host server's signed-in user.
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

public class TenantUser implements TenantQualified {
    private final String username;
    private final String tenantId;

    public TenantUser(String username, String tenantId) {
        this.username = username;
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * The username; an authentication token's getName() uses it.
     */
    @Override
    public String toString() {
        return username;
    }
}
