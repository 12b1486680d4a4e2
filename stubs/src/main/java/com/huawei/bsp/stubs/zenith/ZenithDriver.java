/*
 * Stand-in for the Zenith (GaussDB 100) server and its JDBC driver, which cannot be had here.
 * Accepts jdbc:zenith:@host:port and hands the connection on to MariaDB at the same host and port,
 * with the same user and password. As Zenith keeps a user's tables in the user's own schema, it
 * works in the MariaDB database named after the user (created when absent), and gives that database
 * Zenith's MY_TABLES view (TABLE_NAME of its base tables, upper-cased and compared case-sensitively, as
 * Zenith keeps unquoted names).
 */
package com.huawei.bsp.stubs.zenith;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Zenith JDBC驱动的替身, 转交给MariaDB
 */
public class ZenithDriver implements Driver {
    private static final String URL_PREFIX = "jdbc:zenith:@";

    static {
        try {
            DriverManager.registerDriver(new ZenithDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String schema = info.getProperty("user");
        Connection conn = DriverManager.getConnection("jdbc:mariadb://" + url.substring(URL_PREFIX.length()) + '/',
            info);
        try (Statement statement = conn.createStatement()) {
            // Unlike Zenith, where the user's schema and MY_TABLES come with the user, this stub
            // needs the MariaDB user allowed to create that database and view.
            statement.execute("CREATE DATABASE IF NOT EXISTS `" + schema + '`');
            statement.execute("USE `" + schema + '`');
            statement.execute("CREATE OR REPLACE VIEW MY_TABLES AS SELECT UPPER(TABLE_NAME)"
                + " COLLATE utf8mb3_bin AS TABLE_NAME FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = '" + schema + "' AND TABLE_TYPE = 'BASE TABLE'");
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
