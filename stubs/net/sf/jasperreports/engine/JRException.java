// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine;

public class JRException extends Exception {
    public JRException(String message) {
        super(message);
    }

    public JRException(Throwable cause) {
        super(cause);
    }
}
