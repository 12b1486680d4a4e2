/*
 * Upgrades the first data source configured for init.dataSourceId over a single connection. SQL
 * scripts are selected from the directory in the script-dir property, based on the SQL base
 * version stored in the schema table, and run first. Java upgrade classes from the configured
 * package, chosen by the Java base version, run next. If the SQL phase fails, its rollback scripts
 * run; if the Java phase fails, the Java steps are rolled back and then the SQL rollback scripts.
 * Results are written to the schema table only when both phases succeed.
 */
package com.huawei.bsp.biz.upgrade;

import com.google.common.collect.Lists;
import com.huawei.bsp.biz.init.common.ConnectionBuilder;
import com.huawei.bsp.biz.init.common.DataSourceConfig;
import com.huawei.bsp.biz.init.common.DataSourceMeta;
import com.huawei.bsp.biz.init.common.Initializer;
import com.huawei.bsp.biz.init.common.SystemProKey;
import com.huawei.bsp.biz.upgrade.api.UpgradeErrorCode;
import com.huawei.bsp.biz.upgrade.api.UpgradeProKey;
import com.huawei.bsp.biz.upgrade.base.DatabaseFactory;
import com.huawei.bsp.biz.upgrade.base.DbSchemaConst;
import com.huawei.bsp.biz.upgrade.base.model.UpgradeResult;
import com.huawei.bsp.biz.upgrade.impl.java.JavaContent;
import com.huawei.bsp.biz.upgrade.impl.java.JavaExecutor;
import com.huawei.bsp.biz.upgrade.impl.java.JavaVersionUtil;
import com.huawei.bsp.biz.upgrade.impl.sql.SqlContent;
import com.huawei.bsp.biz.upgrade.impl.sql.SqlExecutor;
import com.huawei.bsp.biz.upgrade.impl.sql.SqlVersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Upgrades the configured database with SQL scripts and Java upgrade classes.
 */
public class DBUpgrader implements Initializer {

    private static final OssLog LOGGER = OssLogFactory.getLogger(DBUpgrader.class);
    private static final CharSequence DATA_TYPE_HOLDER = "@{dbtype}";

    @Override
    public int init() {
        String dataSourceId = System.getProperty(SystemProKey.DATA_SOURCE);
        if (StringUtils.isEmpty(dataSourceId)) {
            LOGGER.warn("no dataSourceId");
            return UpgradeErrorCode.FAILED;
        }
        DataSourceMeta[] dsMetas = DataSourceConfig.getConfig(dataSourceId);
        // A null array fails the upgrade, but an empty array skips the loop and returns SUCCEED
        // without touching any database.
        if (dsMetas == null) {
            LOGGER.warn("dsMetas is null, dataSourceId={}.", dataSourceId);
            return UpgradeErrorCode.FAILED;
        }
        try {
            // only the first data source is upgraded
            for (DataSourceMeta dsMeta : dsMetas) {
                return executeUpdate(dsMeta);
            }
        } catch (ServiceException | IOException | SQLException ex) {
            LOGGER.error("upgrade failed .", ex);
            return UpgradeErrorCode.FAILED;
        }

        return UpgradeErrorCode.SUCCEED;
    }

    private int executeUpdate(DataSourceMeta dsMeta) throws ServiceException, IOException, SQLException {
        // The connection is opened once and shared by both phases, the rollbacks and the result
        // insert; try-with-resources closes it on every return or exception.
        try (Connection conn = new ConnectionBuilder(dsMeta).build()) {
            List<UpgradeResult> sqlResults = Lists.newArrayList();
            int sqlResult = executeSqlUpgrade(conn, dsMeta, sqlResults);
            // The Java phase is skipped once SQL has failed, since the SQL rollback has already
            // run.
            if (sqlResult == UpgradeErrorCode.FAILED) {
                return sqlResult;
            }
            List<UpgradeResult> javaResults = Lists.newArrayList();
            int javaResult = executeJavaUpgrade(conn, dsMeta, javaResults);
            // insertResults gets both lists only here; on any failure nothing is recorded for this
            // run.
            if (javaResult == UpgradeErrorCode.SUCCEED) {
                DatabaseFactory.getBaseTable(dsMeta.getType()).insertResults(conn, getSchemaTableName(), sqlResults,
                    javaResults);
            }
            return javaResult;
        }
    }

    private String getSchemaTableName() {
        return System.getProperty(UpgradeProKey.SCHEMA_TABLE);
    }

    private int executeSqlUpgrade(Connection conn, DataSourceMeta dsMeta, List<UpgradeResult> results)
        throws IOException, ServiceException, SQLException {
        String dbType = dsMeta.getType();
        String scriptDir = getSqlScriptDir(dbType);
        // An unset or empty script directory counts as success with no SQL results, so the Java
        // phase can still run.
        if (StringUtils.isEmpty(scriptDir)) {
            LOGGER.warn("there is no upgrade script dir, dbName={}.", dsMeta.getDbName());
            return UpgradeErrorCode.SUCCEED;
        }
        String baseVersion = getSqlBaseVersion(conn, dbType);
        List<SqlContent> sqlContents = SqlVersionUtil.getUpgradeSqlContents(scriptDir, baseVersion, dbType);
        SqlExecutor executor = new SqlExecutor();
        Optional<SqlContent> failedSqlContent = executor.executeUpgrade(conn, sqlContents);
        // executeUpgrade reports the first failing script, if any; its version is passed on so the
        // rollback knows where execution stopped.
        if (failedSqlContent.isPresent()) {
            rollbackSqlUpgrade(conn, dbType, scriptDir, baseVersion, executor, failedSqlContent.get());
            return UpgradeErrorCode.FAILED;
        } else {
            addSqlResults(results, sqlContents);
            return UpgradeErrorCode.SUCCEED;
        }
    }

