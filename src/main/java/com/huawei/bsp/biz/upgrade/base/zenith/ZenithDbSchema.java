/*
 * Keeps per-version upgrade results in a version table on a Zenith database. getBaseVersion
 * resolves the table name, creates the table when it is missing and returns "-1", or else returns
 * the highest recorded VERSION of the requested type. insertResults replaces stored rows in one
 * transaction: it clears either the whole table or only the rows of the single type being written,
 * batch-inserts the new results and commits, rolling back on SQLException. Table names are
 * concatenated into SQL text, so both public methods first pass them through getSchemaTableName.
 */
package com.huawei.bsp.biz.upgrade.base.zenith;

import com.google.common.collect.Lists;
import com.huawei.bsp.biz.upgrade.base.DbSchema;
import com.huawei.bsp.biz.upgrade.base.DbSchemaConst;
import com.huawei.bsp.biz.upgrade.base.model.UpgradeResult;
import com.huawei.bsp.biz.upgrade.base.util.ValidateUtil;
import com.huawei.bsp.biz.upgrade.util.VersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库版本号表对应的产品化类
 *
 */
public class ZenithDbSchema implements DbSchema {

    private static final OssLog LOGGER = OssLogFactory.getLogger(ZenithDbSchema.class);

    /**
     * Existence lookup in the MY_TABLES view; checkTableExist binds the table name in upper case.
     */
    private static final String TABLE_EXIST_SQL = "SELECT 1 FROM MY_TABLES WHERE TABLE_NAME = ?";

    /**
     * "-1" means no baseline; getMaxVersion starts from the same value, so an existing but empty
     * table also yields "-1".
     */
    @Override
    public String getBaseVersion(Connection conn, String tableName, String type) throws SQLException {
        String schemaTableName = getSchemaTableName(tableName);
        if (checkTableExist(conn, schemaTableName)) {
            return getMaxVersion(conn, schemaTableName, type);
        }
        // First run: the table is created, and there is still no baseline version.
        createTable(conn, schemaTableName);
        return "-1";
    }

    /**
     * A name is kept only if it is non-empty and, after NFKC normalization, consists of letters,
     * digits and underscores. For example, "T_VER_1" is kept, while null, "" or "t-ver" fall back
     * to the default table.
     */
    private String getSchemaTableName(String tableName) {
        return (StringUtils.isNotEmpty(tableName) && ValidateUtil.checkValidExp(DbSchemaConst.TABLENAME_VALIDATE_REG, tableName))
                ? tableName : DbSchemaConst.DEFAULT_SCHEMA_TABLE_NAME;
    }

    @Override
    public void insertResults(Connection conn, String tableName, List<UpgradeResult> sqlResults, List<UpgradeResult> javaResults) {
        // Both lists must be non-null; when both are empty, the table is left untouched.
        if (sqlResults.isEmpty() && javaResults.isEmpty()) {
            return;
        }

        String schemaTableName = getSchemaTableName(tableName);

        // Auto-commit is turned off so the delete and the insert commit together; a failure here
        // is only logged.
        disableAutoCommit(conn);

        try {
            deleteOldResults(conn, schemaTableName, sqlResults, javaResults);

            insertNewResults(conn, schemaTableName, sqlResults, javaResults);

            conn.commit();
        } catch (SQLException ex) {
            LOGGER.error("insert upgrade result error.", ex);
            rollback(conn);
        }
    }

    /**
     * Only the types being rewritten are cleared. Sql-only results delete TYPE='sql' rows,
     * java-only results delete TYPE='java' rows, and both together truncate the table. Both empty
     * never reaches here.
     */
    private void deleteOldResults(Connection conn, String schemaTableName, List<UpgradeResult> sqlResults, List<UpgradeResult> javaResults) {
        if (sqlResults.isEmpty() || javaResults.isEmpty()) {
            deleteTableByType(conn, schemaTableName, !sqlResults.isEmpty() ? DbSchemaConst.TYPE.SQL : DbSchemaConst.TYPE.JAVA);
        } else {
            truncateTable(conn, schemaTableName);
        }
    }

