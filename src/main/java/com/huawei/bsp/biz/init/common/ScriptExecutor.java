/*
 * Runs SQL against a DataSourceMeta: whole scripts through MyBatis ScriptRunner and single
 * statements through SqlRunner. Each public method builds its own connection with
 * ConnectionBuilder and closes it before returning, so nothing is shared between calls. Every
 * exception is wrapped in a ServiceException with the original as cause. Script runs go through
 * runScript, which fixes the delimiter, error and commit behavior and mutes the runner's printed
 * output.
 */
package com.huawei.bsp.biz.init.common;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.jdbc.SqlRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脚本执行器
 *
 */
public class ScriptExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptExecutor.class);

    /**
     * 执行指定SQL脚本
     *
     * @param dataSource 数据源
     * @param fileName   执行脚本
     * @throws ServiceException Dao层异常
     */
    public static void execScript(DataSourceMeta dataSource, String fileName) throws ServiceException {
        Connection conn = null;
        Reader reader = null;
        FileInputStream fileInStream = null;
        try {
            // The connection is opened before the file, so a missing file still leaves a
            // connection that the finally block must close.
            conn = new ConnectionBuilder(dataSource).build();
            fileInStream = new FileInputStream(fileName);
            reader = new InputStreamReader(fileInStream, StandardCharsets.UTF_8);
            runScript(conn, reader);
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            // Each close goes through ResUtil.close, so fields left null by an early failure are
            // skipped and one failing close does not stop the others.
            ResUtil.close(conn);
            ResUtil.close(fileInStream);
            ResUtil.close(reader);
        }
    }

    /**
     * 执行指定SQL脚本
     *
     * @param dataSource 数据源
     * @param reader     待执行的reader
     * @throws ServiceException Dao层异常
     */
    public static void execScript(DataSourceMeta dataSource, Reader reader) throws ServiceException {
        Connection conn = null;
        try {
            conn = new ConnectionBuilder(dataSource).build();
            runScript(conn, reader);
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {

            // The caller's reader is closed here too, so it must not be reused after this call.
            ResUtil.close(reader);
            ResUtil.close(conn);
        }
    }

    /**
     * 执行单条SQL,防止SQL注入
     *
     * @param dataSource 数据源
     * @param sql        执行语句
     * @param args       sql参数
     * @throws ServiceException db异常
     */
    public static void execUpdate(DataSourceMeta dataSource, String sql, Object... args) throws ServiceException {
        try (Connection conn = new ConnectionBuilder(dataSource).build()) {
            SqlRunner runner = new SqlRunner(conn);
            // Arguments are bound as statement parameters in order, e.g. execUpdate(ds, "UPDATE t
            // SET a = ? WHERE id = ?", 5, 7).
            runner.update(sql, args);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * 插入单条数据,返回主键
     *
     * @param dataSource 数据源
     * @param sql        执行语句
     * @param args       sql参数
     * @return AUTO_INCREMENT
     * @throws ServiceException db异常
     */
    public static int execInsert(DataSourceMeta dataSource, String sql, Object... args) throws ServiceException {
        try (Connection conn = new ConnectionBuilder(dataSource).build()) {
            SqlRunner runner = new SqlRunner(conn);
            // With generated-key support on, insert returns the key the driver reports for the new
            // row.
            runner.setUseGeneratedKeySupport(true);
            return runner.insert(sql, args);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * 执行单条ddl语句
     *
     * @param dataSource 数据源
     * @param sql        执行语句
     * @throws ServiceException db异常
     */
    public static void execSQL(DataSourceMeta dataSource, String sql) throws ServiceException {
        try (Connection conn = new ConnectionBuilder(dataSource).build()) {
            SqlRunner runner = new SqlRunner(conn);
            // run executes the text as one statement with no parameters, which suits DDL that
            // takes none.
            runner.run(sql);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * 使用jdbc库执行sql
     *
     * @param conn   数据库连接
     * @param reader 脚本Reader
     */
    private static void runScript(Connection conn, Reader reader) throws UnsupportedEncodingException {
        ScriptRunner runner = new ScriptRunner(conn);
        runner.setErrorLogWriter(new LogWriter());
        runner.setLogWriter(new LogWriter());
        // The first failing statement aborts the script with an exception, which the public
        // callers wrap in ServiceException.
        runner.setStopOnError(true);
        // Only a line that holds nothing but the delimiter ends a statement. With "/", statements
        // are separated by lines that contain just a slash, and semicolons inside blocks stay part
        // of the statement.
        runner.setFullLineDelimiter(true);
        runner.setDelimiter("/");
        // Each statement is committed as it runs, so statements before a failure stay applied.
        runner.setAutoCommit(true);
        runner.runScript(reader);
        LOGGER.warn("run script success");
    }

    /**
     * 替换掉控制台打印
     */
    private static class LogWriter extends PrintWriter {
        /**
         * The PrintStream is built from a charset name, which is why the constructor declares
         * UnsupportedEncodingException; the stream flushes automatically.
         */
        LogWriter() throws UnsupportedEncodingException {
            super(new OutputStreamWriter(new PrintStream(System.out, true, "UTF-8"), StandardCharsets.UTF_8));
        }

        /**
         * The empty overrides of print(Object) and println(Object) drop whatever is passed to
         * them, while PrintWriter's other print methods still write to System.out.
         */
        @Override
        public void println(Object obj) {
        }

        @Override
        public void print(Object obj) {
        }
    }
}
