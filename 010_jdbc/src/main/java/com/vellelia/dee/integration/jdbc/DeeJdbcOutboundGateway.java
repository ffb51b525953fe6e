/*
 * Extends the Spring Integration JDBC outbound gateway so that an update query containing a match
 * of TemplateParser's template pattern is run here instead of by the inherited gateway. JdbcUtils
 * parses the query into a statement and a parameter list, and the values for those parameters come
 * from each payload item. The update then runs through the JdbcOperations given at construction. A
 * List payload runs the update once per element, a Map payload runs it once, and any other payload
 * type fails. Queries without the pattern go to the superclass unchanged.
 */
package com.vellelia.dee.integration.jdbc;

import com.vellelia.dee.integration.transformer.expression.TemplateParser;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.activation.UnsupportedDataTypeException;
import javax.sql.DataSource;

import org.springframework.integration.jdbc.JdbcOutboundGateway;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.messaging.Message;
import org.springframework.util.Assert;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class DeeJdbcOutboundGateway extends JdbcOutboundGateway {

    /**
     * The same query and operations are handed to the superclass and kept here for the template
     * path.
     */
    private String updateQuery;
    private JdbcOperations jdbcOperations;

    /**
     * The DataSource constructors wrap the source in a new JdbcTemplate; without a select query,
     * only the update is run.
     */
    public DeeJdbcOutboundGateway(DataSource dataSource, String updateQuery) {
        this(new JdbcTemplate(dataSource), updateQuery, null);
    }

    public DeeJdbcOutboundGateway(DataSource dataSource, String updateQuery, String selectQuery) {
        this(new JdbcTemplate(dataSource), updateQuery, selectQuery);
    }

    public DeeJdbcOutboundGateway(JdbcOperations jdbcOperations, String updateQuery) {
        this(jdbcOperations, updateQuery, null);
    }

    public DeeJdbcOutboundGateway(JdbcOperations jdbcOperations, String updateQuery, String selectQuery) {
        super(jdbcOperations, updateQuery, selectQuery);
        this.updateQuery = updateQuery;
        this.jdbcOperations = jdbcOperations;
    }

    @Override
    protected Object handleRequestMessage(Message<?> requestMessage) {
        // find() accepts a template match anywhere in the query, not only a whole-query match.
        if (TemplateParser.WIGGLY_MULE_TEMPLATE_PATTERN.matcher(updateQuery).find()) {
            // 1. 模板表达式参数支持
            // 2. 消息类型为 List 时，循环执行更新语句
            try {
                List<Integer> updates = new ArrayList<>();
                // Each element is sent through its own execute call, so an empty list runs nothing
                // and returns an empty list.
                if (requestMessage.getPayload() instanceof List) {
                    int size = ((List<?>) requestMessage.getPayload()).size();
                    for (int i = 0; i < size; i++) {
                        updates.add(executeUpdate(((List<?>) requestMessage.getPayload()).get(i)));
                    }
                }
                else if (requestMessage.getPayload() instanceof Map) {
                    updates.add(executeUpdate(requestMessage.getPayload()));
                } else {
                    throw new UnsupportedDataTypeException("[JdbcOutboundGateway] 不支持消息类型 [" + requestMessage.getPayload().getClass() + "]");
                }

                // Each row count becomes a case-insensitive map, so three list items that each
                // update one row return [{UPDATED=1}, {UPDATED=1}, {UPDATED=1}].
                return updates.stream().map(updated -> {
                    Map<String, Object> map = new LinkedCaseInsensitiveMap<>();
                    map.put("UPDATED", updated);
                    return map;
                }).collect(Collectors.toList());
            } catch (Exception e) {
                // Checked failures, including the unsupported payload type, reach the caller
                // wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
        }

        return super.handleRequestMessage(requestMessage);
    }

    private int executeUpdate(Object pm) throws Exception {
        List<Object> readParams = new ArrayList<>();
        // The query is parsed again on every call: parseStatement fills readParams with parameter
        // references, and getParams resolves them against the payload item using utf-8.
        String readStmt = JdbcUtils.parseStatement(updateQuery, readParams);
        Object[] readParamsValue = JdbcUtils.getParams(readParams, pm, "utf-8");
        return executeUpdate(new SimplePreparedStatementCreator(readStmt), new ArgumentPreparedStatementSetter(readParamsValue));
    }

    /**
     * Follows JdbcTemplate's update flow: bind the values, execute, and return the affected row
     * count.
     */
    private int executeUpdate(final PreparedStatementCreator psc, final PreparedStatementSetter pss) {
        return this.jdbcOperations.execute(psc, ps -> {
            try {
                if (pss != null) {
                    pss.setValues(ps);
                }
                int rows = ps.executeUpdate();
                if (logger.isTraceEnabled()) {
                    logger.trace("SQL update affected " + rows + " rows");
                }
                return rows;
            } finally {
                // Cleanup runs in finally, so bound parameter resources are released even when the
                // update throws.
                if (pss instanceof ParameterDisposer) {
                    ((ParameterDisposer) pss).cleanupParameters();
                }
            }
        });
    }

    /**
     * As a SqlProvider, this creator lets JdbcTemplate include the SQL text in its logging and
     * exception translation.
     */
    private class SimplePreparedStatementCreator implements PreparedStatementCreator, SqlProvider {

        private final String sql;

        public SimplePreparedStatementCreator(String sql) {
            Assert.notNull(sql, "SQL must not be null");
            this.sql = sql;
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
            return con.prepareStatement(this.sql);
        }

        @Override
        public String getSql() {
            return this.sql;
        }
    }

}
