// Stand-in for the host server's platform class of this name.
package com.brirenex.jasperserver.api;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}
