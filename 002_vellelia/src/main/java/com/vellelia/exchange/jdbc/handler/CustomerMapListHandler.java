package com.vellelia.exchange.jdbc.handler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;

/**
 * Result set handler that collects every row, in cursor order, into a List of Maps built by the
 * row processor.
 */
public class CustomerMapListHandler implements ResultSetHandler {

    /**
     * The processor to use when converting a row into a Map.
     */
    private RowProcessor convert = new CustomerBasicRowProcessor();

    /**
     * Creates a new instance using a CustomerBasicRowProcessor for
     * conversion.
     */
    public CustomerMapListHandler() {
        super();
    }

    /**
     * Creates a new instance of CustomerMapListHandler.
     *
     * @param convert
     *            The row processor to use when converting a row into a
     *            <code>Map</code>.
     */
    public CustomerMapListHandler(RowProcessor convert) {
        super();
        this.convert = convert;
    }

    /**
     * Converts the current row into a Map.
     */
    protected Object handleRow(ResultSet rs) throws SQLException {
        // Row-to-Map conversion, including key naming, is left entirely to the configured
        // RowProcessor.
        return this.convert.toMap(rs);
    }

    /**
     * @see org.apache.commons.dbutils.ResultSetHandler#handle(java.sql.ResultSet)
     */
    public Object handle(ResultSet rs) throws SQLException {
        // An empty result set yields an empty list, never null.
        List rows = new ArrayList();
        while (rs.next()) {
            rows.add(this.handleRow(rs));
        }
        return rows;
    }
}
