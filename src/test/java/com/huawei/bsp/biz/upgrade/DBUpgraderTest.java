/*
 * Drives DBUpgrader through InitTool in a separate JVM against the zdb data source, which is
 * backed by MariaDB. Each test writes versioned SQL blocks under a temporary zenith folder, may
 * add the Java upgrade classes of the product package, then reads t_upgrade_log and a version
 * table. The checks cover which versions ran and in what order, what failures roll back, and that
 * nothing runs twice. Every test starts from dropped tables and an empty log.
 */
package com.huawei.bsp.biz.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.biz.Tools;
import com.huawei.bsp.biz.inittool.InitTool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBUpgraderTest {
    /**
     * This package holds FirstUpgrade (1.0.1) and SecondUpgrade (1.0.2).
     */
    private static final String PACKAGE = "java.package.name=com.huawei.bsp.biz.upgrade.product";

    @TempDir
    Path dir;

    private Connection zenith;

    @BeforeEach
    void reset() throws Exception {
        zenith = Tools.zenith();
        // Both T_MY_VERSIONS and t_my_versions are dropped, because the tests name the version
        // table in either case.
        Tools.exec(zenith,
            "DROP TABLE IF EXISTS t_upgrade_log, t_up, T_UPGRADE_VERSION_RESULT, T_MY_VERSIONS, t_my_versions",
            "CREATE TABLE t_upgrade_log (id INT AUTO_INCREMENT PRIMARY KEY, entry VARCHAR(64))");
    }

    private int upgrade(String... props) throws Exception {
        String[] all = Arrays.copyOf(props, props.length + 3);
        all[props.length] = "init.class=" + DBUpgrader.class.getName();
        all[props.length + 1] = "init.dataSourceId=zdb";
        // Blocks are written under dir/zenith, so the test expects "@{dbtype}" to become "zenith"
        // for zdb.
        all[props.length + 2] = "sql.script.dir=" + dir.resolve("@{dbtype}");
        return Tools.run(InitTool.class.getName(), all).exitCode;
    }

    /**
     * Writes blocks of version=statement pairs, each statement ended by a line "/".
     */
    private void blocks(String file, String... versionAndStatement) throws Exception {
        StringBuilder text = new StringBuilder();
        // Arguments come in pairs; blocks("f", "1.0.1", "S") writes "--1.0.1_BEGIN", S, "/",
        // "--1.0.1_END".
        for (int i = 0; i < versionAndStatement.length; i += 2) {
            text.append("--").append(versionAndStatement[i]).append("_BEGIN\n")
                .append(versionAndStatement[i + 1]).append("\n/\n")
                .append("--").append(versionAndStatement[i]).append("_END\n");
        }
        Path path = dir.resolve("zenith").resolve(file);
        Files.createDirectories(path.getParent());
        // APPEND lets a later call add versions to an existing file, as the third run of the first
        // test does.
        Files.write(path, text.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }

    private static String log(String entry) {
        // The entry is spliced into the SQL text as is; none of the test entries contains a quote.
        return "INSERT INTO t_upgrade_log (entry) VALUES ('" + entry + "')";
    }

    private List<String> log() throws Exception {
        return Tools.column(zenith, "SELECT entry FROM t_upgrade_log ORDER BY id");
    }

    private List<String> versions(String table) throws Exception {
        // Each row reads as type and version, for example "sql 1.0.2".
        return Tools.column(zenith, "SELECT CONCAT(TYPE, ' ', VERSION) FROM " + table + " ORDER BY ID");
    }

    @Test
    void appliesNewerSqlBlocksThenJavaClassesOnce() throws Exception {
        // Version 1.0.1 only creates t_up and logs nothing. 1.0.10 sits in a subfolder, and the
        // postgresql file must be ignored for a zenith-type source.
        blocks("app_upgrade_zenith.sql", "1.0.1", "CREATE TABLE t_up (id INT)", "1.0.2", log("sql 1.0.2"));
        blocks("sub/more_upgrade_zenith.sql", "1.0.10",
            "-- the statements of a version stand between its _BEGIN and _END\n" + log("sql 1.0.10"));
        blocks("app_upgrade_postgresql.sql", "1.0.3", log("other type"));

        assertEquals(0, upgrade(PACKAGE));
        // Version 1.0.2 runs before 1.0.10, so versions compare numerically. All SQL runs before
        // any Java class, and each Java version backs up, then upgrades.
        List<String> applied = Arrays.asList("sql 1.0.2", "sql 1.0.10", "java backup 1.0.1", "java upgrade 1.0.1",
            "java backup 1.0.2", "java upgrade 1.0.2");
        assertEquals(applied, log());
        // Version 1.0.1 is recorded even though its block logs nothing.
        assertEquals(Arrays.asList("sql 1.0.1", "sql 1.0.2", "sql 1.0.10", "java 1.0.1", "java 1.0.2"),
            versions("T_UPGRADE_VERSION_RESULT"));

        assertEquals(0, upgrade(PACKAGE));
        // A second run adds no log rows, so recorded versions are skipped.
        assertEquals(applied, log());

        blocks("app_upgrade_zenith.sql", "1.0.11", log("sql 1.0.11"));
        assertEquals(0, upgrade(PACKAGE));
        // Only the newly appended 1.0.11 runs, after everything applied before.
        assertEquals("sql 1.0.11", log().get(applied.size()));
        assertEquals(applied.size() + 1, log().size());
    }

    @Test
    void failingSqlBlockRollsBackUpToItsVersion() throws Exception {
        blocks("app_upgrade_zenith.sql", "1.0.1", log("sql 1.0.1"), "1.0.2", "INSERT INTO t_nosuch VALUES (1)",
            "1.0.3", log("sql 1.0.3"));
        blocks("app_rollback_zenith.sql", "1.0.1", log("sql rollback 1.0.1"), "1.0.2", log("sql rollback 1.0.2"),
            "1.0.3", log("sql rollback 1.0.3"));

        // Block 1.0.2 fails, so the tool exits 1; the version table name comes from
        // schema.tableName.
        assertEquals(1, upgrade("schema.tableName=T_MY_VERSIONS"));
        // Rollback starts at the failing 1.0.2 and goes down to 1.0.1; 1.0.3 never ran, so it is
        // not rolled back.
        assertEquals(Arrays.asList("sql 1.0.1", "sql rollback 1.0.2", "sql rollback 1.0.1"), log());
        // The rollback leaves the version table empty.
        assertEquals(Collections.emptyList(), versions("T_MY_VERSIONS"));
    }

    @Test
    void failingUpgradeClassRollsBackJavaThenSql() throws Exception {
        blocks("app_upgrade_zenith.sql", "1.0.1", log("sql 1.0.1"));
        blocks("app_rollback_zenith.sql", "1.0.1", log("sql rollback 1.0.1"));

        // SecondUpgrade's upgrade returns -1, making the tool exit 1.
        assertEquals(1, upgrade(PACKAGE, "product.failUpgrade=1.0.2"));
        // Java rolls back in descending order, 1.0.2 then 1.0.1, including the version whose
        // upgrade failed, and SQL is rolled back afterwards.
        assertEquals(Arrays.asList("sql 1.0.1", "java backup 1.0.1", "java upgrade 1.0.1", "java backup 1.0.2",
            "java rollback 1.0.2", "java rollback 1.0.1", "sql rollback 1.0.1"), log());
        assertEquals(Collections.emptyList(), versions("T_UPGRADE_VERSION_RESULT"));

        int logged = log().size();
        // SQL 1.0.1 runs again because the previous run rolled it back. FirstUpgrade's backup
        // fails, yet its rollback still runs.
        assertEquals(1, upgrade(PACKAGE, "product.failBackup=1.0.1"));
        assertEquals(Arrays.asList("sql 1.0.1", "java rollback 1.0.1", "sql rollback 1.0.1"),
            log().subList(logged, log().size()));
    }

    @Test
    void findsItsVersionTableNamedInLowerCaseOnTheNextRun() throws Exception {
        blocks("app_upgrade_zenith.sql", "1.0.1", log("sql 1.0.1"));

        // The second run finds the lower-case table and reruns nothing, so the log holds one
        // entry.
        assertEquals(0, upgrade("schema.tableName=t_my_versions"));
        assertEquals(0, upgrade("schema.tableName=t_my_versions"));
        assertEquals(Collections.singletonList("sql 1.0.1"), log());
    }
}
