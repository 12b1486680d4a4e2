/*
 * A test helper that starts a tool's main class in a separate JVM with this JVM's class path and
 * the test app config, and returns its exit code and output. It also opens connections to the
 * local PostgreSQL and MariaDB test databases and runs statements and single-column queries on
 * them.
 */
package com.huawei.bsp.biz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a tool's main class in a child JVM (the tools call System.exit) and reaches the test databases.
 */
public final class Tools {
    /**
     * The path is resolved once, against the test JVM's working directory, when the class loads.
     */
    public static final String APP_CONFIG = new File("target/test-classes/app_config.json").getAbsolutePath();

    private Tools() {
    }

    /**
     * Result of one tool run: exit code and the merged output.
     */
    public static final class Result {
        public final int exitCode;

        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * Runs mainClass with -Dinit.appconfig and the given key=value system properties.
     */
    public static Result run(String mainClass, String... props) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        // The child uses the same Java binary and class path as the running test JVM, so it sees
        // the test classes and JDBC drivers.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dinit.appconfig=" + APP_CONFIG);
        for (String prop : props) {
            // Each "key=value" becomes a single argument "-Dkey=value", so values need no shell
            // quoting.
            cmd.add("-D" + prop);
        }
        cmd.add(mainClass);
        // stderr is merged into stdout, so only one stream needs draining. Reading it to the end
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // The two-minute wait starts only after the child has closed its output, so it does not
        // cover the reading time.
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("tool did not end: " + out);
        }
        // The output is decoded as UTF-8 whatever the platform default is.
        return new Result(process.exitValue(), out.toString("UTF-8"));
    }

    public static Connection postgres() throws SQLException {
        // Logs in as user postgres with an empty password to database test.
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
    }

    /**
     * The MariaDB database that the Zenith stand-in uses for user root.
     */
    public static Connection zenith() throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
        // Creates the root database if it is missing and selects it on this connection only.
        exec(conn, "CREATE DATABASE IF NOT EXISTS root", "USE root");
        return conn;
    }

    public static void exec(Connection conn, String... sqls) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            for (String sql : sqls) {
                // Statements run in order on one Statement; the first failure throws and the
                // remaining statements are skipped.
                statement.execute(sql);
            }
        }
    }

    /**
     * First column of every row, as strings.
     */
    public static List<String> column(Connection conn, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                // getString turns values into text, so id 7 is returned as "7"; SQL NULL becomes a
                // null element.
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
