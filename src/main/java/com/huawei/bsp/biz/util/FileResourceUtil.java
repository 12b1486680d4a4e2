/*
 * Collects a script file and, depth first, every file it pulls in through lines starting with "@"
 * or "@@", as canonical paths. The caller supplies both lists and can reuse them. visited stops
 * repeats and include cycles, and pubFiles receives each readable file in the order it was first
 * visited.
 */
package com.huawei.bsp.biz.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * 脚本文件资源工具类
 *
 */
public final class FileResourceUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(FileResourceUtil.class);

    /**
     * 引用其他脚本的行前缀, 如 @path 或 @@path
     */
    private static final String INCLUDE_PREFIX = "@";

    private FileResourceUtil() {
    }

    /**
     * 获取文件及其引用(@path, @@path, 相对于引用文件所在目录)的所有文件路径, 深度优先, 每个文件只记录一次
     *
     * @param fileName 文件
     * @param pubFiles 文件路径列表
     * @param visited  已访问的文件
     */
    public static void getAllPubFilePath(String fileName, List<String> pubFiles, List<String> visited) {
        List<String> lines;
        File file;
        try {
            // The canonical form makes "sub/../a.sql" and "a.sql" the same key, so duplicates and
            // cycles stop at the visited check.
            file = new File(fileName).getCanonicalFile();
            if (visited.contains(file.getPath())) {
                return;
            }
            // The file is marked before it is read, so a file that cannot be read is not tried
            // again and never enters pubFiles.
            visited.add(file.getPath());
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("fail to read script {}, skipped", fileName, e);
            return;
        }
        // A file is added before its includes, so each parent comes before its children.
        pubFiles.add(file.getPath());
        for (String line : lines) {
            String trimLine = line.trim();
            if (!trimLine.startsWith(INCLUDE_PREFIX)) {
                continue;
            }
            // One "@" or "@@" is stripped, then whitespace, so "@@ b.sql" becomes "b.sql".
            // Relative paths resolve against the including file's folder for both prefixes.
            File include = new File(trimLine.replaceFirst("^@@?", "").trim());
            File resolved = include.isAbsolute() ? include : new File(file.getParentFile(), include.getPath());
            getAllPubFilePath(resolved.getPath(), pubFiles, visited);
        }
    }
}
