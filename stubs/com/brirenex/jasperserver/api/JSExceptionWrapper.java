// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api;

public class JSExceptionWrapper extends JSException {
    public JSExceptionWrapper(Exception e) {
        super(e.toString());
        initCause(e);
    }
}
