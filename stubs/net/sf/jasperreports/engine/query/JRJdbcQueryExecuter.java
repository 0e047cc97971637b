// Stand-in for the report engine's class of this name.
package net.sf.jasperreports.engine.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

/**
 * Runs the query as given on the connection; fields are read by column label.
 */
public class JRJdbcQueryExecuter implements JRQueryExecuter {
    private final Connection connection;
    private final String query;
    private volatile Statement statement;
    private ResultSet resultSet;

    /**
     * The connection and query text are taken directly, whereas JasperReports builds this executer
     * from a dataset and parameter values and binds $P{} parameters into the query.
     */
    public JRJdbcQueryExecuter(Connection connection, String query) {
        this.connection = connection;
        this.query = query;
    }

    public JRDataSource createDatasource() throws JRException {
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
        } catch (SQLException e) {
            throw new JRException(e);
        }
        return new JRDataSource() {
            public boolean next() throws JRException {
                try {
                    return resultSet.next();
                } catch (SQLException e) {
                    throw new JRException(e);
                }
            }

            public Object getFieldValue(String fieldName) throws JRException {
                try {
                    return resultSet.getObject(fieldName);
                } catch (SQLException e) {
                    throw new JRException(e);
                }
            }
        };
    }

    /**
     * False when no statement has been made yet.
     */
    public boolean cancelQuery() throws JRException {
        if (statement == null)
            return false;
        try {
            statement.cancel();
            return true;
        } catch (SQLException e) {
            throw new JRException(e);
        }
    }

    public void close() {
        try {
            if (resultSet != null)
                resultSet.close();
            if (statement != null)
                statement.close();
        } catch (SQLException e) {
            // nothing left to release
        }
    }
}
