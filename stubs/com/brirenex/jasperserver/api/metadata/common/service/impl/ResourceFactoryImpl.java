// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;

import java.util.Map;

public class ResourceFactoryImpl implements ResourceFactory {
    private Map<Class, Class> implementationClassMappings;

    public void setImplementationClassMappings(Map<Class, Class> implementationClassMappings) {
        this.implementationClassMappings = implementationClassMappings;
    }

    public Object newObject(Class _class) {
        try {
            return _class.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new JSExceptionWrapper(e);
        }
    }

    public Class getImplementationClass(Class itfClass) {
        return implementationClassMappings.get(itfClass);
    }
}
