/*
 * Runs Java upgrade steps in list order, calling backup and then upgrade on each JavaContent, and
 * stops at the first step that fails. The failing entry is returned so the caller knows where the
 * run stopped, and an empty result means every entry succeeded. Rollback walks a list again and
 * calls rollback on each entry whose version is not later than a given failed version. The only
 * state it touches on an entry is the execute time, which is set after a successful upgrade.
 */
package com.huawei.bsp.biz.upgrade.impl.java;

import com.huawei.bsp.biz.init.common.DataSourceMeta;
import com.huawei.bsp.biz.upgrade.api.UpgradeErrorCode;
import com.huawei.bsp.biz.upgrade.util.VersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

/**
 * <Description> java 执行器 <br>
 *
 */
public class JavaExecutor {
    private static final OssLog LOGGER = OssLogFactory.getLogger(JavaExecutor.class);

    /**
     * Execute upgrade optional.
     *
     * @param javaContents the java contents
     * @param conn the conn
     * @param dsMeta the ds meta
     * @return the optional
     */
    public Optional<JavaContent> executeUpgrade(List<JavaContent> javaContents, Connection conn,
            DataSourceMeta dsMeta) {
        // Entries run in the order the caller gives; getJavaContents returns its list already
        // sorted by version.
        for (JavaContent javaContent : javaContents) {
            String version = javaContent.getVersion();
            // The class name is only used in log messages, and it is read before the try block so
            // the catch handler can use it.
            String className = getClassName(javaContent);

            try {
                int backupResult = javaContent.backup(conn, dsMeta);
                // A failed backup ends the run before upgrade is tried on this entry, and later
                // entries are never reached.
                if (backupResult != UpgradeErrorCode.SUCCEED) {
                    LOGGER.warn("backup {} failed, version: {}", className, version);
                    return Optional.of(javaContent);
                }
                int upgradeResult = javaContent.upgrade(conn, dsMeta);
                if (upgradeResult == UpgradeErrorCode.SUCCEED) {
                    // The execute time is set only after upgrade reports success, so an entry that
                    // failed keeps its earlier value.
                    javaContent.setExecuteTime(System.currentTimeMillis());
                    LOGGER.warn("execute upgrade {} version: {} success.", className, version);
                    continue;
                }
                // Any upgrade result other than SUCCEED ends the run in the same way as a failed
                // backup.
                return Optional.of(javaContent);
            } catch (Exception ex) {
                LOGGER.error("upgrade {} version {} failed, ex {}.", className, version, ex);
                // An exception from backup or upgrade is handled like a failure code: the entry is
                // returned and the loop stops.
                return Optional.of(javaContent);
            }
        }
        // This is also the result for an empty list.
        return Optional.empty();
    }

    private String getClassName(JavaContent javaContent) {
        return javaContent.getInstance().getClass().getName();
    }

    /**
     * Rollback.
     *
     * @param javaContents the java contents
     * @param conn the conn
     * @param dsMeta the ds meta
     * @param failedVersion the failed version
     */
    public void rollback(List<JavaContent> javaContents, Connection conn, DataSourceMeta dsMeta,
            String failedVersion) {
        for (JavaContent javaContent : javaContents) {
            String version = javaContent.getVersion();
            // 只处理失败版本及之前版本
            if (VersionUtil.compareVersion(version, failedVersion) > 0) {
                // For example, with failed version 2.0 and entries 1.0, 2.0 and 3.0, only 3.0 is
                // skipped, so the failed entry itself is also rolled back.
                continue;
            }

            String className = getClassName(javaContent);
            // The rollback result is only logged, so a failed rollback does not stop later
            // entries, while an exception thrown by rollback leaves this method.
            int recoveryResult = javaContent.rollback(conn, dsMeta);
            LOGGER.warn("rollback {} result: {}, version: {}", className, recoveryResult, version);
        }
    }
}
