// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class HibernateDaoImpl extends HibernateDaoSupport {
    public interface DaoCallback {
        Object execute();
    }

    protected Object executeWriteCallback(DaoCallback callback) {
        return callback.execute();
    }
}
