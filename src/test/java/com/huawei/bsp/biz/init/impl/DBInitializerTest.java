/*
 * Runs DBInitializer through InitTool in a separate JVM for two data sources, one PostgreSQL and
 * one Zenith type backed by MariaDB. The test checks that each data source's table is filled by
 * its own script exactly once across repeated runs, and that a failing script makes the tool exit
 * with 17. check.table names the table whose presence decides whether initializing is needed.
 */
package com.huawei.bsp.biz.init.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.biz.Tools;
import com.huawei.bsp.biz.inittool.InitTool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBInitializerTest {
    @TempDir
    Path dir;

    private int init(String... props) throws Exception {
        // Two caller props become four arguments, with init.class and check.table=t_init appended
        // after them.
        String[] all = Arrays.copyOf(props, props.length + 2);
        all[props.length] = "init.class=" + DBInitializer.class.getName();
        all[props.length + 1] = "check.table=t_init";
        return Tools.run(InitTool.class.getName(), all).exitCode;
    }

    private String script(String name, String... statements) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String statement : statements) {
            // Each statement is followed by a line holding only "/", the statement terminator the
            // scripts use.
            text.append(statement).append("\n/\n");
        }
        return Files.write(dir.resolve(name), text.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void runsEachDataSourceScriptOnceWhenItsTableIsAbsent() throws Exception {
        script("a_postgresql.sql", "CREATE TABLE t_init (name VARCHAR(16))", "INSERT INTO t_init VALUES ('pg')");
        script("b_zenith.sql", "CREATE TABLE t_init (name VARCHAR(16))", "INSERT INTO t_init VALUES ('zenith')");
        // Two script entries are joined by ",", in the same order as the two data source ids
        // below, each with the "@{dbtype}" placeholder in its name.
        String scripts = "init.script=" + dir + "/a_@{dbtype}.sql,," + dir + "/b_@{dbtype}.sql";
        try (Connection pg = Tools.postgres(); Connection zenith = Tools.zenith()) {
            Tools.exec(pg, "DROP TABLE IF EXISTS t_init");
            Tools.exec(zenith, "DROP TABLE IF EXISTS t_init");

            // The first run creates and fills t_init in both databases.
            assertEquals(0, init("init.dataSourceId=appdb,,zdb", scripts));
            // The second run must also exit 0 without inserting again, because t_init now exists.
            assertEquals(0, init("init.dataSourceId=appdb,,zdb", scripts));

            // A single row in each database proves its script ran once, and only the matching
            // script ran there.
            assertEquals(Collections.singletonList("pg"), Tools.column(pg, "SELECT name FROM t_init"));
            assertEquals(Collections.singletonList("zenith"), Tools.column(zenith, "SELECT name FROM t_init"));
        }
    }

    @Test
    void failingScriptExits17() throws Exception {
        // The script inserts into a table that does not exist, so executing it fails.
        String bad = script("bad.sql", "INSERT INTO t_nosuch VALUES (1)");
        try (Connection pg = Tools.postgres()) {
            Tools.exec(pg, "DROP TABLE IF EXISTS t_init");
            // data source given by system properties
            assertEquals(17, init("init.dataSourceId=any", "init.script=" + bad, "init.dbserver=127.0.0.1",
                "init.dbport=5432", "init.dbname=test", "init.dbtype=postgresql", "init.dbuser=postgres",
                "init.dbvalue=secret"));
        }
    }
}