    private void rollbackSqlUpgrade(Connection conn, String dbType, String scriptDir, String baseVersion,
        SqlExecutor executor, SqlContent failedSqlContent) throws IOException, SQLException {
        LOGGER.warn("execute faild, fileName {}, version {}, begin to rollback.", failedSqlContent.getFileName(),
            failedSqlContent.getVersion());
        List<SqlContent> rollbackSqlContents = SqlVersionUtil.getRollbackSqlContents(scriptDir, baseVersion, dbType);
        // The rollback scripts are reversed in place so that later versions are undone before
        // earlier ones.
        Collections.reverse(rollbackSqlContents);
        executor.rollback(conn, rollbackSqlContents, failedSqlContent.getVersion());
    }

    private void addSqlResults(List<UpgradeResult> results, List<SqlContent> sqlContents) {
        sqlContents.stream()
            .map(content -> new UpgradeResult(content.getVersion(), DbSchemaConst.TYPE.SQL,
                DbSchemaConst.RESULT.SUCC, content.getExecuteTime()))
            .forEach(results::add);
    }

    private String getSqlBaseVersion(Connection conn, String dbType) throws SQLException, ServiceException {
        return DatabaseFactory.getBaseTable(dbType)
            .getBaseVersion(conn, getSchemaTableName(), DbSchemaConst.TYPE.SQL);
    }

    private String getSqlScriptDir(String dbType) {
        String scriptDir = System.getProperty(UpgradeProKey.SCRIPT_DIR);
        if (scriptDir == null) {
            return null;
        }
        // Example: "upgrade/@{dbtype}" with database type "T" becomes "upgrade/T"; without the
        // placeholder the directory is used unchanged.
        return scriptDir.replace(DATA_TYPE_HOLDER, dbType);
    }

    private int executeJavaUpgrade(Connection conn, DataSourceMeta dsMeta, List<UpgradeResult> results)
        throws IOException, ServiceException, SQLException {
        String packageName = getJavaPackageName();
        // An unset or empty package name counts as success with an empty result list, so the SQL
        // results are still inserted.
        if (StringUtils.isEmpty(packageName)) {
            LOGGER.warn("there is no java package name, dbName={}.", dsMeta.getDbName());
            return UpgradeErrorCode.SUCCEED;
        }
        String baseVersion = getJavaBaseVersion(conn, dsMeta);
        List<JavaContent> javaContents = JavaVersionUtil.getJavaContents(packageName, baseVersion);
        JavaExecutor executor = new JavaExecutor();
        Optional<JavaContent> failedJavaContent = executor.executeUpgrade(javaContents, conn, dsMeta);
        if (failedJavaContent.isPresent()) {
            // The Java steps are rolled back first, then the SQL scripts applied earlier in this
            // run, since the SQL phase has already succeeded.
            rollbackJavaUpgrade(conn, dsMeta, javaContents, executor, failedJavaContent.get());
            String dbType = dsMeta.getType();
            // The SQL base version is read again from the schema table; this run's results have
            // not been written yet because insertResults only runs after both phases succeed.
            rollbackSqlUpgrade(conn, getSqlScriptDir(dbType), getSqlBaseVersion(conn, dbType),
                dbType);
            return UpgradeErrorCode.FAILED;
        } else {
            addJavaResults(results, javaContents);
            return UpgradeErrorCode.SUCCEED;
        }
    }

    private void rollbackJavaUpgrade(Connection conn, DataSourceMeta dsMeta, List<JavaContent> javaContents,
        JavaExecutor executor, JavaContent failedJavaContent) {
        LOGGER.warn("execute faild, fileName {} version {}, begin to rollback.",
            failedJavaContent.getInstance().getClass().getName(),
            failedJavaContent.getVersion());
        // This reverses the caller's javaContents list in place; it is not used afterwards on this
        // failure path.
        Collections.reverse(javaContents);
        executor.rollback(javaContents, conn, dsMeta, failedJavaContent.getVersion());
    }

    private void addJavaResults(List<UpgradeResult> results, List<JavaContent> javaContents) {
        javaContents.stream()
            .map(content -> new UpgradeResult(content.getVersion(), DbSchemaConst.TYPE.JAVA,
                DbSchemaConst.RESULT.SUCC, content.getExecuteTime()))
            .forEach(results::add);
    }

    private String getJavaPackageName() {
        return System.getProperty(UpgradeProKey.PACKAGE_NAME);
    }

    private String getJavaBaseVersion(Connection conn, DataSourceMeta dsMeta) throws SQLException, ServiceException {
        return DatabaseFactory.getBaseTable(dsMeta.getType())
            .getBaseVersion(conn, getSchemaTableName(), DbSchemaConst.TYPE.JAVA);
    }

    /**
     * Differs from the six-argument overload by building its own SqlExecutor and calling rollback
     * without a failed version.
     */
    private void rollbackSqlUpgrade(Connection conn, String scriptDir, String baseVersion, String dbType)
        throws SQLException{
        List<SqlContent> rollbackSqlContents;
        try {
            rollbackSqlContents = SqlVersionUtil.getRollbackSqlContents(scriptDir, baseVersion, dbType);
        } catch (IOException ex) {
            LOGGER.error("get rollback sql contents error.", ex);
            return;
        }
        Collections.reverse(rollbackSqlContents);
        SqlExecutor executor = new SqlExecutor();
        executor.rollback(conn, rollbackSqlContents);
    }
}
