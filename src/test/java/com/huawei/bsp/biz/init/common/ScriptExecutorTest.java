/*
 * Runs ScriptExecutor against the local PostgreSQL database. The data source is described only by
 * system properties, set before this class's tests and cleared after them. The test covers plain
 * SQL, a parameterized update, an insert that returns its generated key, slash-separated scripts,
 * and failures surfacing as ServiceException.
 */
package com.huawei.bsp.biz.init.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.biz.Tools;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.StringReader;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptExecutorTest {
    private static final String[] PROPS = {"init.dbserver=127.0.0.1", "init.dbport=5432", "init.dbname=test",
        "init.dbtype=postgresql", "init.dbuser=postgres", "init.dbvalue=secret"};

    @BeforeAll
    static void dataSourceFromSystemProperties() {
        for (String prop : PROPS) {
            // None of these values holds an "=", so pair[1] is the whole value.
            String[] pair = prop.split("=");
            System.setProperty(pair[0], pair[1]);
        }
    }

    @AfterAll
    static void clear() {
        for (String prop : PROPS) {
            // Clearing the properties keeps them from reaching other test classes that run in the
            // same JVM.
            System.clearProperty(prop.split("=")[0]);
        }
    }

    @Test
    void runsStatementsScriptsAndReportsFailures() throws Exception {
        // The id "any" is resolved from the properties set above; the first entry is used.
        DataSourceMeta ds = DataSourceConfig.getConfig("any")[0];
        try (Connection pg = Tools.postgres()) {
            Tools.exec(pg, "DROP TABLE IF EXISTS t_exec");
            ScriptExecutor.execSQL(ds, "CREATE TABLE t_exec (id SERIAL PRIMARY KEY, name VARCHAR(16))");
            ScriptExecutor.execUpdate(ds, "INSERT INTO t_exec (name) VALUES (?)", "update");
            // The "update" row already took id 1, so the key returned here must match the second
            // row's id.
            int key = ScriptExecutor.execInsert(ds, "INSERT INTO t_exec (name) VALUES (?)", "insert");
            assertEquals(Arrays.asList(String.valueOf(key)),
                Tools.column(pg, "SELECT id FROM t_exec WHERE name = 'insert'"));
            // Each statement ends with a line holding only "/"; the UPDATE spans two lines, so a
            // statement may run across line breaks.
            ScriptExecutor.execScript(ds, new StringReader("INSERT INTO t_exec (name) VALUES ('a')\n/\n"
                + "UPDATE t_exec SET name = 'b'\n WHERE name = 'a'\n/\n"));
            // Rows in serial id order: the update row, the insert row, then the script's row
            // renamed from a to b.
            assertEquals(Arrays.asList("update", "insert", "b"),
                Tools.column(pg, "SELECT name FROM t_exec ORDER BY id"));

            assertThrows(ServiceException.class, () -> ScriptExecutor.execSQL(ds, "DROP TABLE t_nosuch"));
            assertThrows(ServiceException.class,
                () -> ScriptExecutor.execScript(ds, new StringReader("SELECT 1\n/\nDROP TABLE t_nosuch\n/\n")));
        }
    }
}
