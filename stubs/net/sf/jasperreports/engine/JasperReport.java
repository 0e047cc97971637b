// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine;

/**
 * A report: its name, its query (null for a report with no data) and the fields each row shows.
 */
public class JasperReport {
    private final String name;
    private final String query;
    private final String[] fieldNames;

    public JasperReport(String name, String query, String... fieldNames) {
        this.name = name;
        this.query = query;
        this.fieldNames = fieldNames;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }
}
