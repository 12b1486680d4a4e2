package com.huawei.bsp.biz.upgrade;

import com.huawei.bsp.biz.init.common.DataSourceMeta;
import com.huawei.bsp.biz.upgrade.api.IUpgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A product's upgrade step, as the product hands it in: writes each action to t_upgrade_log.
 * Its backup or upgrade fails when the system property product.failBackup or product.failUpgrade names its version.
 */
public abstract class LoggingUpgrade implements IUpgrade {
    private final String version;

    protected LoggingUpgrade(String version) {
        this.version = version;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public int backup(Connection connection, DataSourceMeta dataSource) {
        // A failed backup returns 1, while a failed upgrade returns -1; the tests count both as
        // failure.
        return version.equals(System.getProperty("product.failBackup")) ? 1 : log(connection, "backup");
    }

    @Override
    public int upgrade(Connection connection, DataSourceMeta dataSource) {
        return version.equals(System.getProperty("product.failUpgrade")) ? -1 : log(connection, "upgrade");
    }

    @Override
    public int rollback(Connection connection, DataSourceMeta dataSource) {
        return log(connection, "rollback");
    }

    /**
     * Writes "java <action> <version>", for example "java upgrade 1.0.2". It returns 0 on success
     * and 1 on any SQLException.
     */
    private int log(Connection connection, String action) {
        // The insert goes through the caller's connection, not a new one.
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO t_upgrade_log (entry) VALUES (?)")) {
            ps.setString(1, "java " + action + ' ' + version);
            ps.executeUpdate();
            return 0;
        } catch (SQLException e) {
            return 1;
        }
    }
}