    /**
     * Sql results are inserted before java results, all through one prepared statement.
     */
    private void insertNewResults(Connection conn, String schemaTableName, List<UpgradeResult> sqlResults, List<UpgradeResult> javaResults) throws SQLException {
        List<UpgradeResult> results = Lists.newArrayList();
        results.addAll(sqlResults);
        results.addAll(javaResults);

        try (PreparedStatement ps = conn.prepareStatement(getInsertResultSql(schemaTableName))) {
            addBatchResults(results, ps);
        }
    }

    /**
     * Errors are logged, not thrown, so insertion still runs.
     */
    private void truncateTable(Connection conn, String schemaTableName) {
        try (PreparedStatement ps = conn.prepareStatement(getTruncateTableSql(schemaTableName))) {
            ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error("truncate table error.", ex);
        }
    }

    /**
     * Errors are logged, not thrown, so insertion still runs.
     */
    private void deleteTableByType(Connection conn, String schemaTableName, String type) {
        try (PreparedStatement ps = conn.prepareStatement(getDeleteTableSql(schemaTableName))) {
            ps.setString(1, type);
            ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error("deleteTableByType error.", ex);
        }
    }

    private String getDeleteTableSql(String tableName) {
        return "DELETE FROM " + tableName + " WHERE TYPE=?";
    }

    /**
     * count is the current index. The batch is flushed at each nonzero multiple of 200 and at the
     * last index. For example, with 450 results it flushes at index 200 (201 rows), 400 (200 rows)
     * and 449 (49 rows).
     */
    private void addBatchResults(
            List<UpgradeResult> results, PreparedStatement ps) throws SQLException {
        int count = 0;
        for (UpgradeResult result : results) {
            setParams(ps, result);
            ps.addBatch();
            if ((count != 0 && count % 200 == 0) || (count == results.size() - 1)) {
                ps.executeBatch();
            }
            count++;
        }
    }

    /**
     * The parameter order matches the column list in getInsertResultSql.
     */
    private void setParams(
            PreparedStatement ps, UpgradeResult result) throws SQLException {
        ps.setString(1, result.getType());
        ps.setString(2, result.getVersion());
        ps.setLong(3, result.getExecuteTime());
        ps.setString(4, result.getResult());
    }

    /**
     * A failed rollback is only logged.
     */
    private void rollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException ex) {
            LOGGER.error("rollback error", ex);
        }
    }

    private void disableAutoCommit(Connection conn) {
        try {
            conn.setAutoCommit(false);
        } catch (SQLException ex) {
            LOGGER.error("set auto commit error", ex);
        }
    }

    private String getTruncateTableSql(String tableName) {
        return "TRUNCATE TABLE " + tableName;
    }

    private String getInsertResultSql(String tableName) {
        return "INSERT INTO " + tableName +
                " (TYPE, VERSION, EXECUTE_TIME, RESULT) VALUES (?,?,?,?)";
    }

    /**
     * The table exists if the view returns any row.
     */
    private boolean checkTableExist(Connection conn, String tableName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(TABLE_EXIST_SQL)) {
            ps.setString(1, tableName.toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * The type is bound as a parameter, and the table name comes already validated from
     * getBaseVersion.
     */
    private String getMaxVersion(Connection conn, String schemaTableName, String type) throws SQLException {
        String sql = "SELECT VERSION FROM " + schemaTableName + " WHERE TYPE = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                return getMaxVersion(rs);
            }
        }
    }

    /**
     * Keeps the row value whenever VersionUtil.compareVersion ranks it above the current maximum;
     * with no rows, "-1" is returned.
     */
    private String getMaxVersion(ResultSet rs) throws SQLException {
        String maxVersion = "-1";
        while (rs.next()) {
            if (VersionUtil.compareVersion(rs.getString(1), maxVersion) > 0) {
                maxVersion = rs.getString(1);
            }
        }
        return maxVersion;
    }

    private void createTable(Connection conn, String tableName) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(getCreateTableSql(tableName));
        }
    }

    /**
     * ID is an auto-increment primary key; REMARK is never written by getInsertResultSql.
     */
    private String getCreateTableSql(String tableName) {
        return "CREATE TABLE " + tableName + " (" +
                "ID INT AUTO_INCREMENT, " +
                " TYPE VARCHAR(64), " +
                "VERSION VARCHAR(64), " +
                "EXECUTE_TIME BIGINT, " +
                "RESULT VARCHAR(64), " +
                "REMARK VARCHAR(128), " +
                "PRIMARY KEY (ID)" +
                ")";
    }
}
