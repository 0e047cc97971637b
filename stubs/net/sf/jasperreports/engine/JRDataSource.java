// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine;

public interface JRDataSource {
    boolean next() throws JRException;
    Object getFieldValue(String fieldName) throws JRException;
}
