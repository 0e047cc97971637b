// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api.metadata.common.service;

public interface ResourceFactory {
    Object newObject(Class _class);
    Class getImplementationClass(Class itfClass);
}
