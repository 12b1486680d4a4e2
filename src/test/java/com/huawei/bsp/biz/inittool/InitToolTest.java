/*
 * Checks that InitTool loads the classes listed in init.class, runs them in order, exits with the
 * first nonzero result, and reports a class it cannot load by name.
 */
package com.huawei.bsp.biz.inittool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.biz.Tools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitToolTest {
    /**
     * The list is semicolon-separated: ScriptInitializer runs first and MarkInitializer second.
     */
    private static final String PRODUCT = "init.class=" + ScriptInitializer.class.getName() + ';'
        + MarkInitializer.class.getName();

    @TempDir
    Path dir;

    @Test
    void runsTheProductsInitializersInOrderAndStopsAtTheFirstFailure() throws Exception {
        Path script = Files.write(dir.resolve("product.sql"), ("CREATE TABLE t_product (id SERIAL, name VARCHAR(16))\n"
            + "/\nINSERT INTO t_product (name) VALUES ('script')\n/\n").getBytes(StandardCharsets.UTF_8));
        String scriptProp = "product.script=" + script;
        try (Connection pg = Tools.postgres()) {
            Tools.exec(pg, "DROP TABLE IF EXISTS t_product");
            // Exit 0 means both ran; the serial id gives the rows "script" then "mark".
            assertEquals(0, Tools.run(InitTool.class.getName(), PRODUCT, "init.dataSourceId=appdb", scriptProp).exitCode);
            assertEquals(Arrays.asList("script", "mark"), Tools.column(pg, "SELECT name FROM t_product ORDER BY id"));

            // The table is dropped so that the next run's script can create it again.
            Tools.exec(pg, "DROP TABLE t_product");
            // product.result=3 makes ScriptInitializer return 3 after its script runs; the tool
            // exits 3, and the lone "script" row shows MarkInitializer never ran.
            assertEquals(3, Tools.run(InitTool.class.getName(), PRODUCT, "init.dataSourceId=appdb", scriptProp,
                "product.result=3").exitCode);
            assertEquals(Collections.singletonList("script"), Tools.column(pg, "SELECT name FROM t_product"));
        }
    }

    @Test
    void unknownClassFails() throws Exception {
        Tools.Result result = Tools.run(InitTool.class.getName(), "init.class=com.example.NoSuchInit");
        // Only a nonzero exit is required; the output must name the class in its error text.
        assertNotEquals(0, result.exitCode);
        assertTrue(result.output.contains("reflect error for com.example.NoSuchInit"), result.output);
    }
}
