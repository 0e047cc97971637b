// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.metadata.common.domain.impl;

import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;

public interface IdedObject {
    void copyFromClient(Object clientObject, PersistentObjectResolver resolver);
    Object toClient(ResourceFactory clientMappingFactory);
}
