package com.vellelia.dee.transport.jdbc;

/**
 * Begins a JDBC transaction bound to the current thread (Mule's JDBC transaction factory).
 */
public class JdbcTransactionFactory extends org.mule.transport.jdbc.JdbcTransactionFactory {
}
