// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine.fill;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

public class JRFiller {
    public static JRBaseFiller createFiller(JasperReport report) throws JRException {
        return new JRBaseFiller(report);
    }
}
