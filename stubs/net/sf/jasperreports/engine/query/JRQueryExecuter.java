// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine.query;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

public interface JRQueryExecuter {
    JRDataSource createDatasource() throws JRException;
    void close();
    boolean cancelQuery() throws JRException;
}
