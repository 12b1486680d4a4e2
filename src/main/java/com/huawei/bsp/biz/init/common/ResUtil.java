/*
 * Groups helpers used by the init tools: quiet resource closing, collecting linked file paths,
 * checking whether a table exists, and ending the process. checkDBExist opens its own connection
 * with ConnectionBuilder, picks a lookup by database type and closes the connection before
 * returning. The lookup is a dictionary query for oracle, two dictionary queries for zenith and
 * JDBC metadata otherwise.
 */
package com.huawei.bsp.biz.init.common;

import com.huawei.bsp.biz.util.FileResourceUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 初始化脚本的集中资源释放管理
 *
 */
public final class ResUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResUtil.class);

    /**
     * oracle数据库检查关键表的sql
     */
    static final String TABLE_CHECK_SQL_ORACLE = "SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = ?";

    /**
     * zenith数据库检查关键表的sql
     */
    static final String TABLE_CHECK_SQL_ZENITH = "SELECT 1 FROM MY_TABLES WHERE TABLE_NAME = ?";

    private ResUtil() {
    }

    /**
     * Null is ignored and a failing close is only logged, so a finally block can close several
     * resources in a row without one failure skipping the rest.
     */
    public static void close(AutoCloseable res) {
        if (res != null) {
            try {
                res.close();
            } catch (Exception e) {
                LOGGER.error("close res fail");
            }
        }
    }

    /**
     * 获取入口文件关联的所有文件路径
     *
     * @param fileName 入口文件
     * @return 文件路径列表
     */
    public static List<String> getAllPubFilePath(String fileName) {
        List<String> pubFiles = new ArrayList<>();
        // Starts from two fresh lists and returns the paths collected into the first.
        FileResourceUtil.getAllPubFilePath(fileName, pubFiles, new ArrayList<>());
        return pubFiles;
    }

    /**
     * 检查数据库中是否存在指定表
     *
     * @param db        数据源
     * @param tableName 表名
     * @return true / false
     * @throws ServiceException 检查失败
     */
    public static boolean checkDBExist(DataSourceMeta db, String tableName) throws ServiceException {
        // 没有指定表名, 检查不存在
        if (StringUtils.isEmpty(tableName)) {
            // A null or empty name returns false without opening a connection.
            return false;
        }

        try (Connection conn = getConnection(db)) {
            // db方言某个表是否存在作判断
            if (isOracle(db.getType())) {
                // oracle用sql查询
                return checkTableExist(conn, tableName, TABLE_CHECK_SQL_ORACLE);
            } else if (isZenith(db.getType())) {
                // zenith换库兼容oracle, 检查两个sql
                return checkTableExistZenith(conn, tableName);
            } else {
                // 其他用jdbc元数据的检查方式
                return checkTableExist(conn, tableName);
            }
        } catch (Exception e) {
            // Any failure, including a connect error, is logged with its cause and rethrown as a
            // ServiceException that carries no cause.
            LOGGER.error("fail to check table exist.", e);
            throw new ServiceException();
        }
    }

    /**
     * 获取数据库连接, connectType为dr时记录实际地址, 否则记录转发地址
     *
     * @param db 数据库实例
     * @return connection
     * @throws ServiceException connection异常
     */
    private static Connection getConnection(DataSourceMeta db) throws ServiceException {
        // The connect type is read from a system property on every call, and only the exact value
        // "dr" selects the real server address.
        boolean isDr = "dr".equals(System.getProperty(SystemProKey.APP_CONNECT_DB_TYPE));

        // 获取连接地址
        final String connIp = isDr ? db.getServerName() : db.getAccessHost();
        final int port = isDr ? db.getPort() : db.getAccessPort();

        // connIp and port feed only this log line; the connection itself is built from the whole
        // DataSourceMeta.
        LOGGER.warn("getConnection dbName={}, ip={}, port={}, type={}", db.getDbName(), connIp, port, db.getType());
        return new ConnectionBuilder(db).build();
    }

    private static boolean checkTableExist(Connection conn, String tableName, String sql) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The dictionary views hold unquoted names in upper case, so the name is upper-cased.
            // Locale.ROOT keeps letters such as i from changing under a Turkish default locale,
            // and any returned row means the table exists.
            ps.setString(1, tableName.toUpperCase(Locale.ROOT));
            try (ResultSet set = ps.executeQuery()) {
                return set.next();
            }
        }
    }

    private static boolean checkTableExistZenith(Connection conn, String tableName) throws SQLException {
        try {
            // If the MY_TABLES query raises SQLException, the same lookup is retried against
            // USER_TABLES on the same connection; a failure there propagates.
            return checkTableExist(conn, tableName, TABLE_CHECK_SQL_ZENITH);
        } catch (SQLException e) {
            LOGGER.warn("check table exist error, try user_table.");
            return checkTableExist(conn, tableName, TABLE_CHECK_SQL_ORACLE);
        }
    }

    private static boolean checkTableExist(Connection conn, String tableName) throws SQLException {
        // Here the name is passed unchanged as a JDBC pattern across all catalogs and schemas, so
        // its case must match what the database reports, and _ or % act as wildcards.
        try (ResultSet set = conn.getMetaData().getTables(null, null, tableName, null)) {
            return set.next();
        }
    }

    private static boolean isOracle(String dbType) {
        return "oracle".equalsIgnoreCase(dbType);
    }

    private static boolean isZenith(String dbType) {
        return "zenith".equalsIgnoreCase(dbType);
    }

    /**
     * 退出
     *
     * @param errorCode 错误码
     */
    public static void exit(int errorCode) {
        // System.exit does not return, so code after a call to exit does not run.
        System.exit(errorCode);
    }
}
