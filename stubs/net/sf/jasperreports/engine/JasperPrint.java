// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine;

import java.util.List;

/**
 * A filled report: each row holds the report's field values in order.
 */
public class JasperPrint {
    private final String name;
    private final List<Object[]> rows;

    public JasperPrint(String name, List<Object[]> rows) {
        this.name = name;
        this.rows = rows;
    }

    public String getName() {
        return name;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
