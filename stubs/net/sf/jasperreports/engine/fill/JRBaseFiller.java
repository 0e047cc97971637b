// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine.fill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class JRBaseFiller {
    private final JasperReport report;
    private volatile boolean canceled;

    public JRBaseFiller(JasperReport report) {
        this.report = report;
    }

    public JasperPrint fill(Map parameters) {
        // Parameters are ignored and the print always has no rows; in JasperReports the parameters
        // drive the fill, such as through a connection parameter.
        return new JasperPrint(report.getName(), new ArrayList<Object[]>());
    }

    /**
     * One row per record; a cancel stops the fill before the next record.
     */
    public JasperPrint fill(Map parameters, JRDataSource dataSource) throws JRException {
        List<Object[]> rows = new ArrayList<Object[]>();
        String[] fieldNames = report.getFieldNames();
        while (true) {
            if (canceled)
                throw new JRException("Report fill canceled");
            if (!dataSource.next())
                break;
            Object[] row = new Object[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++)
                row[i] = dataSource.getFieldValue(fieldNames[i]);
            rows.add(row);
        }
        return new JasperPrint(report.getName(), rows);
    }

    public void cancelFill() throws JRException {
        canceled = true;
    }
}
