/*
 * Checks ResUtil.getAllPubFilePath on a tree of include scripts in a temporary directory, covering
 * order, single visits, cycles, unreadable files and lines that merely contain "@".
 */
package com.huawei.bsp.biz.init.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResUtilTest {
    @TempDir
    Path dir;

    /**
     * Creates parent folders so that names like "sub/a.sql" can be written.
     */
    private Path file(String name, String text) throws Exception {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void entryThenEachIncludedFileOnceInIncludeOrder() throws Exception {
        // Trace: entry, then a, whose "@@c.sql" resolves in sub to c; c's "@../entry.sql" is
        // already visited. Then the trimmed "@@b.sql" gives b, missing.sql is dropped and the
        // repeated a is skipped.
        Path entry = file("entry.sql", "CREATE TABLE t (id INT)\n/\n@sub/a.sql\n  @@b.sql\n@missing.sql\n@sub/a.sql\n");
        Path a = file("sub/a.sql", "@@c.sql\n");
        Path c = file("sub/c.sql", "@../entry.sql\n");
        Path b = file("b.sql", "-- @ in a comment is no include\n");

        assertEquals(Arrays.asList(entry.toString(), a.toString(), c.toString(), b.toString()),
            ResUtil.getAllPubFilePath(entry.toString()));
    }
}
