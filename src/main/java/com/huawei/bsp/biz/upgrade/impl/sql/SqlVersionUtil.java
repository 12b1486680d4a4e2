/*
 * Reads SQL script files from a directory tree and splits them into versioned blocks. Files are
 * chosen by a name ending of "upgrade_<dbType>.sql" or "rollback_<dbType>.sql". Inside a file, a
 * line "--<version>_BEGIN" opens a block and a matching "--<version>_END" closes it. Only blocks
 * whose version is later than the given version are kept, and the result is sorted in ascending
 * version order. A block stores its lines trimmed, without blank lines or lines starting with
 * "--". A block that is never closed is removed.
 */
package com.huawei.bsp.biz.upgrade.impl.sql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.huawei.bsp.biz.upgrade.util.VersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL script version scanning tool class
 */
public final class SqlVersionUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(SqlVersionUtil.class);

    private static final String VERSION_BEGIN_TAG = "_BEGIN";

    private static final String VERSION_END_TAG = "_END";

    private static final String VERSION_PREFIX = "--";

    /**
     * For dbType "mysql" this becomes "upgrade_mysql.sql"; because the match uses endsWith,
     * "a_upgrade_mysql.sql" is also picked up.
     */
    private static final String UPGRADE_SCRIPT_SUFFIX = "upgrade_%s.sql";

    private static final String ROLLBACK_SCRIPT_SUFFIX = "rollback_%s.sql";

    private SqlVersionUtil() {}

    /**
     * Gets upgrade sql contents.
     *
     * @param scriptPath script path
     * @param version scanned version
     * @param dbType db type
     * @return upgrade sql contents
     * @throws IOException io exception
     */
    public static List<SqlContent> getUpgradeSqlContents(String scriptPath, String version,
            String dbType) throws IOException {
        return getSqlContents(scriptPath, version,
                String.format(Locale.ROOT, UPGRADE_SCRIPT_SUFFIX, dbType));
    }

    /**
     * Gets rollback sql contents.
     *
     * @param scriptPath script path
     * @param version scan version
     * @param dbType db type
     * @return rollback sql contents
     * @throws IOException io exception
     */
    public static List<SqlContent> getRollbackSqlContents(String scriptPath, String version,
            String dbType) throws IOException {
        return getSqlContents(scriptPath, version,
                String.format(Locale.ROOT, ROLLBACK_SCRIPT_SUFFIX, dbType));
    }

    private static List<SqlContent> getSqlContents(String scriptPath, String version,
            String suffix) throws IOException {
        List<SqlContent> sqlContents = Lists.newArrayList();
        findSqlContent(sqlContents, scriptPath, version, suffix);
        if (!sqlContents.isEmpty()) {
            // Sorting and the summary log only happen when at least one block was found.
            Collections.sort(sqlContents);
            LOGGER.warn("need to upgrade sql version: {}", getUpgradeSqlVersions(sqlContents));
        }
        return sqlContents;
    }

    private static Map<String, List<String>> getUpgradeSqlVersions(List<SqlContent> sqlContents) {
        // The map is built only for the log message; it lists the versions found under each file
        // name.
        Map<String, List<String>> sqlVersions = Maps.newHashMap();
        for (SqlContent sqlContent : sqlContents) {
            List<String> versions = sqlVersions.computeIfAbsent(sqlContent.getFileName(),
                    (value) -> Lists.newArrayList());
            versions.add(sqlContent.getVersion());
        }
        return sqlVersions;
    }

    private static void findSqlContent(List<SqlContent> sqlContents, String scriptPath,
            String version, String suffix) throws IOException {
        File scriptDir = new File(scriptPath);
        if (!scriptDir.exists()) {
            LOGGER.warn("the script dir {} is not exist.", scriptPath);
            // A missing directory gives an empty list rather than an exception.
            return;
        }
        File[] dirfiles = scriptDir.listFiles(file -> file.isDirectory() || file.getName().endsWith(suffix));
        if (null == dirfiles) {
            LOGGER.warn("dir files is null.", scriptPath);
            return;
        }
        for (File file : dirfiles) {
            if (file.isDirectory()) {
                // Unlike the Java class scanner, an IOException from getCanonicalPath is thrown to
                // the caller here.
                findSqlContent(sqlContents, file.getCanonicalPath(), version, suffix);
            } else {
                getSqlContent(sqlContents, file, version);
            }
        }
    }

    private static void getSqlContent(List<SqlContent> sqlContents, File file, String baseVersion)
            throws IOException {
        // FileReader reads with the platform's default charset.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            SqlContent sqlContent = null;
            String line;
            while ((line = br.readLine()) != null) {
                String trimLine = line.trim();
                Optional<String> version = getVersion(trimLine);
                // Tags whose version is not later than baseVersion are ignored. For example, with
                // base "1.0", a "--1.0_BEGIN" to "--1.0_END" block collects nothing, and a
                // following "--1.1" block is kept.
                if (version.isPresent() && VersionUtil.compareVersion(version.get(), baseVersion) > 0) {
                    if (trimLine.endsWith(VERSION_BEGIN_TAG)) {
                        // A new BEGIN while a block is still open drops the open block, because it
                        // has no END.
                        removeBadVersion(sqlContents, sqlContent);
                        sqlContent = new SqlContent(file.getName(), version.get());
                        sqlContents.add(sqlContent);
                    }

                    // 判断是否是有效的结束_END标签，即与_BEGIN为同一版本
                    if (trimLine.endsWith(VERSION_END_TAG) && equalsBeginTag(sqlContent, version.get())) {
                        sqlContent = null;
                    }
                }

                // Tag lines start with "--", so isValidLine keeps both BEGIN and END lines out of
                // the block content.
                if (null != sqlContent && isValidLine(trimLine)) {
                    sqlContent.addContentLine(trimLine);
                }
            }

            // 如果有开始_BEGIN而无结束_END标签，则忽略该升级项
            if (null != sqlContent) {
                // An open block left at the end of the file has no END tag, so it is taken out of
                // the results.
                sqlContents.remove(sqlContent);
                LOGGER.warn("there is no end tag, ignored, filename={}", file.getName());
            }
        }
    }

    private static boolean isValidLine(String trimLine) {
        return StringUtils.isNotEmpty(trimLine) && !trimLine.startsWith(VERSION_PREFIX);
    }

    private static Optional<String> getVersion(String line) {
        if (!line.startsWith(VERSION_PREFIX)) {
            return Optional.empty();
        }
        if (line.endsWith(VERSION_BEGIN_TAG)) {
            // For example, "--2.1.0_BEGIN" gives "2.1.0".
            return getVersion(line, VERSION_BEGIN_TAG);
        }

        if (line.endsWith(VERSION_END_TAG)) {
            return getVersion(line, VERSION_END_TAG);
        }

        return Optional.empty();
    }

    private static Optional<String> getVersion(String line, String tagSuffix) {
        String[] splits = line.split(VERSION_PREFIX);
        // String.split drops trailing empty strings, so "--_BEGIN" gives an empty array at the
        // second split and therefore no version.
        if (splits.length > 1) {
            String[] versions = splits[1].split(tagSuffix);
            if (versions.length > 0) {
                return Optional.of(versions[0]);
            }
        }
        return Optional.empty();
    }

    private static void removeBadVersion(List<SqlContent> sqlContents, SqlContent sqlContent) {
        if (null != sqlContent) {
            LOGGER.warn("there is no end tag, fileName={}, version={}", sqlContent.getFileName(),
                    sqlContent.getVersion());
            sqlContents.remove(sqlContent);
        }
    }

    private static boolean equalsBeginTag(SqlContent sqlContent, String version) {
        // There is no open block when sqlContent is null, and in that case no END tag can match.
        return null != sqlContent && version.equals(sqlContent.getVersion());
    }
}
