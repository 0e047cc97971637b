// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate;

public interface PersistentObjectResolver {
    Object getPersistentObject(Object clientObject);
}
