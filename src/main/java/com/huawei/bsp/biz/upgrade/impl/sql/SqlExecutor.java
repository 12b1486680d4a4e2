/*
 * Runs SQL script content against a JDBC connection. Lines are collected in a buffer until a line
 * holding only "/" sends the buffer to the database as one statement. executeUpgrade stops at the
 * first SQLException and returns the content that failed. Both rollback methods let an
 * SQLException leave the method; one skips contents later than a failed version and the other runs
 * every content. Each content starts with an empty buffer, so a statement never continues from one
 * content into the next.
 */
package com.huawei.bsp.biz.upgrade.impl.sql;

import com.huawei.bsp.biz.upgrade.util.VersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

/**
 * SQL script executor
 * <p>
 *
 */
public class SqlExecutor {
    private static final OssLog LOGGER = OssLogFactory.getLogger(SqlExecutor.class);

    private static final String DELIMITER = "/";

    /**
     * Execute upgrade optional.
     *
     * @param conn database connection
     * @param sqlContents sql contents
     * @return the optional
     */
    public Optional<SqlContent> executeUpgrade(Connection conn, List<SqlContent> sqlContents) {
        // Text left in the buffer after a content's last "/" line is dropped when that content
        // ends.
        for (SqlContent sqlContent : sqlContents) {
            String fileName = sqlContent.getFileName();
            String version = sqlContent.getVersion();
            try {
                StringBuilder command = new StringBuilder();
                for (String sqlLine : sqlContent.getContents()) {
                    handleLine(conn, command, sqlLine);
                }
                // The execute time is set only after every line of this content has been handled
                // without error.
                sqlContent.setExecuteTime(System.currentTimeMillis());
                LOGGER.warn("execute upgrade file {} version: {} success.", fileName, version);
            } catch (SQLException ex) {
                // 执行失败，中断升级脚本
                LOGGER.error("upgrade file {} version: {} failed, ex {}", fileName, version, ex);
                // Statements of this content that already ran are not undone here; whether they
                // stay depends on the connection's commit settings.
                return Optional.of(sqlContent);
            }
        }
        return Optional.empty();
    }

    /**
     * Rollback.
     *
     * @param conn database connection
     * @param sqlContents sql contents
     * @param failedVersion failed version
     * @throws SQLException sql exception
     */
    public void rollback(Connection conn, List<SqlContent> sqlContents, String failedVersion)
            throws SQLException {
        for (SqlContent sqlContent : sqlContents) {
            String version = sqlContent.getVersion();
            // 只进行失败版本及之前版本回写
            if (VersionUtil.compareVersion(version, failedVersion) > 0) {
                // For example, with failed version 2.0, contents 1.0 and 2.0 run and 3.0 is
                // skipped.
                continue;
            }
            String fileName = sqlContent.getFileName();
            StringBuilder command = new StringBuilder();
            for (String sqlLine : sqlContent.getContents()) {
                // An SQLException here ends the whole rollback, so later contents are not run.
                handleLine(conn, command, sqlLine);
            }
            LOGGER.warn("execute file {} rollback version: {} success.", fileName, version);
        }
    }

    /**
     * Rollback.
     *
     * @param conn database connection
     * @param sqlContents sql contents
     * @throws SQLException sql exception
     */
    public void rollback(Connection conn, List<SqlContent> sqlContents) throws SQLException {
        // Unlike the other rollback, this one applies no version filter and runs every content in
        // list order.
        for (SqlContent sqlContent : sqlContents) {
            String fileName = sqlContent.getFileName();
            String version = sqlContent.getVersion();
            StringBuilder command = new StringBuilder();
            for (String sqlLine : sqlContent.getContents()) {
                handleLine(conn, command, sqlLine);
            }
            LOGGER.warn("execute file {} rollback version: {} success.", fileName, version);
        }
    }

    private void handleLine(Connection conn, StringBuilder command, String line)
            throws SQLException {
        String trimmedLine = line.trim();
        if (needToExecute(trimmedLine)) {
            // The trimmed line is exactly "/", so lastIndexOf finds it and only any leading spaces
            // before it are added. For example, the lines "CREATE TABLE t(", "id INT)" and "/" run
            // as one statement made of the first two lines.
            command.append(line, 0, line.lastIndexOf(DELIMITER));
            command.append(System.lineSeparator());
            executeStatement(conn, command.toString());
            // Clearing the buffer makes the next statement start empty.
            command.setLength(0);
        } else if (lineIsComment(trimmedLine) || trimmedLine.length() <= 0) {
            LOGGER.info("no use line.");
        } else {
            // The line is added untrimmed, so its indentation is kept in the statement text.
            command.append(line);
            command.append(System.lineSeparator());
        }
    }

    private boolean lineIsComment(String trimmedLine) {
        return trimmedLine.startsWith("//") || trimmedLine.startsWith("--");
    }

    private boolean needToExecute(String trimmedLine) {
        return DELIMITER.equals(trimmedLine);
    }

    private void executeStatement(Connection conn, String command) throws SQLException {
        // try-with-resources closes each Statement even when execute throws.
        try (Statement statement = conn.createStatement()) {
            statement.execute(command);
        }
    }
}
