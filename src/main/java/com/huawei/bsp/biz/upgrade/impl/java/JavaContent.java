package com.huawei.bsp.biz.upgrade.impl.java;

import com.huawei.bsp.biz.init.common.DataSourceMeta;
import com.huawei.bsp.biz.upgrade.api.IUpgrade;
import com.huawei.bsp.biz.upgrade.util.VersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.sql.Connection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * <Description> 扩展点Java实现版本情况 <br>
 *
 */
@Getter
@Setter
@EqualsAndHashCode(of = "version")
public class JavaContent implements Comparable<JavaContent> {
    /**
     * Equality and hash use only version, so two contents with the same version are equal whatever
     * their instance.
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(JavaContent.class);

    private String version;

    private IUpgrade instance;

    private long executeTime;

    /**
     * Instantiates a new Java content.
     *
     * @param version the version
     * @param instance the instance
     */
    public JavaContent(String version, IUpgrade instance) {
        this.version = version;
        this.instance = instance;
    }

    @Override
    public int compareTo(JavaContent javaContent) {
        // Ordering comes from VersionUtil.compareVersion. A null argument throws
        // NullPointerException.
        return VersionUtil.compareVersion(this.version, javaContent.version);
    }

    /**
     * Backup.
     *
     * @param conn the conn
     * @param dsMeta the ds meta
     * @return the int
     */
    public int backup(Connection conn, DataSourceMeta dsMeta) {
        // The instance's result is returned unchanged; the same holds for upgrade and rollback.
        return instance.backup(conn, dsMeta);
    }

    /**
     * Upgrade.
     *
     * @param conn database connection
     * @param dsMeta datasource meta
     * @return result ,0 success; 1 failed
     */
    public int upgrade(Connection conn, DataSourceMeta dsMeta) {
        return instance.upgrade(conn, dsMeta);
    }

    /**
     * Rollback.
     *
     * @param conn the conn
     * @param dsMeta the ds meta
     * @return the int
     */
    public int rollback(Connection conn, DataSourceMeta dsMeta) {
        return instance.rollback(conn, dsMeta);
    }
}
