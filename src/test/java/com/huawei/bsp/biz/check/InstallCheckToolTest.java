package com.huawei.bsp.biz.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.biz.Tools;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class InstallCheckToolTest {
    private static final String TOOL = InstallCheckTool.class.getName();

    private static int check(String... props) throws Exception {
        return Tools.run(TOOL, props).exitCode;
    }

    @Test
    void installBeforeTheTableExistsAndUpgradeAfter() throws Exception {
        try (Connection conn = Tools.postgres()) {
            // Dropped first, so the first check sees no table whatever an earlier run left.
            Tools.exec(conn, "DROP TABLE IF EXISTS t_check");
            // Exit code 1 means the table is missing; 2 means it exists.
            assertEquals(1, check("init.dataSourceId=appdb", "check.table=t_check"));
            Tools.exec(conn, "CREATE TABLE t_check (id INT)");
            assertEquals(2, check("init.dataSourceId=appdb", "check.table=t_check"));
            // data source given by system properties; init.dbvalue is encrypted, then decrypted to connect
            assertEquals(2, check("init.dataSourceId=any", "check.table=t_check", "init.dbserver=127.0.0.1",
                "init.dbport=5432", "init.dbname=test", "init.dbtype=postgresql", "init.dbuser=postgres",
                "init.dbvalue=secret"));
        }
    }

    @Test
    void errorCodes() throws Exception {
        // Exit code 17 when no data source id is given; 16 when the id yields no entry to check.
        assertEquals(17, check("check.table=t_check"));
        assertEquals(16, check("init.dataSourceId=nosuch", "check.table=t_check"));
        // its only entry is a realserver, which the check leaves out
        assertEquals(16, check("init.dataSourceId=rs", "check.table=t_check"));
        // drdb's access port has no server; dr connects to serverName:port instead
        assertEquals(255, check("init.dataSourceId=drdb", "check.table=t_check"));
        // With dr the server is reached; t_none is absent, so the code is 1.
        assertEquals(1, check("init.dataSourceId=drdb", "check.table=t_none", "init.connectType=dr"));
    }
}
